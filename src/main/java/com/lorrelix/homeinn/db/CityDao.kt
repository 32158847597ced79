/*
 * Reads and updates City2 rows through an ORMLite DAO taken from this class's own SqlOpenHelp. It
 * covers lookup by city code, fuzzy search by pinyin or Chinese name, hot and recent city lists,
 * and a row-count check. updateCity stamps update_time, and recentCities sorts on that same
 * column, so updates decide the recent list. SQL errors are caught and printed, and the caller
 * gets an empty list, null or false instead. getInstance shares one CityDao built from the first
 * Context passed in.
 */
package com.lorrelix.homeinn.db

import android.content.Context
import com.j256.ormlite.stmt.SelectArg
import com.lorrelix.homeinn.model.City2
import java.sql.SQLException
import java.util.Collections

class CityDao(context: Context) {
    val helper: SqlOpenHelp = SqlOpenHelp(context)

    /**
     * A code matching exactly one row returns that row. Zero matches or duplicate matches fall
     * back to the first row of the whole table, but only when fallbackToFirst is set and the table
     * is not empty. Otherwise the result is null. queryForAll loads every city just to take the
     * first one.
     */
    fun findCity(code: String, fallbackToFirst: Boolean): City2? {
        try {
            val cities = helper.getDao(City2::class.java)
                    .queryBuilder().where()
                    .eq("city_code", code)
                    .query()
            if (cities.size == 1) {
                return cities[0]
            } else {
                val count = helper.getDao(City2::class.java).countOf()
                if (fallbackToFirst && count > 0) {
                    return helper.getDao(City2::class.java).queryForAll()[0]
                }
            }
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * 根据城市名称或者城市拼音查询
     */
    fun searchCities(text: String?): ArrayList<City2> {
        val list = ArrayList<City2>()
        try {
            // Null or empty text returns the empty list without touching the database.
            if (text == null || text == "") return list
            val firstChar = text[0]

            //如果首字符是字母，那么搜索拼音
            if (firstChar <= 'z' && firstChar >= 'a' || firstChar >= 'A' && firstChar <= 'Z') {
                var search = ""
                for (i in 0 until text.length) {
                    search += text[i].toString() + "%"
                }
                search = "%" + search
                list.addAll(helper.getDao(City2::class.java).queryBuilder()
                        .orderBy("city_pinyin", true).where()
                        .like("city_pinyin", SelectArg(search)).query())
            } else {    //搜索中文
                // Non-letter input is treated as Chinese and must appear as one contiguous
                // substring of city_name.
                val search = "%$text%"
                list.addAll(helper.getDao(City2::class.java).queryBuilder()
                        .orderBy("city_pinyin", true).where()
                        .like("city_name", SelectArg(search)).query())

            }
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        return list
    }

    /**
     * 指定城市的范围下搜索
     */
    fun searchCitiesInCodes(text: String?, cities: Array<String>): ArrayList<City2> {
        val list = ArrayList<City2>()
        try {
            if (text.isNullOrBlank()) return list
            var search = ""
            for (i in 0 until text!!.length) {
                search += text[i].toString() + "%"
            }
            val firstChar = text[0]
            val codes = ArrayList<String>()
            codes.addAll(cities)
            //如果首字符是字母，那么搜索拼音
            if (firstChar <= 'z' && firstChar >= 'a' || firstChar >= 'A' && firstChar <= 'Z') {
                list.addAll(helper.getDao(City2::class.java).queryBuilder()
                        .orderBy("city_pinyin", true).where()
                        .like("city_pinyin", SelectArg(search)).and()
                        .`in`("city_code", codes).query())
            } else {    //搜索中文
                list.addAll(helper.getDao(City2::class.java).queryBuilder()
                        .orderBy("city_pinyin", true).where()
                        .like("city_name", SelectArg(search)).and()
                        .`in`("city_code", codes).query())

            }
        } catch (e: SQLException) {

        }

        return list
    }

    fun getCitiesByCodes(cityCodes: ArrayList<String>): Array<City2> {
        var cities: ArrayList<City2> = ArrayList()
        try {
            cities.addAll(helper.getDao(City2::class.java)
                    .queryBuilder().where().`in`("city_code", cityCodes).query())
            // The query has no ORDER BY, so the results are sorted in memory by pinyin with
            // PinyinComparator.
            Collections.sort(cities, PinyinComparator())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return cities.toTypedArray()
    }

    /**
     * 获取所有在线城市列表
     */
    val allCities: List<City2>
        get() {
            var cities: List<City2> = ArrayList()

            try {
                cities = helper.getDao(City2::class.java)
                        .queryBuilder().orderBy("city_pinyin", true).query()
            } catch (e: SQLException) {
                e.printStackTrace()
            }

            return cities
        }

    /**
     * 获取热门城市列表
     */
    val hotCities: List<City2>
        get() {
            var cities: List<City2> = ArrayList()
            try {
                cities = helper.getDao(City2::class.java)
                        .queryBuilder().where().eq("is_hot_city", true)
                        .query()
            } catch (e: SQLException) {
                e.printStackTrace()
            }

            return cities
        }

    /**
     * 在线城市表是否有很多城市数据
     */
    fun hasManyCities(): Boolean {
        try {
            val count = helper.getDao(City2::class.java).countOf()
            // The threshold is strict: exactly 100 rows gives false. A query error also gives
            // false.
            return count > 100
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Returns at most 6 cities whose update_time is above 0, newest first. Only rows stamped by
     * updateCity qualify.
     */
    val recentCities: List<City2>
        get() {
            var cities: List<City2> = ArrayList()
            try {
                cities = helper.getDao(City2::class.java)
                        .queryBuilder()
                        .orderBy("update_time", false)
                        .limit(6L)
                        .where()
                        .gt("update_time", 0)
                        .query()
            } catch (e: SQLException) {
                e.printStackTrace()
            }

            return cities
        }

    fun updateCity(c: City2) {
        // The timestamp is set before the write so the city moves to the top of recentCities. A
        // failed update is ignored, but the in-memory object keeps the new time.
        c.update_time = System.currentTimeMillis()
        try {
            helper.getDao(City2::class.java).update(c)
        } catch (e: SQLException) {
            e.message
        }

    }

    /**
     * Sorts by the pinyin property. A city with null pinyin makes compare throw.
     */
    private class PinyinComparator : Comparator<City2> {

        override fun compare(m1: com.lorrelix.homeinn.model.City2, m2: com.lorrelix.homeinn.model.City2): Int {
            return m1.pinyin!!.compareTo(m2.pinyin!!)
        }
    }

    companion object {

        private var instance: CityDao? = null

        /**
         * The first call builds the shared instance. Contexts passed on later calls are ignored.
         */
        fun getInstance(context: Context): CityDao {
            if (instance == null) {
                instance = CityDao(context)
            }
            return instance!!
        }
    }
}
