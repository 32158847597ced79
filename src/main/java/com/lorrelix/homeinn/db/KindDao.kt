/*
 * Searches and lists TrafficCity rows of one kind, ordered by the pinyin column. Keyword search
 * splits on the first character. An ASCII letter means a fuzzy pinyin match, and anything else
 * means a substring match on name. searchByKind catches SQL errors and returns what it has, while
 * getByKind lets them propagate.
 */
package com.lorrelix.homeinn.db

import android.content.Context
import com.j256.ormlite.stmt.SelectArg
import com.lorrelix.homeinn.model.TrafficCity
import java.sql.SQLException

class KindDao(context: Context) {
    val helper: SqlOpenHelp = SqlOpenHelp(context)

    fun searchByKind(keyword: String?, kind: String): ArrayList<TrafficCity> {
        val list = ArrayList<TrafficCity>()
        try {
            // A null or empty keyword returns an empty list without querying.
            if (keyword == null || keyword.isEmpty()) return list

            val firstChar = keyword[0]
            if (firstChar <= 'z' && firstChar >= 'a' || firstChar >= 'A' && firstChar <= 'Z') {
                var search = ""
                for (i in 0 until keyword.length) {
                    search += keyword[i].toString() + "%"
                }
                // A wildcard goes before every character, so "sh" becomes "%s%h%". It matches any
                // pinyin containing s followed later by h.
                search = "%$search"
                list.addAll(helper.getDao(TrafficCity::class.java).queryBuilder()
                        .orderBy("pinyin", true).where()
                        .like("pinyin", SelectArg(search)).and()
                        .eq("kind", kind).query())
            } else {
                val search = "%$keyword%"
                list.addAll(helper.getDao(TrafficCity::class.java).queryBuilder()
                        .orderBy("pinyin", true).where()
                        .like("name", SelectArg(search)).and()
                        .eq("kind", kind).query())
            }
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        return list
    }

    fun getByKind(kind: String): ArrayList<TrafficCity> {
        val list = ArrayList<TrafficCity>()
        // No catch here, so a query failure reaches the caller instead of yielding an empty list.
        list.addAll(helper.getDao(TrafficCity::class.java).queryBuilder()
                .orderBy("pinyin", true).where()
                .eq("kind", kind).query())

        return list
    }
}
