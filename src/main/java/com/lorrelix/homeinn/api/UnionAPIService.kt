/*
 * Declares Retrofit calls for card payments, where each method takes only the auth token and one
 * union_pay_pkg string. The reply types differ: getPromo decodes AmountInfo, postCodeVerify
 * decodes a Boolean, and the rest decode a String.
 */
package com.lorrelix.homeinn.api

import com.lorrelix.homeinn.model.AmountInfo
import com.lorrelix.homeinn.model.ApiResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface UnionAPIService {
    @GET("api/v3/unipay/query_reduce")
    fun getPromo(@Query("auth_token") token: String,
                 @Query("union_pay_pkg") par: String): Call<ApiResponse<AmountInfo>>

    @FormUrlEncoded
    @POST("api/v3/unipay/bind")
    fun postBind(@Field("auth_token") token: String,
                 @Field("union_pay_pkg") par: String): Call<ApiResponse<String>>

    @FormUrlEncoded
    @POST("api/v5/unipay/open_card")
    fun postBindPayCode(@Field("auth_token") token: String,
                        @Field("union_pay_pkg") par: String): Call<ApiResponse<String>>

    @FormUrlEncoded
    @POST("api/v3/unipay/verify_card")
    fun postCodeVerify(@Field("auth_token") token: String,
                       @Field("union_pay_pkg") par: String): Call<ApiResponse<Boolean>>

    /**
     * postPay and postSendCode are form POSTs like the bind and verify calls, so the package
     * string travels in the body. getPromo is the only call that puts it in the query string.
     */
    @FormUrlEncoded
    @POST("api/v5/unipay")
    fun postPay(@Field("auth_token") token: String,
                @Field("union_pay_pkg") par: String): Call<ApiResponse<String>>

    @FormUrlEncoded
    @POST("api/v5/unipay/send_message")
    fun postSendCode(@Field("auth_token") token: String,
                     @Field("union_pay_pkg") par: String): Call<ApiResponse<String>>
}
