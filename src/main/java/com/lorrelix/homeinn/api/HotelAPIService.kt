/*
 * Declares the Retrofit calls for hotel search, hotel and room detail, room selection, comments,
 * and the hourly and limited-offer hotel lists. Each method only builds a Call, and nothing goes
 * over the network until the caller runs execute or enqueue. Every reply is decoded into an
 * ApiResponse around a model type. The query-map methods send each map entry as its own query
 * parameter, so the caller decides which filters appear.
 */
package com.lorrelix.homeinn.api

import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.BookingInfo
import com.lorrelix.homeinn.model.BuildingInfo
import com.lorrelix.homeinn.model.Hotel
import com.lorrelix.homeinn.model.HotelComment
import com.lorrelix.homeinn.model.HotelInfo
import com.lorrelix.homeinn.model.HotelResult
import com.lorrelix.homeinn.model.HotelSearchResult
import com.lorrelix.homeinn.model.Order3
import com.lorrelix.homeinn.model.POIResult as PoiResult
import com.lorrelix.homeinn.model.RoomDetail
import com.lorrelix.homeinn.model.RoomInfo
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded

interface HotelAPIService {
    /**
     * Every key and value in keys becomes a query parameter; an empty map requests the path with
     * no filters at all.
     */
    @GET("api/v6/hotels")
    fun getHotelList(@QueryMap keys: Map<String, String>): Call<ApiResponse<HotelSearchResult>>

    /**
     * The code is substituted into the path segment and URL-encoded by Retrofit before the request
     * is sent.
     */
    @GET("api/v5/hotels/{code}")
    fun getHotelInfo(@Path("code") cdoe: String): Call<ApiResponse<HotelInfo>>

    @GET("api/v5/daily_prices")
    fun getRoomInfo(@QueryMap keys: Map<String, String>): Call<ApiResponse<BookingInfo>>

    @POST("api/v4/select_room")
    @FormUrlEncoded
    fun postSelectRoom(@Field("order_code") orderCode: String,
                       @Field("room_codes") roomCodes: String,
                       @Field("building") building: String,
                       @Field("floor") floor: String,
                       @Field("type") type: Int,
                       @Field("auth_token") token: String,
                       @Field("client_info") info: String): Call<ApiResponse<Array<String>>>

    @GET("api/v3/rooms/detail_info")
    fun getRoomDetail(@Query("hotel_code") hotel: String, @Query("room_type") type: String): Call<ApiResponse<RoomDetail>>

    /**
     * Uses the same select_room path as postSelectRoom and takes the same order code, type, token
     * and client info. Instead of posting rooms, it reads the layout as BuildingInfo.
     */
    @GET("api/v5/select_room")
    fun getSelectRoom(@Query("order_code") order: String,
                      @Query("type") kind: Int,
                      @Query("auth_token") token: String,
                      @Query("client_info") client: String): Call<ApiResponse<BuildingInfo>>

    @GET("api/v5/rooms")
    fun getHotelRoom(@QueryMap keys: Map<String, String>): Call<ApiResponse<ApiResponse.RoomsPromo>>

    /**
     * page is sent as given. This endpoint returns its comments as a List rather than the Array
     * used by most other calls here.
     */
    @GET("api/v3/comments")
    fun getHotelComment(@Query("hotel_code") code: String,
                        @Query("page") page: Int): Call<ApiResponse<List<HotelComment>>>

    @GET("api/v5/select/show")
    fun getServiceInfo(@Query("order_code") order: String,
                       @Query("auth_token") token: String): Call<ApiResponse<Order3>>

    /**
     * Hourly and limited-offer hotels use the separate api/hours and api/limit paths with a query
     * map. Their room calls take the hotel code in the path and the auth token in the query.
     */
    @GET("api/hours/hotels")
    fun getHourHotelList(@QueryMap keys: Map<String, String>): Call<ApiResponse<Array<Hotel>>>

    @GET("api/hours/hotels/{code}/room_type_v3")
    fun getHourHotelRoom(@Path("code") code: String, @Query("auth_token") token: String): Call<ApiResponse<Array<RoomInfo>>>

    @GET("api/limit/hotels")
    fun getLimitHotelList(@QueryMap keys: Map<String, String>): Call<ApiResponse<Array<Hotel>>>

    @GET("api/limit/hotels/{code}/room_type_v2")
    fun getLimitHotelRoom(@Path("code") code: String, @Query("auth_token") token: String): Call<ApiResponse<Array<RoomInfo>>>

    /**
     * The data type is Any, so the reply is left untyped and the caller has to inspect its shape.
     */
    @GET("api/v4/disney_orders/entry")
    fun getDisneyDesc(): Call<ApiResponse<Any>>

    @GET("api/v4/disney_orders")
    fun getDisneyTicket(@Query("auth_token") token: String,
                        @Query("start_date") start: String,
                        @Query("enter_date") enter: String): Call<ApiResponse<Any>>

    /**
     * Kotlin default values let callers pass only city. Retrofit still receives keywords and page
     * filled in from the defaults, and local too for getHotelSearch.
     */
    @GET("api/v6/pois/search")
    fun getPoiSearch(@Query("keywords") key: String = "",
                     @Query("city_name") city: String,
                     @Query("page") page: Int = 1): Call<ApiResponse<Array<PoiResult>>>

    /**
     * Takes the same keyword, city and page inputs as getPoiSearch, plus local defaulting to 1,
     * but decodes hotel results instead of points of interest.
     */
    @GET("api/v6/hotels/search")
    fun getHotelSearch(@Query("keywords") key: String = "",
                       @Query("city_name") city: String,
                       @Query("page") page: Int = 1,
                       @Query("local") local: Int = 1): Call<ApiResponse<Array<HotelResult>>>
}
