package lose.weight.together

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Parses this JSON text with Gson into T, as AppJsonUtils does for maps.
 */
inline fun <reified T> String.fromJson(): T = Gson().fromJson(this, object : TypeToken<T>() {}.type)
