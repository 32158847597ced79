/*
 * City row that ORMLite stores in the traffic_city table; every column defaults to an empty
 * string, not null.
 */
package com.lorrelix.homeinn.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "traffic_city")
public class TrafficCity {
    @DatabaseField
    public var name: String = ""

    @DatabaseField
    public var pinyin : String = ""

    @DatabaseField
    public var abbr : String = ""

    /**
     * Primary key of the table, so each stored city needs a unique code.
     */
    @DatabaseField(id = true)
    public var code : String = ""

    @DatabaseField
    public var kind : String = ""

    @DatabaseField
    public var version : String = ""
}
