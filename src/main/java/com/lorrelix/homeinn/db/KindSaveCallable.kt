/*
 * Stamps each TrafficCity with the given kind and version, then inserts or updates it by id
 * through the KindDao's helper. Rows are written in array order. An SQLException stops the loop
 * partway and propagates from call.
 */
package com.lorrelix.homeinn.db

import com.lorrelix.homeinn.model.TrafficCity
import java.sql.SQLException
import java.util.concurrent.Callable

class KindSaveCallable(private val dao: KindDao, private val kinds: Array<TrafficCity>, private val kind: String, private val version: String) : Callable<Any> {


    @Throws(SQLException::class)
    override fun call(): Any? {
        for (traffic in kinds) {
            traffic.kind = kind
            traffic.version = version
            dao.helper.getDao(TrafficCity::class.java).createOrUpdate(traffic)
        }
        return null
    }
}
