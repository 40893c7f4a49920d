/*
 * Builds the Compose landing screen shown outside a running game: a scaffold whose bottom bar
 * switches between the home, decks and settings tabs, with the home tab holding a hub, a join page
 * and a room-creation page. A non-blank session token in GameController overrides all navigation,
 * so only the saved-session view is shown, with no tab bar and no back handling. Tab and sub-page
 * choices live in saveable state owned by LandingScreen, and child pages change them only through
 * callbacks passed down. Every server switch calls editServer and then reconnectServer on the
 * controller, so the reconnect runs against the newly entered address.
 */
package at.solmerel.gschichtl.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import at.solmerel.gschichtl.DeckStore
import at.solmerel.gschichtl.GameController
import at.solmerel.gschichtl.R
import at.solmerel.gschichtl.net.ServerUrl

/**
 * Chooses one body from the resume flag, the tab and the tab's sub-page; the title, the back
 * action and the body all follow the same priority, so they always describe the same page.
 */
@Composable
fun LandingScreen(
    game: GameController,
    deckStore: DeckStore,
    platform: PlatformActions,
) {
    // rememberSaveable keeps the tab and both sub-page positions across activity recreation; each
    // tab keeps its own sub-page while another tab is shown.
    val tab = rememberSaveable { mutableStateOf(Tab.HOME) }
    val homePage = rememberSaveable { mutableStateOf(HomePage.HUB) }
    val settingsPage = rememberSaveable { mutableStateOf(SettingsPage.ROOT) }
    // Plain remember, not saveable: one RoomSetup is shared by CreateRoom and OwnDecks, so choices
    // made on the decks tab carry into room creation, but they are lost if the activity is
    // recreated.
    val setup = remember { RoomSetup() }
    val resuming = game.token.isNotBlank()
    // Example: on the home tab with homePage JOIN the title is JOIN's title; on the settings tab
    // at ROOT it falls through to the tab's label.
    val subPageTitle = when {
        resuming -> HomePage.HUB.title
        tab.value == Tab.HOME && homePage.value != HomePage.HUB -> homePage.value.title
        tab.value == Tab.SETTINGS && settingsPage.value != SettingsPage.ROOT -> settingsPage.value.title
        else -> if (tab.value == Tab.HOME) HomePage.HUB.title else tab.value.label
    }
    // Null at a tab's root, so the BackHandler below is disabled and system back reaches the
    // activity; otherwise back steps to the page's parent.
    val handleBack = when {
        resuming -> null
        tab.value == Tab.HOME && homePage.value != HomePage.HUB -> remember(homePage) { { homePage.value = homePage.value.parent } }
        tab.value == Tab.SETTINGS && settingsPage.value != SettingsPage.ROOT -> remember(settingsPage) { { settingsPage.value = settingsPage.value.parent } }
        else -> null
    }
    // Enabled only when a parent page exists, so back never gets swallowed at a root page.
    BackHandler(enabled = handleBack != null) { handleBack?.invoke() }
    Scaffold(
        topBar = {
            AppTopBar(subPageTitle, onBack = handleBack) {
                ErrorAction(game)
                // Deck actions appear only on the decks tab and are hidden while a saved session
                // is shown.
                if (tab.value == Tab.DECKS && !resuming) {
                    DeckActions(deckStore, platform)
                }
            }
        },
        bottomBar = {
            if (!resuming) {
                NavigationBar(containerColor = MaterialTheme.colorScheme.surfaceContainer) {
                    Tab.entries.forEach { entry ->
                        NavigationBarItem(
                            selected = tab.value == entry,
                            onClick = remember(entry, tab, homePage, settingsPage) {
                                {
                                    // Tapping the tab that is already selected resets both tabs to
                                    // their root pages; tapping a different tab keeps its earlier
                                    // sub-page, e.g. leaving a settings sub-page and coming back
                                    // returns to that same sub-page.
                                    if (entry == tab.value) {
                                        homePage.value = HomePage.HUB
                                        settingsPage.value = SettingsPage.ROOT
                                    }
                                    tab.value = entry
                                }
                            },
                            icon = { Icon(entry.icon, contentDescription = null) },
                            label = { Text(entry.label, maxLines = 1, softWrap = false, overflow = TextOverflow.Visible, style = MaterialTheme.typography.labelSmall) },
                        )
                    }
                }
            }
        },
        containerColor = Color.Transparent,
        contentColor = MaterialTheme.colorScheme.onBackground,
    ) { padding ->
        ScreenColumn(padding) {
            // Controller messages appear above every page, the saved-session view included.
            Messages(game)
            when {
                resuming -> SavedSession(game)
                tab.value == Tab.HOME -> when (homePage.value) {
                    HomePage.HUB -> Hub(
                        game,
                        remember(homePage) { { page -> homePage.value = page } },
                    )
                    HomePage.JOIN -> JoinPage(game, platform)
                    // Room creation needs the server's catalog; until it is loaded, CatalogMissing
                    // shows progress or a retry button instead.
                    HomePage.CREATE -> game.catalog?.let { catalog ->
                        CreateRoom(game, catalog, deckStore, setup)
                    } ?: CatalogMissing(game)
                }
                tab.value == Tab.DECKS -> OwnDecks(game, deckStore, platform, setup)
                else -> {
                    // Any tab that is neither home nor decks renders the settings screen for the
                    // current settings sub-page.
                    SettingsScreen(
                        game,
                        settingsPage.value,
                        remember(settingsPage) { { page -> settingsPage.value = page } },
                    )
                }
            }
        }
    }
}

/**
 * Greeting plus two choice cards; each card moves the home tab to a sub-page through the open
 * callback.
 */
@Composable
private fun Hub(controller: GameController, open: (HomePage) -> Unit) {
    Text("Servus! Was wollt's spielen?", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 4.dp, top = 8.dp, bottom = 4.dp))
    ChoiceCard(
        rememberVectorPainter(Icons.Filled.PlayArrow),
        "Spiel beitreten",
        "Mit Raumcode oder QR-Code",
        highlighted = true,
        onClick = remember(open) { { open(HomePage.JOIN) } },
    )
    ChoiceCard(
        rememberVectorPainter(Icons.Filled.Add),
        "Spiel erstellen",
        "Stammtisch eröffnen und Freunde einladen",
        onClick = remember(controller, open) {
                {
                    // Creating a room always targets the default server: a custom address is
                    // replaced and reconnected first, and the create page then shows
                    // CatalogMissing until the new catalog arrives.
                    if (controller.serverInput != ServerUrl.DEFAULT) {
                        controller.editServer(ServerUrl.DEFAULT)
                        controller.reconnectServer()
                    }
                    open(HomePage.CREATE)
                }
            },
    )
}

/**
 * The hub's two rows: join (highlighted) and create.
 */
@Composable
private fun ChoiceCard(
    icon: Painter,
    title: String,
    caption: String,
    highlighted: Boolean = false,
    onClick: () -> Unit,
) {
    // Clipping before clickable keeps the ripple inside cardShape rather than spilling over the
    // rounded corners.
    Card(
        Modifier.fillMaxWidth().clip(cardShape).clickable(onClick = onClick),
        shape = cardShape,
        colors = CardDefaults.cardColors(if (highlighted) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainerHigh),
    ) {
        Row(Modifier.padding(18.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(48.dp).clip(CircleShape).background(brandGreen), contentAlignment = Alignment.Center) {
                Icon(icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(26.dp))
            }
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text(caption, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Join form: the room code lives in the controller, while the nickname is local saveable state
 * passed to join only on submit.
 */
@Composable
private fun JoinPage(controller: GameController, actions: PlatformActions) {
    val nick = rememberSaveable { mutableStateOf("") }
    val codeStyle = MaterialTheme.typography.headlineMedium.copy(
        fontWeight = FontWeight.Bold,
        letterSpacing = 12.sp,
        textAlign = TextAlign.Center,
    )
    SectionCard("Spiel beitreten", "Raumcode eingeben oder QR-Code scannen.") {
        OutlinedTextField(
            controller.code,
            remember(controller) { { value -> controller.code = value.filter(Char::isDigit).take(4) } },
            Modifier.fillMaxWidth(),
            label = { Text("Raumcode") },
            placeholder = { Text("0000", Modifier.fillMaxWidth(), style = codeStyle) },
            textStyle = codeStyle,
            singleLine = true,
            trailingIcon = { IconButton(onClick = remember(actions) { JoinPageScanQr(actions) }) { Icon(painterResource(R.drawable.ic_qr_code), contentDescription = "QR-Code scannen") } },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        // The nickname is capped at 24 characters before it reaches state.
        OutlinedTextField(nick.value, remember(nick) { { value: String -> nick.value = value.take(24) } }, Modifier.fillMaxWidth(), label = { Text("Spitzname") }, singleLine = true)
        // The join button needs an idle controller, exactly four digits and a nickname with a
        // non-space character.
        PrimaryButton("Mitspielen", enabled = !controller.busy && controller.code.length == 4 && nick.value.isNotBlank(), onClick = remember(controller, nick) { { controller.join(nick.value) } })
    }
    // A card for returning to the default server appears only while a custom address is entered.
    if (controller.serverInput != ServerUrl.DEFAULT) {
        // The caption shows the address without its http or https scheme; a null server leaves the
        // caption empty.
        SectionCard("Eigener Server", controller.server?.display?.removePrefix("https://")?.removePrefix("http://")) {
            SecondaryButton("Zurück zu Online", enabled = !controller.busy, onClick = remember(controller) {
                {
                    controller.editServer(ServerUrl.DEFAULT)
                    controller.reconnectServer()
                }
            })
        }
    }
}

/** Loading / retry state while the catalog is unavailable. */
@Composable
private fun CatalogMissing(controller: GameController) {
    // The title tracks the busy flag, so the same card serves as the connecting indicator and,
    // once the attempt ends without a catalog, as the retry prompt.
    SectionCard(
        if (controller.busy) "Verbinde …" else "Server nicht erreichbar",
        controller.server?.display?.removePrefix("https://")?.removePrefix("http://"),
    ) {
        if (controller.busy) CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 3.dp)
        else SecondaryButton("Nochmal versuchen", onClick = remember(controller) { CatalogMissingReconnect(controller) })
    }
}

/**
 * A saved session exists: show a connecting view with options to reconnect or to discard the session.
 */
@Composable
private fun SavedSession(controller: GameController) {
    // Shown whenever a token is held; the spinner stays visible regardless of busy, while
    // reconnecting is disabled during a running attempt and discarding is always allowed.
    SectionCard("Verbinde mit Raum ${controller.code} …", null) {
        CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 3.dp)
        SecondaryButton(
            "Neu verbinden",
            enabled = !controller.busy,
            onClick = remember(controller) { SavedSessionReconnect(controller) },
        )
        SecondaryButton("Gespeicherte Sitzung verwerfen", onClick = remember(controller) { SavedSessionLeave(controller) })
    }
}

/**
 * Settings page for the server connection: two status tiles, a reconnect button, an optional
 * return to the default server and the address dialog.
 */
@Composable
fun ConnectionPage(game: GameController) {
    // Not saveable, so an open address dialog closes if the activity is recreated.
    val editingServer = remember { mutableStateOf(false) }
    val online = game.serverInput == ServerUrl.DEFAULT
    // Status priority: a loaded catalog shows "Verbunden" even while busy, then busy shows
    // connecting, else unreachable.
    val tiles = listOf(
        Tile(
            if (online) "Server · Online" else "Server · Eigener",
            game.server?.display?.removePrefix("https://")?.removePrefix("http://") ?: "Ungültige Adresse",
            Icons.Filled.Home,
            onClick = remember { { editingServer.value = true } },
        ),
        Tile(
            "Status",
            if (game.catalog != null) "Verbunden" else if (game.busy) "Verbinde …" else "Nicht erreichbar",
            if (game.catalog != null) Icons.Filled.CheckCircle else Icons.Filled.Warning,
        ),
    )
    TileSection("Status", tiles)
    // The method reference is created once per controller, so the button's callback stays stable
    // across recompositions.
    SecondaryButton("Neu verbinden", enabled = !game.busy, onClick = remember(game) { game::reconnectServer })
    if (!online) {
        SecondaryButton("Zurück zu Online", enabled = !game.busy, onClick = remember(game) {
            {
                game.editServer(ServerUrl.DEFAULT)
                game.reconnectServer()
            }
        })
    }
    // The dialog's save path uses the default no-op onSaved, so only dismissal closes it here.
    if (editingServer.value) {
        ServerAddressDialog(game, onDismiss = remember { { editingServer.value = false } })
    }
}

/**
 * Dialog for editing the server address (`host[:port]`).
 *
 * [onSaved] runs after the address has been committed and a reconnect has been started.
 */
@Composable
private fun ServerAddressDialog(controller: GameController, onDismiss: () -> Unit, onSaved: () -> Unit = {}) {
    // Seeded once with the current input minus its scheme; remember has no key, so later
    // controller changes do not overwrite what the user is typing.
    val address = remember { mutableStateOf(controller.serverInput.removePrefix("https://").removePrefix("http://")) }
    // Validity is recomputed on every recomposition from the current text, which drives both the
    // field's error state and the save button.
    val valid = ServerUrl.parse(address.value, false) != null
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Server-Adresse") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("z. B. 192.168.0.10:8080", color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Input is capped at 200 characters; the error outline is shown only for non-blank
                // text, so an empty field is not marked red.
                OutlinedTextField(address.value, remember { { value: String -> address.value = value.take(200) } }, Modifier.fillMaxWidth(), isError = address.value.isNotBlank() && !valid, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
            }
        },
        confirmButton = {
            TextButton(
                onClick = remember(controller, onDismiss, onSaved) {
                    {
                        // The trimmed text is committed before the reconnect so the new attempt
                        // uses it, then the dialog closes and onSaved runs last.
                        controller.editServer(address.value.trim())
                        controller.reconnectServer()
                        onDismiss()
                        onSaved()
                    }
                },
                // Saving is only possible while no session is held.
                enabled = valid && !controller.busy && controller.token.isBlank(),
            ) { Text("Speichern") }
        },
        dismissButton = { TextButton(onDismiss) { Text("Abbrechen") } },
    )
}
