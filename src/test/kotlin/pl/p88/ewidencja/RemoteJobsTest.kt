package pl.p88.ewidencja

import android.content.DialogInterface
import android.widget.Button
import androidx.room.Room
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pl.p88.ewidencja.AppStart.Companion.await
import pl.p88.ewidencja.AppStart.Companion.dialogs
import pl.p88.ewidencja.helpers.SettingsHelper
import pl.p88.ewidencja.room.AppDatabase
import pl.p88.ewidencja.room.Item
import stubs.LicenceServer
import stubs.TdsServer

/** Get, clear and send, and the licence lookups, against the SQL Server stand-in. */
@RunWith(RobolectricTestRunner::class)
class RemoteJobsTest {
    private val server = TdsServer("ew", "haslo", "sklep")
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { AppStart.pointAt(server) }
    /**
     * This opens the same database name the app uses, so both sides see the same rows.
     */
    private val local = Room.databaseBuilder(activity, AppDatabase::class.java, "items").allowMainThreadQueries().build().itemDao()

    @After
    fun tearDown() = server.close()

    private fun sql(vararg statements: String) = statements.forEach { server.db.createStatement().execute(it) }

    private fun rows(query: String) = server.db.createStatement().executeQuery(query).let { rs ->
        generateSequence { if (rs.next()) (1..rs.metaData.columnCount).joinToString(",") { rs.getString(it) } else null }.toList()
    }

    /** Runs a job off the main thread, as the app does, and waits until its server connections are closed. */
    private fun closesItsConnections(job: () -> Unit) {
        // The test's own connection is counted too, so only the change from before matters.
        val open = { rows("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")[0].toInt() }
        val before = open()
        thread { job() }.join()
        // Sessions may close after the job's thread ends, so the count is awaited instead of read
        // once.
        await({ "${open() - before} connection(s) left open" }) { open() == before }
    }

    /** Sending from where the send button's licence check hands on. */
    private fun send() = closesItsConnections { activity.initSyncDatabase("key-of-this-test") }

    private fun dismissAll() = ShadowDialog.getShownDialogs().forEach { it.dismiss() }

    private fun click(id: Int) = activity.findViewById<Button>(id).performClick()

    private fun sendable(username: String? = "EW1") {
        // A null username leaves whatever is stored untouched.
        username?.let { SettingsHelper(activity).saveSetting(SettingsHelper.Setting.USERNAME, it) }
        SettingsHelper(activity).saveSetting(SettingsHelper.Setting.JK, "1")
        // A1 has a count of 3 and B2 has 0. Sheet 9's three rows belong to another user; later
        // checks exclude sheet 9 or expect exactly those 3 rows, to show nothing was written.
        local.insertAll(Item("A1", "G", "S1", "Jabłka", "kg", 10, 3), Item("B2", "G", "S2", "Gruszki", "kg", 5, 0))
        sql("INSERT INTO ewInwSpis (ID_ewInwWykaz, Lp, KodKresk, Ilosc, Uzytkownik) VALUES (9, 1, 'X', 1, 'EW2'), (9, 2, 'Y', 1, 'EW2'), (9, 5, 'Z', 1, 'EW2')")
    }

    @Test
    fun getDownloadsTheUnitsRowsTwiceAndShowsDemoWithoutLicenceRow() {
        // Only the two rows of unit '1' (the JK set below) must arrive locally; C3 belongs to unit
        // '2'.
        sql("INSERT INTO ewKartoteki VALUES ('1', 'G', 'S1', 'A1', 'Jabłka', 'kg', 10), ('1', 'G', 'S2', 'B2', 'Gruszki', 'kg', 5), ('2', 'H', 'S3', 'C3', 'Śliwki', 'kg', 7)")
        SettingsHelper(activity).saveSetting(SettingsHelper.Setting.JK, "1")
        click(R.id.main_getButton)
        await("Pobrano bazę danych")
        assertTrue("Praca w trybie DEMO" in dialogs())
        assertEquals(listOf("A1", "B2"), local.all.map { it.code }.sorted())
        assertEquals(10, local.getByCode("A1")!!.amount)
        dismissAll()
        // A second download must still leave 2 items, so rows are replaced rather than appended.
        closesItsConnections { activity.getDatabase() }
        await("Pobrano bazę danych")
        assertEquals(2, local.all.size)
    }

    @Test
    fun refusedLicenceGivesDemoModeThatDownloadsButSendsNothing() = LicenceServer().use { licences ->
        sql("INSERT INTO toolSysLicencja VALUES ('P88-ew', '12345')", "INSERT INTO ewKartoteki VALUES ('1', 'G', 'S1', 'A1', 'Jabłka', 'kg', 10)")
        sendable()
        sql("INSERT INTO ewInwWykaz (JK, NrInw, DataInw) VALUES ('1', 'INW1', GETDATE())")
        val settings = SettingsHelper(activity)
        repeat(2) {
            dismissAll()
            click(R.id.main_getButton)
            await("Pobrano bazę danych")
            assertTrue("Praca w trybie DEMO" in dialogs())
        }
        // Both downloads asked, so a refusal is not cached between runs.
        assertEquals(listOf("12345", "12345"), licences.asked)
        assertEquals("12345", settings.loadSetting(SettingsHelper.Setting.LICENSE))
        val key = settings.loadSetting(SettingsHelper.Setting.KEY)!!
        assertTrue(key, key.startsWith("ERR") && "12345" in key)
        assertEquals(2, local.all.size)
        dismissAll()
        click(R.id.main_syncButton)
        await("Praca w trybie DEMO")
        assertTrue(key in dialogs())
        // Sending in demo mode writes nothing: only sheet 9's three rows remain.
        assertEquals(3, rows("SELECT Lp FROM ewInwSpis").size)
    }

    @Test
    fun licenceRowHoldingNullIsReported() {
        sql("INSERT INTO toolSysLicencja VALUES ('P88-ew', NULL)")
        click(R.id.main_getButton)
        await("Pobrano bazę danych")
        // A NULL licence value is reported and still leads to demo mode.
        assertTrue(dialogs().containsAll(listOf("Brak licencji w bazie", "Praca w trybie DEMO")))
    }

    @Test
    fun clearDeletesEveryLocalItem() {
        local.insertAll(Item("A1", "G", "S1", "Jabłka", "kg", 10, 3), Item("B2", "G", "S2", "Gruszki", "kg", 5))
        click(R.id.main_clearButton)
        await("Wyczyszczono lokalną bazę danych")
        // The wait toast must be shown while clearing.
        assertEquals("Proszę czekać", ShadowToast.getTextOfLatestToast())
        assertEquals(0, local.all.size)
    }

    @Test
    fun oneSheetInRangeIsSentAtOnceThenUpdated() {
        sendable()
        // OLD lies five months back and INW1 is today; the test expects only INW1 (ID 2) as the
        // target, with no chooser.
        sql("INSERT INTO ewInwWykaz (JK, NrInw, DataInw) VALUES ('1', 'OLD', DATEADD(m, -5, GETDATE())), ('1', 'INW1', GETDATE())")
        send()
        await("Wysłano bazę danych")
        // The test expects Lp 6, one past the 5 already held by sheet 9. B2's zero count is not
        // sent.
        assertEquals(listOf("2,6,A1,3,EW1"), rows("SELECT ID_ewInwWykaz, Lp, KodKresk, Ilosc, Uzytkownik FROM ewInwSpis WHERE ID_ewInwWykaz <> 9"))
        dismissAll()
        // Raising A1 to 4 and sending again must update the same row, Lp 6 included, and add no
        // new one.
        local.insertAll(local.getByCode("A1")!!.apply { amountLocal = 4 })
        send()
        await("Wysłano bazę danych")
        assertEquals(listOf("2,6,A1,4,EW1"), rows("SELECT ID_ewInwWykaz, Lp, KodKresk, Ilosc, Uzytkownik FROM ewInwSpis WHERE ID_ewInwWykaz <> 9"))
    }

    @Test
    fun severalSheetsOfferAChooserAndSendToTheChosenOne() {
        sendable()
        // INW1 is today and INW2 three days back; both must be offered, INW2 as item 1.
        sql("INSERT INTO ewInwWykaz (JK, NrInw, DataInw) VALUES ('1', 'INW1', GETDATE()), ('1', 'INW2', DATEADD(d, -3, GETDATE()))")
        send()
        await("Wybierz nr ewidencji")
        val chooser = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(chooser.listView.adapter.getItem(1).toString().startsWith("INW2 ("))
        chooser.listView.performItemClick(null, 1, 1)
        // Item 1 is picked and the negative button is pressed, and the rows must go to INW2, whose
        // ID is 2.
        chooser.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        await("Wysłano bazę danych")
        assertEquals(listOf("2,A1,3"), rows("SELECT ID_ewInwWykaz, KodKresk, Ilosc FROM ewInwSpis WHERE ID_ewInwWykaz <> 9"))
    }

    @Test
    fun sendStopsWithoutSheetUserNameOrKey() {
        sendable(username = null)
        send()
        // With no sheet for the unit, sending stops with this message.
        await("Proszę założyć arkusz ewidencyjny w programie P88-EW")
        sql("INSERT INTO ewInwWykaz (JK, NrInw, DataInw) VALUES ('1', 'INW1', GETDATE())")
        send()
        // With a sheet present but no username saved, sending stops here instead.
        await("Nie ustawiono nazwy użytkownika")
        SettingsHelper(activity).saveSetting(SettingsHelper.Setting.USERNAME, "EW1")
        click(R.id.main_syncButton)
        await("Praca w trybie DEMO")
        assertTrue("d" in dialogs())
        // None of these attempts may write rows; only sheet 9's three remain.
        assertEquals(3, rows("SELECT Lp FROM ewInwSpis").size)
    }

    @Test
    fun unreachableServerAndWrongPasswordShowTheirErrors() {
        SettingsHelper(activity).saveSetting(SettingsHelper.Setting.PASSWORD, "zle")
        click(R.id.main_getButton)
        // This is the login error text from the server, shown together with the app's
        // database_error.
        await("Login failed for user 'ew'.")
        assertTrue(activity.getString(R.string.database_error) in dialogs())
        dismissAll()
        server.close()
        click(R.id.main_getButton)
        await(activity.getString(R.string.database_error))
        assertTrue(dialogs().any { it.contains("Connection refused") })
    }
}
