package com.sollevel.conn.database;

import android.arch.persistence.room.RoomDatabase;

import com.sollevel.conn.database.dao.LoginHistoryDao;

/**
 * Room supplies the concrete class. The only table access it exposes is LoginHistoryDao.
 */
public abstract class LoginHistoryDatabase extends RoomDatabase
{
    /**
     * To provide access to LoginHistory table
     * @return LoginHistoryDao
     */
    public  abstract LoginHistoryDao getLoginHistoryDao();
}
