/*
 * Opens the main, settings and about screens under Robolectric and checks what they show and what
 * they keep through SettingsHelper. The settings and camera tests step through the lifecycle:
 * values typed or toggled must be saved when the screen pauses or is destroyed, and shown again
 * when it returns. The first settings test reads the defaults of a store nothing has written to.
 */
package pl.p88.ewidencja

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import pl.p88.ewidencja.helpers.SettingsHelper

/** The main, settings and about screens, and the camera switch on the main screen. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    @Test
    fun mainScreenOpensWithButtonsListAndMenu() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (id in listOf(R.id.main_getButton, R.id.main_clearButton, R.id.main_syncButton, R.id.main_scannerButton, R.id.main_showTable)) {
            assertTrue(activity.findViewById<Button>(id).isShown)
        }
        assertNotNull(activity.findViewById<RecyclerView>(R.id.main_recycler))
        // The options menu exists because setup made the activity visible.
        val menu = shadowOf(activity).optionsMenu
        assertNotNull(menu.findItem(R.id.menu_settings))
        activity.onOptionsItemSelected(RoboMenuItem(R.id.menu_about))
        // Robolectric records the started intent instead of launching, so the target class is read
        // from it.
        assertEquals(AboutActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun settingsShowDefaultsThenKeepWhatWasTyped() {
        var controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val field = { id: Int -> controller.get().findViewById<EditText>(id) }
        // A fresh store must show these defaults.
        assertEquals("1433", field(R.id.setting_port).text.toString())
        assertEquals("1", field(R.id.setting_jk).text.toString())
        assertEquals("EW1", field(R.id.setting_name).text.toString())
        assertEquals("Brak licencji", field(R.id.setting_licence).text.toString())
        assertTrue(controller.get().findViewById<SwitchCompat>(R.id.setting_useCamera).isChecked)
        field(R.id.setting_address).setText("10.1.1.1")
        field(R.id.setting_port).setText("1500")
        controller.get().findViewById<SwitchCompat>(R.id.setting_useCamera).isChecked = false
        // Going through destroy must save the fields; the port is read back from storage before a
        // new screen exists.
        controller.pause().stop().destroy()
        assertEquals("1500", SettingsHelper(controller.get()).loadSetting(SettingsHelper.Setting.PORT))
        // controller is reassigned, and field reads this var each time, so later lookups hit the
        // new activity.
        controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        assertEquals("10.1.1.1", field(R.id.setting_address).text.toString())
        assertEquals("1500", field(R.id.setting_port).text.toString())
        assertFalse(controller.get().findViewById<SwitchCompat>(R.id.setting_useCamera).isChecked)
    }

    @Test
    fun aboutShowsVersionAndUpCloses() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals("v1.1", activity.findViewById<TextView>(R.id.about_version).text.toString())
        activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        // The home item must finish the screen.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cameraSwitchIsStoredOnPauseAndRestoredOnResume() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val switch = controller.get().findViewById<SwitchCompat>(R.id.main_switchCamera)
        assertTrue(switch.isChecked)
        switch.isChecked = false
        controller.pause()
        // Pausing must store the switch as the text "false".
        assertEquals("false", SettingsHelper(controller.get()).loadSetting(SettingsHelper.Setting.CAMERA))
        switch.isChecked = true
        controller.resume()
        // The switch turned on while paused must be reset from settings on resume, so the stored
        // false wins.
        assertFalse(switch.isChecked)
    }
}
