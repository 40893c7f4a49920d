/*
 * Renders the settings screens as Compose UI. SettingsScreen switches on a SettingsPage value and
 * either builds tile lists itself or hands off to the permission and app-info pages; moving
 * between pages happens only through the caller's open callback. Most pages are built from
 * TileSection, which draws Tile values in a bordered card and passes each one to TileRow, where a
 * tile's onClick becomes a tap action and its copyValue becomes a long-press copy. Every outgoing
 * action (mail, browser, system app settings) goes through launch, which shows a toast instead of
 * failing when no activity accepts the intent. The permissions page re-reads the camera permission
 * whenever the screen resumes or a permission request returns.
 */
package at.solmerel.gschichtl.ui

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import at.solmerel.gschichtl.BuildConfig
import at.solmerel.gschichtl.GameController
import at.solmerel.gschichtl.R
import java.text.DateFormat
import java.util.Date

/**
 * The app name is shown on the app-info page; the developer constants below feed the contact
 * tiles, where the mail address and website are also used as long-press copy values.
 */
private const val APP_NAME = "GSCHICHTL!"
private const val DEVELOPER_WEBSITE = "https://studio.example"

private const val DEVELOPER = "Beispiel-Studio"

private const val DEVELOPER_MAIL = "kontakt@mail.example"

// --- Einstellungs-Seiten ------------------------------------------------------------------

@Composable
fun SettingsScreen(
    game: GameController,
    page: SettingsPage,
    open: (SettingsPage) -> Unit,
) {
    // Read once during composition, because the tile onClick lambdas run later, outside
    // composition, where LocalContext.current cannot be read.
    val context = LocalContext.current
    when (page) {
        SettingsPage.ROOT -> {
            // The root page's tiles only navigate through open. The connection subtitle is chosen
            // from whether game.catalog is non-null at the moment this branch composes.
            TileSection("Allgemein", listOf(
                Tile("Verbindung", if (game.catalog != null) "Verbunden" else "Nicht verbunden", Icons.Filled.Home,
                    onClick = { open(SettingsPage.CONNECTION) }),
                Tile("Berechtigungen", "Kamera f\u00fcr QR-Codes", Icons.Filled.Lock,
                    onClick = { open(SettingsPage.PERMISSIONS) }),
            ))
            TileSection("\u00dcber", listOf(
                Tile("Info", "App-Info, Entwicklerinfo", Icons.Filled.Info,
                    onClick = { open(SettingsPage.INFO) }),
            ))
        }

        SettingsPage.CONNECTION -> ConnectionPage(game)

        SettingsPage.PERMISSIONS -> PermissionsPage(context)

        SettingsPage.INFO -> TileSection(
            title = null,
            tiles = listOf(
                Tile("App-Info", "Version ${BuildConfig.VERSION_NAME}", Icons.Filled.Info,
                    onClick = { open(SettingsPage.APP_INFO) }),
                Tile("Entwicklerinfo", DEVELOPER, Icons.Filled.Person,
                    onClick = { open(SettingsPage.DEVELOPER_INFO) }),
            ),
        )

        SettingsPage.APP_INFO -> AppInfoPage(context)

        // The first tile has neither onClick nor copyValue, so TileRow disables its clickable. The
        // mail and website tiles open an external app on tap and copy their raw value on long
        // press.
        SettingsPage.DEVELOPER_INFO -> TileSection(
            title = "Kontakt",
            tiles = listOf(
                Tile("Entwickler", DEVELOPER, Icons.Filled.AccountCircle),
                Tile(
                    "E-Mail",
                    DEVELOPER_MAIL,
                    Icons.Filled.Email,
                    copyValue = DEVELOPER_MAIL,
                    onClick = {
                        launch(context, Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$DEVELOPER_MAIL")))
                    },
                ),
                Tile(
                    "Website",
                    DEVELOPER_WEBSITE.displayUrl(),
                    Icons.Filled.Share,
                    copyValue = DEVELOPER_WEBSITE,
                    onClick = { openUrl(context, DEVELOPER_WEBSITE) },
                ),
            ),
        )
    }
}

@Composable
private fun PermissionsPage(context: Context) {
    // Used only as a key: each increment invalidates remember(resumeTick) below, so the permission
    // check runs again (for example, 0 to 1 after the first resume).
    var resumeTick by remember { mutableIntStateOf(0) }
    // Bei jeder Rückkehr in die App den Berechtigungsstatus neu prüfen.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle object, so a different lifecycle disposes the old registration and
    // registers a new observer. The effect's last expression is its dispose result, built from the
    // lifecycle and observer that were just registered.
    DisposableEffect(lifecycle) {
        // ON_RESUME also fires when the user comes back from the system app page opened by
        // openAppDetails, so a permission changed there shows up without reopening this page.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) resumeTick++
        }
        lifecycle.addObserver(observer)
        PermissionsObserverDisposable(lifecycle, observer)
    }
    // checkSelfPermission returns either PERMISSION_GRANTED or PERMISSION_DENIED. The comparison
    // is only recomputed when resumeTick changes, not on every recomposition.
    val cameraGranted = remember(resumeTick) {
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
    }

    // rememberSaveable keeps the flag across configuration changes. After one request, the button
    // sends the user to the system app page instead of asking again.
    var cameraRequested by rememberSaveable { mutableStateOf(false) }
    // The callback ignores the granted result it receives. Instead it sets the flag and bumps
    // resumeTick, so cameraGranted re-reads the actual permission status.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        cameraRequested = true
        resumeTick++
    }
    // Holds a title-to-text pair for the open info dialog, with null meaning no dialog. Plain
    // remember means an open dialog is lost on configuration change.
    var infoDialog by remember { mutableStateOf<Pair<String, String>?>(null) }

    Text(
        text = "\u24d8 zeigt, wof\u00fcr eine Berechtigung gebraucht wird.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(horizontal = 4.dp),
    )

    PermissionSection("Kamera") {
        PermissionRow(
            painter = painterResource(R.drawable.ic_camera),
            title = "Kamera",
            granted = cameraGranted,
            onInfo = {
                infoDialog =
                    "Kamera" to "Nur zum Scannen von Einladungs-QR-Codes. Es wird nichts gespeichert."
            },
        )
        // The action button only appears while the permission is missing; once it is granted, the
        // status text in the row is the only indicator.
        if (!cameraGranted) {
            SecondaryButton(
                label = if (cameraRequested) "In Einstellungen \u00f6ffnen" else "Erlauben",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(end = 10.dp, bottom = 10.dp),
                onClick = {
                    if (cameraRequested) openAppDetails(context)
                    else cameraLauncher.launch(Manifest.permission.CAMERA)
                },
            )
        }
    }

    // Kein Dangerous-Permission -> immer erlaubt, aber trotzdem erklaert.
    PermissionSection("Netzwerk") {
        // granted is fixed to true, so this row never shows the error colour and never gets an
        // action button.
        PermissionRow(
            painter = rememberVectorPainter(Icons.Filled.Refresh),
            title = "Internet",
            granted = true,
            onInfo = { infoDialog = "Internet" to "F\u00fcr die Verbindung zum Spielserver." },
        )
    }

    TileSection("System", listOf(
        Tile(
            "App-Einstellungen \u00f6ffnen",
            "Berechtigungen in Android \u00e4ndern",
            Icons.Filled.Settings,
            onClick = { openAppDetails(context) },
        ),
    ))

    // Destructures the pair into dialog title and body. Both dismissing the dialog and pressing
    // the confirm button clear infoDialog, which removes the dialog on the next composition.
    infoDialog?.let { (title, text) ->
        AlertDialog(
            onDismissRequest = { infoDialog = null },
            confirmButton = { TextButton({ infoDialog = null }) { Text("Verstanden") } },
            title = { DialogTitle(Icons.Filled.Info, title) },
            text = { Text(text) },
        )
    }
}

/** Eine Gruppe gleich aussehender Berechtigungs-Zeilen. */
@Composable
private fun PermissionSection(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            title,
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 4.dp),
        )
        Card(
            modifier = Modifier.fillMaxWidth().border(
                1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(16.dp)),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
        ) {
            // Unlike TileSection, the start padding comes from this container, because
            // PermissionRow has none of its own. No dividers are drawn between rows.
            Column(Modifier.padding(start = 14.dp, top = 4.dp, end = 4.dp, bottom = 4.dp)) {
                content()
            }
        }
    }
}

/** Name mit Info-Knopf; darunter der Status, in Fehlerfarbe bei fehlender Berechtigung. */
@Composable
private fun PermissionRow(
    painter: Painter,
    title: String,
    granted: Boolean,
    onInfo: () -> Unit,
) {
    Row(
        modifier = Modifier.heightIn(min = 60.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(painter, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(24.dp))
        // weight(1f) takes all remaining width, which keeps the info button pinned to the right
        // edge even with long titles.
        Column(Modifier.weight(1f).padding(start = 14.dp)) {
            Text(title, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(
                if (granted) "Erlaubt" else "Nicht erlaubt",
                color = if (granted) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.error,
                fontSize = 16.sp,
            )
        }
        IconButton(onInfo) { Icon(Icons.Filled.Info, null, tint = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
}

@Composable
private fun AppInfoPage(context: Context) {
    // Fetched once while the page stays in composition. Any exception from getPackageInfo becomes
    // null, and both install dates then fall back to "-".
    val info = remember {
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0) }.getOrNull()
    }
    // Medium-length date with short time, using the default locale.
    val formatter = remember { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT) }

    TileSection("App", listOf(
        Tile("App-Name", APP_NAME, Icons.Filled.Star),
        Tile("Version", "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", Icons.Filled.Info),
    ))
    TileSection("Build", listOf(
        Tile("Build-Typ", "Release", Icons.Filled.Build),
        Tile(
            "Paket",
            context.packageName,
            Icons.Filled.Settings,
            copyValue = context.packageName,
            onClick = { openAppDetails(context) },
        ),
    ))
    TileSection("Installation", listOf(
        Tile("Installationsquelle", installSource(context), Icons.Filled.Home),
        Tile("Erstinstallation", appInfoDate(formatter, info?.firstInstallTime), Icons.Filled.DateRange),
        Tile("Letztes Update", appInfoDate(formatter, info?.lastUpdateTime), Icons.Filled.DateRange),
    ))
    val website = "https://game.example/play"
    TileSection("Links", listOf(
        Tile(
            "Website",
            website.displayUrl(),
            Icons.Filled.Share,
            copyValue = website,
            onClick = { openUrl(context, website) },
        ),
    ))
}

/**
 * Null or non-positive millis give "-". For example, 0 fails takeIf and yields "-", while a
 * positive epoch value is formatted as a date and time.
 */
private fun appInfoDate(formatter: DateFormat, millis: Long?): String =
    millis?.takeIf { it > 0 }?.let { formatter.format(Date(it)) } ?: "-"

/** Optional betitelte Karte, deren Kacheln durch Trennlinien getrennt sind. */
@Composable
fun TileSection(title: String?, tiles: List<Tile>) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (title != null) {
            Text(
                title,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 4.dp),
            )
        }
        Card(
            modifier = Modifier.fillMaxWidth().border(
                1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(16.dp)),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
        ) {
            Column(Modifier.padding(vertical = 4.dp)) {
                // A divider is drawn before every tile except the first, so n tiles get n-1
                // dividers and an empty list draws only the padded card.
                tiles.forEachIndexed { index, tile ->
                    if (index > 0) {
                        // Start inset 52dp = 14dp row padding + 24dp icon + 14dp spacing, so the
                        // line starts under the text column rather than the icon.
                        HorizontalDivider(
                            modifier = Modifier.padding(start = 52.dp, end = 14.dp),
                            color = MaterialTheme.colorScheme.outlineVariant,
                        )
                    }
                    TileRow(tile)
                }
            }
        }
    }
}

@Composable
private fun TileRow(tile: Tile) {
    val context = LocalContext.current
    // Null when the tile has no copyValue, which leaves long press without an action. Otherwise
    // the lambda copies the value, using the tile title as the clip label.
    val copyAction = tile.copyValue?.let { value -> { copy(context, tile.title, value) } }
    // The row is enabled when either action exists, so a copy-only tile still reacts to long press
    // and its tap is a no-op. A tile with neither action gets no ripple and ignores input.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .combinedClickable(
                enabled = tile.onClick != null || tile.copyValue != null,
                onLongClick = copyAction,
                onClick = { tile.onClick?.invoke() },
            )
            .padding(start = 14.dp, top = 12.dp, end = 10.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Icon(tile.icon, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(24.dp))
        Column(Modifier.weight(1f)) {
            Text(tile.title, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(
                tile.value,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.72f),
                fontSize = 16.sp,
            )
        }
        // The chevron marks only tiles with a tap action; copy-only tiles show none.
        if (tile.onClick != null) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

private fun String.displayUrl(): String =
    removePrefix("https://").removePrefix("http://").removeSuffix("/")

private fun launch(context: Context, intent: Intent) {
    // runCatching turns any startActivity failure, such as no matching activity, into a short
    // toast instead of a crash.
    runCatching { context.startActivity(intent) }
        .onFailure { Toast.makeText(context, "Keine passende App gefunden.", Toast.LENGTH_SHORT).show() }
}

private fun openUrl(context: Context, url: String) {
    // CATEGORY_BROWSABLE limits the match to activities that accept links opened from a browser
    // context.
    launch(context, Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE))
}

private fun openAppDetails(context: Context) {
    // The package: URI selects this app's page in the system settings, which is where a permission
    // can be granted after the runtime request has been used.
    launch(
        context,
        Intent(
            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${context.packageName}"),
        ),
    )
}

private fun copy(context: Context, label: String, value: String) {
    // getSystemService can return null; in that case the safe call skips setting the clip.
    val clipboard = context.getSystemService(ClipboardManager::class.java)
    clipboard?.setPrimaryClip(ClipData.newPlainText(label, value))
    // From Android 13 (TIRAMISU) the system shows its own clipboard confirmation, so the toast is
    // shown only on older versions.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        Toast.makeText(context, "Kopiert", Toast.LENGTH_SHORT).show()
    }
}

private fun installSource(context: Context): String {
    // getInstallSourceInfo exists from API 30 (R), and older versions use the deprecated
    // getInstallerPackageName. Any exception, such as the package not being found, yields null.
    val source = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getInstallerPackageName(context.packageName)
        }
    }.getOrNull()
    // Null or empty means no recorded installer. Known installer package names map to readable
    // labels, and any other installer's package name is shown as is.
    return when (source) {
        null, "" -> "Unbekannt (z. B. per ADB)"
        "com.android.vending" -> "Google Play"
        "com.google.android.packageinstaller", "com.android.packageinstaller" -> "APK-Installation"
        else -> source
    }
}
