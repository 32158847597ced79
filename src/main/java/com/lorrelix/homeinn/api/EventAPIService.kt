/*
 * Retrofit endpoints for activities: getEventList fetches the v3 list and getEventDetail fetches
 * one item by code from v4, each wrapped in ApiResponse.
 */
package com.lorrelix.homeinn.api

import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Banner2
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

interface EventAPIService {
    @GET("api/v3/activities")
    fun getEventList(): Call<ApiResponse<Array<Banner2>>>

    @GET("api/v4/activities/{code}")
    fun getEventDetail(@Path("code") code: String): Call<ApiResponse<Banner2>>
}
