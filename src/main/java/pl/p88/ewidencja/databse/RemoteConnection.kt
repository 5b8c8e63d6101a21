/*
 * Opens a JDBC connection to a SQL Server database through the jTDS driver, building the URL from
 * settings saved by SettingsHelper. Each call to create reads the settings again and returns a new
 * Connection, which this class does not close.
 */
package pl.p88.ewidencja.databse

import android.content.Context
import android.os.StrictMode

import java.sql.Connection
import java.sql.DriverManager

import pl.p88.ewidencja.helpers.SettingsHelper

class RemoteConnection(private val context: Context) {
    fun create(): Connection {
        val settings = SettingsHelper(context).loadSettings()
        val address = settings[SettingsHelper.Setting.ADDRESS]
        val password = settings[SettingsHelper.Setting.PASSWORD]
        val database = settings[SettingsHelper.Setting.DATABASE]
        val login = settings[SettingsHelper.Setting.LOGIN]
        val port = settings[SettingsHelper.Setting.PORT]
        val connectionUrl =
            "jdbc:jtds:sqlserver://$address:$port;databaseName=$database"
        // Allows the connection to be opened on the calling thread
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
        // Loading the driver class registers it with DriverManager before getConnection resolves
        // the jtds URL.
        Class.forName("net.sourceforge.jtds.jdbc.Driver")
        // The timeout is in seconds.
        DriverManager.setLoginTimeout(5)
        return DriverManager.getConnection(connectionUrl, login, password)
    }
}
