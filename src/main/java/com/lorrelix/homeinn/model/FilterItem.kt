/*
 * Filter option stored by ORMLite in table "filter", where the parameter string is the primary
 * key, so items sharing a parameter map to one row.
 */
package com.lorrelix.homeinn.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.io.Serializable

@DatabaseTable(tableName = "filter")
class FilterItem : Serializable {
    //筛选参数
    @DatabaseField(id = true)
    var parameter: String = ""

    //筛选名称
    @DatabaseField
    var name: String = ""
}
