/*
 * Shows each Item as a row of text with a button, and lets the user change the item's local amount
 * through a dialog. Binding a row attaches a click listener that inflates the edit layout,
 * prefills it with amountLocal and flags values above amount as the user types. Confirming the
 * dialog writes the parsed number into the Item held in the list and saves it through the item
 * DAO. The adapter is its own coroutine scope, so the save starts on the main thread and moves to
 * a background dispatcher for the database call.
 */
package pl.p88.ewidencja.adapters

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.p88.ewidencja.R
import pl.p88.ewidencja.room.AppDatabase
import pl.p88.ewidencja.room.Item

/**
 * Adapter for the items RecyclerView.
 *
 * @param context Context used to inflate the edit dialog.
 * @param items Full [pl.p88.ewidencja.room.Item] list.
 * @param database [pl.p88.ewidencja.room.AppDatabase] instance object reference.
 */
class ItemsAdapter(val context: Context,
                   private val items: List<Item>,
                   val database: AppDatabase
) : RecyclerView.Adapter<ItemsAdapter.ItemsViewHolder>(), CoroutineScope {

    /** Coroutine job. */
    private var job: Job = Job()
    /**
     * Coroutines launched from this adapter start on the main thread and are children of job.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    inner class ItemsViewHolder(listItemView: View) : RecyclerView.ViewHolder(listItemView) {
        val itemText: TextView = itemView.findViewById(R.id.item_info)
        val itemButton: Button = itemView.findViewById(R.id.item_button)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemsViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        val rowView = inflater.inflate(R.layout.row_item, parent, false)
        return ItemsViewHolder(rowView)
    }

    override fun onBindViewHolder(viewHolder: ItemsViewHolder, position: Int) {
        // The click listener below captures this same Item reference, so confirming the dialog
        // changes the element held in items.
        val item: Item = items[position]

        val textView = viewHolder.itemText
        textView.text = item.toString()

        val button = viewHolder.itemButton
        button.setOnClickListener {
            val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_edit, null)
            val tempAmount = dialogView.findViewById<EditText>(R.id.edit_editText)
            tempAmount.setText(item.amountLocal.toString())

            // Dodawanie warunku do edycji.
            val wantedValueWatcher = object : TextWatcher {
                override fun afterTextChanged(editedAmount: Editable?) {
                    var wantedValue = editedAmount.toString()
                    // An empty field is compared as 0. For example, with amount 10, typing 12 sets
                    // the error and typing 8 clears it.
                    if(wantedValue == "") { wantedValue = "0" }
                    if(wantedValue.toInt() > item.amount) {
                        tempAmount.error = "Za dużo?"
                    } else {tempAmount.error = null}
                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            }
            tempAmount.addTextChangedListener(wantedValueWatcher)

            // In the OK handler, the "0" prefix makes an empty field save as 0 and turns "7" into
            // "07", which parses to 7. An error shown by the watcher does not block this save.
            MaterialAlertDialogBuilder(context)
                .setTitle("Edytowanie ilości")
                .setView(dialogView)
                .setPositiveButton(R.string.ok) { _, _ ->
                    item.amountLocal = ("0" + tempAmount.text.toString()).toInt()
                    launch {
                        // The DAO call runs on Dispatchers.Default so the database work stays off
                        // the main thread.
                        withContext(Dispatchers.Default) {
                            database.itemDao().insertAll(item)
                        }
                    }
                }
                .show()
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

}
