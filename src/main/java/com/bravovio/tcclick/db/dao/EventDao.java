package com.bravovio.tcclick.db.dao;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Query;

import com.bravovio.tcclick.db.entity.EventEntity;

import java.util.List;

/**
 * 事件记录表
 */
@Dao
public interface EventDao {

    /**
     * 查询所有事件记录（按 id 顺序）
     */
    @Query("SELECT * FROM events order by id")
    LiveData<List<EventEntity>> getAll();

    /**
     * 删除 id 小于等于 maxId 的记录
     */
    @Query("DELETE FROM events WHERE id <= :maxId")
    void deleteUpTo(int maxId);
}
