/*
 * Covers the session life cycle against the test server: login, teardown and restore, logout,
 * token refresh, sync stop and restart, account data read from the store, wiping the store,
 * network recovery and the module's log. Tests assert on the server's view (devices, sync starts),
 * on MatrixRustNative's companion state (client, room list, timeline subs, session snapshot) and
 * on events pushed to JS. The network test drives Robolectric's ConnectivityManager callbacks and
 * main looper by hand to trigger the sync restart.
 */
package online.meldafen.call

import android.net.ConnectivityManager
import android.os.Looper
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import java.time.Duration

/** MatrixRustNative's session, sync, network recovery and diagnostics, against the SDK stand-in. */
@RunWith(RobolectricTestRunner::class)
class MatrixRustSessionTest : MatrixJsTest() {
    @Test
    fun loginRestoreAndWrongPassword() {
        // A wrong password rejects before any session exists.
        assertEquals("MATRIX_RUST_LOGIN_FAILED", call { mrn.login(server.url, alice, "wrong", it) }.code)
        // login() resolves with the session fields reused below: userId, deviceId, accessToken and
        // refreshToken.
        val s = login()
        assertEquals(alice, s.getString("userId"))
        // The server knows exactly one device for Alice, the one from this login.
        assertEquals(listOf(s.getString("deviceId")), server.devices(alice))
        // E2eeInitTask ran: the device keys are published.
        waitUntil("e2ee init") { ShadowLog.getLogsForTag("MatrixRustNative").any { "e2ee init tasks done" in it.msg } }
        ok { mrn.tearDownClient(it) }
        assertNull(MatrixRustNative.client)
        // The session is rebuilt from the saved fields alone, without a password.
        ok { mrn.restoreSession(server.url, alice, s.getString("deviceId")!!, s.getString("accessToken")!!, s.getString("refreshToken"), it) }
        assertEquals(alice, MatrixRustNative.myUserId)
        ok { mrn.pokeTokenRefresh(it) }
    }

    @Test
    fun startSyncRestoresTimelinesAfterStop() {
        login()
        val room = server.createRoom(alice, "Room", members = listOf(bob))
        // Before startSync there is no room list, so subscribing throws MissingRoomListException.
        val noSync = runCatching { runBlocking { MatrixRustNative.subscribeTimelineCore(room, 5) } }.exceptionOrNull()
        assertTrue("$noSync", noSync is MatrixRustNative.Companion.MissingRoomListException)
        ok { mrn.startSync(it) }
        assertEquals("Room", MatrixRustNative.currentRoomList()!!.room(room).displayName())
        // false means not already subscribed.
        assertFalse(runBlocking { MatrixRustNative.subscribeTimelineCore(room, 5) })
        val first = MatrixRustNative.timelineSub(room)!!.subId
        ok { mrn.stopSync(it) }
        // stopSync drops the room list and every timeline sub with it.
        assertNull(MatrixRustNative.currentRoomList())
        assertNull(MatrixRustNative.timelineSub(room))
        ok { mrn.startSync(it) }
        // A new startSync restores the sub under a fresh subId.
        waitUntil("timeline restored") { MatrixRustNative.timelineSub(room)?.subId?.let { it != first } == true }
        events.clear()
        server.postMessage(room, bob, "hello")
        waitUntil("roomChanged") { event("roomChanged")?.getString("roomId") == room }
        // One sync start for each startSync call.
        assertEquals(2, server.syncStarts(alice))
    }

    @Test
    fun logoutEndsTheSessionOnTheServer() {
        val device = login().getString("deviceId")
        ok { mrn.logout(it) }
        assertNull(MatrixRustNative.client)
        // Logout removes the device on the server as well as the local client.
        assertFalse(device in server.devices(alice))
        assertEquals("MATRIX_RUST_NOT_LOGGED_IN", call { mrn.pokeTokenRefresh(it) }.code)
    }

    @Test
    fun refreshedTokensReachJs() {
        val s = login()
        server.expireAccessToken(alice, s.getString("deviceId")!!)
        // With the access token expired, the poke forces a refresh, and the new tokens are pushed
        // to JS as tokensSaved.
        ok { mrn.pokeTokenRefresh(it) }
        val saved = event("tokensSaved")!!
        assertNotEquals(s.getString("accessToken"), saved.getString("accessToken"))
        // The session snapshot holds the same refreshed token that JS received.
        assertEquals(saved.getString("accessToken"), MatrixRustNative.currentSessionSnapshot()!!.accessToken)
    }

    @Test
    fun accountDataFromTheStoreAndItsWipe() {
        // Set before login, so the first sync delivers it into the store.
        server.setAccountData(alice, "m.direct", """{"@bob:x":["!r:x"]}""")
        val device = login().getString("deviceId")!!
        ok { mrn.startSync(it) }
        waitUntil("account data synced") {
            (call { p -> mrn.readAccountDataFromStore(JavaOnlyArray.of("m.direct"), p) }.value as ReadableMap).getString("m.direct") != null
        }
        // A type the store lacks is returned as a key with a null value.
        val read = ok { mrn.readAccountDataFromStore(JavaOnlyArray.of("m.direct", "m.none"), it) }
        assertTrue(read.getString("m.direct")!!.contains("!r:x"))
        assertTrue(read.hasKey("m.none") && read.isNull("m.none"))

        ok { mrn.tearDownClient(it) }
        // The first of the session's store dirs, filled by the sync.
        val store = sessionStoreDirs(mrn.reactApplicationContext, alice, device)[0]
        assertTrue(store.list()!!.isNotEmpty())
        // A live store holder makes the wipe resolve with refused=true instead of deleting the
        // store.
        assertTrue(MatrixRustNative.tryEnterStoreHolder())
        assertTrue((call { mrn.wipeSessionStore(alice, device, it) }.value as WritableMap).getBoolean("refused"))
        MatrixRustNative.exitStoreHolder()
        ok { mrn.wipeSessionStore(alice, device, it) }
        assertFalse(store.exists())
    }

    @Test
    fun networkChangeRestartsSyncOnceAndReportsRecovery() {
        login()
        ok { mrn.startSync(it) }
        val cm = mrn.reactApplicationContext.getSystemService(ConnectivityManager::class.java)
        val callbacks = shadowOf(cm).networkCallbacks
        // startSync registers exactly one network callback.
        assertEquals(1, callbacks.size)
        callbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(42)) }
        // Advancing the main looper 70 s runs the delayed restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70))
        // The network change restarts sync once: two starts in total.
        assertEquals(2, server.syncStarts(alice))
        assertEquals("down-end:lt5s:one", event("netRecovery")?.getString("name"))
        ok { mrn.stopSync(it) }
        // stopSync unregisters the network callback.
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
    }

    @Test
    fun diagnosticsGoToTheModuleLog() {
        login()
        val room = server.createRoom(alice, "Secret", encrypted = true, members = listOf(bob))
        ok { mrn.startSync(it) }
        // No key is shared, so the message cannot be decrypted and the module logs it under
        // "utd[sync]".
        server.postEvent(room, bob, "m.room.message", """{"msgtype":"m.text","body":"hidden"}""", shareKey = false)
        waitUntil("utd logged") { ShadowLog.getLogsForTag("MatrixRustNative").any { "utd[sync]" in it.msg } }
        ok { mrn.tearDownClient(it) }
        val log = ShadowLog.getLogsForTag("MatrixRustNative").map { it.msg }
        // Start, teardown and client destruction each leave a line in the module's log.
        assertTrue(log.any { it.startsWith("startSync: sync running") } && "client destroyed" in log && "tearDownClient: ok" in log)
    }
}
