/*
 * Converts between JSON text and string-keyed maps with Gson, creating a new Gson instance on
 * every call.
 */
package lose.weight.together;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

public class AppJsonUtils {
    public static Map<String, Object> fromJson(String json){
        return new Gson().fromJson(json, new TypeToken<Map<String, Object>>(){}.getType());
    }

    public static String toJson(Map<String, Object> infos){
        return  new Gson().toJson(infos);
    }
}
