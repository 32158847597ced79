/*
 * Writes each brand with createOrUpdate through the helper's BrandInfo DAO, as a Callable that
 * callBatchTasks runs as one batch, and returns null.
 */
package com.lorrelix.homeinn.util

import com.lorrelix.homeinn.model.BrandInfo
import com.lorrelix.homeinn.db.SqlOpenHelp
import java.sql.SQLException
import java.util.concurrent.Callable

internal class BrandSaveTask(private val brands: List<BrandInfo>, private val help: SqlOpenHelp) : Callable<Any> {

    @Throws(SQLException::class)
    override fun call(): Any? {
        brands.forEach {
            help.getDao(BrandInfo::class.java).createOrUpdate(it)
        }
        return null
    }
}
