package com.lorrelix.homeinn.api

import android.os.Build
import b.aa
import b.ac
import b.u
import b.x
import b.b.a_2
import com.lorrelix.homeinn.util.AppPreferences
import com.lorrelix.homeinn.util.Utils
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object ServiceFactory {
    val ideaBaseUrl = "http://idea.lodging.example/"
    val appBaseUrl = "https://app.lodging.example/"
    val mobileBaseUrl = "https://m.lodging.example/"
    val bikeShareBaseUrl = "http://bikes.partner.example/"

    private val logger = a_2()
    private val clientBuilder = x.a_2()
            .a(TimeUnit.SECONDS)
            .b(TimeUnit.SECONDS)
    private val retrofitBuilder: Retrofit.Builder


    private var retrofit: Retrofit?

    init {
        logger.a(a_2.a_3.d)
        retrofit = null
        retrofitBuilder = Retrofit.Builder().baseUrl(appBaseUrl).addConverterFactory(GsonConverterFactory.create())
    }

    val initService: InitAPIService
        get() {
            val auth = AppPreferences.getAuthToken()
            val agent = Utils.getUA()
            return createService(InitAPIService::class.java, auth, agent)
        }

    fun getTravelService(): TravelAPIService {
        val auth = AppPreferences.getAuthToken()
        val agent = Utils.getUA()
        return createService(TravelAPIService::class.java, auth, agent)
    }

    fun getMapService(): MapAPIService {
        val agent = Utils.getUA()
        return createService(MapAPIService::class.java, "", agent)

    }

    fun getUserService(): UserAPIService {
        val auth = AppPreferences.getAuthToken()
        val agent = Utils.getUA()
        return createService(UserAPIService::class.java, auth, agent)
    }

    fun getHotelService(): HotelAPIService {
        val auth = AppPreferences.getAuthToken()
        val agent = Utils.getUA()
        return createService(HotelAPIService::class.java, auth, agent)
    }

    fun getOrderService(): OrderAPIService {
        val auth = AppPreferences.getAuthToken()
        val agent = Utils.getUA()
        return createService(OrderAPIService::class.java, auth, agent)
    }

    fun getEventService(): EventAPIService {
        val auth = AppPreferences.getAuthToken()
        val agent = Utils.getUA()
        return createService(EventAPIService::class.java, auth, agent)
    }

    fun getUnionService(): UnionAPIService {
        val auth = AppPreferences.getAuthToken()
        val agent = Utils.getUA()
        return createService(UnionAPIService::class.java, auth, agent)
    }

    private fun <S> createService(serviceClass: Class<S>, authToken: String?, UserAgent: String): S {
        clientBuilder.a().clear()
        clientBuilder.a(object : u {
            override fun a(chain: u.a_2): ac {
                val original: aa = chain.a()
                val requestBuilder = original.c()

                val manufacturer = Build.MANUFACTURER
                val model = Build.MODEL
                val device = if (model.startsWith(manufacturer)) model else manufacturer + " " + model

                //追加User-Agent
                val headUserAgent = original.a("User-Agent")
                if (headUserAgent == null) {
                    if (!UserAgent.isNullOrEmpty()) {
                        requestBuilder.b("User-Agent", UserAgent)
                    }
                }

                //追加Client-Info
                val headClientInfo = original.a("Client-Info")
                if (headClientInfo == null) {
                    requestBuilder.a("Client-Info", "android/" + Build.MANUFACTURER + "/"
                            + Build.VERSION.RELEASE + "/"
                            + "7.0.0".toLowerCase() + "/"
                            + device)
                }

                //追加Auth-Token
                if (!authToken.isNullOrEmpty() && original.a("Auth-Token") == null) {
                    requestBuilder.b("Auth-Token", authToken)
                }
                requestBuilder.a(original.a(), original.b())

                val request = requestBuilder.a()
                return chain.a(request)
            }
        })
        val client = clientBuilder.b()
        val builder = retrofitBuilder.client(client)
        retrofit = builder.build()
        return retrofit!!.create(serviceClass)
    }
}
