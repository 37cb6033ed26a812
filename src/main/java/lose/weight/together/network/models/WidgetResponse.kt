/*
 * Gson model of the widget response envelope: a numeric code, a message and the Data payload.
 */
package lose.weight.together.network.models

import com.google.gson.annotations.SerializedName

data class WidgetResponse(
    @SerializedName("code")
    val code: Int,
    @SerializedName("message")
    val message: String,
    @SerializedName("data")
    val data: Data
)
