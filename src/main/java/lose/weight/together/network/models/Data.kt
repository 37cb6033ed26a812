/*
 * Gson model of the response's data block, holding a User plus media id, type, message and
 * updated_at value.
 */
package lose.weight.together.network.models

import com.google.gson.annotations.SerializedName

data class Data(
    @SerializedName("user")
    val user: User,
    @SerializedName("media_id")
    val media_id: String,
    @SerializedName("type")
    val type: Int,
    @SerializedName("message")
    val message: String,
    @SerializedName("updated_at")
    val updated_at: Long
)
