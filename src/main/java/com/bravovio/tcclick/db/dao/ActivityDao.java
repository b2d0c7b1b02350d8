package com.bravovio.tcclick.db.dao;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;

import com.bravovio.tcclick.db.entity.ActivityEntity;

import java.util.List;

/**
 * 用户访问记录表
 */
@Dao
public interface ActivityDao {

    /**
     * 查询所有访问记录（按 id 顺序）
     */
    @Query("SELECT * FROM activities order by id")
    LiveData<List<ActivityEntity>> getAll();

    /**
     * 插入一条访问记录
     */
    @Insert
    void insert(ActivityEntity activity);

    /**
     * 删除 id 小于等于 maxId 的记录
     */
    @Query("DELETE FROM activities WHERE id <= :maxId")
    void deleteUpTo(int maxId);

}
