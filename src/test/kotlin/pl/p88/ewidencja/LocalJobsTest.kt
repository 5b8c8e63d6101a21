/*
 * Drives the scanner, list and table screens under Robolectric on a Room database named items,
 * which the tests fill and read through the same DAO the screens use. Each test opens a screen and
 * acts on its views or dialogs. It then pumps the main looper with idle or await and checks both
 * the shown text and the stored counts. The list tests end with assertListLetGo, which checks that
 * a destroyed screen stops taking database changes.
 */
package pl.p88.ewidencja

import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.MultiFormatWriter
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.CompoundBarcodeView
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import pl.p88.ewidencja.AppStart.Companion.await
import pl.p88.ewidencja.AppStart.Companion.screen
import pl.p88.ewidencja.adapters.ItemsAdapter
import pl.p88.ewidencja.helpers.SettingsHelper
import pl.p88.ewidencja.room.AppDatabase
import pl.p88.ewidencja.room.Item

/** The scanner in both modes, the edit dialog and the table, on a local database. */
@RunWith(RobolectricTestRunner::class)
class LocalJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Main-thread queries are allowed so assertions can read the database directly. These three
     * rows seed every test; the seventh argument is the local count (A1 3, B2 7), and C3 omits it
     * and takes Item's default.
     */
    private val local = Room.databaseBuilder(context, AppDatabase::class.java, "items").allowMainThreadQueries().build().itemDao()
        .apply { insertAll(Item("A1", "G2", "S1", "Jabłka", "kg", 10, 3), Item("B2", "G1", "S2", "Gruszki", "kg", 5, 7), Item("C3", "G1", "S3", "Śliwki", "kg", 7)) }

    /**
     * idleFor advances the looper clock two seconds, so delayed tasks falling due in that window
     * run too, not only those due now.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /**
     * This throws ClassCastException if the latest dialog is not an appcompat AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Once a screen is gone, a change made through its database no longer reaches its list. */
    private fun assertListLetGo(controller: ActivityController<*>, list: RecyclerView) {
        // The count is taken before destroy, so any later change to it means the destroyed screen
        // still listened.
        val shown = list.adapter!!.itemCount
        val database = (list.adapter as ItemsAdapter).database
        controller.pause().stop().destroy()
        // The insert runs on a worker thread, so it works whether or not that database allows
        // main-thread queries.
        thread { database.itemDao().insertAll(Item("D4", "G1", "S4", "Wiśnie", "kg", 1)) }.join()
        // Fifty passes with 20 ms sleeps give Room's change notification about a second to arrive,
        // if it were going to.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals(shown, list.adapter!!.itemCount)
    }

    /**
     * Texts are joined before matching, so a fragment such as "Zeskanowano: 5" is found inside a
     * longer row text, unlike await(text).
     */
    private fun awaitScreen(root: View, text: String) = await({ "no \"$text\" in ${screen(root)}" }) { text in screen(root).joinToString() }

    @Test
    @Config(qualifiers = "h2000dp")
    fun scannerTextModeAddsToTheCountOfAKnownCode() {
        // With the camera setting off, the scanner takes codes typed into its text field.
        SettingsHelper(context).saveSetting(SettingsHelper.Setting.CAMERA, "false")
        val controller = Robolectric.buildActivity(ScannerActivity::class.java).setup()
        val activity = controller.get()
        val code = activity.findViewById<EditText>(R.id.scanner_editText)
        code.setText("A1")
        // Only a key-down Enter is sent; it must start the lookup just as the search button does.
        code.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        await("Ile dodać?")
        // The dialog shows the item's toString, which proves the lookup found A1 in the local
        // database.
        assertTrue(local.getByCode("A1").toString() in AppStart.dialogs())
        // Searching again while the dialog is up must not stack a second dialog; exactly one stays
        // shown.
        activity.findViewById<Button>(R.id.scanner_search).performClick()
        idle()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        val input = dialog().findViewById<EditText>(R.id.dialog_scannerEdit)!!
        // The warning appears as the text changes, before confirmation: the test expects it for 8
        // and expects none for 2.
        input.setText("8")
        assertEquals("Za dużo?", input.error)
        input.setText("2")
        assertNull(input.error)
        // Taken before the click, so the stored date must come from this confirmation.
        val before = System.currentTimeMillis()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The local count goes from 3 to 5 by adding the 2 typed.
        assertEquals(5, local.getByCode("A1")!!.amountLocal)
        assertTrue(local.getByCode("A1")!!.date >= before)
        awaitScreen(activity.findViewById(R.id.scanner_recycler), "Zeskanowano: 5")
        code.setText("A1")
        activity.findViewById<Button>(R.id.scanner_search).performClick()
        await("Ile dodać?")
        // Confirming a fresh dialog without typing must leave the count at 5.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(5, local.getByCode("A1")!!.amountLocal)
        idle()
        code.setText("ZZ")
        activity.findViewById<Button>(R.id.scanner_search).performClick()
        // An unknown code must bring up the item_not_found text instead of the count dialog.
        await(context.getString(R.string.item_not_found))
        assertListLetGo(controller, activity.findViewById(R.id.scanner_recycler))
    }

    @Test
    fun scannerCameraModeLooksUpDecodedBarcodesAndSwitchesTheTorch() {
        // The flash feature is declared so the torch button is offered.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        val activity = Robolectric.buildActivity(ScannerActivity::class.java).setup().get()
        val fab = activity.findViewById<FloatingActionButton>(R.id.scanner_fab)
        assertTrue(fab.isShown)
        val barcodeView = activity.findViewById<CompoundBarcodeView>(R.id.zxing_barcode_scanner).barcodeView
        // A Code 128 image of "B2", decoded by zxing and handed to the barcode view's result handler.
        val matrix = MultiFormatWriter().encode("B2", BarcodeFormat.CODE_128, 200, 50)
        // Index it maps to x = it % 200 and y = it / 200; set modules become opaque black, and -1
        // is opaque white.
        val pixels = IntArray(200 * 50) { if (matrix[it % 200, it / 200]) 0xff000000.toInt() else -1 }
        // A real encode and decode round trip yields a genuine zxing Result to wrap, the same as
        // the camera path would produce.
        val result = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(200, 50, pixels))))
        // Reflection reaches the view's private result handler, and the message carries the
        // decode-succeeded id that the decoder thread posts.
        val handler = BarcodeView::class.java.getDeclaredField("resultHandler").apply { isAccessible = true }.get(barcodeView) as android.os.Handler
        Message.obtain(handler, com.google.zxing.client.android.R.id.zxing_decode_succeeded, BarcodeResult(result, null)).sendToTarget()
        await("Ile dodać?")
        assertTrue(local.getByCode("B2").toString() in AppStart.dialogs())
        val icon = { shadowOf(fab.drawable).createdFromResId }
        // The torch starts off. A click turns it on, and volume-down turns it back off.
        assertEquals(R.drawable.ic_flash_off, icon())
        fab.performClick()
        assertEquals(R.drawable.ic_flash_on, icon())
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        assertEquals(R.drawable.ic_flash_off, icon())
        // The camera key must be consumed, so onKeyDown returns true.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_CAMERA, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA)))
    }

    @Test
    fun rowButtonEditsTheCount() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val list = controller.get().findViewById<RecyclerView>(R.id.main_recycler)
        // An extra pause and resume runs the resume path once more before the list is read.
        controller.pause().resume()
        awaitScreen(list, "Kod kreskowy:")
        list.findViewById<Button>(R.id.item_button).performClick()
        await("Edytowanie ilości")
        // Characters 14 and 15 follow the 14-character prefix "Kod kreskowy: ", so "Kod kreskowy:
        // A1…" gives "A1". This reads only the first row.
        val code = list.findViewById<TextView>(R.id.item_info).text.substring(14, 16)
        val input = dialog().findViewById<EditText>(R.id.edit_editText)!!
        // The edit dialog must open holding the stored local count.
        assertEquals(local.getByCode(code)!!.amountLocal.toString(), input.text.toString())
        input.setText("99")
        assertEquals("Za dużo?", input.error)
        // An empty field is confirmed and must be stored as 0.
        input.setText("")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await({ "count of $code not stored" }) { local.getByCode(code)!!.amountLocal == 0 }
        assertListLetGo(controller, list)
    }

    @Test
    fun tableSortsByTheClickedHeaderWithAlternatingDirection() {
        val activity = Robolectric.buildActivity(TableActivity::class.java).setup().get()
        val table = activity.findViewById<TableLayout>(R.id.tv_table)
        // Row 0 is the header row, so data rows start at 1 and the code is each row's first cell.
        val codes = { (1 until table.childCount).map { ((table.getChildAt(it) as TableRow).getChildAt(0) as TextView).text.toString() } }
        val headers = (table.getChildAt(0) as TableRow).let { row -> (0 until row.childCount).map { row.getChildAt(it) as TextView } }
        assertEquals(listOf("C3", "A1", "B2"), codes())
        val amount = activity.findViewById<TextView>(R.id.tv_amount)
        amount.performClick()
        // The first click on the amount header leaves this order, and the second reverses it, so
        // direction alternates per click.
        assertEquals(listOf("C3", "A1", "B2"), codes())
        amount.performClick()
        assertEquals(listOf("B2", "A1", "C3"), codes())
        activity.findViewById<TextView>(R.id.tv_symbol).performClick()
        assertEquals(listOf("A1", "B2", "C3"), codes())
        // After sorting by symbol (S1, S2, S3), only the last clicked header keeps an arrow, ↓.
        assertEquals(listOf("Symbol ↓"), headers.map { it.text.toString() }.filter { it.endsWith("↑") || it.endsWith("↓") })
    }
}
