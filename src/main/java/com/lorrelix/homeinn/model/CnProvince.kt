/*
 * ORMLite entity for the cnprovince table, with a string id primary key and provincename.
 */
package com.lorrelix.homeinn.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "cnprovince")
class CnProvince {
    @DatabaseField(id =true)
    var id = ""
    @DatabaseField
    var provincename = ""
}
