/*
 * Draws one room from the state JSON the server sends, choosing sections by its "phase" and adding
 * host-only controls when "role" is "host". The lobby shows the join QR code, the share links and
 * the players. The later phases show the current question card and then the write, vote or reveal
 * section. RoomStatus keeps its own clock ticking once a second against the state's deadline, and
 * it corrects that clock with game.serverOffset. Buttons that send commands are disabled while
 * game.busy is set.
 */
package at.solmerel.gschichtl.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import at.solmerel.gschichtl.GameController
import at.solmerel.gschichtl.MODE_NAMES
import at.solmerel.gschichtl.objects
import at.solmerel.gschichtl.text
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import kotlinx.coroutines.delay
import org.json.JSONObject

/** A room, from the lobby to the final standings. Every command goes through game.action. */
@Composable
fun RoomScreen(game: GameController, state: JSONObject, platform: PlatformActions) {
    // These are read fresh on each recomposition; a missing round reads as 0 through optInt.
    val phase = text(state, "phase")
    val round = state.optInt("round")
    val host = text(state, "role") == "host"
    Scaffold(
        topBar = {
            AppTopBar("Raum ${game.code}", onBack = null) {
                ErrorAction(game)
                // It is disabled while game.busy is set, so leaving cannot start during another
                // request.
                IconButton(onClick = { game.action("leave") }, enabled = !game.busy) {
                    Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = "Raum verlassen")
                }
            }
        },
        containerColor = Color.Transparent,
        contentColor = MaterialTheme.colorScheme.onBackground,
    ) { padding ->
        ScreenColumn(padding) {
            Messages(game)
            RoomStatus(game, state, round)
            if (state.isSpectator) SpectatorNotice(game, state)
            // A missing question becomes an empty object, so the card and the phase sections
            // always have an object to read from.
            val question = state.optJSONObject("question") ?: JSONObject()
            if (phase == "lobby") {
                Lobby(game, state, platform, host)
            } else {
                // The content lambda is empty: the card is only the mode name as its title and the
                // question text as its body.
                SectionCard(MODE_NAMES[text(question, "mode")], text(question, "text"), prominent = true) {}
            }
            // "reveal" and "final" share one section, and phases with no branch here, such as the
            // lobby, add nothing.
            when (phase) {
                "write" -> WritePhase(game, state, question)
                "vote" -> VotePhase(game, state)
                "reveal", "final" -> RevealPhase(game, state, question)
            }
            // Only the host sees this, and only while answers or votes are still open; round and
            // phase are passed along with it.
            if (host && (phase == "write" || phase == "vote")) SkipPhaseButton(game, round, phase)
            // In "final" there is no next-round button, so the game ends on the reveal section.
            if (host && phase == "reveal") {
                PrimaryButton("Nächste Runde", enabled = !game.busy) { game.action("next") }
            }
        }
    }
}

/** Round, live connection and the time left until the state's deadline (server time). */
@Composable
private fun RoomStatus(game: GameController, state: JSONObject, round: Int) {
    // optLong gives 0 when there is no deadline, and 0 means that no timer is shown or run.
    val deadline = state.optLong("deadline")
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The effect restarts whenever deadline changes, which cancels the previous loop. With a
    // deadline of 0 the loop never runs, so now stays frozen.
    LaunchedEffect(deadline) {
        while (deadline > 0) {
            now = System.currentTimeMillis()
            delay(1_000)
        }
    }
    // Local time plus serverOffset is taken as the server's time. For example, deadline 100000,
    // now 95000 and offset 1000 give (100000 − 96000) / 1000 = 4 s. Integer division drops partial
    // seconds, and coerceAtLeast keeps the value at 0 once the deadline has passed.
    val secondsLeft = ((deadline - now - game.serverOffset) / 1_000).coerceAtLeast(0)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Round 0, which is what the lobby has, shows no round tag.
        if (round > 0) Tag("Runde $round")
        Tag(if (game.connected) "Live" else "Verbinde …")
        if (deadline > 0) Tag("Noch $secondsLeft s")
    }
}

@Composable
private fun Lobby(game: GameController, state: JSONObject, platform: PlatformActions, host: Boolean) {
    // Without a server the whole lobby is skipped, including the start button.
    val server = game.server ?: return
    val joinLink = server.joinLink(game.code)
    // The 512×512 QR bitmap is encoded again only when joinLink changes, and it is scaled down to
    // 220 dp on screen.
    val qr = remember(joinLink) { BarcodeEncoder().encodeBitmap(joinLink, BarcodeFormat.QR_CODE, 512, 512).asImageBitmap() }
    SectionCard("Raumcode ${game.code}", "Mit dem Code, dem QR-Code oder dem Link beitreten.") {
        Image(qr, contentDescription = "QR-Code zum Beitreten", Modifier.size(220.dp).align(Alignment.CenterHorizontally))
        SecondaryButton("Link teilen") { platform.shareText(joinLink) }
    }
    // The TV card appears only to the host, and only when the state carries a non-blank tvKey.
    val tvKey = text(state, "tvKey")
    if (host && tvKey.isNotBlank()) {
        val tvLink = server.tvLink(game.code, tvKey)
        SectionCard("Am Fernseher zeigen", tvLink) {
            SecondaryButton("TV-Link teilen") { platform.shareText(tvLink) }
            SecondaryButton("Mit Cast-TV verbinden") { platform.attachCast(tvKey) }
        }
    }
    // The card title carries the player count, for example "Am Tisch (2)" with two players.
    val players = objects(state, "players")
    SectionCard("Am Tisch (${players.size})") {
        players.forEach { player ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                AvatarBadge(text(player, "avatar"), 36)
                Text(text(player, "name"), fontWeight = FontWeight.SemiBold)
            }
        }
    }
    // The start button is shown only to the host and is disabled while a request is running.
    if (host) PrimaryButton("Spiel starten", enabled = !game.busy) { game.action("start") }
}

/** Each option once; the vote names it by its text. */
@Composable
private fun VotePhase(game: GameController, state: JSONObject) {
    // No "me" object means waiting. A submitted flag shows the confirmation. Otherwise there is
    // one button per option, each disabled while busy.
    val me = state.optJSONObject("me")
    SectionCard("Welche Antwort stimmt?") {
        when {
            me == null -> Text("Warte auf die Stimmen.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            me.optBoolean("submitted") -> Text("Abgestimmt ✓", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
            else -> objects(state, "options").forEach { option ->
                AnswerButton(text(option, "text"), !game.busy) { game.action("vote", "option" to text(option, "text")) }
            }
        }
    }
}
