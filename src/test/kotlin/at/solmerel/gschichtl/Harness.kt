package at.solmerel.gschichtl

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import at.solmerel.gschichtl.net.ServerUrl
import at.solmerel.gschichtl.stub.GameServer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** MainActivity as Android starts it, against the stand-in server; [post] plays a second phone. */
@RunWith(RobolectricTestRunner::class)
abstract class Harness {
    @get:Rule(order = 0)
    val server = GameServer()

    @get:Rule(order = 1)
    val ui = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null
    private val http = OkHttpClient()

    val context: Context get() = ApplicationProvider.getApplicationContext()

    fun launch(intent: Intent = Intent(context, MainActivity::class.java)) {
        scenario = ActivityScenario.launch(intent)
    }

    /** Idles the main looper last, so that Compose's global snapshot manager is not left waiting. */
    @After
    fun closeApp() {
        scenario?.close()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun <T> activity(block: (MainActivity) -> T): T {
        var result: T? = null
        scenario!!.onActivity { result = block(it) }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    /** The next intent the app started, and the result Android would hand back for it. */
    fun answerStarted(result: Intent?): Intent = activity {
        val shadow = shadowOf(it)
        val started = shadow.nextStartedActivityForResult
        shadow.receiveResult(started.intent, Activity.RESULT_OK, result)
        started.intent
    }

    fun nextStarted(): Intent = activity { shadowOf(it).nextStartedActivity }

    fun post(action: String, body: JSONObject = JSONObject()): JSONObject {
        val request = Request.Builder().url("https://api.game.example/gschichtl/api/$action")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        return http.newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }

    fun session(key: String) = context.getSharedPreferences("session", 0).getString(key, "")!!

    fun waitFor(text: String, timeout: Long = 10_000) = ui.waitUntil(timeout) {
        ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits until the control is enabled: a live update can show a screen before the app's own request ends. */
    private fun clickWhenEnabled(node: () -> SemanticsNodeInteraction) {
        ui.waitUntil(10_000) { runCatching { node().assertIsEnabled() }.isSuccess }
        node().apply { runCatching { performScrollTo() } }.performClick()
    }

    fun click(text: String) = clickWhenEnabled { ui.onNodeWithText(text) }

    fun clickIcon(description: String) = clickWhenEnabled { ui.onNodeWithContentDescription(description) }

    fun type(label: String, text: String) = ui.onNodeWithText(label).performTextInput(text)

    /** Hub -> join page -> the room, with the given code and name. */
    fun joinFromApp(code: String, name: String) {
        launch()
        click("Spiel beitreten")
        type("Raumcode", code)
        type("Spitzname", name)
        click("Mitspielen")
    }

    /** A saved session in [room], as if the app had been in it before this start. */
    fun resume(room: JSONObject, origin: String = ServerUrl.DEFAULT, intent: Intent = Intent(context, MainActivity::class.java)) {
        context.getSharedPreferences("session", 0).edit().putString("origin", origin)
            .putString("code", room.getString("code")).putString("token", room.getString("token")).commit()
        launch(intent)
    }

    /** A room opened over the protocol (Gscheiterl, standard deck), by a second phone unless the app resumes it. */
    fun createRoom(host: String = "Resi"): JSONObject =
        post("create", json("name" to host, "settings" to json("modes" to org.json.JSONArray(listOf("gscheiterl")), "decks" to org.json.JSONArray(listOf("standard")))))
}
