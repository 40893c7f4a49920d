/*
 * Entry activity that builds the game controller and the deck store on two private preference
 * files, starts the game, and renders the Compose App with itself as the PlatformActions
 * implementation. Invite text from VIEW or SEND intents and from QR scans all goes to
 * game.receiveInvite. Import, export, browser and cast failures are reported by writing a message
 * to game.error. The game is started in onCreate and closed in onDestroy.
 */
package at.solmerel.gschichtl

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import at.solmerel.gschichtl.ui.App
import at.solmerel.gschichtl.ui.PlatformActions
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

/** Einstieg + **Android-seitige Helfer**. */
class MainActivity : FragmentActivity(), PlatformActions {

    private lateinit var game: GameController
    private lateinit var deckStore: DeckStore

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both lateinit fields must be set before game.start and setContent read them, or access
        // throws.
        game = GameController(getSharedPreferences("session", MODE_PRIVATE))
        deckStore = DeckStore(getSharedPreferences("own-decks", MODE_PRIVATE))
        // SystemBarStyle.dark(0) gives both system bars a fully transparent scrim (ARGB 0) with
        // light icons.
        enableEdgeToEdge(SystemBarStyle.dark(0), SystemBarStyle.dark(0))
        super.onCreate(savedInstanceState)
        game.start()
        // After a recreation or a launch from the recents list the same invite intent comes
        // back; joining again would overwrite the session -> join only on a fresh start.
        if (savedInstanceState == null && intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY == 0) {
            handleInvite(intent)
        }
        setContent { App(game, deckStore, this) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A running instance gets each new invite here, so it is handled every time, unlike in
        // onCreate.
        handleInvite(intent)
    }

    override fun onDestroy() {
        game.close()
        super.onDestroy()
    }

    private fun handleInvite(intent: Intent) {
        // VIEW invites carry the link as data and SEND invites carry it as text; any other action
        // or a missing value returns without touching the game.
        val invite = when (intent.action) {
            Intent.ACTION_VIEW -> intent.dataString
            Intent.ACTION_SEND -> intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
            else -> null
        } ?: return
        game.receiveInvite(invite)
    }

    // -- PlatformActions -------------------------------------------------------------------

    override fun shareText(text: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        startActivity(Intent.createChooser(send, "Link teilen"))
    }

    override fun openInBrowser(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE))
        } catch (e: ActivityNotFoundException) {
            game.error = "Kein Browser gefunden."
        }
    }

    /**
     * Launchers are registered as field initializers because they must exist before the activity
     * is started; a cancelled scan has null contents and is ignored.
     */
    private val scanner = registerForActivityResult(ScanContract()) { result ->
        result.contents?.let { game.receiveInvite(it) }
    }

    override fun scanQrCode() {
        scanner.launch(
            ScanOptions()
                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setPrompt("Einladungs-QR scannen")
                .setBeepEnabled(false)
                .setOrientationLocked(false)
        )
    }

    private val importPicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri ?: return@registerForActivityResult
        // use closes the stream even when importFile throws; success clears any earlier error to
        // an empty string.
        runCatching {
            (contentResolver.openInputStream(uri) ?: error("Datei nicht lesbar"))
                .use { deckStore.importFile(it) }
            game.error = ""
        }.onFailure { game.error = "Import: ${it.message}" }
    }

    override fun importDecks() = importPicker.launch(arrayOf("application/json", "text/plain", "application/octet-stream"))

    private val exportPicker = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        uri ?: return@registerForActivityResult
        runCatching {
            (contentResolver.openOutputStream(uri) ?: error("Datei nicht beschreibbar"))
                .use { it.write(deckStore.export()) }
        }.onFailure { game.error = "Export: ${it.message}" }
    }

    override fun exportDecks() = exportPicker.launch("gschichtl-decks.json")

    override fun attachCast(tvToken: String) {
        // Delegates to the four-argument attachCast with the current session code; its error
        // callback stores the message in game.error.
        attachCast(this, game.code, tvToken) { game.error = it }
    }
}
