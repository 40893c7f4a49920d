/*
 * Checks the app's parsing and rule helpers without Android: invite links, server addresses, share
 * codes, typed estimate numbers and the session rules for failed calls, socket closes and
 * reconnect delays. Each test passes literal inputs and compares the results with expected values,
 * so each assert fixes one form of input as accepted or refused.
 */
package at.solmerel.gschichtl

import at.solmerel.gschichtl.net.ApiResult
import at.solmerel.gschichtl.net.CloseAction
import at.solmerel.gschichtl.net.Invite
import at.solmerel.gschichtl.net.ServerUrl
import at.solmerel.gschichtl.net.SessionRules
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    /**
     * The `!!` makes a test fail at once if the address is refused. The `false` is the mode in
     * which `serverUrls` expects a plain http address to a public host to be refused.
     */
    private fun server(input: String) = ServerUrl.parse(input, false)!!

    @Test
    fun invites() {
        val online = server(ServerUrl.DEFAULT)
        // Expects a `/join/` link under the default online address to give that server and the
        // four-digit code.
        assertEquals(Invite(online, "1234"), Invite.parse("https://play.game.example/play/join/1234", false))
        // In the `?join=` query form, the path before `index.html` is expected to stay as the
        // server's base path.
        assertEquals(Invite(server("https://quiz.example/g"), "1234"), Invite.parse("https://quiz.example/g/index.html?join=1234", false))
        // `find` must pick the link out of surrounding text, and the full stop right after the
        // code must not become part of it.
        assertEquals(Invite(server("https://quiz.example"), "0042"), Invite.find("Kommt's: https://quiz.example/join/0042. Bis gleich!", false))
        // Codes must be exactly four digits: five digits or a letter among them give null.
        assertNull(Invite.parse("https://quiz.example/join/12345", false))
        assertNull(Invite.parse("https://quiz.example/?join=12a4", false))
        // Plain http to a public host gives null, yet http to a private 192.168 address with a
        // port is accepted.
        assertNull(Invite.parse("http://quiz.example/join/1234", false))
        assertEquals(Invite(server("192.168.0.10:8080"), "1234"), Invite.parse("http://192.168.0.10:8080/join/1234", false))
        assertNull(Invite.find("kein Link hier", false))
    }

    @Test
    fun serverUrls() {
        // Expects surrounding spaces and a trailing slash to be dropped and https to be assumed
        // when no scheme is given, while the port and path stay. The private address on the next
        // line is expected to get http instead.
        assertEquals("https://quiz.example:8443/g", server(" quiz.example:8443/g/ ").display)
        assertEquals("http://10.0.0.2:8090", server("10.0.0.2:8090").display)
        assertNull(ServerUrl.parse("http://quiz.example", false))
        assertEquals("http://quiz.example", ServerUrl.parse("http://quiz.example", true)!!.display)
        // User info, a query string or blank input each make the address invalid.
        assertNull(ServerUrl.parse("https://user:pw@quiz.example", false))
        assertNull(ServerUrl.parse("https://quiz.example/?x=1", false))
        assertNull(ServerUrl.parse("  ", false))
        // 172.16 lies inside the private 172.16–172.31 block and 172.32 just outside it. An octet
        // of 256 or only three octets are not IPv4 at all.
        assertTrue(ServerUrl.isPrivateIpv4("172.16.0.1"))
        assertFalse(ServerUrl.isPrivateIpv4("172.32.0.1"))
        assertFalse(ServerUrl.isPrivateIpv4("192.168.1.256"))
        assertFalse(ServerUrl.isPrivateIpv4("10.0.0"))
        assertTrue(ServerUrl.isOfficialAlias("https://legacy.game.example/"))
        // `canonical()` is expected to turn the official address, written with a trailing slash,
        // back into the exact `DEFAULT` string.
        assertEquals(ServerUrl.DEFAULT, server("https://play.game.example/play/").canonical().display)

        val online = server(ServerUrl.DEFAULT)
        // For the online server, the API and WebSocket endpoints are expected on a separate API
        // host under one path prefix, while the join, TV and deck-editor links stay on the play
        // address. The TV key goes in the URL fragment.
        assertEquals("https://api.game.example/gschichtl/api/join", online.api("join").toString())
        assertEquals("https://api.game.example/gschichtl/ws/game", online.webSocket().toString())
        assertEquals("https://play.game.example/play/join/1234", online.joinLink("1234"))
        assertEquals("https://play.game.example/play/?tv=1234#key=k1", online.tvLink("1234", "k1"))
        assertEquals("https://play.game.example/play/decks.html", online.deckEditor().toString())
        assertEquals("https://quiz.example/g/join/1234", server("quiz.example/g").joinLink("1234"))
    }

    @Test
    fun shareCodes() {
        // `normalize` is expected to trim, uppercase and drop hyphens, and to read o, i and l as
        // 0, 1 and 1 ("oilOAB" gives "0110AB"). A U or a five-character code is refused.
        assertEquals("AB2K9F", ShareCode.normalize(" ab2-k9f "))
        assertEquals("0110AB", ShareCode.normalize("oilOAB"))
        assertNull(ShareCode.normalize("AB2K9U"))
        assertNull(ShareCode.normalize("AB2K9"))
    }

    @Test
    fun estimateNumbers() {
        // Dots grouping three digits are thousands separators and a comma is the decimal mark.
        // "1.50" stays a decimal with two places, which matters because `assertEquals` on
        // `BigDecimal` compares scale too.
        assertEquals(BigDecimal("4000000"), EstimateNumber.parse("4.000.000"))
        assertEquals(BigDecimal("1234.5"), EstimateNumber.parse("1.234,5"))
        assertEquals(BigDecimal("3.5"), EstimateNumber.parse("3,5"))
        assertEquals(BigDecimal("1.50"), EstimateNumber.parse("1.50"))
        // Dots that don't form valid groups are refused, and so is a run of 41 digits.
        assertNull(EstimateNumber.parse("1.5.0"))
        assertNull(EstimateNumber.parse("1".repeat(41)))
        // The preview drops trailing zeros and shows a comma, so "2,50" gives "= 2,5" and "0,00"
        // gives "= 0". Text that is not a number gives the German error line.
        assertEquals("= 2,5", EstimateNumber.preview("2,50"))
        assertEquals("= 0", EstimateNumber.preview("0,00"))
        assertEquals("keine gültige Zahl", EstimateNumber.preview("viel"))
    }

    @Test
    fun sessionRules() {
        // The session counts as gone only for status 400 with the message "Sitzung ungültig". The
        // same status with another message, or no status, does not count.
        assertTrue(SessionRules.isSessionGone(ApiResult.Failure(400, "Sitzung ungültig")))
        assertFalse(SessionRules.isSessionGone(ApiResult.Failure(400, "Name schon vergeben")))
        assertFalse(SessionRules.isSessionGone(ApiResult.Failure(null, "Raum nicht gefunden")))
        // 4001 is expected to forget the session, the standard 1013 (try again later) to wait, and
        // 1006 (abnormal closure) to check the session first.
        assertEquals(CloseAction.FORGET, SessionRules.onClose(4001))
        assertEquals(CloseAction.RETRY_LATER, SessionRules.onClose(1013))
        assertEquals(CloseAction.VERIFY, SessionRules.onClose(1006))
        // Attempts 0 to 4 double from 1800 ms (1800, 3600, 7200), and the next step, 14400, is
        // capped at 10000.
        assertEquals(listOf(1_800L, 3_600L, 7_200L, 10_000L, 10_000L), (0..4).map(SessionRules::reconnectDelayMillis))
    }
}
