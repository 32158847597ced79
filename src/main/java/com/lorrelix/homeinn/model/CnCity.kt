/*
 * ORMLite entity for the cncity table, keyed by a string id, with cityname, pid and zipcode
 * columns.
 */
package com.lorrelix.homeinn.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "cncity")
class CnCity {
    @DatabaseField(id =true)
    var id = ""
    @DatabaseField
    var cityname = ""
    @DatabaseField
    var pid = ""
    @DatabaseField
    var zipcode = ""
}
