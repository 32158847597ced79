/*
 * Stores one search keyword as a row of the ORMLite "search_history" table, with a generated id
 * and a timestamp that defaults to the moment the object is built. @JvmOverloads lets Java callers
 * omit trailing arguments.
 */
package com.lorrelix.homeinn.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.sql.Timestamp
import kotlin.jvm.JvmOverloads

@DatabaseTable(tableName = "search_history")
data class SearchHistory @JvmOverloads constructor(@DatabaseField(generatedId = true) var id: Int = -1,
                                                   @DatabaseField var keyword: String = "",
                                                   @DatabaseField var timestamp: Timestamp = Timestamp(System.currentTimeMillis())
)
