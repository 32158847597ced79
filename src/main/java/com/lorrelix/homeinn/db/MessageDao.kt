/*
 * Reads Message2 rows through an ORMLite DAO from this class's own SqlOpenHelp. It lists messages
 * by type and checks whether any of a type are still unread. Query errors are printed, and the
 * caller gets an empty list or true instead.
 */
package com.lorrelix.homeinn.db

import android.content.Context
import com.lorrelix.homeinn.model.Message2

class MessageDao(context: Context) {
    val helper: SqlOpenHelp = SqlOpenHelp(context)

    val allMessages: List<Message2>
        get() {
            var messages: List<Message2> = ArrayList()
            try {
                // Only messages with msg_type "0" are listed. The first ordering is _id
                // descending, so the read ordering only matters among rows with equal _id.
                messages = helper
                        .getDao(Message2::class.java).queryBuilder()
                        .orderBy("_id", false).orderBy("read", false)
                        .where()
                        .eq("msg_type", "0")
                        .query()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return messages
        }

    /**
     * 根据消息类型获取消息
     */
    fun getMessagesByType(code: String): List<Message2> {
        var messages: List<Message2> = ArrayList()
        try {
            messages = helper
                    .getDao(Message2::class.java).queryBuilder()
                    .orderBy("_id", false).orderBy("read", false)
                    .where()
                    .eq("msg_type", code)
                    .query()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return messages
    }

    fun hasNoUnread(type: String?): Boolean {
        // A null or empty type counts as having no unread messages, so no query runs.
        if (type == null || type.length == 0) return true
        try {
            val counts = helper.getDao(Message2::class.java).queryBuilder().where()
                    .eq("read", false).and().eq("msg_type", type)
                    .countOf()
            // Any error also falls through to true, so a failed count reads as nothing unread.
            return counts <= 0
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return true
    }

}
