/*
 * Maps one row of the ORMLite "room" table onto a Serializable object, with each annotated
 * property stored as a column.
 */
package com.lorrelix.homeinn.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.io.Serializable

@DatabaseTable(tableName = "room")
class Room : Serializable{
    @DatabaseField
    var building: String = ""
    @DatabaseField
    var floor: String = ""
    /**
     * id = true makes _id the primary key, and ORMLite does not generate it, so the caller must
     * assign it.
     */
    @DatabaseField(id = true)
    var _id: Long = 0
    @DatabaseField
    var community: Boolean = false
    @DatabaseField
    var desp: String? = null
    @DatabaseField
    var direction: Boolean = false
    @DatabaseField
    var number: String? = null
    @DatabaseField
    var sel: Boolean = false
    @DatabaseField
    var smoking: Boolean = false
    @DatabaseField
    var window: Boolean = false
    @DatabaseField
    var poi: String = ""

}
