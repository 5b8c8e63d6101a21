package pl.p88.ewidencja

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pl.p88.ewidencja.helpers.SettingsHelper
import stubs.LicenceServer
import stubs.TdsServer

/**
 * The start command (mvn test -Dtest=AppStart): starts the stand-ins, points the settings at them,
 * opens the launcher activity named in the manifest under Robolectric and prints its screen.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val server = TdsServer("ew", "haslo", "sklep")
        // Held only so it is listening for the run and can be closed at the end.
        val licences = LicenceServer()
        pointAt(server)
        // This is the launcher intent taken from the manifest, and !! ends the run at once if the
        // package declares none.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<Activity>
        // setup drives the activity through create, start, post-create, resume and visible. Idling
        // the main looper afterwards runs posted work before the screen is read.
        val activity = Robolectric.buildActivity(cls, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The output is a header line "---- " plus the class's simple name, then one visible text
        // per line.
        println(screen(activity.window.decorView).joinToString("\n", "---- ${cls.simpleName}\n"))
        server.close()
        licences.close()
    }

    companion object {
        /** The texts of the visible views, top to bottom. */
        fun screen(root: View): List<String> {
            val texts = ArrayList<String>()
            fun walk(view: View) {
                // isShown is also false under a hidden ancestor, so whole hidden subtrees are
                // skipped. The walk is depth-first with children in index order, which gives
                // top-to-bottom order for plain layouts.
                if (!view.isShown) return
                if (view is TextView && view.text.isNotEmpty()) texts.add(view.text.toString())
                if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
            }
            walk(root)
            return texts
        }

        /** The texts of the dialogs still up. */
        fun dialogs() = ShadowDialog.getShownDialogs().flatMap { screen(it.window!!.decorView) }

        /** Runs the main looper until a dialog shows the text, while background work goes on. */
        fun await(text: String) = await({ "no \"$text\" in ${dialogs()}" }) { text in dialogs() }

        /** Runs the main looper until done, while background work goes on. */
        fun await(failure: () -> String, done: () -> Boolean) {
            // done is checked before each pass, so a condition already true returns without
            // idling. Once the deadline passes, check throws IllegalStateException with failure's
            // message.
            val end = System.currentTimeMillis() + 20000
            while (!done()) {
                check(System.currentTimeMillis() < end, failure)
                shadowOf(Looper.getMainLooper()).idle()
                // The sleep lets worker threads progress between looper passes; idling alone would
                // not wait for them.
                Thread.sleep(20)
            }
        }

        /** The app's settings for the SQL Server stand-in. */
        fun pointAt(server: TdsServer) {
            // These settings are written straight to storage; a screen already open sees them only
            // on its next read.
            val settings = SettingsHelper(RuntimeEnvironment.getApplication())
            settings.saveSetting(SettingsHelper.Setting.ADDRESS, "127.0.0.1")
            settings.saveSetting(SettingsHelper.Setting.PORT, server.port.toString())
            settings.saveSetting(SettingsHelper.Setting.LOGIN, server.login)
            settings.saveSetting(SettingsHelper.Setting.PASSWORD, server.password)
            settings.saveSetting(SettingsHelper.Setting.DATABASE, server.database)
        }
    }
}
