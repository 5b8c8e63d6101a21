/*
 * Shows an about screen with an up arrow in its toolbar. It writes the installed package's version
 * name into a text view after a "v", so version 2.1 reads "v2.1".
 */
package pl.p88.ewidencja

import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        val toolbar: Toolbar = findViewById(R.id.about_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val versionName = this.packageManager.getPackageInfo(this.packageName, 0).versionName
        findViewById<TextView>(R.id.about_version).text = "v$versionName"

    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            android.R.id.home -> finish()
        }
        // Up finishes the activity, but every item, home included, still reaches the superclass,
        // and its result is returned.
        return super.onOptionsItemSelected(menuItem)
    }

}
