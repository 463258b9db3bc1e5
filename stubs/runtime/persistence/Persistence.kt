// Stand-in for the platform's client storage: text and JSON kept under a store's prefix in a map.
package runtime.persistence

import com.google.gson.JsonElement
import com.google.gson.JsonParser

class Persistence(private val storage: MutableMap<String, String>, private val prefix: String) {
    fun get(key: String) = storage[prefix + key]

    fun put(key: String, value: String) {
        storage[prefix + key] = value
    }

    fun getJson(key: String): JsonElement? = get(key)?.let { JsonParser.parseString(it) }

    fun putJson(key: String, value: JsonElement) = put(key, value.toString())
}
