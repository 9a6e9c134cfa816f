/*
 * Builds one shared Retrofit client for ApiEndpointInterface in a companion object. The HTTP
 * client is created first, then Retrofit, then the proxy, and each step uses the one declared
 * before it.
 */
package welrevio.ir.welrevio.webservice

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiHelper {

    companion object {
        /**
         * Retrofit resolves relative paths such as init against this and rejects a base URL
         * without a trailing slash.
         */
        const val BASE_URL = "https://app.example/api/v1/"
        const val BASE_IMAGE_URL = "https://app.example"

        /**
         * A read or connect that waits more than 40 seconds fails the call.
         */
        val okHttpClient: OkHttpClient = OkHttpClient.Builder()
            .readTimeout(40, TimeUnit.SECONDS)
            .connectTimeout(40, TimeUnit.SECONDS)
            .build()

        /**
         * The welrevio.base_url system property, if set, replaces BASE_URL; it is read once, when
         * the companion is first touched.
         */
        var retrofit: Retrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("welrevio.base_url") ?: BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient)
            .build()

        /**
         * Built once from retrofit; assigning a new retrofit later does not rebuild this proxy.
         */
        var myApiInterface: ApiEndpointInterface = retrofit.create(ApiEndpointInterface::class.java)
    }
}
