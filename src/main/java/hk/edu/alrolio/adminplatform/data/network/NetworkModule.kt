/*
 * Builds the Retrofit ApiService: a single OkHttp client runs the auth interceptor and then a
 * logging interceptor, with fixed timeouts, and Gson converts JSON bodies.
 */
package hk.edu.alrolio.adminplatform.data.network

import hk.edu.alrolio.adminplatform.AppConfig
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetworkModule {
    fun createApiService(
        tokenHolder: AuthTokenHolder,
    ): ApiService {
        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.NONE
            redactHeader("Authorization")
        }

        // Interceptors run in the order added, so the logger sees the Authorization and platform
        // headers already set, and the Authorization value is redacted if the log level is raised.
        val client = OkHttpClient.Builder()
            .addInterceptor(AuthHeaderInterceptor(tokenHolder))
            .addInterceptor(logging)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .writeTimeout(25, TimeUnit.SECONDS)
            .build()

        val retrofit = Retrofit.Builder()
            .baseUrl(AppConfig.serverUrl("https://api.school.example/"))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        return retrofit.create(ApiService::class.java)
    }
}
