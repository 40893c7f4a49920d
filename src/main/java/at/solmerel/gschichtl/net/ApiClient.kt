/*
 * Sends JSON POST or GET requests through OkHttp and turns each outcome into an ApiResult, which
 * is handed to the caller's callback on the main looper. The response is read on OkHttp's callback
 * thread, and only the finished result is posted to the main thread. The same client also opens
 * WebSockets, and cancelAll cancels its queued and running calls.
 */
package at.solmerel.gschichtl.net

import android.os.Handler
import android.os.Looper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * HTTP calls against the server API. Callbacks are delivered on the main
 * thread.
 */
class ApiClient {
    private val client = OkHttpClient.Builder()
        // No automatic redirects.
        .followRedirects(false)
        .followSslRedirects(false)
        .pingInterval(15, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Every callback is posted through this handler, so callers never touch UI state from OkHttp
     * threads.
     */
    private val main = Handler(Looper.getMainLooper())

    /** Plain JSON POST — or GET when [body] is null. */
    fun request(url: HttpUrl, body: JSONObject? = null, done: (ApiResult) -> Unit) {
        val builder = Request.Builder().url(url)
        if (body != null) {
            builder.post(body.toString().toRequestBody("application/json".toMediaType()))
        }
        client.newCall(builder.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                main.post { done(connectionFailure(e)) }
            }

            override fun onResponse(call: Call, response: Response) {
                // read runs inside use, so the body is closed even when read returns early.
                val result = response.use { read(it) }
                main.post { done(result) }
            }
        })
    }

    private fun connectionFailure(e: IOException) =
        ApiResult.Failure(null, "Verbindung fehlgeschlagen: ${e.message}")

    private fun read(response: Response): ApiResult {
        val text = try {
            response.body?.string()
        } catch (e: IOException) {
            // A body that breaks off mid-read is reported like a failed connection, with a null
            // status.
            return connectionFailure(e)
        }
        // An empty or non-JSON body gives null here instead of throwing.
        val json = runCatching { JSONObject(text ?: "") }.getOrNull()
        if (response.isSuccessful) {
            if (response.code == 204) return ApiResult.Success(JSONObject())
            // A successful response with an unparseable body falls through, so a 200 with plain
            // text becomes Failure(200, "Serverfehler 200").
            if (json != null) return ApiResult.Success(json)
        }
        // A blank "error" field counts as missing and falls back to the status message.
        val message = json?.optString("error")?.takeIf { it.isNotBlank() }
            ?: "Serverfehler ${response.code}"
        return ApiResult.Failure(response.code, message)
    }

    fun webSocket(url: HttpUrl, listener: WebSocketListener): WebSocket =
        client.newWebSocket(Request.Builder().url(url).build(), listener)

    fun cancelAll() = client.dispatcher.cancelAll()
}
