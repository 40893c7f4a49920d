/*
 * Lenient helpers over org.json. json builds an object from pairs, storing null as
 * JSONObject.NULL. The readers return an empty list or a fallback for missing keys. MODE_NAMES
 * maps entry mode keys to display names, and DeckStore validates modes against its keys.
 */
package at.solmerel.gschichtl

import org.json.JSONObject

fun json(vararg values: Pair<String, Any?>): JSONObject = JSONObject().apply {
    values.forEach { (name, value) -> put(name, value ?: JSONObject.NULL) }
}

fun JSONObject.objects(name: String): List<JSONObject> =
    optJSONArray(name)?.let { array -> List(array.length()) { array.optJSONObject(it) }.filterNotNull() } ?: emptyList()

fun JSONObject.strings(name: String): List<String> =
    optJSONArray(name)?.let { array -> List(array.length()) { array.getString(it) } } ?: emptyList()

fun JSONObject.text(name: String, fallback: String = ""): String =
    if (isNull(name)) fallback else optString(name, fallback)

/**
 * JvmName avoids a clash with the extension, which compiles to the same static signature. text
 * needs no rename, because its fallback parameter changes its signature.
 */
@JvmName("objectsOf") fun objects(obj: JSONObject, name: String) = obj.objects(name)
@JvmName("stringsOf") fun strings(obj: JSONObject, name: String) = obj.strings(name)
fun text(obj: JSONObject, name: String) = obj.text(name)

val MODE_NAMES = mapOf(
    "gschichtl" to "Gschichtl",
    "gscheiterl" to "Gscheiterl",
    "gfrastl" to "Gfrastl",
    "schmaehbruder" to "Schmähbruder",
    "wappler" to "Wappler",
    "schwindler" to "Schwindler",
)
