/*
 * Declares Retrofit calls for the version check, city lists, location lookup, home and brand
 * content, filters, festivals, landing, services and trip data. Most replies are wrapped in
 * ApiResponse, but getFilters and getLanding decode the body directly, so their callers read no
 * wrapper fields. Several calls keep their data as a Gson JsonObject, which leaves field access to
 * the caller instead of a fixed model.
 */
package com.lorrelix.homeinn.api

import com.google.gson.JsonObject
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.BrandData
import com.lorrelix.homeinn.model.CityList
import com.lorrelix.homeinn.model.FeatureGroup
import com.lorrelix.homeinn.model.FestivalConfig
import com.lorrelix.homeinn.model.LandingResponse
import com.lorrelix.homeinn.model.Promotion
import com.lorrelix.homeinn.model.SearchArea
import com.lorrelix.homeinn.model.Service
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface InitAPIService {
    @GET("api/update/v1")
    fun getAppVersion(@Query("os") os: String,
                      @Query("version") version: String,
                      @Query("channel") channel: String): Call<ApiResponse<ApiResponse.UrlInfo>>

    @GET("api/hours/cities")
    fun getHourCities(): Call<ApiResponse<Array<ApiResponse.CodeInfo>>>

    @GET("api/limit/cities")
    fun getLimitCities(): Call<ApiResponse<Array<ApiResponse.CodeInfo>>>

    @GET("api/v3/cities")
    fun getCities(@Query("version") version: String): Call<ApiResponse<CityList>>

    /**
     * The text province, city and district go into the query string together with lat and lng,
     * which are sent in their string form.
     */
    @GET("api/v3/cities/location_city")
    fun getLocation(@Query("province") province: String,
                    @Query("city") city: String,
                    @Query("district") district: String,
                    @Query("lat") lat: Double,
                    @Query("lng") lng: Double): Call<ApiResponse<ApiResponse.Greeting>>

    @GET("api/v3/cities/brand")
    fun getBrandCities(@Query("brand") brand: String): Call<ApiResponse<Array<ApiResponse.CodeInfo>>>

    /**
     * getHomeData is overloaded, and Kotlin picks the form by argument count. This two-argument
     * form sends token and city to api/v5/indexs; the one-argument form sends version to
     * api/v5/index_configs.
     */
    @GET("api/v5/indexs")
    fun getHomeData(@Query("auth_token") auth_token: String,
                    @Query("city_code") city: String): Call<ApiResponse<JsonObject>>

    @GET("api/v5/index_configs")
    fun getHomeData(@Query("version") version: String): Call<ApiResponse<JsonObject>>

    @GET("api/v2/splashes")
    fun getTopEvent(@Query("code") code: String): Call<ApiResponse<Array<Promotion>>>

    @GET("api/v5/brands")
    fun getBrands(): Call<ApiResponse<BrandData>>

    @GET("api/v5/brands/{id}")
    fun getBrandDetail(@Path("id") id: String): Call<ApiResponse<FeatureGroup>>

    @GET("api/v3/cities/{code}")
    fun getArea(@Path("code") code: String): Call<ApiResponse<SearchArea>>

    /**
     * The body is decoded as a JsonObject with no ApiResponse wrapper. version has a default, so
     * callers may leave it out.
     */
    @GET("api/v5/configs/filter")
    fun getFilters(@Query("version") version: String = ""): Call<JsonObject>
    @GET("api/festivals_v2")
    fun getFestivals(@Query("version") version: String):Call<ApiResponse<FestivalConfig>>

    /**
     * A form POST with two fields, whose reply data is untyped Any.
     */
    @FormUrlEncoded
    @POST("api/download_origin")
    fun postLander(@Field("udid") id:String,
                   @Field("source") source:String):Call<ApiResponse<Any>>

    /**
     * Decoded straight into LandingResponse, not through ApiResponse.
     */
    @GET("api/landing")
    fun getLanding(@Query("version") version: String):Call<LandingResponse>

    @GET("api/v4/configs/service_v3")
    fun getServices():Call<ApiResponse<List<Service>>>

    /**
     * Trip data for one city, fetched one page at a time. The JsonObject data is left for the
     * caller to parse.
     */
    @GET("api/v5/schedules")
    fun getTrip(@Query("auth_token") auth_token:String,@Query("city_code")city:String,@Query("page")page:Int):Call<ApiResponse<JsonObject>>

    @GET("api/v5/trips/notification")
    fun getTripNotification(@Query("auth_token") auth_token: String): Call<ApiResponse<ApiResponse.NotificationSetting>>
}
