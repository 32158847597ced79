/*
 * ORMLite entity stored in the brand table. Each property maps to a column with the same name, and
 * id is the primary key.
 */
package com.lorrelix.homeinn.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

import java.io.Serializable

@DatabaseTable(tableName ="brand")
class BrandInfo: Serializable {
    @DatabaseField
    var flag = 0
    @DatabaseField
    var group_sequence = 0
    /**
     * The caller supplies this primary key; ORMLite does not generate it.
     */
    @DatabaseField(id = true)
    var id = 0
    @DatabaseField
    var sequence = 0
    @DatabaseField
    var code = ""
    @DatabaseField
    var name = ""
    @DatabaseField
    var type = ""
    @DatabaseField
    var color = ""
    @DatabaseField
    var icon = ""
    @DatabaseField
    var category = ""
    @DatabaseField
    var redirect_url = ""
    @DatabaseField
    var picture = ""
    @DatabaseField
    var index_icon =""
    @DatabaseField
    var image = ""
}
