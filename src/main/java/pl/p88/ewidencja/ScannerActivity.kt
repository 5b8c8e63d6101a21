/*
 * Looks up items by a barcode read either from the camera or from a text field, and records an
 * added amount against the matching database item. onCreate picks the mode from settings, inflates
 * the matching layout, opens the Room database and binds a live list of all items to a
 * RecyclerView. Both input paths end in onResult, which uses dialogReturn and lastResult to ignore
 * overlapping or repeated codes until the dialog it opens is closed. Lifecycle and torch callbacks
 * touch barcodeView, captureManager and fab only in camera mode, because only initCamera assigns
 * them.
 */
package pl.p88.ewidencja

import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.CaptureManager
import com.journeyapps.barcodescanner.CompoundBarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import java.util.Date
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.p88.ewidencja.adapters.ItemsAdapter
import pl.p88.ewidencja.helpers.SettingsHelper
import pl.p88.ewidencja.room.AppDatabase
import pl.p88.ewidencja.room.Item
import pl.p88.ewidencja.utils.Utils

class ScannerActivity : AppCompatActivity(), DecoratedBarcodeView.TorchListener, CoroutineScope,
    Utils.KeyboardVisibilityListener {

    /**
     * Coroutines started with launch run on the main dispatcher under job.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    private var job = Job()

    /**
     * Decides which lateinit fields get assigned: camera mode sets barcodeView, captureManager and
     * fab, text mode sets editText, and reading the other mode's fields throws
     * UninitializedPropertyAccessException.
     */
    var cameraMode = false

    private lateinit var barcodeView: CompoundBarcodeView
    private lateinit var captureManager: CaptureManager
    private lateinit var vibrator: Vibrator
    private lateinit var fab: FloatingActionButton
    lateinit var editText: EditText
    /**
     * Mirrors the visibility reported to onKeyboardVisibilityChanged, so the keyboard button knows
     * whether to show or hide.
     */
    private var keyboardState = false
    /**
     * Last code handled by onResult; the same code is ignored until a dialog is cancelled or
     * dismissed and clears this.
     */
    private var lastResult = ""

    private lateinit var recyclerView: RecyclerView
    private var torch: Boolean = false
    /**
     * Set by onResult and reset by dismissDialog after a delay; while true, every new result is
     * dropped.
     */
    var dialogReturn: Boolean = false

    lateinit var database: AppDatabase

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scanner)

        val toolbar = findViewById<Toolbar>(R.id.scanner_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Camera mode unless the setting is explicitly false
        cameraMode = SettingsHelper(this).loadSettings()[SettingsHelper.Setting.CAMERA]?.toBoolean() != false
        val container = findViewById<ViewGroup>(R.id.scanner_container)
        // Inflate camera or text mode
        View.inflate(this, if (cameraMode) R.layout.scanner_camera else R.layout.scanner_text, container)

        if (cameraMode) initCamera(savedInstanceState) else initText()

        // allowMainThreadQueries permits DAO calls on the main thread, such as insertAll in the
        // dialog's OK handler.
        database = Room.databaseBuilder(this, AppDatabase::class.java, "items")
            .allowMainThreadQueries()
            .build()

        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        Utils.setKeyboardVisibilityListener(this, this)

        // Handle recycler view with a list of items in database
        val viewManager = LinearLayoutManager(this)
        // Each emission of the item list builds a new ItemsAdapter over that list; the observer
        // follows this activity's lifecycle.
        database.itemDao().liveAll.observe(this, object : Observer<List<Item>> {
            override fun onChanged(items: List<Item>) {
                recyclerView = findViewById<RecyclerView>(R.id.scanner_recycler).apply {
                    setHasFixedSize(false) // Changing height depending on contents
                    layoutManager = viewManager
                    adapter = ItemsAdapter(this@ScannerActivity, items, database)
                }
            }
        })
    }

    private fun initCamera(savedInstanceState: Bundle?) {
        barcodeView = findViewById(R.id.zxing_barcode_scanner)
        captureManager = CaptureManager(this, barcodeView)
        captureManager.initializeFromIntent(this.intent, savedInstanceState)
        // Continuous decoding reports a code again and again while it stays in view, which is why
        // onResult filters on lastResult.
        barcodeView.decodeContinuous(barcodeCallback)
        fab = findViewById(R.id.scanner_fab)
        // Hides the torch button when the device has no flash.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            fab.visibility = View.GONE
        }
        barcodeView.setTorchListener(this)
        // The click flips torch first; onTorchOn and onTorchOff then set it again from the
        // scanner's report and swap the icon.
        fab.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                torch = !torch
                if (torch) barcodeView.setTorchOn() else barcodeView.setTorchOff()
            }
        })
    }

    private fun initText() {
        editText = findViewById(R.id.scanner_editText)
        editText.requestFocus()
        // Keeps the soft keyboard hidden at start; together with showSoftInputOnFocus below, only
        // the keyboard button opens it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        findViewById<Button>(R.id.scanner_keyboard).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                if (!keyboardState) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
                } else {
                    imm.hideSoftInputFromWindow(editText.windowToken, 0)
                }
            }
        })
        editText.showSoftInputOnFocus = false // Prevent keyboard showing every time the edit text is touched
        editText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView, actionId: Int, keyEvent: KeyEvent?): Boolean {
                // Check if key is enter
                if (keyEvent != null && keyEvent.keyCode == KeyEvent.KEYCODE_ENTER) {
                    onResult(textView.text.toString())
                }
                return true
            }
        })
        findViewById<View>(R.id.scanner_search).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onResult(editText.text.toString())
            }
        })
    }

    /**
     * The reset runs one second after the dialog closes, so onResult stays blocked for that second
     * even though lastResult is already cleared; in text mode the field is emptied too.
     */
    val dismissDialog: DialogInterface.OnClickListener = object : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            Handler(mainLooper).postDelayed({
                dialogReturn = false
                if (!cameraMode) editText.setText("")
            }, 1000)
        }
    }

    /**
     * Cancel, dismiss and OK all route to dismissDialog; pressing OK also fires the dismiss
     * listener, so two delayed resets are posted.
     */
    fun makeDialog(title: String): MaterialAlertDialogBuilder {
        return MaterialAlertDialogBuilder(this, R.style.myDialog)
            .setTitle(title)
            .setPositiveButton(R.string.ok, dismissDialog)
            .setOnCancelListener(object : DialogInterface.OnCancelListener {
                override fun onCancel(dialog: DialogInterface) {
                    dismissDialog.onClick(null, 0)
                    lastResult = ""
                }
            })
            .setOnDismissListener(object : DialogInterface.OnDismissListener {
                override fun onDismiss(dialog: DialogInterface) {
                    dismissDialog.onClick(null, 0)
                    lastResult = ""
                }
            })
    }

    /**
     * Needed because onResult builds its dialogs inside Dispatchers.Default, away from the UI
     * thread.
     */
    fun show(dialog: MaterialAlertDialogBuilder) {
        runOnUiThread {
            dialog.show()
        }
    }

    private val barcodeCallback = object : BarcodeCallback {
        override fun barcodeResult(result: BarcodeResult) {
            onResult(result.text)
        }

        override fun possibleResultPoints(resultPoints: List<ResultPoint>) {
        }
    }

    /**
     * Marks the code as handled and vibrates for 100 ms before the database lookup runs on a
     * background dispatcher.
     */
    private fun onResult(result: String) {
        if (dialogReturn || result == lastResult) return
        dialogReturn = true
        lastResult = result
        vibrate(100)
        launch {
            withContext(Dispatchers.Default) {
                val item = database.itemDao().getByCode(result)
                if (item == null) {
                    show(makeDialog(getString(R.string.item_not_found)))
                } else {
                    val dialogView = LayoutInflater.from(this@ScannerActivity).inflate(R.layout.dialog_scanner, null)
                    val input = dialogView.findViewById<EditText>(R.id.dialog_scannerEdit)
                    val info = dialogView.findViewById<TextView>(R.id.dialog_scannerText)
                    info.text = item.toString()
                    input.addTextChangedListener(object : TextWatcher {
                        override fun afterTextChanged(s: Editable?) {
                            // Empty text counts as 0. With amount 10 and amountLocal 7, typing 4
                            // exceeds the remaining 3 and shows the error, though OK still accepts
                            // it.
                            val newAmount = if (s.toString() == "") 0 else s.toString().toInt()
                            if (newAmount > item.amount - item.amountLocal) input.error = "Za dużo?"
                            else input.error = null
                        }

                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                        }

                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        }

                    })
                    show(makeDialog("Ile dodać?")
                        .setView(dialogView)
                        .setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                // The leading "0" makes empty input parse as 0; typing "5" gives
                                // "05", so amountLocal 7 becomes 12, then the date is set to the
                                // current time in milliseconds and the item is written back.
                                item.amountLocal = item.amountLocal + ("0" + input.text.toString()).toInt()
                                item.date = Date().time
                                database.itemDao().insertAll(item)
                                // Starts the delayed reset of dialogReturn straight after saving.
                                dismissDialog.onClick(null, 0)
                            }
                        }))
                }
            }
        }
    }


    private fun vibrate(milliseconds: Long) {
        vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Volume keys go to barcodeView in camera mode; camera and focus keys are consumed so the
        // system does not act on them.
        return if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (cameraMode) barcodeView.onKeyDown(keyCode, event) else super.onKeyDown(keyCode, event)
        } else if (keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_FOCUS) {
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow closes this screen.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        // The capture manager is paused before the activity itself.
        if (cameraMode) captureManager.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (cameraMode) {
            captureManager.onResume()
            // Resets torch state and icon to off after resuming, so the button's next press turns
            // the torch on.
            torch = false
            fab.setImageResource(R.drawable.ic_flash_off)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the capture manager only in camera mode, since it exists only there.
        if (cameraMode) captureManager.onDestroy()
    }

    override fun onTorchOn() {
        // Short 50 ms vibration confirms the torch change.
        torch = true
        vibrate(50)
        fab.setImageResource(R.drawable.ic_flash_on)
    }

    override fun onTorchOff() {
        // Keeps torch in step with the scanner's report and swaps back to the off icon.
        torch = false
        vibrate(50)
        fab.setImageResource(R.drawable.ic_flash_off)
    }

    override fun onKeyboardVisibilityChanged(keyboardVisible: Boolean) {
        // Called through the listener registered in onCreate.
        keyboardState = keyboardVisible
    }
}
