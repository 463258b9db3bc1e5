// Stand-in for the platform's JSON helpers, over Gson's tree.
package runtime.json

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

fun JsonElement.asArray() = asJsonArray

fun JsonElement.asObject() = asJsonObject

fun JsonObject.fieldNames() = keySet()

fun JsonObject.getBoolean(name: String) = get(name)?.asBoolean

fun JsonElement.getString() = if (isJsonNull) null else asString

fun <T> JsonArray.map(transform: (JsonElement) -> T) = asList().map(transform)

fun <T> JsonArray.mapArray(transform: JsonElement.() -> T) = asList().map(transform)

class JsonArrayBuilder(val array: JsonArray = JsonArray()) {
    fun push(text: String) = array.add(text)

    fun push(build: JsonObject.() -> Unit) = array.add(JsonObject().apply(build))

    fun JsonObject.put(name: String, value: Boolean) = addProperty(name, value)
}

fun jsonArrayNode(build: JsonArrayBuilder.() -> Unit) = JsonArrayBuilder().apply(build).array
