/*
 * Describes one row of the items table, keyed by code. toString renders its fields as a multiline
 * summary for display.
 */
package pl.p88.ewidencja.room

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import java.util.Date

/**
 * When a row is built, amountLocal defaults to 0 and date defaults to the current time in epoch
 * milliseconds.
 */
@Entity(tableName = "items")
data class Item(
    @PrimaryKey @ColumnInfo(name = "code") val code: String,
    @ColumnInfo(name = "group") var group: String,
    @ColumnInfo(name = "symbol") var symbol: String,
    @ColumnInfo(name = "description") var description: String,
    @ColumnInfo(name = "jm") var jm: String,
    @ColumnInfo(name = "amount") var amount: Int,
    @ColumnInfo(name = "amount_local") var amountLocal: Int = 0,
    @ColumnInfo(name = "date") var date: Long = Date().time
) {

    override fun toString(): String {
        return "Kod kreskowy: $code\nGrupa: $group\nSymbol: $symbol\nOpis: $description\nJM: $jm\nWg ewidencji: $amount\nZeskanowano: $amountLocal"
    }

}
