package com.sollevel.conn.database.dao;

import com.sollevel.conn.database.history.LoginHistory;

import java.util.List;

/**
 * Access to amionHistory. Rows are keyed by timestamp, so a second entry with the same timestamp
 * replaces the first. Expiry removes rows whose ttl is strictly below the given value.
 */
public interface LoginHistoryDao
{
    /**
     * Get Login History for given kloc ssid and auth method
     * @param klocSSID ssid of the kloc network which needs to be tracked
     * @param authMethod auth method whose history needs to be tracked
     * @return List of LoginHistory
     */
    List<LoginHistory> getLoginHistory(String klocSSID, String authMethod);

    /**
     * Insert LoginHistory into the database.
     * If it already exists the replace it
     * @param loginHistory LoginHistory
     */
    void insertHistory(LoginHistory loginHistory);

    /**
     * Delete the old Entries
     * @param ttl long : TTL
     */
    void deleteExpiredEntries(long ttl);

    /**
     * Delete the errorCode
     * @param errorCode int
     */
    void deleteLowPrioErrorCodes(int errorCode);

    /**
     * Get count of all Entries
     * @return int
     */
    int getAllCount();
}
