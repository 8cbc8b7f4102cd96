/*
 * Provides a single process-wide Room database holding WalletMovement rows, accessed through
 * MovementDao. getInstance builds it lazily with double-checked locking. Because migrations fall
 * back to destructive, any version bump drops and recreates the tables.
 */
package com.fenroLix.daodatabase

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [(WalletMovement::class)], version = 7, exportSchema = false)
abstract class FenrolixLocalDB : RoomDatabase() {

    abstract fun walletMovementsrDao(): MovementDao

    companion object {
        @Volatile
        private var INSTANCE: FenrolixLocalDB? = null

        fun getInstance(context: Context): FenrolixLocalDB =
            INSTANCE ?: synchronized(this) {
                // The second check keeps two threads that both saw null from each building a
                // database.
                INSTANCE ?: buildDatabase(context).also { INSTANCE = it}
            }

        private fun buildDatabase(context: Context) = Room.databaseBuilder(context.applicationContext, FenrolixLocalDB::class.java,"FenrolixClient.db")
            .fallbackToDestructiveMigration().build()

    }

}
