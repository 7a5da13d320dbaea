/*
 * Declares the operations on saved areas: add one or many, rename or delete by key, list all, and
 * count them.
 */
package com.bramevel.db.dao;

import com.bramevel.db.entity.LSOfflineLocationEntity;

import java.util.List;

/**
 * Data access for the LSOfflineLocation table; LSOfflineLocationDao_Impl runs the SQL.
 */
public interface LSOfflineLocationDao {

	void insert(LSOfflineLocationEntity lsOfflineLocation);

	void insertAll(List<LSOfflineLocationEntity> lsOfflineLocationArrayList);

	void deleteLSOfflineLocationEntity(String key);

	/**
	 * New name first, key second.
	 */
	void updateLocationName(String name, String key);

	List<LSOfflineLocationEntity> loadLSOfflineLocations();

	int getLSOfflineLocationCount();
}
