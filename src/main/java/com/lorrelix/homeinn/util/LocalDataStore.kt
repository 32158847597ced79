/*
 * Local lookups and storage for the app's reference data: a static service-icon map, a default
 * home entry, cities, the province, city and district tables, brands, filters, search keywords and
 * saved hotels. City lookups go through the CityDao singleton, while most other methods build a
 * new SqlOpenHelp on each call and work through its ORMLite DAOs. Bulk writes run inside
 * callBatchTasks. Several sync methods first upsert the incoming rows and then delete the rows
 * whose key is not in the incoming set. Most read methods turn database errors into empty lists,
 * null or defaults, while the search-history and hotel methods let exceptions reach the caller.
 */
package com.lorrelix.homeinn.util

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.j256.ormlite.table.TableUtils
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.db.CityDao
import com.lorrelix.homeinn.db.CityInsertCallable
import com.lorrelix.homeinn.db.SqlOpenHelp
import com.lorrelix.homeinn.model.BrandData
import com.lorrelix.homeinn.model.BrandInfo
import com.lorrelix.homeinn.model.Channel
import com.lorrelix.homeinn.model.City2
import com.lorrelix.homeinn.model.CityList
import com.lorrelix.homeinn.model.CnCity
import com.lorrelix.homeinn.model.CnDistrict
import com.lorrelix.homeinn.model.CnProvince
import com.lorrelix.homeinn.model.FilterItem
import com.lorrelix.homeinn.model.HotelHistory
import com.lorrelix.homeinn.model.RegionData
import com.lorrelix.homeinn.model.SearchHistory
import com.lorrelix.homeinn.model2.Point2
import java.io.InputStreamReader
import java.sql.SQLException
import java.sql.Timestamp
import java.util.concurrent.Callable

object LocalDataStore {

    /**
     * Builds a new map on every call, keyed by service code as a string, pairing a string resource
     * with a drawable resource for each service; iteration order of the HashMap does not follow
     * the order of the put calls.
     */
    fun getServiceItems(): HashMap<String, Point2> {

        return HashMap<String, Point2>().apply {
            put("1003", Point2(R.string.label_service_wifi, R.drawable.service_icon_wifi))
            put("10032", Point2(R.string.label_service_wifi_20, R.drawable.service_icon_wifi_20))
            put("10035", Point2(R.string.label_service_wifi_50, R.drawable.service_icon_wifi_50))
            put("1004", Point2(R.string.label_service_food, R.drawable.service_icon_food))
            put("10040", Point2(R.string.label_service_no_food, R.drawable.service_icon_no_food))
            put("1008", Point2(R.string.label_service_meeting, R.drawable.service_icon_meeting))
            put("1011", Point2(R.string.label_service_sport, R.drawable.service_icon_sport))
            put("1014", Point2(R.string.label_service_park, R.drawable.service_icon_park))
            put("1020", Point2(R.string.label_service_aircond, R.drawable.service_icon_aircond))
            put("1021", Point2(R.string.label_service_xin, R.drawable.service_icon_xin))
            put("1024", Point2(R.string.label_service_breakfast, R.drawable.service_icon_breakfast))
            put("1030", Point2(R.string.label_service_wallet, R.drawable.service_icon_wallet))
            put("1031", Point2(R.string.label_service_warter, R.drawable.service_icon_warter))
            put("1032", Point2(R.string.label_service_self, R.drawable.service_icon_self))
            put("1033", Point2(R.string.label_service_promo, R.drawable.service_icon_promo))
            put("1037", Point2(R.string.label_service_foreign, R.drawable.service_icon_foreign))
            put("1041", Point2(R.string.label_service_lan, R.drawable.service_icon_lan))
            put(
                "1043",
                Point2(R.string.label_service_breakfast_self, R.drawable.service_icon_breakfast_self)
            )
            put("1044", Point2(R.string.label_service_carbon, R.drawable.service_icon_carbon))
            put("1045", Point2(R.string.label_service_invoice, R.drawable.service_icon_invoice))
            put("10042", Point2(R.string.label_service_apple_pay, R.drawable.service_icon_apple_pay))
            put("1047", Point2(R.string.label_service_min, R.drawable.service_icon_min))
            put("1048", Point2(R.string.label_service_bus, R.drawable.service_icon_bus))
            put("1018", Point2(R.string.label_service_self_wash, R.drawable.service_icon_self_wash))
            put("1015", Point2(R.string.label_service_business, R.drawable.service_icon_business))
            put("1036", Point2(R.string.label_service_taxi, R.drawable.service_icon_taxi))
            put("1049", Point2(R.string.label_service_wake_up, R.drawable.service_icon_wake_up))
            put("1050", Point2(R.string.label_service_c_food, R.drawable.service_icon_c_food))
            put("1051", Point2(R.string.label_service_inter_phone, R.drawable.service_icon_inter_phone))
            put("1052", Point2(R.string.label_service_send_food, R.drawable.service_icon_send_food))
            put("1053", Point2(R.string.label_service_mini_fridge, R.drawable.service_icon_mini_bar))
            put("1054", Point2(R.string.label_service_keep, R.drawable.service_icon_keep))
            put("1055", Point2(R.string.label_service_iron, R.drawable.service_icon_iron))
            put("1056", Point2(R.string.label_service_fast, R.drawable.service_icon_fast))
            put("1057", Point2(R.string.label_service_mini_bar, R.drawable.service_icon_mini_bar))
            put("1058", Point2(R.string.label_service_wash, R.drawable.service_icon_wash))
            put("1059", Point2(R.string.label_service_concierge, R.drawable.service_icon_concierge))
            put("1060", Point2(R.string.label_service_satellite, R.drawable.service_icon_satellite))
            put("1061", Point2(R.string.label_service_w_food, R.drawable.service_icon_w_food))
            put("1062", Point2(R.string.label_service_bar, R.drawable.service_icon_bar))
            put("1063", Point2(R.string.label_service_restaurant, R.drawable.service_icon_restaurant))
            // Codes 1015 and 1064 map to the same label and icon, so either code renders the same
            // item.
            put("1064", Point2(R.string.label_service_business, R.drawable.service_icon_business))
            put("1067", Point2(R.string.label_service_ai_hotel, R.drawable.service_icon_ai_hotel))
            put("1068", Point2(R.string.label_service_ai_door, R.drawable.service_icon_ai_door))
            put("1069", Point2(R.string.label_service_score_change, R.drawable.service_icon_score_change))
        }
    }

    /**
     * Returns a fresh one-element array on each call, holding a single Channel built from
     * constants and a bundled drawable.
     */
    fun getDefaultHomeEntries() = arrayOf(
            Channel("", "预订酒店", "", "0", R.drawable.icon_default_home_hotel, "homeinn://hotel")
    )

    /**
     * Passes code and isCn straight to the CityDao singleton and returns its result, which is null
     * when nothing matches.
     */
    fun findCity(context: Context, code: String, isCn: Boolean): City2? {
        return CityDao.getInstance(context).findCity(code, isCn)
    }

    fun findCities(context: Context, codes: ArrayList<String>): Array<City2> {
        return CityDao.getInstance(context).getCitiesByCodes(codes)
    }

    /**
     * The answer comes entirely from CityDao.hasManyCities; any threshold it applies lives there.
     */
    fun hasCities(context: Context): Boolean {
        return CityDao.getInstance(context).hasManyCities()
    }

    /**
     * Hands the whole list to CityInsertCallable inside one callBatchTasks call on the City2 DAO;
     * a failure is only printed, so callers cannot tell whether the cities were stored.
     */
    fun saveCities(context: Context, cities: List<City2>) {
        val cityDao = CityDao.getInstance(context)
        try {
            cityDao.helper.getDao(City2::class.java).callBatchTasks(CityInsertCallable(cityDao,
                    cities))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun replaceCityData(context: Context, cityData: CityList) {
        try {
            // A new helper is opened for this call, and every DAO lookup in the batch below goes
            // through it.
            val helper = SqlOpenHelp(context)
            helper.getDao(City2::class.java).callBatchTasks(Callable<Any> {
                //覆盖前先取出最近点击过的4个城市, 之后重新保存
                val cities = helper.getDao(City2::class.java).queryBuilder()
                        .orderBy("update_time", false)
                        .limit(4)
                        .where()
                        .gt("update_time", 0)
                        .query()
                // Writes each incoming city with type forced to 1 and collects its code for the
                // delete below; if cityData.cities is null this throws before anything is written,
                // and the outer catch swallows it.
                val ids = Array(cityData.cities!!.size) {
                    val cd = cityData.cities!![it]
                    cd.type = 1
                    helper.getDao(City2::class.java).createOrUpdate(cd)
                    cd.code
                }
                // Re-saving the recent rows after the import puts their stored fields, such as
                // update_time, back over any incoming copy with the same id.
                for (city in cities) {
                    helper.getDao(City2::class.java).createOrUpdate(city)
                }

                // Removes every row whose city_code is not in the incoming list, including recent
                // cities the new list no longer has. Example: table A, B, C with A and B recent,
                // incoming A and D; A is written and then restored, B is re-saved, then B and C
                // are deleted, leaving A and D.
                helper.getDao(City2::class.java).queryBuilder()
                        .where()
                        .notIn("city_code", *ids)
                        .query()
                        .let {
                            if (it.size > 0) helper.getDao(City2::class.java).delete(it)
                        }
            })
        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * Returns true when at least one province row exists; any error gives false.
     */
    fun hasProvinces(context: Context): Boolean {
        try {
            val helper = SqlOpenHelp(context)
            return helper.getDao(CnProvince::class.java).countOf() > 0
        } catch (e: Exception) {
            e.message
        }
        return false
    }

    /**
     * Upserts provinces, then cities, then districts, each through its own DAO, inside one batch
     * run on the province DAO. A null districts list throws only after provinces and cities have
     * gone through, and the exception is swallowed.
     */
    fun saveCountry(context: Context, country: RegionData) {
        try {
            val helper = SqlOpenHelp(context)
            helper.getDao(CnProvince::class.java).callBatchTasks(Callable<Any> {

                for (p in country.provinces) {
                    helper.getDao(CnProvince::class.java).createOrUpdate(p)
                }

                for (c in country.cities) {
                    helper.getDao(CnCity::class.java).createOrUpdate(c)
                }

                for (d in country.districts!!) {
                    helper.getDao(CnDistrict::class.java).createOrUpdate(d)
                }

            })
        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * Returns every stored province, or an empty list if the query throws SQLException; other
     * exception types still propagate.
     */
    fun getProvinces(context: Context): List<CnProvince> {
        var provinces: List<CnProvince> = ArrayList()
        try {
            val helper = SqlOpenHelp(context)
            provinces = helper.getDao(CnProvince::class.java).queryForAll()
        } catch (e: SQLException) {
            e.message
        }

        return provinces
    }

    /**
     * Matches provincename exactly and returns the first row when several match; it returns null
     * when none match or the query fails.
     */
    fun findProvinceByName(context: Context, name: String): CnProvince? {
        var province: CnProvince? = null
        try {
            val helper = SqlOpenHelp(context)
            val provinces = helper.getDao(CnProvince::class.java).queryBuilder().where().eq("provincename", name).query()
            if (provinces.size > 0) {
                province = provinces[0]
            }

        } catch (e: SQLException) {
            e.message
        }
        return province
    }

    /**
     * Returns the cities whose pid equals the given id, or an empty list when nothing matches or
     * an SQLException occurs.
     */
    fun getCitiesByProvince(context: Context, pid: String): List<CnCity> {
        var cities: List<CnCity> = ArrayList()
        try {
            val helper = SqlOpenHelp(context)
            cities = helper.getDao(CnCity::class.java).queryBuilder().where().eq("pid", pid).query()

        } catch (e: SQLException) {
            e.message
        }

        return cities
    }

    /**
     * Matches cityname exactly; returns the first match, or null.
     */
    fun findCityByName(context: Context, name: String): CnCity? {
        var city: CnCity? = null
        try {
            val helper = SqlOpenHelp(context)
            val cities = helper.getDao(CnCity::class.java).queryBuilder().where().eq("cityname", name).query()
            if (cities.size > 0) {
                city = cities[0]
            }

        } catch (e: SQLException) {
            e.message
        }
        return city
    }

    /**
     * Returns the districts whose cid equals the given id, or an empty list on no match or
     * SQLException.
     */
    fun getDistrictsByCity(context: Context, cid: String): List<CnDistrict> {
        var districts: List<CnDistrict> = ArrayList()
        try {
            val helper = SqlOpenHelp(context)
            districts = helper.getDao(CnDistrict::class.java).queryBuilder().where().eq("cid", cid).query()

        } catch (e: SQLException) {
            e.message
        }

        return districts
    }

    /**
     * Matches districtname exactly; returns the first match, or null.
     */
    fun findDistrictByName(context: Context, name: String): CnDistrict? {
        var district: CnDistrict? = null
        try {
            val helper = SqlOpenHelp(context)
            val districts = helper.getDao(CnDistrict::class.java).queryBuilder().where().eq("districtname", name).query()
            if (districts.size > 0) {
                district = districts[0]
            }

        } catch (e: SQLException) {
            e.message
        }
        return district
    }

    /**
     * Parses the bundled asset named service as a JSON object and stores its serialized text
     * through AppPreferences.setHomeData; if the asset is missing or the JSON is invalid, the
     * error is swallowed and the stored value stays as it was.
     */
    fun loadServiceConfig(context: Context) {
        val gson = Gson()
        try {

            // use closes the reader even when parsing throws.
            val temp = InputStreamReader(context.assets.open("service")).use { reader ->
                gson.fromJson<JsonObject>(reader, JsonObject::class.java)
            }
            AppPreferences.setHomeData(temp.toString())
        } catch (e: Exception) {
            e.message
        }

    }

    /**
     * Orders by sequence ascending, whereas queryBrands and queryBrandCategories sort descending.
     */
    fun getAllBrands(context: Context): List<BrandInfo> {
        var brands: List<BrandInfo> = ArrayList()
        try {
            val helper = SqlOpenHelp(context)
            brands = helper.getDao(BrandInfo::class.java).queryBuilder().orderBy("sequence", true).query()
        } catch (e: SQLException) {
            e.message
        }
        return brands
    }

    /**
     * Passes china = 1, which takes the branch that ignores flag, so brands of every flag in the
     * category come back.
     */
    fun getBrandsByCategory(context: Context, category: String): List<BrandInfo> {
        return queryBrands(context, category, 1)
    }

    /**
     * A china value of 0 adds the condition flag = 0; any other value drops the flag filter.
     * Results are ordered by sequence descending, and an SQLException gives an empty list.
     */
    fun queryBrands(context: Context, cate: String, china: Int): List<BrandInfo> {
        var brands: List<BrandInfo> = ArrayList()
        try {
            val helper = SqlOpenHelp(context)
            if (china == 0) {
                brands = helper.getDao(BrandInfo::class.java).queryBuilder()
                        .orderBy("sequence", false)
                        .where()
                        .eq("category", cate)
                        .and()
                        .eq("flag", china)
                        .query()
            } else {
                brands = helper.getDao(BrandInfo::class.java).queryBuilder()
                        .orderBy("sequence", false)
                        .where()
                        .eq("category", cate)
                        .query()
            }
        } catch (e: SQLException) {
            e.message
        }

        return brands
    }

    fun getBrandCategories(context: Context): List<BrandInfo> {
        return queryBrandCategories(context, 1)
    }

    /**
     * Selects only the category column with distinct, so each returned BrandInfo carries only its
     * category and its other fields are not loaded from the row; china works as in queryBrands.
     */
    fun queryBrandCategories(context: Context, china: Int): List<BrandInfo> {
        var brands: List<BrandInfo> = ArrayList()
        try {
            val helper = SqlOpenHelp(context)
            if (china == 0) {
                brands = helper.getDao(BrandInfo::class.java).queryBuilder()
                        .selectColumns("category")
                        .distinct()
                        .orderBy("group_sequence", false)
                        .where()
                        .eq("flag", china)
                        .query()
            } else {
                brands = helper.getDao(BrandInfo::class.java).queryBuilder()
                        .selectColumns("category")
                        .distinct()
                        .orderBy("group_sequence", false)
                        .query()
            }
        } catch (e: SQLException) {
            e.message
        }

        "get type = $china size = ${brands.size}"
        return brands
    }

    /**
     * Reads the bundled asset named brand into BrandData, flattens its groups into one list and
     * upserts that list with BrandSaveTask in a single batch. Stored brands that the asset lacks
     * are kept; saveBrands is the path that deletes them.
     */
    fun importBrands(context: Context) {
        val brands = ArrayList<BrandInfo>()
        val gson = Gson()
        try {
            var bd: BrandData?
            bd = InputStreamReader(context.assets.open("brand")).use { reader ->
                gson.fromJson(reader, BrandData::class.java)
            }

            // Each brand takes its group's category and sequence, the fields that queryBrands
            // filters on and queryBrandCategories sorts by.
            bd?.brands_data?.let {
                for (group in it) {
                    group.brands?.forEach {
                        it.category = group.category
                        it.group_sequence = group.sequence
                        brands.add(it)
                    }
                }

            }
            "init brand size = ${brands.size}"
            // The save has its own try, so a database failure is swallowed apart from any failure
            // in reading or parsing the asset.
            try {
                val helper = SqlOpenHelp(context)
                helper.getDao(BrandInfo::class.java).callBatchTasks(BrandSaveTask(brands, helper))
            } catch (e: Exception) {
                e.message
            }

        } catch (e: Exception) {
            e.message
        }

    }

    /**
     * Syncs the brand table to the given data: it flattens the groups as importBrands does, then
     * upserts every brand and removes the rows whose id is not among them.
     */
    fun saveBrands(context: Context, bd: BrandData) {
        try {
            val brands = ArrayList<BrandInfo>()
            bd.brands_data?.let {
                for (group in it) {
                    group.brands?.forEach {
                        it.category = group.category
                        it.group_sequence = group.sequence
                        brands.add(it)
                    }
                }

            }

            // An empty payload leaves the table untouched, with no upserts and no deletions.
            if (brands.size > 0) {
                val helper = SqlOpenHelp(context)
                helper.getDao(BrandInfo::class.java).callBatchTasks(Callable<Any> {
                    val ids = Array<Int>(brands.size) {
                        val brand = brands[it]
                        helper.getDao(BrandInfo::class.java).createOrUpdate(brand)
                        brand.id
                    }

                    // Example: stored ids 1, 2, 3 and incoming 2, 3, 4; 2 and 3 are updated, 4 is
                    // inserted and 1 is deleted.
                    helper.getDao(BrandInfo::class.java).queryBuilder()
                            .where()
                            .notIn("id", *ids)
                            .query()
                            .let {
                                if (it.size > 0) helper.getDao(BrandInfo::class.java).delete(it)
                            }

                })
            }
        } catch (e: Exception) {
            e.message
        }

    }

    /**
     * The name argument is matched against the code column. The icon is returned only when exactly
     * one brand matches, and any exception also gives null.
     */
    fun getBrandIcon(context: Context, name: String): String? {
        var icon: String? = null
        try {
            val helper = SqlOpenHelp(context)
            val brands = helper.getDao(BrandInfo::class.java).queryBuilder().where().eq("code", name).query()
            if (brands.size == 1) {
                icon = brands[0].icon
            }
        } catch (e: Exception) {
        }

        return icon
    }

    /**
     * Returns null at once for a null or empty id; otherwise it returns the first brand whose id
     * column equals the string, or null on no match or any error.
     */
    fun findBrandById(context: Context, id: String?): BrandInfo? {
        var brand: BrandInfo? = null
        if (id == null || id == "") {
            return brand
        }

        try {
            val helper = SqlOpenHelp(context)
            val brands = helper.getDao(BrandInfo::class.java).queryBuilder().where().eq("id", id).query()
            if (brands.size > 0) {
                brand = brands[0]
            }
        } catch (e: Exception) {
        }
        return brand
    }

    /**
     * Unlike findSingleBrandByCode, this accepts several matching rows and returns the first.
     */
    fun findBrandByCode(context: Context, code: String?): BrandInfo? {
        var brand: BrandInfo? = null
        if (code == null || code == "") {
            return brand
        }

        try {
            val helper = SqlOpenHelp(context)
            val brands = helper.getDao(BrandInfo::class.java).queryBuilder().where().eq("code", code).query()
            if (brands.size > 0) {
                brand = brands[0]
            }
        } catch (e: Exception) {
        }
        return brand

    }

    /**
     * Returns a brand only when the code matches exactly one row; zero or several matches give
     * null.
     */
    fun findSingleBrandByCode(context: Context, code: String?): BrandInfo? {
        var brand: BrandInfo? = null
        if (code == null || code == "") {
            return brand
        }

        try {
            val helper = SqlOpenHelp(context)
            val brands = helper.getDao(BrandInfo::class.java).queryBuilder().where().eq("code", code).query()
            if (brands.size == 1) {
                brand = brands[0]
            }
        } catch (e: Exception) {
        }
        return brand

    }

    /**
     * Falls back to the fixed grey hex string for a null, empty or blank name, for zero or several
     * matching codes, and for any error; name is matched against code.
     */
    fun getBrandColor(context: Context, name: String?): String {
        var color = "#585858"
        if (name.isNullOrBlank()) {
            return color
        }
        try {
            val helper = SqlOpenHelp(context)
            val brands = helper.getDao(BrandInfo::class.java).queryBuilder().where().eq("code", name).query()
            if (brands.size == 1) {
                color = brands[0].color
            }
        } catch (e: Exception) {
        }

        return color
    }

    /**
     * Returns every stored filter, or an empty list on SQLException.
     */
    fun getFilters(context: Context): List<FilterItem> {
        var filters: List<FilterItem> = ArrayList()
        try {
            val helper = SqlOpenHelp(context)
            filters = helper.getDao(FilterItem::class.java).queryForAll()
        } catch (e: SQLException) {
            e.message
        }

        return filters
    }

    /**
     * Syncs the filter table: it upserts each filter, collects its parameter, then deletes the
     * rows whose parameter is not in the list. The batch runs on the BrandInfo DAO while the
     * writes go through the FilterItem DAO.
     */
    fun saveFilters(context: Context, filters: List<FilterItem>) {
        try {
            val helper = SqlOpenHelp(context)
            helper.getDao(BrandInfo::class.java).callBatchTasks(Callable<Any> {
                var names = arrayOf<String>()
                for (f in filters) {
                    helper.getDao(FilterItem::class.java).createOrUpdate(f)
                    // += builds a new array each time, holding every parameter seen so far.
                    names += f.parameter
                }
                helper.getDao(FilterItem::class.java).queryBuilder().where().notIn("parameter", *names).query().let {
                    if (it.size > 0) helper.getDao(FilterItem::class.java).delete(it)
                }
            })
        } catch (e: Exception) {
            e.message
        }

    }

    /**
     * Only upserts: unlike saveFilters, stored filters missing from the list are kept.
     */
    fun replaceFilters(context: Context, filters: List<FilterItem>) {
        try {
            val helper = SqlOpenHelp(context)
            helper.getDao(FilterItem::class.java).callBatchTasks(Callable<Any> {
                filters.forEach {
                    helper.getDao(FilterItem::class.java).createOrUpdate(it)
                }
            })
        } catch (e: Exception) {
            e.message
        }

    }

    /**
     * Returns keywords newest first by timestamp; there is no try here, so database exceptions
     * reach the caller.
     */
    fun getSearchKeywords(context: Context): Array<String> {
        val helper = SqlOpenHelp(context)
        val history = helper.getDao(SearchHistory::class.java)
                .queryBuilder()
                .orderBy("timestamp", false)
                .query()
        return history.map(SearchHistory::keyword).toTypedArray()
    }

    /**
     * An existing keyword has its timestamp reset to now, which moves it to the front of
     * getSearchKeywords, and a new keyword gets a new row. When several rows share the keyword,
     * only the first is refreshed.
     */
    fun recordSearchKeyword(context: Context, key: String) {
        val helper = SqlOpenHelp(context)
        val histories = helper.getDao(SearchHistory::class.java)
                .queryForEq("keyword", key)

        val history: SearchHistory
        if (histories.isEmpty()) {
            history = SearchHistory(keyword = key)
        } else {
            history = histories[0]
            history.timestamp = Timestamp(System.currentTimeMillis())
        }
        helper.getDao(SearchHistory::class.java).createOrUpdate(history)
    }

    /**
     * Deletes every row but keeps the table.
     */
    fun clearSearchKeywords(context: Context) {
        TableUtils.clearTable(SqlOpenHelp(context).connectionSource, SearchHistory::class.java)
    }

    /**
     * Inserts with create rather than createOrUpdate, so each call adds a new row, and any
     * database error propagates to the caller.
     */
    fun saveHotel(context: Context, hotel: HotelHistory) {
        val helper = SqlOpenHelp(context)
        helper.getDao(HotelHistory::class.java).create(hotel)
    }

    /**
     * Returns saved hotels newest first by timestamp.
     */
    fun getSavedHotels(context: Context) : Array<HotelHistory> {
        val helper = SqlOpenHelp(context)
        return helper.getDao(HotelHistory::class.java)
                .queryBuilder()
                .orderBy("timestamp", false)
                .query()
                .toTypedArray()
    }

    /**
     * Deletes every saved hotel but keeps the table.
     */
    fun clearSavedHotels(context: Context) {
        val helper = SqlOpenHelp(context)
        TableUtils.clearTable(helper.connectionSource, HotelHistory::class.java)
    }
}
