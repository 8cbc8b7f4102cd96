/*
 * Reads and writes the local wallet movement cache. Callers page through it by passing offsets in
 * steps of 20: offsets 0, 20 and 40 give pages one to three. Storing a fetched page again
 * overwrites its rows by id.
 */
package com.fenroLix.daodatabase

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.fenroLix.datamodel.Movement

@Dao
interface MovementDao {

    /**
     * One page (20 rows) of the cached movements of an account, newest first, skipping the first
     * offset rows.
     */
    @Query("SELECT * FROM wallet_movements WHERE account_id = :accountId ORDER BY timestamp DESC LIMIT 20 OFFSET :offset")
    fun getAllMovement(offset: Int, accountId: Int): List<Movement>

    /**
     * A movement already stored (same id) is replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertMovements(movements: List<Movement>)
}
