package es.lorvevio.buzoneo.data.remote

import es.lorvevio.buzoneo.R
import es.lorvevio.buzoneo.data.security.TokenStore
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

object ApiClient {
    /**
     * The DTOs model a subset of each response, so unknown keys are skipped; defaults such as a
     * campaign's service_type are sent.
     */
    val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Base URL from the api_base_url setting; every request carries the store's current token as
     * a Bearer header, and goes without one when there is no session.
     */
    fun create(store: TokenStore): ApiService {
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val token = store.token
                val request = chain.request().newBuilder()
                if (token != null) request.header("Authorization", "Bearer $token")
                chain.proceed(request.build())
            }
            .build()
        return Retrofit.Builder()
            .baseUrl(store.context.getString(R.string.api_base_url))
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(ApiService::class.java)
    }
}
