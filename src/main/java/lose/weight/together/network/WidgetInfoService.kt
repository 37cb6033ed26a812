/*
 * Builds a Retrofit WidgetApi that parses responses with Gson, and caches it in this object, so
 * every later caller gets the same instance.
 */
package lose.weight.together.network

import com.google.gson.GsonBuilder
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object WidgetInfoService {

    private var widgetApi: WidgetApi? = null

    fun getWidgetApi(url: String?): WidgetApi {

        var baseUrl = url
        if(baseUrl == null) baseUrl = "https://api.widget-service.example"

        // Only the first call's URL is used, falling back to the default when it is null; later
        // calls return the cached instance whatever URL they pass.
        if (widgetApi == null) {
            val gson = GsonBuilder().setPrettyPrinting().create()

            val retrofit: Retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
            widgetApi = retrofit.create(WidgetApi::class.java)
        }

        return widgetApi!!
    }
}
