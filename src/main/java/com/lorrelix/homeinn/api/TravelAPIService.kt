/*
 * Declares Retrofit calls for travel planning: strategies and their cities, agendas, schedules
 * with their orders and weather, traffic lookups and scenic spots. Many replies keep their data as
 * a Gson JsonObject, so parsing is left to the caller. Two methods post to the same
 * /api/v5/schedules path with auth_token, kind and trip_date. postStrategies adds a strategy id,
 * while postTraffic adds whatever entries its map holds.
 */
package com.lorrelix.homeinn.api

import com.google.gson.JsonObject
import com.lorrelix.homeinn.model.AgendasDetail as Agenda
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.City
import com.lorrelix.homeinn.model.Destination
import com.lorrelix.homeinn.model.RecommendationGroup
import com.lorrelix.homeinn.model.Tour
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import java.util.HashMap

interface TravelAPIService {
    /**
     * Paths with a leading slash resolve from the host root. The paths without one resolve against
     * the base URL's path.
     */
    @GET("/api/v5/strategies")
    fun getStrategies(@Query("city_code") code: String,
                      @Query("page") page: Int): Call<ApiResponse<Destination>>

    @GET("/api/v5/strategies/{id}")
    fun getStrategyDetail(@Path("id") id: String):
            Call<ApiResponse<Tour>>

    @GET("api/v5/agendas/{id}")
    fun getAgendasDetail(@Path("id") id: String): Call<ApiResponse<Agenda>>

    /**
     * A form POST that carries the id in the path and the token as a field, with untyped reply
     * data.
     */
    @FormUrlEncoded
    @POST("api/v5/schedules/{id}/delete")
    fun postDeleteAgendas(@Field("auth_token") token: String,
                          @Path("id") id: String): Call<ApiResponse<Any>>

    /**
     * getSchedule, getScheduleOrder and getWeathers share one shape: an id in the path, the token
     * in the query and JsonObject data.
     */
    @GET("api/v5/schedules/{id}")
    fun getSchedule(@Path("id") id: String,
                    @Query("auth_token") token: String): Call<ApiResponse<JsonObject>>

    @GET("api/v5/schedule_orders/{id}")
    fun getScheduleOrder(@Path("id") id: String,
                         @Query("auth_token") token: String): Call<ApiResponse<JsonObject>>

    @GET("api/v5/weathers/{id}")
    fun getWeathers(@Path("id") code: String,
                    @Query("auth_token") token: String): Call<ApiResponse<JsonObject>>

    @GET("api/v5/strategy_cities")
    fun getStrategyCities(@Query("page") page: Int): Call<ApiResponse<Array<City>>>

    @FormUrlEncoded
    @POST("/api/v5/schedules")
    fun postStrategies(@Field("auth_token") token: String,
                       @Field("kind") kind: Int,
                       @Field("trip_date") tripDate: String,
                       @Field("strategy_id") id: String): Call<ApiResponse<RecommendationGroup>>

    /**
     * The fixed fields are added first, then every trafficMap entry becomes another form field. A
     * map key that repeats auth_token, kind or trip_date would send that field twice.
     */
    @FormUrlEncoded
    @POST("/api/v5/schedules")
    fun postTraffic(@Field("auth_token") token: String,
                    @Field("kind") kind: Int,
                    @Field("trip_date") tripDate: String,
                    @FieldMap trafficMap: HashMap<String, String>): Call<ApiResponse<JsonObject>>

    /**
     * kind is a String here and in getTraffics, while both schedule posts send kind as an Int.
     */
    @GET("api/v5/trips/traffic_codes")
    fun getTrafficCities(@Query("auth_token") token: String,
                         @Query("kind") kind: String,
                         @Query("version") version: String): Call<ApiResponse<JsonObject>>

    /**
     * Searches trips between two stations on one date, one page at a time.
     */
    @GET("api/v5/trips/search_trips")
    fun getTraffics(@Query("auth_token") token: String,
                    @Query("from_station") from: String,
                    @Query("to_station") to: String,
                    @Query("date") date: String,
                    @Query("kind") kind: String,
                    @Query("page") page: Int): Call<ApiResponse<JsonObject>>

    /**
     * Scenic cities and hot scenic spots are both paged; getHotScenic also narrows its results by
     * city_code.
     */
    @GET("api/v4/scenics/cities")
    fun getScenicCities(@Query("page") page: Int): Call<ApiResponse<Array<City>>>

    @GET("api/v4/scenics")
    fun getHotScenic(@Query("city_code") code: String,
                     @Query("page") page: Int): Call<ApiResponse<JsonObject>>

    @GET("api/v4/scenics/{id}")
    fun getScenicDetail(@Path("id") code: String): Call<ApiResponse<JsonObject>>
}
