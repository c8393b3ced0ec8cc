/*
 * Declares the Room database that holds device data and filters, exposes its two data access
 * objects, and hands out one shared instance, built under a lock the first time it is asked for.
 */
package com.lanretra.klipsch.data.local;

import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

import com.lanretra.klipsch.data.local.dao.PresetRepository;
import com.lanretra.klipsch.data.local.filter.FilterDao;

/**
 * Database class to abstract all the data retrieving and inserting related to {@link com.lanretra.klipsch.data.local.dao.Preset}
 * and {@link com.lanretra.klipsch.data.local.filter.Filter}
 */

public abstract class Database extends RoomDatabase {

    private static final Object LOCK = new Object();
    private static Database INSTANCE;

    public static Database getInstance(Context context) {

        // Locking on LOCK makes the null check and the build one step, so concurrent first calls
        // build a single database and later calls get it back whatever context they pass.
        // Destructive fallback drops and recreates the tables when the version changes without a
        // migration.
        synchronized (LOCK) {
            if (INSTANCE == null) {
                INSTANCE = Room.databaseBuilder(context, Database.class, "DeviceData.db")
                        .fallbackToDestructiveMigration()
                        .build();
            }

            return INSTANCE;
        }
    }

    public abstract PresetRepository deviceDao();

    public abstract FilterDao filterDao();
}
