package org.calnenor.pmjay.activity.db;

import android.app.Application;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import org.calnenor.pmjay.kiazala.SuspiciousCase;
import org.calnenor.pmjay.kiazala.SuspiciousCaseDao;

/** The app's database. */
@Database(entities = {SuspiciousCase.class}, version = 1, exportSchema = false)
public abstract class PMJAYDB extends RoomDatabase {
    private static PMJAYDB instance;

    public abstract SuspiciousCaseDao suspiciousCaseDao();

    public static synchronized PMJAYDB getPMJAY_DBInstance(Application application) {
        if (instance == null) {
            instance = Room.databaseBuilder(application, PMJAYDB.class, "pmjay.db").build();
        }
        return instance;
    }
}
