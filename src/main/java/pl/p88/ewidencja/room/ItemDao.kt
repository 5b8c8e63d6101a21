package pl.p88.ewidencja.room

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import java.util.ArrayList

@Dao
interface ItemDao {
    @Query("SELECT * FROM items")
    fun getAll(): List<Item>

    /**
     * Emits a new list each time the items table changes.
     */
    @get:Query("SELECT * FROM items")
    val liveAll: LiveData<List<Item>>

    @Query("SELECT * FROM items WHERE `code` = :code")
    fun getLiveByCode(code: String): LiveData<Item>

    @Query("SELECT * FROM items WHERE `code` = :code")
    fun getByCode(code: String): Item

    @get:Query("SELECT COUNT(code) FROM items")
    val count: Int

    @get:Query("SELECT COUNT(code) FROM items")
    val liveCount: Int

    @Query("SELECT * FROM items ORDER BY :ord ASC, `group` ASC")
    fun getAllSorted(ord: String, isAsc: Boolean): List<Item?>

    /**
     * Uses the default ABORT strategy, so a code that already exists causes a constraint error.
     */
    @Insert
    fun insertAll(vararg items: Item)

    /**
     * REPLACE overwrites a row with the same code, including its amountLocal, with the incoming
     * values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(items: ArrayList<Item>)

    @Delete
    fun delete(item: Item)

}
