/*
 * Checks LocalDataStore against the bundled data and the city table. Importing brands and loading
 * the service configuration yields categories, brand lists and colours, and puts services into the
 * home data. replaceCityData swaps the city rows but keeps update_time for each city that appears
 * in both the old and the new list.
 */
package com.lorrelix.homeinn.util

import com.lorrelix.homeinn.db.SqlOpenHelp
import com.lorrelix.homeinn.model.City2
import com.lorrelix.homeinn.model.CityList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalDataStoreTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun bundledBrandsAndServicesAreLoaded() {
        LocalDataStore.importBrands(app)
        LocalDataStore.loadServiceConfig(app)

        // With 0 as the last argument, both categories are listed in this order.
        assertEquals(listOf("经济型", "中高端"), LocalDataStore.queryBrandCategories(app, 0).map { it.category })
        assertEquals(listOf("商旅酒店", "艺术设计民宿"), LocalDataStore.queryBrands(app, "中高端", 1).map { it.name })
        // The last argument narrows the list: 1 gives both 中高端 brands, 0 only the first.
        assertEquals(listOf("商旅酒店"), LocalDataStore.queryBrands(app, "中高端", 0).map { it.name })
        assertEquals("#8E44AD", LocalDataStore.getBrandColor(app, "yssjms"))
        // A code with no brand falls back to #585858.
        assertEquals("#585858", LocalDataStore.getBrandColor(app, "none"))
        assertTrue(AppPreferences.getHomeData().has("services"))
    }

    @Test
    fun newCityDataReplacesTheOldButKeepsWhenEachKeptCityWasUsed() {
        // Rows are written straight through the DAO to act as cities from an earlier sync.
        val cities = SqlOpenHelp(app).getDao(City2::class.java)
        cities.create(City2().apply { code = "0100"; name = "北京"; update_time = 5L })
        // 南京 is not in the new list, so its row must disappear.
        cities.create(City2().apply { code = "0250"; name = "南京" })

        LocalDataStore.replaceCityData(app, CityList().apply {
            version = "2"
            this.cities = listOf(City2().apply { code = "0100"; name = "北京市" }, City2().apply { code = "0210"; name = "上海" })
        })

        val stored = cities.queryForAll().associateBy { it.code }
        // 0250 is gone and 0210 is added; the rows are matched by code.
        assertEquals(setOf("0100", "0210"), stored.keys)
        // The new 0100 row has no update_time and a new name, yet keeps the old value 5 because
        // its code matches.
        assertEquals(5L, stored.getValue("0100").update_time)
        // The newly added 上海 row is stored with type 1.
        assertEquals(1, stored.getValue("0210").type)
    }
}
