/*
 * Shows all rows of the Room table in a TableLayout and re-sorts them when a column header is
 * tapped. Each tap calls showData with a column name. showData clears the data rows, strips the
 * arrow from every header and marks the tapped one. It then flips the shared isAsc flag and
 * refills the table from itemDao().getAllSorted. onCreate wires the seven headers and draws the
 * first view sorted by description.
 */
package pl.p88.ewidencja

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TableLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.room.Room
import pl.p88.ewidencja.room.AppDatabase

class TableActivity : AppCompatActivity() {

    private lateinit var descText: TextView
    private lateinit var groupText: TextView
    private lateinit var symbolText: TextView
    private lateinit var scannedText: TextView
    private lateinit var amountText: TextView
    private lateinit var jmText: TextView
    private lateinit var barcodeText: TextView

    /**
     * All headers share one flag, so the direction alternates on every tap whichever column is
     * chosen. It is flipped after the arrow is drawn and before the query runs.
     */
    private var isAsc = true

    private val arrowUp = " ↑"
    private val arrowDown = " ↓"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_table)

        descText = findViewById(R.id.tv_desc)
        groupText = findViewById(R.id.tv_group)
        symbolText = findViewById(R.id.tv_symbol)
        scannedText = findViewById(R.id.tv_scanned)
        amountText = findViewById(R.id.tv_amount)
        jmText = findViewById(R.id.tv_jm)
        barcodeText = findViewById(R.id.tv_barcode)

        descText.setOnClickListener { showData("description", it) }
        groupText.setOnClickListener { showData("group", it) }
        symbolText.setOnClickListener { showData("symbol", it) }
        // The scanned header sorts by "amount" and the amount header by "amount_local", matching
        // the table_ew and table_amount cells filled below.
        scannedText.setOnClickListener { showData("amount", it) }
        amountText.setOnClickListener { showData("amount_local", it) }
        jmText.setOnClickListener { showData("jm", it) }
        barcodeText.setOnClickListener { showData("code", it) }

        showData()

    }

    // Strips a trailing sort arrow from a header label
    private fun replace(textView: TextView) {
        // Each arrow is a space plus one character, so dropLast(2) restores the bare label.
        textView.text =
            if (textView.text.endsWith(arrowDown) or textView.text.endsWith(arrowUp)) {
                textView.text.dropLast(2)
            } else textView.text
    }

    private fun showData(order: String = "description", textView: View = descText) {
        val tableLayout = findViewById<TableLayout>(R.id.tv_table)
        val inflater: LayoutInflater = LayoutInflater.from(this)
        // Built and closed on every sort. Queries run on the UI thread.
        val db =
            Room.databaseBuilder(this, AppDatabase::class.java, "items").allowMainThreadQueries()
                .build()
        // Keep the header row, drop all data rows
        with(tableLayout) {
            if (childCount > 1) removeViewsInLayout(1, childCount - 1)
        }
        replace(descText)
        replace(groupText)
        replace(symbolText)
        replace(scannedText)
        replace(amountText)
        replace(jmText)
        replace(barcodeText)
        (textView as TextView).text = "${textView.text}${if (isAsc) arrowUp else arrowDown}"
        isAsc = !isAsc
        db.itemDao().getAllSorted(order, isAsc).forEach {
            // The row is inflated against the table without attaching, so it takes the table's
            // layout params, then is added explicitly below.
            val rowTable = inflater.inflate(R.layout.row_table, tableLayout, false)
            with(rowTable) {
                findViewById<TextView>(R.id.table_barcode).text = it.code
                findViewById<TextView>(R.id.table_group).text = it.group
                findViewById<TextView>(R.id.table_symbol).text = it.symbol
                findViewById<TextView>(R.id.table_description).text = it.description
                findViewById<TextView>(R.id.table_jm).text = it.jm
                findViewById<TextView>(R.id.table_ew).text = it.amount.toString()
                findViewById<TextView>(R.id.table_amount).text = it.amountLocal.toString()
                tableLayout.addView(this)
            }
        }
        db.close()
    }

}
