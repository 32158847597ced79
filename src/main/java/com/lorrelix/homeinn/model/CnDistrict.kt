/*
 * ORMLite entity for the cndistrict table, keyed by a string id, with districtname and cid
 * columns.
 */
package com.lorrelix.homeinn.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "cndistrict")
class CnDistrict {
    @DatabaseField(id = true)
    var id = ""
    @DatabaseField
    var districtname = ""
    @DatabaseField
    var cid = ""
}
