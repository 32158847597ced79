/*
 * Inserts each given city as a new City2 row, in list order, after setting its type to 1. It
 * writes through the CityDao's helper. An SQLException stops the loop and propagates from call,
 * and the return value is always null.
 */
package com.lorrelix.homeinn.db

import com.lorrelix.homeinn.model.City2
import java.sql.SQLException
import java.util.concurrent.Callable

class CityInsertCallable(private val dao: CityDao, private val cities: List<City2>) : Callable<Any> {

    @Throws(SQLException::class)
    override fun call(): Any? {
        for (city in cities) {
            city.type = 1
            dao.helper.getDao(City2::class.java).create(city)
        }
        return null
    }
}
