/*
 * ORMLite entity for the city table, keyed by the city code. Several properties map to columns
 * whose names differ from the property names.
 */
package com.lorrelix.homeinn.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

import java.io.Serializable

@DatabaseTable(tableName = "city")
class City2: Serializable {

    @DatabaseField(columnName = "is_hot_city")
    var is_hot = false
    /**
     * Unlike name, this is nullable, so a row may have no pinyin value.
     */
    @DatabaseField(columnName = "city_pinyin")
    var pinyin: String?=null
    @DatabaseField
    var type = 0
    @DatabaseField(columnName = "lat")
    var gaode_lat = 0.0
    @DatabaseField(columnName = "lng")
    var gaode_lng = 0.0
    @DatabaseField(columnName = "update_time")
    var update_time = 0L
    @DatabaseField(columnName = "city_name")
    var name =""
    /**
     * Stored in the city_code column, which serves as the table's primary key.
     */
    @DatabaseField(id = true,columnName = "city_code")
    var code = ""
}
