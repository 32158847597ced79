/*
 * Retrofit calls for a hotel's coordinates by hotel code and for recommended hotels near a
 * position.
 */
package com.lorrelix.homeinn.api

import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.ShopInfo
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface MapAPIService {
    @GET("api/v3/hotels/coordinate")
    fun getHotelCoordinate(@Query("hotel_code") code: String): Call<ApiResponse<Any>>

    @GET("api/v4/hotels/recommend")
    fun nearBy(@Query("lat") lat: Double?, @Query("lng") lng: Double?,
               @Query("page") page: Int = 0): Call<ApiResponse<Array<ShopInfo>>>
}
