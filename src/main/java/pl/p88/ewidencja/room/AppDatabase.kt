/*
 * Room database holding the items table, reached through ItemDao, at schema version 1.
 */
package pl.p88.ewidencja.room

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [Item::class], version = 1)
abstract class AppDatabase : RoomDatabase() {
    abstract fun itemDao(): ItemDao
}
