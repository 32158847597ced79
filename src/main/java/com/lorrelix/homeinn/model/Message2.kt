package com.lorrelix.homeinn.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.io.Serializable

/**
 * A message of the user's message centre, as the server sends it and as the message table keeps
 * it. msg_type holds the code of the member the message was fetched for.
 */
@DatabaseTable(tableName = "message")
class Message2 : Serializable {
    @DatabaseField(generatedId = true)
    var id: Long = 0
    /** Set to the time it was fetched: the messages of one fetch share it. */
    @DatabaseField
    var _id: Long = 0
    @DatabaseField
    var read: Boolean = false
    @DatabaseField
    var msg_type: String? = null
    @DatabaseField
    var title: String? = null
    @DatabaseField
    var text: String? = null
    @DatabaseField
    var time: String? = null
    @DatabaseField
    var type: String? = null
    @DatabaseField
    var extra: String? = null
    @DatabaseField
    var url: String? = null
    @DatabaseField
    var android_url: String? = null
}
