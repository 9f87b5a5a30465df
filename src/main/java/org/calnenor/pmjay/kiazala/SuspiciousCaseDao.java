package org.calnenor.pmjay.kiazala;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;

@Dao
public interface SuspiciousCaseDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertReplace(SuspiciousCase suspiciousCase);
}
