/*
 * Declares a Retrofit GET for the user's widget data, sending an fh header and an Authorization
 * header.
 */
package lose.weight.together.network

import lose.weight.together.network.models.WidgetResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header

interface WidgetApi {

    @GET("/api/user/widget")
    fun getWidgetApi(
        @Header("fh") fh: String,
        @Header("Authorization") token: String
    ) : Call<WidgetResponse>
}
