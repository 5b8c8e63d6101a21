/*
 * Provides Room data access for the items table: plain and LiveData reads of all rows or of one
 * row by code, row counts, a sort by a column named at run time, and replacing inserts and deletes
 * keyed on code.
 */
package pl.p88.ewidencja.room

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import java.util.ArrayList

/**
 * SORT is spliced into the query text at compile time. An ord outside the listed names makes the
 * CASE yield NULL for every row, so only the group tiebreaker orders the result.
 */
private const val SORT = "CASE :ord WHEN 'code' THEN code WHEN 'group' THEN `group` WHEN 'symbol' THEN symbol " +
        "WHEN 'description' THEN description WHEN 'jm' THEN jm WHEN 'amount' THEN amount WHEN 'amount_local' THEN amount_local END"

@Dao
interface ItemDao {
    @get:Query("SELECT * FROM items")
    val all: List<Item>

    @get:Query("SELECT * FROM items")
    val liveAll: LiveData<List<Item>>

    @Query("SELECT * FROM items WHERE `code` = :code")
    fun getLiveByCode(code: String): LiveData<Item?>

    @Query("SELECT * FROM items WHERE `code` = :code")
    fun getByCode(code: String): Item?

    @get:Query("SELECT COUNT(code) FROM items")
    val count: Int

    @get:Query("SELECT COUNT(code) FROM items")
    val liveCount: Int

    /**
     * Room binds values only, so the CASE picks the column that ord names.
     */
    @Query("SELECT * FROM items ORDER BY CASE WHEN :isAsc THEN $SORT END ASC, CASE WHEN NOT :isAsc THEN $SORT END DESC, `group` ASC")
    fun getAllSorted(ord: String, isAsc: Boolean): List<Item>

    /**
     * REPLACE overwrites a row with the same code with the incoming values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(vararg items: Item)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(items: ArrayList<Item>)

    @Delete
    fun delete(item: Item)

}
