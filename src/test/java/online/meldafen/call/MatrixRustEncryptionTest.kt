/*
 * Tests MatrixRustNative's encryption calls against the in-memory homeserver from MatrixJsTest.
 * Each test logs in as alice, then drives the server side: approving identity resets, verifying
 * users, switching key backup uploads on and off, adding devices and sending verification
 * requests. It then checks the module's resolved maps and error codes. Order matters: every crypto
 * call needs a logged-in client. Tearing down and logging in again starts another session and
 * device, and several tests rely on that to check that old keys and old reset flows are refused.
 */
package online.meldafen.call

import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** MatrixRustNative's encryption status, recovery, cross-signing reset and device verification, against the SDK stand-in. */
@RunWith(RobolectricTestRunner::class)
class MatrixRustEncryptionTest : MatrixJsTest() {

    /**
     * Reads one field of getCryptoStatus.
     */
    private fun status(key: String) = ok { mrn.getCryptoStatus(it) }.getString(key)
    /**
     * The current verification state, polled by waitUntil while a flow moves through its phases.
     */
    private fun verify() = ok { mrn.getVerificationState(it) }

    @Test
    fun recoveryKeyIsGeneratedCheckedAndSignsANewDevice() {
        login()
        val first = ok { mrn.enableRecovery(it) }.getString("recoveryKey")!!
        val st = ok { mrn.getCryptoStatus(it) }
        assertEquals(listOf("enabled", "verified", "enabled"), listOf("recoveryState", "verificationState", "backupState").map { st.getString(it) })
        assertTrue(st.getBoolean("isLastDevice"))
        // Resetting issues a key different from the first one.
        val key = ok { mrn.resetRecoveryKey(it) }.getString("recoveryKey")!!
        assertNotEquals(first, key)

        // Another device of the account starts unverified; the current recovery key signs it.
        ok { mrn.tearDownClient(it) }
        // A second login after tearDown gives another device of the same account.
        login()
        // The first key was replaced by the reset, so it no longer recovers.
        assertEquals("MATRIX_RUST_RECOVER_FAILED", call { mrn.recoverWithKey(first, it) }.code)
        val nudge = ok { mrn.nudgeOwnDeviceSignature(key, it) }
        // Nudging with the current key signs this device: its state goes from UNVERIFIED to
        // VERIFIED, while ownVerified stays false.
        assertEquals(listOf("UNVERIFIED", "VERIFIED"), listOf(nudge.getString("before"), nudge.getString("after")))
        assertFalse(nudge.getBoolean("ownVerified"))
        ok { mrn.recoverWithKey(key, it) }
        assertEquals("enabled", status("backupState"))
    }

    @Test
    fun crossSigningResetApprovedThroughOAuthEnablesRecovery() {
        login()
        val old = ok { mrn.enableRecovery(it) }.getString("recoveryKey")!!
        val begin = ok { mrn.beginCrossSigningReset(it) }
        assertTrue(begin.getBoolean("needsApproval"))
        // When an identity exists the reset needs approval, and the approval URL lives on the
        // homeserver.
        assertTrue(begin.getString("approvalUrl")!!.startsWith(server.url))
        server.approveIdentityReset(alice)
        val key = ok { mrn.completeCrossSigningResetAndEnableRecovery(it) }.getString("recoveryKey")!!
        assertNotEquals(old, key)
        // After the reset the old recovery key fails.
        assertEquals("MATRIX_RUST_RECOVER_FAILED", call { mrn.recoverWithKey(old, it) }.code)
        assertEquals("verified", status("verificationState"))
        assertEquals("enabled", status("recoveryState"))
    }

    @Test
    fun backupSteadyStateRoomKeyDiscardAndUserIdentities() {
        // The device id from login is used to check which outbound room keys exist.
        val device = login().getString("deviceId")!!
        ok { mrn.enableRecovery(it) }
        val room = server.createRoom(alice, "Secret", encrypted = true, members = listOf(bob))
        server.postMessage(room, bob, "hi")
        // Waits up to 5 000 ms for key backup to reach steady state; the timeout is passed as a JS
        // number.
        ok { mrn.waitForBackupUploadSteadyState(5_000.0, it) }

        server.postMessage(room, alice, "mine")
        // alice's own message creates her outbound room key for this device.
        assertTrue(server.hasOutboundRoomKey(room, alice, device))
        ok { mrn.discardRoomKey(room, it) }
        assertFalse(server.hasOutboundRoomKey(room, alice, device))
        // Discarding removes only alice's key on this device; bob's key for the room remains.
        assertTrue(server.hasOutboundRoomKey(room, bob, server.devices(bob).single()))
        // An unknown room id is rejected.
        assertEquals("MATRIX_RUST_ROOM_NOT_FOUND", call { mrn.discardRoomKey("!none:x", it) }.code)

        val b = ok { mrn.getUserVerificationStatus(bob, it) }
        assertTrue(b.getBoolean("hasIdentity"))
        assertFalse(b.getBoolean("isVerified"))
        server.verifyUserIdentity(alice, bob)
        assertTrue(ok { mrn.getUserVerificationStatus(bob, it) }.getBoolean("isVerified"))
        val carol = server.registerUser("carol", "pw")
        // carol was registered but never set up an identity, so hasIdentity is false.
        assertFalse(ok { mrn.getUserVerificationStatus(carol, it) }.getBoolean("hasIdentity"))
    }

    @Test
    fun crossSigningResetWithoutIdentityNeedsNoApprovalAndUiaIsRefused() {
        login()
        val begin = ok { mrn.beginCrossSigningReset(it) }
        // Without an existing identity no approval is needed, and the approval URL is empty.
        assertEquals(listOf(false, ""), listOf(begin.getBoolean("needsApproval"), begin.getString("approvalUrl")))
        ok { mrn.completeCrossSigningResetAndEnableRecovery(it) }
        assertEquals("verified", status("verificationState"))
        server.usesOAuth = false
        // A server that does not use OAuth is rejected with the UIAA code.
        assertEquals("MATRIX_RUST_UIAA_UNSUPPORTED", call { mrn.beginCrossSigningReset(it) }.code)
    }

    @Test
    fun enableRecoveryWaitsUntilTheRoomKeysAreBackedUp() {
        login()
        ok { mrn.enableRecovery(it) }
        // With backup uploads off, bob's message in a new encrypted room brings a room key that
        // cannot be backed up yet.
        server.keyBackupUploads = false
        server.postMessage(server.createRoom(alice, encrypted = true, members = listOf(bob)), bob, "a new room key")
        val enabling = JsPromise().also { mrn.enableRecovery(it) }
        Thread.sleep(500)
        // enableRecovery is still pending after 500 ms, and settles with a key once uploads
        // resume.
        assertFalse(enabling.settled)
        server.keyBackupUploads = true
        assertTrue((enabling.await().value as ReadableMap).hasKey("recoveryKey"))
    }

    @Test
    fun incomingRequestFromOwnOtherDeviceVerifiesThisDevice() {
        // The second device is added before login, so it already exists when this device syncs.
        server.addDevice(alice, "PHONE")
        login()
        ok { mrn.startSync(it) }
        val flow = server.requestVerification(alice, "PHONE")
        waitUntil("request") { verify().getString("flowId") == flow }
        assertEquals(listOf("requested", alice), listOf(verify().getString("phase"), verify().getString("userId")))
        // Accepting does not reach the emoji phase on its own; the wait below covers the fallback
        // delay.
        ok { mrn.acceptIncomingVerification(flow, it) }
        // The phone does not start SAS, so this side starts it after the fallback delay.
        waitUntil("emojis") { verify().getString("phase") == "emojis" }
        // The SAS step shows 7 emojis.
        assertEquals(7, verify().getArray("emojis")!!.size())
        assertTrue(ShadowLog.getLogsForTag("MatrixRustNative").any { "startSasVerification (responder-prompt)" in it.msg })
        // Until both sides confirm, this device stays unverified.
        assertEquals("unverified", status("verificationState"))
        ok { mrn.approveVerification(it) }
        server.confirmVerification(flow)
        waitUntil("verified") { verify().getString("phase") == "verified" }
        assertEquals("verified", status("verificationState"))
    }

    @Test
    fun resetFlowOfAnEarlierSessionOrWithoutBeginIsRefused() {
        login()
        // Completing without any begin is rejected as a stale session.
        assertEquals("MATRIX_RUST_RESET_STALE_SESSION", call { mrn.completeCrossSigningResetAndEnableRecovery(it) }.code)
        ok { mrn.beginCrossSigningReset(it) }
        ok { mrn.tearDownClient(it) }
        login()
        server.approveIdentityReset(alice)
        // A flow begun in the previous session is rejected even after the server approved it.
        assertEquals("MATRIX_RUST_RESET_STALE_SESSION", call { mrn.completeCrossSigningResetAndEnableRecovery(it) }.code)
        // The refused call reset nothing: the approval is still there for a flow begun in this session.
        ok { mrn.beginCrossSigningReset(it) }
        ok { mrn.completeCrossSigningResetAndEnableRecovery(it) }
        // A flow can be completed once; a second complete is rejected.
        assertEquals("MATRIX_RUST_RESET_STALE_SESSION", call { mrn.completeCrossSigningResetAndEnableRecovery(it) }.code)
    }

    @Test
    fun concurrentBackupWaitsShareOneWaiterOfTheSession() {
        login()
        ok { mrn.enableRecovery(it) }
        server.keyBackupUploads = false
        val room = server.createRoom(alice, "Secret", encrypted = true, members = listOf(bob))
        server.postMessage(room, bob, "pending")
        val first = JsPromise().also { mrn.waitForBackupUploadSteadyState(60_000.0, it) }
        // Two long waits start while an upload is pending.
        val second = JsPromise().also { mrn.waitForBackupUploadSteadyState(60_000.0, it) }
        // A short wait (floored to 1 s) times out while the upload is pending.
        val timedOut = call { mrn.waitForBackupUploadSteadyState(1.0, it) }.value as ReadableMap
        assertEquals("timeout", timedOut.getString("reason"))
        assertFalse(first.settled || second.settled)
        // Both pending waits share one store holder, which is released once they finish.
        assertEquals(1, MatrixRustNative.storeHolders)
        server.keyBackupUploads = true
        assertTrue((first.await().value as ReadableMap).getBoolean("ok") && (second.await().value as ReadableMap).getBoolean("ok"))
        assertEquals(0, MatrixRustNative.storeHolders)

        // A wait whose session ends is not reported as that session's result.
        server.keyBackupUploads = false
        server.postMessage(server.createRoom(alice, encrypted = true, members = listOf(bob)), bob, "a new room key")
        // A new pending key keeps the next wait from finishing.
        val waiting = JsPromise().also { mrn.waitForBackupUploadSteadyState(60_000.0, it) }
        // storeHolders reaching 1 shows the waiter is running before the session is torn down.
        waitUntil("waiter started") { MatrixRustNative.storeHolders == 1 }
        ok { mrn.tearDownClient(it) }
        // Ending the session rejects the pending wait with SESSION_CHANGED instead of resolving
        // it.
        assertEquals("MATRIX_RUST_SESSION_CHANGED", waiting.await().code)
    }

    @Test
    fun acceptChecksTheRequestIsStillThePendingOne() {
        server.addDevice(alice, "PHONE")
        login()
        // Before any request arrives there is no verifier to accept.
        assertEquals("MATRIX_RUST_NO_VERIFIER", call { mrn.acceptIncomingVerification("", it) }.code)
        ok { mrn.startSync(it) }
        val old = server.requestVerification(alice, "PHONE")
        waitUntil("first request") { verify().getString("flowId") == old }
        val cur = server.requestVerification(alice, "PHONE")
        waitUntil("second request") { verify().getString("flowId") == cur }
        // A newer request replaces the pending one; accepting the old flow is rejected and the
        // phase is left at "requested".
        assertEquals("MATRIX_RUST_VERIFY_STALE", call { mrn.acceptIncomingVerification(old, it) }.code)
        assertEquals("requested", verify().getString("phase"))
        // The other device cancels the accepted request (the emojis did not match there).
        ok { mrn.acceptIncomingVerification(cur, it) }
        server.cancelVerification(cur)
        waitUntil("cancelled") { verify().getString("phase") == "cancelled" }
        ok { mrn.logout(it) }
        // Logging out clears the phase and the flow id, so accepting afterwards finds no verifier.
        assertEquals(listOf("", ""), listOf(verify().getString("phase"), verify().getString("flowId")))
        assertEquals("MATRIX_RUST_NO_VERIFIER", call { mrn.acceptIncomingVerification(cur, it) }.code)
    }
}
