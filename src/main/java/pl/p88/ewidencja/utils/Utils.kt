/*
 * Helpers for activities: one opens another screen by its class, the other watches the soft
 * keyboard by checking, on every layout pass, how much of the root view the visible window frame
 * leaves uncovered.
 */
package pl.p88.ewidencja.utils

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.view.View
import kotlin.reflect.KClass

object Utils {

    /**
     * Starts the activity of the given class. Returns true, so it can stand as the result of
     * onOptionsItemSelected.
     */
    fun start(activity: Activity, cls: KClass<out Activity>): Boolean {
        activity.startActivity(Intent(activity, cls.java))
        return true
    }

    interface KeyboardVisibilityListener {
        fun onKeyboardVisibilityChanged(keyboardVisible: Boolean)
    }

    /**
     * Tells the listener each time the soft keyboard shows or hides, judged by how much of the
     * content view the visible window covers.
     */
    fun setKeyboardVisibilityListener(activity: Activity, listener: KeyboardVisibilityListener) {
        val root = activity.findViewById<View>(android.R.id.content)
        var visible = false
        root.viewTreeObserver.addOnGlobalLayoutListener {
            val rect = Rect()
            root.getWindowVisibleDisplayFrame(rect)
            // The keyboard counts as shown when more than a quarter of the root height is hidden.
            // For example, a root of 2000 px and a visible frame of 1200 px give 800 > 500, so
            // true.
            val now = root.rootView.height - rect.height() > root.rootView.height / 4
            // visible starts false and lives on in the closure, so the listener hears only changes
            // and never an initial hidden state.
            if (now != visible) {
                visible = now
                listener.onKeyboardVisibilityChanged(now)
            }
        }
    }
}
