/*
 * Opens the app's SQLite database through ORMLite and defines its schema. onCreate creates the
 * twelve model tables if they are missing. Raising DB_VERSION makes the platform call onUpgrade on
 * the next open. onUpgrade drops nine of those tables, resets the app preferences and runs
 * onCreate again, so those tables come back empty. HotelHistory, SearchHistory and Room are not
 * dropped, so their rows survive an upgrade.
 */
package com.lorrelix.homeinn.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper
import com.j256.ormlite.support.ConnectionSource
import com.j256.ormlite.table.TableUtils
import com.lorrelix.homeinn.model.BrandInfo
import com.lorrelix.homeinn.model.City2
import com.lorrelix.homeinn.model.CnCity
import com.lorrelix.homeinn.model.CnDistrict
import com.lorrelix.homeinn.model.CnProvince
import com.lorrelix.homeinn.model.FilterItem
import com.lorrelix.homeinn.model.HotelHistory
import com.lorrelix.homeinn.model.Message2
import com.lorrelix.homeinn.model.Room
import com.lorrelix.homeinn.model.SearchHistory
import com.lorrelix.homeinn.model.Service
import com.lorrelix.homeinn.model.TrafficCity
import com.lorrelix.homeinn.util.AppPreferences
import java.sql.SQLException

class SqlOpenHelp(private val context: Context) : OrmLiteSqliteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    override fun onCreate(db: SQLiteDatabase, connectionSource: ConnectionSource) {
        // An SQLException stops the remaining creates and is only printed. Any table not yet
        // created stays missing.
        try {
            TableUtils.createTableIfNotExists(connectionSource, City2::class.java)
            TableUtils.createTableIfNotExists(connectionSource, Message2::class.java)
            TableUtils.createTableIfNotExists(connectionSource, CnProvince::class.java)
            TableUtils.createTableIfNotExists(connectionSource, CnCity::class.java)
            TableUtils.createTableIfNotExists(connectionSource, CnDistrict::class.java)
            TableUtils.createTableIfNotExists(connectionSource, Service::class.java)
            TableUtils.createTableIfNotExists(connectionSource, BrandInfo::class.java)
            TableUtils.createTableIfNotExists(connectionSource, FilterItem::class.java)
            TableUtils.createTableIfNotExists(connectionSource, HotelHistory::class.java)
            TableUtils.createTableIfNotExists(connectionSource, SearchHistory::class.java)
            TableUtils.createTableIfNotExists(connectionSource, TrafficCity::class.java)
            TableUtils.createTableIfNotExists(connectionSource, Room::class.java)
        } catch (e: SQLException) {
            e.printStackTrace()
        }

    }

    override fun onUpgrade(db: SQLiteDatabase, cs: ConnectionSource, oldVersion: Int, newVersion: Int) {
        try {
            // The true argument ignores errors, so dropping a table that does not exist does not
            // abort the upgrade.
            TableUtils.dropTable<Message2, Any>(cs, Message2::class.java, true)
            TableUtils.dropTable<City2, Any>(cs, City2::class.java, true)
            TableUtils.dropTable<CnProvince, Any>(cs, CnProvince::class.java, true)
            TableUtils.dropTable<CnCity, Any>(cs, CnCity::class.java, true)
            TableUtils.dropTable<CnDistrict, Any>(cs, CnDistrict::class.java, true)
            TableUtils.dropTable<Service, Any>(cs, Service::class.java, true)
            TableUtils.dropTable<BrandInfo, Any>(cs, BrandInfo::class.java, true)
            TableUtils.dropTable<FilterItem, Any>(cs, FilterItem::class.java, true)
            TableUtils.dropTable<TrafficCity, Any>(cs, TrafficCity::class.java, true)
            // Preferences are cleared alongside the dropped tables, so stored values do not
            // outlive the data they came with.
            AppPreferences.resetPreferences(context.applicationContext)
            onCreate(db, connectionSource)
        } catch (e: SQLException) {
            e.printStackTrace()
        }

    }

    companion object {

        private val DB_NAME = "HomeInn.db"
        /**
         * Raising this number triggers onUpgrade on devices that hold an older version, which
         * wipes the dropped tables.
         */
        private val DB_VERSION = 56
    }
}
