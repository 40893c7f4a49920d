/*
 * Drives the settings pages through the Compose UI under Robolectric: changing the server address
 * and going back to the online one, granting the camera permission, and the info pages' outgoing
 * intents and clipboard copy. Each test reaches its page through `openSettings` and then steps by
 * visible German labels, so changing a label's text breaks these tests.
 */
package at.solmerel.gschichtl

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : Harness() {
    /**
     * `launch` must run before any click, then the two clicks open the settings and the named
     * page.
     */
    private fun openSettings(page: String) {
        launch()
        click("Einstellungen")
        click(page)
    }

    @Test
    fun serverAddressReconnectAndBackToOnline() {
        openSettings("Verbindung")
        waitFor("Verbunden")
        click("Server · Online")
        // The field is searched for only inside the dialog, so editable fields elsewhere on the
        // page can't match.
        val field = ui.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        // An address containing a space must leave "Speichern" disabled.
        field.performTextReplacement("https://bad host")
        ui.onNodeWithText("Speichern").assertIsNotEnabled()
        // A host that can't be reached is still saved, so the app is expected to show the custom
        // server with a failed connection, and a retry must report it as not reachable.
        field.performTextReplacement("offline.game.example")
        click("Speichern")
        waitFor("Server · Eigener")
        waitFor("Verbindung fehlgeschlagen")
        click("Neu verbinden")
        waitFor("Nicht erreichbar")
        click("Zurück zu Online")
        waitFor("Server · Online")
        waitFor("Verbunden")
    }

    @Test
    fun cameraPermissionIsAskedForAndAppSettingsOpen() {
        openSettings("Berechtigungen")
        waitFor("Nicht erlaubt")
        click("Erlauben")
        activity {
            // Robolectric records the last permission request. The test checks that only the
            // camera was asked for, then grants it and passes the result in itself, since no real
            // dialog answers.
            val request = shadowOf(it).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
            shadowOf(it.application).grantPermissions(Manifest.permission.CAMERA)
            it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        waitFor("Erlaubt")
        click("App-Einstellungen öffnen")
        // The app-settings button must start an intent with the application-details action.
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().action)
    }

    @Test
    fun appInfoAndDeveloperInfo() {
        openSettings("Info")
        click("App-Info")
        waitFor("0.5.1 (6)")
        clickIcon("Zurück")
        click("Entwicklerinfo")
        click("E-Mail")
        // The mail entry is expected to start a `SENDTO` intent with a mailto address.
        nextStarted().let {
            assertEquals(Intent.ACTION_SENDTO, it.action)
            assertEquals("mailto:kontakt@mail.example", it.dataString)
        }
        // A long press on "Website" is expected to put the site's address on the clipboard.
        ui.onNodeWithText("Website").performTouchInput { longClick() }
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        assertEquals("https://studio.example", clipboard!!.primaryClip!!.getItemAt(0).text)
    }
}
