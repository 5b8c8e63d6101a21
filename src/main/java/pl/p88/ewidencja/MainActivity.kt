/*
 * Main screen that moves item records between a remote SQL database reached over JDBC and a local
 * Room database, and shows the local items in a list. Button handlers launch coroutines on the
 * main scope and switch to Dispatchers.Default, so the blocking JDBC and Room calls run off the UI
 * thread, while dialogs and toasts are posted back through runOnUiThread. getLicense reads a
 * license number remotely and caches it with its derived key in settings, getDatabase copies
 * remote records into Room, and initSyncDatabase picks an inventory sheet whose locally counted
 * amounts syncDatabase then writes back. onResume starts observing the item list and onPause stops
 * it, so onResume must run before onPause touches liveAll.
 */
package pl.p88.ewidencja

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.sql.Connection
import java.sql.ResultSet
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.p88.ewidencja.adapters.ItemsAdapter
import pl.p88.ewidencja.databse.RemoteConnection
import pl.p88.ewidencja.helpers.LicenseHelper
import pl.p88.ewidencja.helpers.SettingsHelper
import pl.p88.ewidencja.room.AppDatabase
import pl.p88.ewidencja.room.Item
import pl.p88.ewidencja.utils.Utils

/**
 * Acts as its own CoroutineScope, so every launch in this class starts on the main dispatcher
 * under job.
 */
class MainActivity : AppCompatActivity(), CoroutineScope {

	private lateinit var switchCamera: SwitchCompat
	private val job = Job()
	private lateinit var database: AppDatabase
	/**
	 * Assigned in onResume and read in onPause, where it is the handle used to remove this
	 * activity's observers.
	 */
	private lateinit var liveAll: LiveData<List<Item>>

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_main)

		// Toolbar
		val toolbar: Toolbar = findViewById(R.id.main_toolbar)
		setSupportActionBar(toolbar)
		switchCamera = findViewById(R.id.main_switchCamera)

		//Database
		database = Room.databaseBuilder(
			this,
			AppDatabase::class.java, "items"
		).build()

		//GET DATABASE BUTTON
		val getButton: Button = findViewById(R.id.main_getButton)
		getButton.setOnClickListener {
			launch {
				withContext(Dispatchers.Default) {
					val key = getLicense()
					// A missing key or one starting with ERR only shows the demo notice; the
					// download below still runs either way.
					if (key == null || key.startsWith("ERR")) {
						show(makeDialog("Praca w trybie DEMO"))
					}
					getDatabase()
				}
			}
		}

		//CLEAR DATABASE BUTTON
		val clearButton: Button = findViewById(R.id.main_clearButton)
		clearButton.setOnClickListener {
			launch {
				withContext(Dispatchers.Default) {
					clearDatabase()
				}
			}
		}

		//SYNC DB BUTTON
		val syncButton: Button = findViewById(R.id.main_syncButton)
		syncButton.setOnClickListener {
			launch {
				withContext(Dispatchers.Default) {
					// getLicense may return null, which initSyncDatabase treats the same as an ERR
					// key.
					initSyncDatabase(getLicense())
				}
			}
		}

		//SCANNER BUTTON
		val scanButton: Button = findViewById(R.id.main_scannerButton)
		scanButton.setOnClickListener {
			Utils.start(this, ScannerActivity::class)
		}

		//TABLE BUTTON
		val tableButton: Button = findViewById(R.id.main_showTable)
		tableButton.setOnClickListener {
			Utils.start(this, TableActivity::class)
		}
	}


	/**
	 * Returns the key for the license number stored remotely for the module named in the query.
	 * When that number equals the cached LICENSE setting and the cached KEY is non-empty and not
	 * an ERR value, the cached key is returned without calling LicenseHelper. Otherwise the number
	 * and a freshly derived key are saved and the key returned. Returns null on connection or
	 * query failure, when no row matches, or when the column is null.
	 */
	fun getLicense(): String? {
		// Otworzenie połączenia
		var connection: Connection
		try {
			connection = RemoteConnection(this).create()
		} catch (e: Exception) {
			show(makeDialog(e.message!!))
			show(makeErrorDialog())
			e.printStackTrace()
			return null
		}
		// Wykonanie zapytania
		val statement =
			connection.prepareStatement("select NrLicencji from toolSysLicencja where NazwaMod='P88-ew'")
		val res: ResultSet
		try {
			res = statement.executeQuery()
		} catch (e: Exception) {
			show(makeDialog(e.message!!))
			e.printStackTrace()
			return null
		}
		// Pobranie rekordu
		if (res.next()) {
			//Obsluga licencji
			val ctx = this
			val licence = res.getString("NrLicencji")

			if (licence != null) {
				val locLic = SettingsHelper(ctx).loadSetting(SettingsHelper.Setting.LICENSE)
				// jesli licencja w bazie taka sama jak w configu ORAZ konfig z kluczem nie jest pusty ORAZ klucz nie zaczyna sie od "ERR": ustaw kod licencji
				val locKey = SettingsHelper(ctx).loadSetting(SettingsHelper.Setting.KEY)
				if (
					(licence == locLic)
					&& (locKey != null && "" != locKey && !locKey.startsWith("ERR"))
				) {
					return locKey
				}
				// Reached when the number changed or the cached key is unusable; a derived key
				// starting with ERR is still saved, so the next call derives it again.
				SettingsHelper(ctx).saveSetting(SettingsHelper.Setting.LICENSE, licence)
				val provider = LicenseHelper()
				val key = provider.getKey(licence)
				SettingsHelper(ctx).saveSetting(SettingsHelper.Setting.KEY, key)
				return key
			} else {
				show(makeDialog("Brak licencji w bazie"))
				return null
			}

		}
		return null
	}


	/**
	 * Copies every remote record whose JK matches the JK setting into Room, one insertAll call per
	 * row, then closes the connection and reports success. Local rows are not cleared first, so a
	 * repeated download relies on itemDao's insert handling for rows already present.
	 */
	fun getDatabase() {
		// Otworzenie połączenia
		var connection: Connection
		try {
			connection = RemoteConnection(this).create()
		} catch (e: Exception) {
			show(makeDialog(e.message!!))
			show(makeErrorDialog())
			e.printStackTrace()
			return
		}
		val jk = SettingsHelper(this).loadSetting(SettingsHelper.Setting.JK)
		// Wykonanie zapytania
		val statement =
			connection
				.prepareStatement("select Grupa, Symbol, KodKresk, Opis, JM, Ilosc from ewKartoteki where JK=?")
		// The JK setting is bound as a parameter, not joined into the SQL text.
		statement.setString(1, jk)
		val res: ResultSet
		try {
			res = statement.executeQuery()
		} catch (e: Exception) {
			show(makeDialog(e.message!!))
			e.printStackTrace()
			connection.close()
			return
		}
		// Pobranie rekordów
		while (res.next()) {
			val code = res.getString("KodKresk")
			val group = res.getString("Grupa")
			val symbol = res.getString("Symbol")
			val desc = res.getString("Opis")
			val unit = res.getString("JM")
			// JDBC getInt yields 0 when Ilosc is SQL NULL.
			val amount = res.getInt("Ilosc")

			val item = Item(code, group, symbol, desc, unit, amount)
			database.itemDao().insertAll(item)
		}
		connection.close()
		show(makeDialog("Pobrano bazę danych"))
	}


	/**
	 * Deletes local items one at a time from the list returned by itemDao().all; the toast is
	 * posted before the loop so it shows while deletion runs.
	 */
	fun clearDatabase() {
		showInfo("Proszę czekać")
		for (item in database.itemDao().all) {
			database.itemDao().delete(item)
		}
		show(makeDialog("Wyczyszczono lokalną bazę danych"))
	}


	/**
	 * Proceeds only with a non-null key that does not start with ERR. It lists the remote
	 * inventory sheets for the current JK dated within two months either side of today: none shows
	 * a prompt, one is synced directly, and several open a single-choice dialog whose OK syncs the
	 * chosen sheet on a background coroutine.
	 */
	fun initSyncDatabase(key: String?) {
		if (key != null && !key.startsWith("ERR")) {
			// Otworzenie połączenia
			var connection: Connection
			try {
				connection = RemoteConnection(this).create()
			} catch (e: Exception) {
				show(makeErrorDialog())
				showInfo(e.message!!)
				e.printStackTrace()
				return
			}
			val jk = SettingsHelper(this).loadSetting(SettingsHelper.Setting.JK)
			// Wykonanie zapytania
			val statement =
				connection
					.prepareStatement("SELECT ID, NrInw, DataInw from ewInwWykaz WHERE JK=? AND DataInw BETWEEN DATEADD(m, -2, GETDATE()) AND DATEADD(m, 2, GETDATE())")
			statement.setString(1, jk)
			val res: ResultSet
			try {
				res = statement.executeQuery()
			} catch (e: Exception) {
				show(makeDialog(e.message!!))
				e.printStackTrace()
				connection.close()
				return
			}

			val ids = ArrayList<String>()
			val invNumbers = ArrayList<CharSequence>()
			while (res.next()) {
				ids.add(res.getString("ID"))
				val nrInv = res.getString("NrInw")
				val invData = res.getString("DataInw")
				// Each label keeps only the text of DataInw before its first space, so a date
				// followed by a time shows as just the date in parentheses after NrInw.
				invNumbers.add("$nrInv (${invData.split(" ")[0]})")
			}
			connection.close()

			if (ids.size == 0) {
				show(
					makeDialog("Proszę założyć arkusz ewidencyjny w programie P88-EW")
				)
				return
			}

			if (ids.size == 1) {
				syncDatabase(ids[0])
			} else {
				// Shared selected index between the choice listener and the OK handler; it starts
				// at 0 to match the preselected first entry, so OK without a tap syncs ids[0].
				val checkedIndex = AtomicInteger()
				// Dialogs must be built and shown on the UI thread, while this method runs on
				// Dispatchers.Default.
				runOnUiThread {
					MaterialAlertDialogBuilder(this, R.style.myDialog)
						.setTitle("Wybierz nr ewidencji")
						.setNegativeButton(R.string.ok) { _, _ ->
							launch {
								withContext(Dispatchers.Default) {
									syncDatabase(ids[checkedIndex.get()])
								}
							}
						}
						.setSingleChoiceItems(invNumbers.toTypedArray(), 0) { _, which ->
							checkedIndex.set(which)
						}
						.show()
				}
			}
		} else {
			// A null key is replaced by placeholder text before being shown; an ERR key is shown
			// as is, then the demo notice follows.
			var msg = key
			if (msg == null) {
				msg = "d"
			}
			show(makeDialog(msg))
			show(makeDialog("Praca w trybie DEMO"))
		}
	}


	/**
	 * Sends each local item with a nonzero amountLocal to sheet id under the USERNAME setting. For
	 * every item it computes the next Lp, then runs one statement that updates the row for the
	 * same barcode, user and sheet, or inserts a new one. It stops at the first failed statement,
	 * and items written before that stay written.
	 */
	fun syncDatabase(id: String) {
		var connection: Connection
		try {
			connection = RemoteConnection(this).create()
		} catch (e: Exception) {
			show(makeErrorDialog())
			showInfo(e.message!!)
			e.printStackTrace()
			return
		}

		val username = SettingsHelper(this).loadSetting(SettingsHelper.Setting.USERNAME)
		// Without a user name nothing is sent, since that name is part of every row's match and
		// insert.
		if (username == null || "" == username) {
			show(makeDialog("Nie ustawiono nazwy użytkownika"))
			connection.close()
			return
		}
		for (item in database.itemDao().all) {
			// Items with no local count are skipped, so their remote rows are left untouched.
			if (item.amountLocal == 0) {
				continue
			}
			// SPRAWDZAM KOLEJNE WOLNE Lp. NA LISCIE SPISOW
			val lpStatement =
				connection.prepareStatement("SELECT Lp FROM ewInwSpis")
			val lpSet = lpStatement.executeQuery()
			// With no rows, Lp starts at 1. Otherwise it becomes one more than the highest Lp read,
			// so rows 1, 5, 2 give 6.
			var lp = 1
			while (lpSet.next()) {
				lp = maxOf(lp, lpSet.getInt("Lp") + 1)
			}
			lpStatement.close()
			val statement =
				connection.prepareStatement(
					"IF EXISTS"
							+ "(SELECT * FROM ewInwSpis WHERE KodKresk = ? AND Uzytkownik = ? AND ID_ewInwWykaz = ?) "
							+ "UPDATE ewInwSpis SET Ilosc = ?, Aktualizacja=GETDATE() WHERE ID_ewInwWykaz=? AND KodKresk = ? AND Uzytkownik = ? "
							+ "ELSE INSERT INTO ewInwSpis (ID_ewInwWykaz, Lp, Grupa, Symbol, KodKresk, Ilosc, Uzytkownik, Aktualizacja) VALUES (?, ?, ?, ?, ?, ?, ?, GETDATE())"
				)
			// Parameters 1-3 feed the EXISTS check, 4-7 the UPDATE and 8-14 the INSERT values; id
			// goes to the sheet column in all three parts, and lp is used only when a new row is
			// inserted.
			statement.setString(1, item.code)
			statement.setString(2, username)
			statement.setString(3, id)
			statement.setInt(4, item.amountLocal)
			statement.setString(5, id)
			statement.setString(6, item.code)
			statement.setString(7, username)
			statement.setString(8, id)
			statement.setInt(9, lp)
			statement.setString(10, item.group)
			statement.setString(11, item.symbol)
			statement.setString(12, item.code)
			statement.setInt(13, item.amountLocal)
			statement.setString(14, username)
			try {
				statement.execute()
			} catch (e: Exception) {
				show(makeDialog(e.message!!))
				e.printStackTrace()
				connection.close()
				return
			}
			statement.close()
		}
		connection.close()
		show(makeDialog("Wysłano bazę danych"))
	}



	// TOOLBAR METHODS
	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		val inflater: MenuInflater = menuInflater
		inflater.inflate(R.menu.menu_main, menu)
		return super.onCreateOptionsMenu(menu)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return when (item.itemId) {
			R.id.menu_about -> Utils.start(this, AboutActivity::class)
			R.id.menu_settings -> Utils.start(this, SettingsActivity::class)
			else -> super.onOptionsItemSelected(item)
		}
	}


	override fun onPause() {
		// Stores the camera switch as the text of a Boolean, which onResume parses back.
		SettingsHelper(this)
			.saveSetting(SettingsHelper.Setting.CAMERA, switchCamera.isChecked.toString())
		liveAll.removeObservers(this)
		super.onPause()
	}

	override fun onResume() {
		super.onResume()
		val cameraState = SettingsHelper(this).loadSetting(SettingsHelper.Setting.CAMERA)
		// With no saved value the switch defaults to on; any text other than true, ignoring case,
		// reads as off.
		switchCamera.isChecked = cameraState?.toBoolean() ?: true
		// DATABASE VIEW
		val viewManager = LinearLayoutManager(this)
		// Each change in the item list builds a new adapter with the current items, until onPause
		// removes the observer.
		liveAll = database.itemDao().liveAll
		liveAll.observe(this) { items ->
			findViewById<RecyclerView>(R.id.main_recycler).apply {
				setHasFixedSize(false)
				layoutManager = viewManager
				adapter = ItemsAdapter(this@MainActivity, items, database)
			}
		}
	}


	/**
	 * Toasts are requested from background coroutines, so display is posted to the UI thread.
	 */
	private fun showInfo(text: String) {
		runOnUiThread { Toast.makeText(this, text, Toast.LENGTH_SHORT).show() }
	}


	private fun makeErrorDialog(): MaterialAlertDialogBuilder {
		return makeDialog(getString(R.string.database_error))
	}

	/**
	 * Returns the builder without showing it; callers pass it to show so display happens on the UI
	 * thread.
	 */
	fun makeDialog(message: String): MaterialAlertDialogBuilder {
		return MaterialAlertDialogBuilder(this, R.style.myDialog).setMessage(message)
			.setPositiveButton(R.string.ok, null)
	}

	fun show(dialog: MaterialAlertDialogBuilder) {
		runOnUiThread { dialog.show() }
	}

	/**
	 * Read at each launch: Dispatchers.Main makes launched blocks start on the UI thread, so
	 * blocking work must switch context first.
	 */
	override val coroutineContext: CoroutineContext
		get() = Dispatchers.Main + job
}
