/*
 * Gson model of a user; the JSON uid maps to the property named user, alongside name and avatar
 * fields.
 */
package lose.weight.together.network.models

import com.google.gson.annotations.SerializedName

data class User(
    @SerializedName("uid")
    val user: String,
    @SerializedName("user_name")
    val user_name: String,
    @SerializedName("avatar")
    val avatar: String,
    @SerializedName("avatar_rgb")
    val avatar_rgb: String
)
