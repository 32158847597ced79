/*
 * Declares Retrofit calls for orders: listing and detail, creating, cancelling and deleting
 * orders, payment signing, balance and credit payment, scenic tickets, gift-card and other order
 * lists, invoices and bank cards. Creating an order has two forms on the same api/v5/orders path,
 * one sending a JSON body and one sending form fields. Some paths start with a slash and others do
 * not. Retrofit resolves a leading slash from the host root and a bare path against the base URL's
 * own path, so the two kinds only match when the base URL has nothing after the host.
 */
package com.lorrelix.homeinn.api

import com.google.gson.JsonObject
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.BankCard
import com.lorrelix.homeinn.model.HomeConfig
import com.lorrelix.homeinn.model.Order2
import com.lorrelix.homeinn.model.Order4
import com.lorrelix.homeinn.model.OrderCode
import com.lorrelix.homeinn.model.OrderList
import com.lorrelix.homeinn.model.ScenicProduct
import com.lorrelix.homeinn.model.ScenicProductTicket
import com.lorrelix.homeinn.model.TicketGoods
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import java.util.HashMap

interface OrderAPIService {
    /**
     * The order code fills the path, while the token goes in the query string and so appears in
     * the request URL.
     */
    @GET("api/v5/orders/{code}")
    fun getOrderDetail(@Path("code") code: String, @Query("auth_token") token: String): Call<ApiResponse<Order2>>

    @GET("api/v6/orders")
    fun getOrders(@Query("auth_token") token: String,
                  @Query("kind") type: String,
                  @Query("page") page: Int): Call<ApiResponse<HomeConfig>>

    /**
     * Cancel and delete take the same four form fields but name the order field differently:
     * order_code here, order_no in postDelOrder.
     */
    @FormUrlEncoded
    @POST("api/v5/orders/cancel")
    fun postCancelOrder(@Field("order_code") order: String,
                        @Field("hotel_code") hotel: String,
                        @Field("auth_token") token: String,
                        @Field("client_info") info: String): Call<ApiResponse<Any>>

    @FormUrlEncoded
    @POST("api/v3/orders/logic_delete")
    fun postDelOrder(@Field("order_no") order: String,
                     @Field("hotel_code") hotel: String,
                     @Field("auth_token") token: String,
                     @Field("client_info") info: String): Call<ApiResponse<Any>>

    /**
     * Uses the same path as postCreateOrder. This variant needs a converter that can write a
     * JsonObject as the request body, whereas postCreateOrder sends keys as form fields.
     */
    @POST("api/v5/orders")
    fun bodyCreateOrder(@Body keys: JsonObject): Call<ApiResponse<OrderCode>>

    @FormUrlEncoded
    @POST("api/v5/orders")
    fun postCreateOrder(@FieldMap keys: Map<String, String>): Call<ApiResponse<OrderCode>>

    @FormUrlEncoded
    @POST("api/v4/yx_orders")
    fun postCreateYXOrder(@FieldMap keys: Map<String, String>): Call<ApiResponse<OrderCode>>

    /**
     * price is an Int field sent in whatever unit the caller passes; the same holds for
     * postValidAli and postHomeinnPay.
     */
    @FormUrlEncoded
    @POST("api/v5/ali_credit")
    fun postAliCredit(@Field("return_url") url: String,
                      @Field("order_code") orderCode: String,
                      @Field("price") price: Int,
                      @Field("auth_token") token: String,
                      @Field("client_info") info: String): Call<ApiResponse<Any>>

    @FormUrlEncoded
    @POST("api/v4/ali_credit/valid")
    fun postValidAli(@Field("name") name: String,
                     @Field("price") price: Int,
                     @Field("auth_token") token: String,
                     @Field("client_info") info: String): Call<ApiResponse<Any>>

    /**
     * trans_pass travels as a form field in the POST body, alongside the order code, hotel code,
     * price and token.
     */
    @FormUrlEncoded
    @POST("api/v5/balance_pay")
    fun postHomeinnPay(@Field("order_code") order_code: String,
                       @Field("hotel_code") hotelCode: String,
                       @Field("price") price: Int,
                       @Field("trans_pass") pwd: String,
                       @Field("auth_token") token: String): Call<ApiResponse<Any>>

    /**
     * Both signing calls take a free-form field map. postWx decodes a PayOrder and postAli decodes
     * a PriceSign.
     */
    @FormUrlEncoded
    @POST("api/v5/weixin/sign")
    fun postWx(@FieldMap keys: Map<String, String>): Call<ApiResponse<ApiResponse.PayOrder>>

    @FormUrlEncoded
    @POST("api/v5/alipay/sign")
    fun postAli(@FieldMap keys: Map<String, String>): Call<ApiResponse<ApiResponse.PriceSign>>

    @FormUrlEncoded
    @POST("api/v5/trips/add_order")
    fun addOrders(@Field("auth_token") token: String, @Field("room_code") roomCode: String): Call<ApiResponse<Any>>

    /**
     * Takes a HashMap rather than a Map, so callers must pass that concrete type. Each entry
     * becomes a query parameter.
     */
    @GET("/api/v4/scenics/products")
    fun getScenicProductList(@QueryMap map: HashMap<String, String>):
            Call<ApiResponse<Array<ScenicProduct>>>

    @GET("/api/v4/scenics/product_info")
    fun getScenicProductInfo(@Query("product_id") id: String): Call<ApiResponse<Array<ScenicProductTicket>>>

    /**
     * Both the product id and the goods id are sent together to select the goods of one product.
     */
    @GET("/api/v4/scenics/goods_info")
    fun getScenicGoodsInfo(@Query("product_id") id: String,
                           @Query("goods_id") gid: String): Call<ApiResponse<Array<TicketGoods>>>

    @GET("/api/v4/giftcards/order_list")
    fun getGiftCardOrderList(@Query("auth_token") auth_token: String,
                             @Query("page") page: Int): Call<ApiResponse<OrderList>>

    @GET("/api/v4/giftcards/show_order")
    fun getGiftCardShowOrder(@Query("auth_token") token: String,
                             @Query("order_no") order_no: String): Call<ApiResponse<ApiResponse.OrderWrapper>>

    /**
     * status defaults to "2" here and to an empty value in getScoreList, so calls that omit it
     * still send the parameter.
     */
    @GET("/api/v5/orders/youxuan_orders")
    fun getYouxunList(@Query("auth_token") token: String,
                      @Query("page") page: Int,
                      @Query("status") status: String = "2"): Call<ApiResponse<Array<Order4>>>

    @GET("/api/v5/orders/score_orders")
    fun getScoreList(@Query("auth_token") token: String,
                     @Query("page") page: Int,
                     @Query("status") status: String = ""): Call<ApiResponse<Array<Order4>>>

    /**
     * Unlike the other calls, the reply is decoded as a plain String with no ApiResponse wrapper.
     * Only client_info is sent as a field, while the code goes in the path.
     */
    @FormUrlEncoded
    @POST("api/v4/invoices/{code}/set_default")
    fun postDefaultInvoice(@Path("code") code: String,
                           @Field("client_info") info: String): Call<String>

    /**
     * A form POST carrying the token and client info, with an untyped reply.
     */
    @FormUrlEncoded
    @POST("api/v3/users/score_code")
    fun getSendScoreCode(@Field("auth_token") token: String,
                         @Field("client_info") info: String): Call<ApiResponse<Any>>

    /**
     * The token goes in the query string, and the cards come back as an Array of BankCard.
     */
    @GET("api/v3/unipay/query_card_info")
    fun getUnionInfo(@Query("auth_token") token: String): Call<ApiResponse<Array<BankCard>>>
}
