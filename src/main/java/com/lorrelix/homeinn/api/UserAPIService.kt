/*
 * Declares the account, wallet, invoice, gift card and contact endpoints as a Retrofit interface,
 * whose implementation Retrofit generates through ServiceFactory.createService. Each method only
 * builds a Call, which sends nothing until execute or enqueue is called on it. Form-encoded POSTs
 * carry their arguments as @Field or @FieldMap body fields, and GETs put theirs in the query
 * string. The Gson converter parses every reply into an ApiResponse wrapping the declared payload
 * type. Most methods also take the token explicitly as an auth_token field or query parameter, on
 * top of any Auth-Token header the client's interceptor adds; a few take no token at all.
 */
package com.lorrelix.homeinn.api

import com.lorrelix.homeinn.model.AuthCard
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.BankCard
import com.lorrelix.homeinn.model.BillRecord
import com.lorrelix.homeinn.model.CardInfo
import com.lorrelix.homeinn.model.CouponProduct
import com.lorrelix.homeinn.model.Contact
import com.lorrelix.homeinn.model.FeedbackItem
import com.lorrelix.homeinn.model.HotelBooking
import com.lorrelix.homeinn.model.Hotel
import com.lorrelix.homeinn.model.InvoiceInfo
import com.lorrelix.homeinn.model.InvoiceInfo2
import com.lorrelix.homeinn.model.Message2
import com.lorrelix.homeinn.model.MemberInfo
import com.lorrelix.homeinn.model.PointsRecord
import com.lorrelix.homeinn.model.Recs
import com.lorrelix.homeinn.model.Service
import com.lorrelix.homeinn.model.TicketGroup
import com.lorrelix.homeinn.model.UrlContent
import com.lorrelix.homeinn.model.UserPrefs

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface UserAPIService {

    @FormUrlEncoded
    @POST("api/v2/user/sign_up_code")
    fun getSignupCode(@Field("phone") phone: String): Call<ApiResponse<Any>>

    @FormUrlEncoded
    @POST("api/v3/user/sms_login")
    fun getCodeLogin(@Field("phone") phone: String, @Field("name") password: String, @Field("code") code: String)
            : Call<ApiResponse<MemberInfo>>

    @FormUrlEncoded
    @POST("/api/v5/users/update_ctf_no")
    fun postUpdateUserCode(@Field("auth_token") token: String, @Field("ctf_no") code: String)
            : Call<ApiResponse<Any>>

    @FormUrlEncoded
    @POST("api/v3/user/sign_up")
    fun postRegister(@Field("name") id: String,
                     @Field("phone") tel: String,
                     @Field("code") code: String,
                     @Field("password") pwd: String,
                     @Field("client_info") info: String,
                     @Field("channel_code") channel: String): Call<ApiResponse<AuthCard>>

    @FormUrlEncoded
    @POST("api/v4/user/sign_in")
    fun getLogin(@FieldMap keys: Map<String, String>): Call<ApiResponse<MemberInfo>>

    /**
     * GET arguments become query parameters in parameter order: getLoginCode("p", "n") requests
     * "api/v3/user/sms_login_code?phone=p&name=n".
     */
    @GET("api/v3/user/sms_login_code")
    fun getLoginCode(@Query("phone") phone: String,
                     @Query("name") name: String): Call<ApiResponse<Any>>

    @GET("api/v3/user/forget_password_code")
    fun getResetCode(@Query("phone") phone: String,
                     @Query("name") name: String): Call<ApiResponse<Any>>

    /**
     * All four values go into one form body in parameter order: postRestPwd("p", "c", "n", "x")
     * sends "phone=p&code=c&name=n&password=x".
     */
    @FormUrlEncoded
    @POST("api/v3/user/forget_password")
    fun postRestPwd(@Field("phone") tel: String,
                    @Field("code") code: String,
                    @Field("name") name: String,
                    @Field("password") pwd: String): Call<ApiResponse<Any>>

    /**
     * Both passwords travel as the single string field passwords, and the caller builds that
     * string.
     */
    @FormUrlEncoded
    @POST("api/v3/user/change_password")
    fun postChangePwd(@Field("passwords") passwords: String,
                      @Field("auth_token") token: String): Call<ApiResponse<Any>>

    @FormUrlEncoded
    @POST("api/v2/user/check_phone")
    fun getPhoneCheck(@Field("phone") phone: String): Call<ApiResponse<Any>>

    @FormUrlEncoded
    @POST("api/v2/user/verify_sms_code")
    fun postValidCode(@Field("phone") phone: String, @Field("code") code: String): Call<ApiResponse<Any>>

    /**
     * Calling without phone still sends "phone=" with an empty value, because the Kotlin default
     * "" reaches Retrofit and Retrofit drops only null query values.
     */
    @GET("api/v2/change_phone/get_code")
    fun getChangeCode(@Query("auth_token") token: String, @Query("code_type") type: String,
                      @Query("phone") phone: String = ""): Call<ApiResponse<Any>>

    @GET("api/v2/change_phone/verify_user")
    fun getUserVerify(@Query("auth_token") token: String, @Query("password") password: String): Call<ApiResponse<Any>>

    @GET("api/v2/change_phone/verify_old_phone")
    fun verifyChangeCode(@Query("auth_token") token: String, @Query("code") code: String): Call<ApiResponse<Any>>

    @FormUrlEncoded
    @POST("api/v2/change_phone/new_phone")
    fun changePhone(@Field("auth_token") token: String, @Field("code") code: String,
                    @Field("phone") phone:String): Call<ApiResponse<Any>>

    @GET("api/v3/users/auth_code")
    fun getAccessToken(@Query("auth_token") token: String): Call<ApiResponse<ApiResponse.AuthCode>>

    @GET("api/v2/contacts")
    fun getContact(@Query("auth_token") token: String): Call<ApiResponse<Array<Contact>>>

    @FormUrlEncoded
    @POST("api/contact/new")
    fun postAddContact(@Field("auth_token") token: String, @Field("name") name: String,
                       @Field("phone") phone: String): Call<ApiResponse<Any>>

    @FormUrlEncoded
    @POST("api/v2/contacts/destroy")
    fun postDelContact(@Field("auth_token") token: String,
                       @Field("phone") phone: String, @Field("name") name: String): Call<ApiResponse<Any>>

    @FormUrlEncoded
    @POST("api/v3/unipay/delete")
    fun postUnBind(@Field("auth_token") token: String,
                   @Field("union_pay_pkg") pkg: String): Call<ApiResponse<String>>

    @GET("api/v3/unipay/query_card_info")
    fun getUnionInfo(@Query("auth_token") token: String): Call<ApiResponse<Array<BankCard>>>

    @FormUrlEncoded
    @POST("api/v3/wallets/new_express_msg")
    fun postAddDelivery(@FieldMap keys: Map<String, String>): Call<ApiResponse<Any>>

    @GET("api/v3/wallets/query_express_msg")
    fun getDelivery(@Query("auth_token") token: String): Call<ApiResponse<InvoiceInfo2>>

    @GET("api/v5/users/new_info")
    fun getUserInfo(@Query("auth_token") token: String): Call<ApiResponse<MemberInfo>>

    /**
     * Shares the MemberInfo payload type with getUserInfo, getLogin and getCodeLogin, so one model
     * class is filled from the replies of all four paths.
     */
    @GET("api/v5/users/other_info")
    fun getUserNum(@Query("auth_token") token: String): Call<ApiResponse<MemberInfo>>

    @GET("api/v4/users/tags")
    fun getUserTag(@Query("auth_token") token: String): Call<ApiResponse<UserPrefs>>

    /**
     * type comes first yet has a default, so a caller that omits it must pass the rest by name:
     * getUserScore(token = t, page = 1) sends "type=A&auth_token=t&page=1".
     */
    @GET("api/v4/users/query_point")
    fun getUserScore(@Query("type") type: String = "A", @Query("auth_token") token: String,
                     @Query("page") page: Int): Call<ApiResponse<Array<PointsRecord>>>

    @GET("api/v4/users/carbon")
    fun getUserCarbonScore(@Query("auth_token") token: String,
                           @Query("page") page: Int): Call<ApiResponse<Array<PointsRecord>>>

    /**
     * Takes no arguments, so the request carries only what the client adds, such as the
     * interceptor's Auth-Token header.
     */
    @GET("/api/v4/users/right_recs")
    fun getRightRecs(): Call<ApiResponse<Recs>>

    @GET("api/v4/users/shopping")
    fun getScoreRecommend(): Call<ApiResponse<Array<Service>>>

    /**
     * All eight values are sent as strings, grade included, so the caller must format any number
     * itself.
     */
    @FormUrlEncoded
    @POST("api/v3/comments")
    fun postComment(@Field("auth_token") token: String, @Field("hotel_code") code: String,
                    @Field("arr_date") arr: String, @Field("dep_date") dep: String,
                    @Field("booking_no") no: String, @Field("target") target: String,
                    @Field("grade") grade: String, @Field("content") content: String)
            : Call<ApiResponse<Any>>

    @FormUrlEncoded
    @POST("api/collection/new")
    fun postAddFavoriteHotel(@Field("auth_token") token: String, @Field("hotel_code") hotel: String)
            : Call<ApiResponse<Any>>

    @FormUrlEncoded
    @POST("api/collection/destroy")
    fun postDelFavoriteHotel(@Field("auth_token") token: String, @Field("hotel_code") hotel: String)
            : Call<ApiResponse<Any>>

    @GET("api/v4/favourites")
    fun getFavoriteHotels(@Query("auth_token") token: String, @Query("page") page: Int)
            : Call<ApiResponse<Array<Hotel>>>

    @GET("api/v2/users/comments")
    fun getUserComment(@Query("auth_token") token: String,
                       @Query("type") type: Int): Call<ApiResponse<Array<HotelBooking>>>

    @GET("api/v4/yx_coupons")
    fun getProduct(@Query("auth_token") token: String, @Query("client_info") info: String,
                   @Query("coupon_code") type: String): Call<ApiResponse<Array<CouponProduct>>>

    /**
     * The Int price is sent as its decimal text, so 100 becomes "price=100"; the payload is a
     * plain String.
     */
    @FormUrlEncoded
    @POST("api/v2/alipay/wallet_recharge_sign")
    fun postAddBalance(@Field("auth_token") token: String, @Field("client_info") info: String,
                       @Field("price") price: Int): Call<ApiResponse<String>>

    @FormUrlEncoded
    @POST("api/v2/activations")
    fun postActivation(@Field("udid") udid: String, @Field("emp_id") emp_id: String,
                       @Field("hotel_code") hotel: String, @Field("auth_token") token: String,
                       @Field("client_info") info: String): Call<ApiResponse<UrlContent>>

    /**
     * getUserTransRecord(t, "i", "x", 2) requests
     * "api/v4/wallets/logs?auth_token=t&client_info=i&type=x&page=2".
     */
    @GET("api/v4/wallets/logs")
    fun getUserTransRecord(@Query("auth_token") token: String, @Query("client_info") info: String,
                           @Query("type") type: String, @Query("page") page: Int): Call<ApiResponse<Array<BillRecord>>>

    @GET("api/v4/users/messages")
    fun getUserMessage(@Query("auth_token") token: String, @Query("client_info") info: String)
            : Call<ApiResponse<Array<Message2>>>

    @GET("api/v3/coupons")
    fun getUserCouponPackage(@Query("auth_token") token: String, @Query("type") type: String)
            : Call<ApiResponse<Array<TicketGroup>>>

    /**
     * postFeedback uses the same path, and only the HTTP verb tells the two calls apart.
     */
    @GET("api/v4/feedbacks")
    fun getFeedback(): Call<ApiResponse<Array<FeedbackItem>>>

    @FormUrlEncoded
    @POST("api/v4/wallets/invoice")
    fun postGetInvoice(@FieldMap keys: Map<String, String>): Call<ApiResponse<Any>>

    @FormUrlEncoded
    @POST("api/v4/feedbacks")
    fun postFeedback(@FieldMap keys: Map<String, String>): Call<ApiResponse<Any>>

    /**
     * The two overloads share a path: this one sends no type parameter at all, while the next one
     * adds "type=<n>". Retrofit treats each overload as a separate method.
     */
    @GET("api/v4/invoices")
    fun getInvoice(@Query("auth_token") token: String): Call<ApiResponse<Array<InvoiceInfo>>>

    @GET("api/v4/invoices")
    fun getInvoice(@Query("auth_token") token: String, @Query("type") type: Int): Call<ApiResponse<Array<InvoiceInfo>>>

    /**
     * type is sent as decimal text, and sendCode sends the same type field to the sibling path
     * giftcards/sms_code.
     */
    @FormUrlEncoded
    @POST("/api/v4/giftcards/verify_sms_code")
    fun verifyCode(@Field("auth_token") token: String, @Field("type") type: Int,
                       @Field("code") code: String): Call<ApiResponse<Any>>

    @FormUrlEncoded
    @POST("/api/v4/giftcards/sign")
    fun giftcardPay(@Field("auth_token") token: String, @Field("order_no") order_no: String,
                    @Field("price") price: Int)
            : Call<ApiResponse<ApiResponse.PriceHolder>>

    @GET("/api/v4/giftcards/use_list")
    fun getUserList(@Query("auth_token") token: String, @Query("page") page: Int)
            : Call<ApiResponse<ApiResponse.ListHolder>>

    /**
     * Defaulted invoice fields are still sent, as empty values such as "title=", because Retrofit
     * omits only null fields. invoice_amt has no default, so a caller that skips the defaults must
     * pass it by name.
     */
    @FormUrlEncoded
    @POST("/api/v4/giftcards/buy")
    fun buyGiftCard(@Field("auth_token") token: String, @Field("value") value: Int,
                    @Field("amount") amount: Int, @Field("invoice_type") invoice_type: String,
                    @Field("title") title: String = "", @Field("tax_code") tax_code: String = "",
                    @Field("invoice_name") invoice_name: String = "", @Field("invoice_tel") invoice_tel: String = "",
                    @Field("invoice_address") invoice_address: String = "",
                    @Field("invoice_amt") invoice_amt: Int)
            : Call<ApiResponse<ApiResponse.OrderNo>>

    @FormUrlEncoded
    @POST("/api/v4/giftcards/recharge")
    fun recharge(@Field("auth_token") token: String, @Field("card_no") card_no: String,
                 @Field("pass") pass: String): Call<ApiResponse<CardInfo>>

    /**
     * Takes no token; level is sent as "level=<n>", and the leading slash resolves the path from
     * the host root.
     */
    @GET("/api/v5/users/popup")
    fun getPopup(@Query("level") level: Int): Call<ApiResponse<ApiResponse.Announcement>>

    @GET("api/v5/wallets/first_use")
    fun checkWalletPwd(@Query("auth_token") token: String): Call<ApiResponse<Any>>

    @FormUrlEncoded
    @POST("api/v5/wallets/open_password")
    fun setWalletPwd(@Field("auth_token") token: String, @Field("password") password: String): Call<ApiResponse<Any>>

    @FormUrlEncoded
    @POST("api/v5/wallets/update_password")
    fun changeWalletPwd(@Field("auth_token") token: String, @Field("old_password") opassword: String,
                        @Field("new_password") npassword: String): Call<ApiResponse<Any>>

    @GET("/api/v4/giftcards/decode")
    fun getDecode(@Query("auth_token") token: String, @Query("order_no") order_no: String)
            : Call<ApiResponse<ApiResponse.CardsHolder>>

    @GET("api/v5/wallets/reset_sms_code")
    fun getWalletPwdCode(@Query("auth_token") token: String, @Query("id_no") id: String,
                         @Query("phone") phone: String): Call<ApiResponse<Any>>

    /**
     * sms_code goes in the query string here, while resetWalletPwd sends a field of the same name
     * in the form body.
     */
    @GET("api/v5/wallets/validate_reset_sms_code")
    fun validWalletPwdCode(@Query("auth_token") token: String, @Query("sms_code") code: String)
            : Call<ApiResponse<Any>>

    @FormUrlEncoded
    @POST("api/v5/wallets/reset_password")
    fun resetWalletPwd(@Field("auth_token") token: String, @Field("id_no") id: String,
                       @Field("sms_code") code: String, @Field("password") password: String): Call<ApiResponse<Any>>

    /**
     * The three overloads differ in which fields they send, and Kotlin picks one by argument
     * types. (token, head, 1) sends only auth_token, invoice_head and type, while (token, head,
     * "t", 1) also sends tax_code.
     */
    @FormUrlEncoded
    @POST("api/v4/invoices")
    fun postAddInvoice(@Field("auth_token") token: String, @Field("invoice_head") head: String,
                       @Field("type") type: Int): Call<ApiResponse<Any>>

    @FormUrlEncoded
    @POST("api/v4/invoices")
    fun postAddInvoice(@Field("auth_token") token: String, @Field("invoice_head") head: String,
                       @Field("tax_code") tax: String, @Field("type") type: Int): Call<ApiResponse<Any>>

    /**
     * Here type comes before tax, the reverse of the previous overload, so arguments must follow
     * this order.
     */
    @FormUrlEncoded
    @POST("api/v4/invoices")
    fun postAddInvoice(@Field("auth_token") token: String, @Field("invoice_head") head: String,
                       @Field("type") type: Int, @Field("tax_code") tax: String,
                       @Field("bank_name") bankName: String, @Field("bank_acc") bankCode: String,
                       @Field("address") address: String, @Field("mobile") phone: String): Call<ApiResponse<Any>>

    /**
     * code replaces {code} in the path, URL-encoded, rather than going into the form body; the
     * update overloads mirror the postAddInvoice field sets.
     */
    @FormUrlEncoded
    @POST("api/v4/invoices/{code}/update_info")
    fun postUpdateInvoice(@Path("code") code: String, @Field("auth_token") token: String,
                          @Field("invoice_head") head: String,
                          @Field("type") type: Int): Call<ApiResponse<Any>>

    @FormUrlEncoded
    @POST("api/v4/invoices/{code}/update_info")
    fun postUpdateInvoice(@Path("code") code: String, @Field("auth_token") token: String,
                          @Field("invoice_head") head: String, @Field("tax_code") tax: String,
                          @Field("type") type: Int): Call<ApiResponse<Any>>

    @FormUrlEncoded
    @POST("api/v4/invoices/{code}/update_info")
    fun postUpdateInvoice(@Path("code") code: String, @Field("auth_token") token: String,
                          @Field("invoice_head") head: String, @Field("type") type: Int,
                          @Field("tax_code") tax: String, @Field("bank_name") bankName: String,
                          @Field("bank_acc") bankCode: String, @Field("address") address: String,
                          @Field("mobile") phone: String): Call<ApiResponse<Any>>

    @FormUrlEncoded
    @POST("api/v4/invoices/{code}/delete_info")
    fun postDelInvoice(@Path("code") code: String,
                       @Field("auth_token") token: String): Call<ApiResponse<Any>>

    @FormUrlEncoded
    @POST("/api/v4/giftcards/sms_code")
    fun sendCode(@Field("auth_token") token: String,
                 @Field("type") type: Int): Call<ApiResponse<Any>>

    /**
     * As in buyGiftCard, omitted invoice fields are sent empty, and invoice_amt must then be
     * passed by name.
     */
    @FormUrlEncoded
    @POST("/api/v4/giftcards/invoice")
    fun supplementInvoice(@Field("auth_token") token: String, @Field("order_no") order_no: String,
                          @Field("invoice_type") invoice_type: String, @Field("title") title: String = "",
                          @Field("tax_code") tax_code: String = "",
                          @Field("invoice_name") invoice_name: String = "",
                          @Field("invoice_tel") invoice_tel: String = "",
                          @Field("invoice_address") invoice_address: String = "",
                          @Field("invoice_amt") invoice_amt: Int): Call<ApiResponse<Any>>
}
