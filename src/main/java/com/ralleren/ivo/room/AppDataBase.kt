/*
 * Room database holding rider_faces_table. getInstance builds it once per process and hands the
 * same instance to every caller that needs riderFaceDao.
 */
package com.ralleren.ivo.room

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [RiderFace::class], version = 1)
abstract class AppDataBase : RoomDatabase() {
    abstract fun riderFaceDao(): RiderFaceDao
    companion object{
        private var instance:AppDataBase?=null
        /**
         * Synchronized so that concurrent first calls build only one database; applicationContext
         * keeps an Activity from being retained by the singleton.
         */
        @Synchronized
        fun getInstance(ctx:Context):AppDataBase{
            if (instance==null){
                // If the version changes without a migration, fallbackToDestructiveMigration drops
                // and recreates the tables, which erases every stored face.
                instance= Room.databaseBuilder(ctx.applicationContext,AppDataBase::class.java,"riderFaces_database")
                    .fallbackToDestructiveMigration()
                    .addCallback(roomCallback)
                    .build()
            }
            return instance!!
        }
        private val roomCallback=object :RoomDatabase.Callback(){
            override fun onCreate(db: SupportSQLiteDatabase) {
                super.onCreate(db)
            }

        }
    }
}
