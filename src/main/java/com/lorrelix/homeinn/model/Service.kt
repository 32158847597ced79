/*
 * OrmLite maps this Serializable service entry to the service table. code is the id column, so
 * each row is identified by it. The other fields are plain columns.
 */
package com.lorrelix.homeinn.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.io.Serializable

@DatabaseTable(tableName = "service")
class Service: Serializable {
    @DatabaseField
    var name: String = ""
    @DatabaseField
    var android_url: String? = null
    @DatabaseField(id = true)
    var code: String = ""
    @DatabaseField
    var redirect_type: String? = null
    @DatabaseField
    var desp: String? = null
    @DatabaseField
    var icon: String? = null
    @DatabaseField
    var group_name: String? = null
    /**
     * Both sequence fields default to 0 when unset.
     */
    @DatabaseField
    var sequence: Int = 0
    @DatabaseField
    var sub_sequence: Int = 0
    @DatabaseField
    var display_type: String? = null
    @DatabaseField
    var dis_type: String? = null
}
