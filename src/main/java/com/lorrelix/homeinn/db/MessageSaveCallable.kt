/*
 * Inserts or updates each message by id through the MessageDao's helper, in array order. An
 * SQLException stops the loop and propagates from call, and the result is always null.
 */
package com.lorrelix.homeinn.db

import com.lorrelix.homeinn.model.Message2
import java.sql.SQLException
import java.util.concurrent.Callable

class MessageSaveCallable(private val dao: MessageDao, private val messages: Array<Message2>) : Callable<Any> {

    @Throws(SQLException::class)
    override fun call(): Any? {
        for (message in messages) {
            dao.helper.getDao(Message2::class.java).createOrUpdate(message)
        }
        return null
    }
}
