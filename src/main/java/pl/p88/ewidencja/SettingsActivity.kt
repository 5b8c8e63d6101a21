/*
 * Lets the user edit connection and device settings through text fields and a camera switch, and
 * stores them with SettingsHelper. Views are bound once in onCreate. onResume fills them from
 * loadSettings each time the screen comes to the foreground. onPause writes every field back with
 * saveSettings, so leaving by up, back or switching apps stores the current input without a save
 * button. Values travel as strings keyed by SettingsHelper.Setting in both directions.
 */
package pl.p88.ewidencja

import android.os.Bundle
import android.util.ArrayMap
import android.view.MenuItem
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import pl.p88.ewidencja.helpers.SettingsHelper

class SettingsActivity : AppCompatActivity() {

    /**
     * These nullable view references are assigned in onCreate and read by onPause and onResume,
     * which the lifecycle calls only after onCreate.
     */
    private var editAddress: EditText? = null
    private var editLogin: EditText? = null
    private var editPassword: EditText? = null
    private var editDatabase: EditText? = null
    private var editPort: EditText? = null
    private var editJK: EditText? = null
    private var editName: EditText? = null
    private var editLicence: EditText? = null
    private var switchCamera: SwitchCompat? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        val toolbar: Toolbar = findViewById(R.id.settings_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        editAddress = findViewById(R.id.setting_address)
        editLogin = findViewById(R.id.setting_login)
        editPassword = findViewById(R.id.setting_password)
        editDatabase = findViewById(R.id.setting_database)
        editPort = findViewById(R.id.setting_port)
        editName = findViewById(R.id.setting_name)
        editLicence = findViewById(R.id.setting_licence)
        editJK = findViewById(R.id.setting_jk)
        switchCamera = findViewById(R.id.setting_useCamera)

    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(menuItem)
    }

    override fun onPause() {
        super.onPause()
        val settings = ArrayMap<SettingsHelper.Setting, String>()
        settings[SettingsHelper.Setting.ADDRESS] = editAddress?.text.toString()
        settings[SettingsHelper.Setting.LOGIN] = editLogin?.text.toString()
        settings[SettingsHelper.Setting.PASSWORD] = editPassword?.text.toString()
        settings[SettingsHelper.Setting.DATABASE] = editDatabase?.text.toString()
        settings[SettingsHelper.Setting.PORT] = editPort?.text.toString()
        settings[SettingsHelper.Setting.JK] = editJK?.text.toString()
        settings[SettingsHelper.Setting.USERNAME] = editName?.text.toString()
        settings[SettingsHelper.Setting.LICENSE] = editLicence?.text.toString()
        // The switch is stored as "true" or "false", the form that onResume parses back with
        // toBoolean.
        settings[SettingsHelper.Setting.CAMERA] = switchCamera?.isChecked.toString()
        SettingsHelper(this).saveSettings(settings)
    }

    override fun onResume() {
        super.onResume()
        // Entries may be null. For port, JK, user name, licence and camera, a missing value falls
        // back to the default given below. Address, login, password and database take the loaded
        // value as it is.
        val settings: ArrayMap<SettingsHelper.Setting, String?> =
            SettingsHelper(this).loadSettings()
        editAddress?.setText(settings[SettingsHelper.Setting.ADDRESS])
        editLogin?.setText(settings[SettingsHelper.Setting.LOGIN])
        editPassword?.setText(settings[SettingsHelper.Setting.PASSWORD])
        editDatabase?.setText(settings[SettingsHelper.Setting.DATABASE])
        editPort?.setText(
            settings[SettingsHelper.Setting.PORT]
                ?: "1433"
        )
        editJK?.setText(
            settings[SettingsHelper.Setting.JK]
                ?: "1"
        )
        editName?.setText(
            settings[SettingsHelper.Setting.USERNAME]
                ?: "EW1"
        )
        editLicence?.setText(
            settings[SettingsHelper.Setting.LICENSE]
                ?: "Brak licencji"
        )
        // toBoolean is true only for "true", ignoring case, so a stored "false" unchecks the
        // switch and a missing value leaves it checked.
        switchCamera?.isChecked = settings[SettingsHelper.Setting.CAMERA]?.toBoolean() ?: true
    }

}
