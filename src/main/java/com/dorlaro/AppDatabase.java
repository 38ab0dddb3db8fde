package com.dorlaro;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/**
 * The app's Room database: the PadData table of transferred pad pages.
 */
@Database(entities = {PadData.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    // Room supplies the body. AppDatabase_Impl hands back the same repo on every call.
    public abstract PadDataRepo padDataRepo();
}
