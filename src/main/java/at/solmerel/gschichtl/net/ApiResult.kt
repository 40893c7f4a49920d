package at.solmerel.gschichtl.net

import org.json.JSONObject

/** Result of a REST call, already shaped for the UI layer. */
sealed interface ApiResult {
    data class Success(val body: JSONObject) : ApiResult
    data class Failure(val status: Int?, val message: String) : ApiResult
}
