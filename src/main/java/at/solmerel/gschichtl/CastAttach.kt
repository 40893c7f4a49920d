/*
 * Sends an attach request carrying a pairing code and TV token over the custom Cast channel of the
 * current session, and reports the outcome through onResult. A random request id ties the reply to
 * this request. The matching JSON reply, a 12-second timeout and a failed send all end in finish,
 * which reports only the first of them. An empty message means the TV accepted, and setup
 * exceptions are reported from the catch.
 */
package at.solmerel.gschichtl

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.cast.framework.CastContext
import java.util.UUID
import org.json.JSONObject

private const val TIMEOUT_MILLIS = 12_000L

fun attachCast(context: Context, code: String, tvToken: String, onResult: (String) -> Unit) {
    try {
        val session = CastContext.getSharedInstance(context).sessionManager.currentCastSession
            ?: error("Zuerst Cast-Gerät auswählen")
        // The first 24 of the 32 hex characters of a random UUID.
        val requestId = UUID.randomUUID().toString().replace("-", "").take(24)
        val main = Handler(Looper.getMainLooper())
        var done = false
        lateinit var timeout: Runnable

        // The done flag drops later outcomes, and the timeout and channel callback are removed so
        // neither fires again.
        fun finish(message: String) {
            if (done) return
            done = true
            main.removeCallbacks(timeout)
            runCatching { session.removeMessageReceivedCallbacks(CastOptionsProvider.CHANNEL) }
            onResult(message)
        }

        timeout = Runnable { finish("Keine TV-Bestätigung erhalten.") }
        session.setMessageReceivedCallbacks(CastOptionsProvider.CHANNEL) { _, _, raw ->
            val message = runCatching { JSONObject(raw) }.getOrNull()
            if (message != null && message.text("requestId") == requestId) {
                // The reply is handed to the main looper, where the timeout also runs. An ok of
                // true yields the empty success message.
                main.post { finish(if (message.optBoolean("ok")) "" else "TV-Verbindung abgelehnt.") }
            }
        }
        // The timeout is scheduled before sending, so a send that never completes is still
        // reported.
        main.postDelayed(timeout, TIMEOUT_MILLIS)
        session.sendMessage(
            CastOptionsProvider.CHANNEL,
            json("type" to "attach", "code" to code, "token" to tvToken, "requestId" to requestId).toString(),
        ).setResultCallback { if (!it.isSuccess) finish("Cast-Nachricht fehlgeschlagen.") }
    } catch (error: Throwable) {
        onResult(error.message ?: "Cast nicht verfügbar")
    }
}
