/*
 * Maps one stored hotel history row for ORMLite; only annotated fields become columns, so tel,
 * address and star_level are not saved, and tag arrays are kept as JSON strings that Gson converts
 * on each access.
 */
package com.lorrelix.homeinn.model

import com.google.gson.Gson
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.io.Serializable
import java.sql.Timestamp

@DatabaseTable(tableName = "hotel_history")
class HotelHistory {
    /**
     * ORMLite assigns the id on insert, so -1 marks a row not yet stored.
     */
    @DatabaseField(generatedId = true)
    var id = -1
    @DatabaseField
    var hotel_code = ""
    @DatabaseField
    var name = ""
    var tel = ""
    var address = ""
    @DatabaseField
    var photo = ""
    @DatabaseField
    var region_name = ""
    @DatabaseField
    var brand = ""
    var star_level = ""
    @DatabaseField
    var price = 0
    @DatabaseField
    var lat = 0.0
    @DatabaseField
    var lng = 0.0
    @DatabaseField
    var sum_avg = -1f
    @DatabaseField
    var tags_json = "[]"
    @DatabaseField
    var tags_with_colour_json = "[]"
    @DatabaseField
    var comments_num = 0  // 总评论数
    @DatabaseField
    var timestamp: Timestamp? = null

    // tags are stored in the database as JSON
    var tags: Array<String>
        get() = Gson().fromJson(tags_json, Array<String>::class.java)
        set(value) {
            // Writing replaces the whole stored string, for example arrayOf("wifi") becomes
            // ["wifi"].
            tags_json = Gson().toJson(value)
        }

    /**
     * Each read parses the JSON anew, so changing an element of the returned array leaves
     * tags_with_colour_json unchanged; assign the full array back to keep an edit.
     */
    var tags_with_colour: Array<HotelHistoryTag>
        get() = Gson().fromJson(tags_with_colour_json, Array<HotelHistoryTag>::class.java)
        set(value) {
            tags_with_colour_json = Gson().toJson(value)
        }

    inner class HotelHistoryTag : Serializable {
        var content: String? = ""
        var colour: String? = ""
    }
}
