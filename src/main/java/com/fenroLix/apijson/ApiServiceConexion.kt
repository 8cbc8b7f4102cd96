/*
 * Builds the Retrofit ApiClient that the app uses for its HTTP calls. A shared
 * OkHttpClient.Builder, http, collects interceptors: create adds a headers interceptor and then a
 * logging interceptor, and createRetrofit sets the timeouts and builds Retrofit from builder,
 * which reads the base URL from prefs again on every access. init calls create with the stored
 * token the first time the object is used. setTokenInteceptorToHttp and changeApiBaseUrl replace
 * http before calling create, so the rebuilt apiService carries only the newest headers.
 * apiWithOutHeader uses its own builder and adds no headers interceptor.
 */
package com.fenroLix.apijson

import android.os.Build
import com.fenroLix.FenrolixApplication
import com.fenroLix.prefs
import com.fenroLix.utils.UtilsFunction
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object ApiServiceConexion {

    /**
     * Fallback base URL. When prefs holds a non-empty urlBase, builder overwrites this value, and
     * the stored value is kept even if prefs is cleared later.
     */
    private var url = "https://customer.eu.cabs-api.example/"
    /**
     * Sent as the App-Agrupation header by HeadersInterceptor. It is filled in init.
     */
    var permalink:String? = null
    var userAgent: String = " RideApp 4.14.3 (136);  Api Version ${Build.VERSION.SDK_INT}"
    /**
     * Reassigned by init, changeApiBaseUrl and setTokenInteceptorToHttp, so callers should read it
     * again after those calls instead of keeping an old instance.
     */
    var apiService: ApiClient
    const val origin = "Android"
    /**
     * Shared builder. create() appends interceptors to it; setTokenInteceptorToHttp and
     * changeApiBaseUrl swap in a fresh builder first.
     */
    var http = OkHttpClient.Builder()
    var retrofit: Retrofit? = null

    //--------------CONSULTA POR ENDPOINT
    private val builder: Retrofit.Builder
        get() {
            // Read on each access, so a base URL saved in prefs takes effect the next time any
            // client is built.
            val urlP = FenrolixApplication.prefs?.urlBase
            if (urlP!=null && urlP != "")
                url = urlP

            // Retrofit tries converter factories in the order they are added: scalars handles
            // String and primitive bodies first, and the Gson factory with the Boolean adapter
            // handles the other types.
            return Retrofit.Builder().baseUrl(url)
                    .addConverterFactory (ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create(
                            gsonBuider))
                    .addConverterFactory(GsonConverterFactory.create())

        }


    /**
     * Uses a local builder, so requests carry no Origin, Authorization or other custom headers,
     * and whole bodies are logged.
     */
    fun apiWithOutHeader(): ApiClient {
        val http = OkHttpClient.Builder()

        val logging = HttpLoggingInterceptor()
        // set your desired log level
        logging.setLevel(HttpLoggingInterceptor.Level.BODY)

        http.addInterceptor(logging)

        // The 30 s call timeout bounds the whole call, so it fires before the 90 s connect, read
        // or write limits can.
        http.callTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(90, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)
                .writeTimeout(90, TimeUnit.SECONDS)

        val retrofit = builder
                .client(http.build())
                .build()
        return retrofit.create(ApiClient::class.java)
    }

    fun changeApiBaseUrl() {
        // A fresh builder, so the interceptors of earlier create() calls are not kept
        http = OkHttpClient.Builder()
        // Passes a null token, so the rebuilt client sends no Authorization header.
        apiService = create(null, Locale.getDefault())
    }




    init  {
        val locale = Locale.getDefault()
        val token = prefs.token
        permalink = UtilsFunction.getPermalink()
        apiService = create(token, locale)

    }

    fun create(token: String?, locale: Locale? = null): ApiClient {
        // Interceptors run in the order they are added. The logging interceptor comes after this
        // one, so the logged request already shows the added headers, with Authorization redacted.
        http.addInterceptor(HeadersInterceptor(token, locale ?: Locale.getDefault()))

        // add logging as last interceptor
        val logging = HttpLoggingInterceptor()
        logging.setLevel(HttpLoggingInterceptor.Level.BODY)
        // keep the auth token out of the logs
        logging.redactHeader("Authorization")
        http.addInterceptor(logging)

     return createRetrofit()
    }

    private fun createRetrofit(): ApiClient {
        http.callTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(90, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)
                .writeTimeout(90, TimeUnit.SECONDS)

         // Stored in the retrofit field as well as used here, so other code can reach the same
         // instance.
         retrofit = builder
                .client(http.build())
                .build()

        return retrofit!!.create(ApiClient::class.java)
    }

    fun setTokenInteceptorToHttp(token:String?){

         // Starting from a fresh builder drops the HeadersInterceptor that holds the old token.
         // Because that interceptor uses addHeader, keeping it would send two Authorization
         // headers.
         http = OkHttpClient.Builder()

        http.callTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(90, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)
                .writeTimeout(90, TimeUnit.SECONDS)

        apiService = create(token, FenrolixApplication.locale)

    }


    /**
     * Builds a new Gson on each access and registers BooleanSerializer for primitive boolean.
     */
    private val gsonBuider: Gson
        get() {
            val gsonBuilder = GsonBuilder()
            val serializer = BooleanSerializer()
            gsonBuilder.registerTypeAdapter(Boolean::class.javaPrimitiveType, serializer)
            gsonBuilder.registerTypeAdapter(Boolean::class.javaPrimitiveType, serializer)
            return gsonBuilder.create()
        }
    private val gsonNuller: Gson
        get() {
            val gsonBuilder = GsonBuilder().serializeNulls()
            return gsonBuilder.create()
        }



    /**
     * Adds Authorization only when token is non-null, and rebuilds the URL unchanged.
     */
    class TokenInterceptor internal constructor(private val token: String?) : Interceptor {

        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()

            val builder = request.newBuilder()

            if (null!= token)
                builder.addHeader("Authorization", token)

            builder.url(request.url().newBuilder().build())

            return chain.proceed(builder.build())
        }
    }

    /**
     * Adds the fixed headers to every request. It uses addHeader, so a header the request already
     * carries is sent twice.
     */
    class HeadersInterceptor internal constructor(private val token: String?, val locale: Locale) : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()

            val builder = request.newBuilder()
            builder.addHeader("Origin", origin)
            builder.addHeader("User-Agent", userAgent)
            builder.addHeader("Accept-Language", locale.language)
            builder.addHeader("Accept", "application/json; q=0.5")

            // Uses a fixed fallback value when permalink is null.
            builder.addHeader("App-Agrupation", permalink?:"1e7183ac")

            if (null!= token)
                builder.addHeader("Authorization", token)



            builder.url(request.url().newBuilder().build())

            return chain.proceed(builder.build())
        }
    }
}
