/*
 * Creates Retrofit implementations of the app's API interfaces. Each one runs on an OkHttp client
 * whose single interceptor adds User-Agent, Client-Info and Auth-Token headers to requests that
 * lack them. Most getters read the stored token and the user agent when called and pass them to
 * createService. createService clears the shared client builder's interceptors, adds a new one
 * holding those values, rebuilds the client and the Retrofit instance, and creates the service.
 * The builders and the retrofit field are shared, so each call replaces the setup left by the call
 * before it.
 */
package com.lorrelix.homeinn.api

import android.os.Build
import android.os.Handler
import android.os.Looper
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import com.lorrelix.homeinn.util.AppPreferences
import com.lorrelix.homeinn.util.HotelUtils as Utils
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object ServiceFactory {
    // The system property homeinn.server.url, when set, stands for every base URL (a server on this machine).
    val ideaBaseUrl: String get() = System.getProperty("homeinn.server.url", "http://idea.lodging.example/")
    /**
     * createService reads this getter on every call, so setting the property later changes the
     * host of services created after that.
     */
    val appBaseUrl: String get() = System.getProperty("homeinn.server.url", "https://app.lodging.example/")
    val mobileBaseUrl: String get() = System.getProperty("homeinn.server.url", "https://m.lodging.example/")
    val bikeShareBaseUrl: String get() = System.getProperty("homeinn.server.url", "http://bikes.partner.example/")

    private val logger = HttpLoggingInterceptor()
    /**
     * Every createService call shares this builder, so its 10-second connect and read timeouts
     * carry into each client built from it.
     */
    private val clientBuilder = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
    private val retrofitBuilder: Retrofit.Builder


    /**
     * Holds only the Retrofit instance built by the latest createService call.
     */
    private var retrofit: Retrofit?

    init {
        logger.level = HttpLoggingInterceptor.Level.BODY
        retrofit = null
        // Callbacks run on the main thread, where Retrofit puts them on Android; on the JVM that
        // hosts the app here it would call back on OkHttp's threads.
        retrofitBuilder = Retrofit.Builder().baseUrl(appBaseUrl).addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
    }

    val initService: InitAPIService
        get() {
            val auth = AppPreferences.getAuthToken()
            val agent = Utils.getUserAgent()
            return createService(InitAPIService::class.java, auth, agent)
        }

    fun getTravelService(): TravelAPIService {
        val auth = AppPreferences.getAuthToken()
        val agent = Utils.getUserAgent()
        return createService(TravelAPIService::class.java, auth, agent)
    }

    fun getMapService(): MapAPIService {
        val agent = Utils.getUserAgent()
        // The empty token makes the interceptor skip Auth-Token, whatever token is stored.
        return createService(MapAPIService::class.java, "", agent)

    }

    fun getUserService(): UserAPIService {
        val auth = AppPreferences.getAuthToken()
        val agent = Utils.getUserAgent()
        return createService(UserAPIService::class.java, auth, agent)
    }

    fun getHotelService(): HotelAPIService {
        val auth = AppPreferences.getAuthToken()
        val agent = Utils.getUserAgent()
        return createService(HotelAPIService::class.java, auth, agent)
    }

    fun getOrderService(): OrderAPIService {
        val auth = AppPreferences.getAuthToken()
        val agent = Utils.getUserAgent()
        return createService(OrderAPIService::class.java, auth, agent)
    }

    fun getEventService(): EventAPIService {
        val auth = AppPreferences.getAuthToken()
        val agent = Utils.getUserAgent()
        return createService(EventAPIService::class.java, auth, agent)
    }

    fun getUnionService(): UnionAPIService {
        val auth = AppPreferences.getAuthToken()
        val agent = Utils.getUserAgent()
        return createService(UnionAPIService::class.java, auth, agent)
    }

    /**
     * The interceptor keeps the authToken and UserAgent passed in rather than reading them per
     * request, so a service must be fetched again before it sends a changed token.
     */
    private fun <S> createService(serviceClass: Class<S>, authToken: String?, UserAgent: String): S {
        // Clearing first keeps one interceptor on the builder; without it, each call would stack
        // another header interceptor onto the clients built later.
        clientBuilder.interceptors().clear()
        clientBuilder.addInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val original: Request = chain.request()
                val requestBuilder = original.newBuilder()

                val manufacturer = Build.MANUFACTURER
                val model = Build.MODEL
                // Manufacturer "Acme" with model "Acme X1" gives "Acme X1", and with model "X1" it
                // also gives "Acme X1"; the startsWith check is case-sensitive.
                val device = if (model.startsWith(manufacturer)) model else manufacturer + " " + model

                //追加User-Agent
                val headUserAgent = original.header("User-Agent")
                // A User-Agent already on the request is kept, and an empty UserAgent adds
                // nothing.
                if (headUserAgent == null) {
                    if (!UserAgent.isNullOrEmpty()) {
                        requestBuilder.header("User-Agent", UserAgent)
                    }
                }

                //追加Client-Info
                val headClientInfo = original.header("Client-Info")
                // Added only when absent, so the request carries one value such as
                // "android/Acme/9/7.0.0/Acme X1".
                if (headClientInfo == null) {
                    requestBuilder.addHeader("Client-Info", "android/" + Build.MANUFACTURER + "/"
                            + Build.VERSION.RELEASE + "/"
                            + "7.0.0".toLowerCase() + "/"
                            + device)
                }

                //追加Auth-Token
                if (!authToken.isNullOrEmpty() && original.header("Auth-Token") == null) {
                    requestBuilder.header("Auth-Token", authToken)
                }
                requestBuilder.method(original.method(), original.body())

                val request = requestBuilder.build()
                return chain.proceed(request)
            }
        })
        val client = clientBuilder.build()
        val builder = retrofitBuilder.baseUrl(appBaseUrl).client(client)
        retrofit = builder.build()
        return retrofit!!.create(serviceClass)
    }
}
