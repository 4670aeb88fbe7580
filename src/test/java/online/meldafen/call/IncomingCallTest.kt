/*
 * Robolectric tests for the IncomingCallNative module, run through a real MainActivity and the
 * React context it brings up. Each test calls module methods through JsPromise, which pumps the
 * main looper until the promise settles. It then checks the posted notifications through the
 * shadow NotificationManager, keyed by callId.hashCode(). Notification intents are replayed in two
 * ways: into the running activity with controller.newIntent, which should emit an
 * "incomingCallIntent" event, or as the launch intent of a fresh activity, which should leave a
 * snapshot for consumeInitialIncomingCall. The controller, react and calls fields are replaced
 * together on every launch, so a relaunch must go through launch.
 */
package online.meldafen.call

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.view.WindowManager
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** IncomingCallNative as MatrixRustPackage creates it: the call notification, its taps and the lock-screen bridge. */
@RunWith(RobolectricTestRunner::class)
class IncomingCallTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var react: ReactApplicationContext
    private lateinit var calls: IncomingCallModule
    /**
     * Only "incomingCallIntent" payloads are kept, copied to plain maps, and tap compares this
     * list's size before and after a replay.
     */
    private val events = mutableListOf<Map<String, Any?>>()
    /**
     * A getter, so after a relaunch it reads the service from the current React context instead of
     * a stale one.
     */
    private val nm get() = react.getSystemService(NotificationManager::class.java)

    @Before
    fun start() {
        // The activity starts with no intent, so its launch leaves no call to consume.
        launch(null)
        react.addJSEventListener { name, data -> if (name == "incomingCallIntent") events += (data as ReadableMap).toHashMap() }
        // The module's snapshot and the window's JS state live in statics: start each test clean.
        js { calls.dismissAllIncomingCalls(it) }
        calls.setLockScreenCall(null)
        // Flushes main-thread work posted by the two resets above, so the first assertion of a
        // test sees a settled state.
        idle()
    }

    private fun launch(intent: Intent?) {
        // setup() runs the activity through create, start and resume, so it has handled its launch
        // intent before the test looks.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // The `!!` fails the launch at once if the React context is not up after setup.
        react = (controller.get().application as MainApplication).reactNativeHost.currentReactContext!!
        calls = react.getNativeModule("IncomingCallNative") as IncomingCallModule
    }

    /**
     * Hands a fresh promise to f and blocks until it settles; callers read value or code from the
     * returned JsPromise.
     */
    private fun js(f: (JsPromise) -> Unit) = JsPromise().also(f).await()
    /**
     * Advances the main looper clock by ms and runs whatever falls due; 0 runs only what is due
     * now. The timing tests rely on this clock.
     */
    private fun idle(ms: Long = 0) = ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS)
    private fun map(vararg kv: Pair<String, Any?>) = JavaOnlyMap().apply {
        // Booleans stay booleans and every other number becomes a double, as JS numbers do, so
        // ("ack" to 3.0) is stored with putDouble. Anything else is cast to String?, so null is
        // stored as a null string and other types throw.
        kv.forEach { (k, v) -> if (v is Boolean) putBoolean(k, v) else if (v is Number) putDouble(k, v.toDouble()) else putString(k, v as String?) }
    }
    private fun present(callId: String?, vararg kv: Pair<String, Any?>) =
        js { calls.presentIncomingCall(map("callId" to callId, "roomId" to "!room-$callId", *kv), it) }

    /**
     * The notification id is callId.hashCode(); null here means nothing is posted for that call or
     * it has been cancelled.
     */
    private fun posted(callId: String): Notification? = shadowOf(nm).getNotification(callId.hashCode())
    /**
     * savedIntent is the Intent a tap on the notification body would deliver.
     */
    private fun showIntent(callId: String) = shadowOf(posted(callId)!!.contentIntent).savedIntent
    private fun answerIntent(callId: String) = shadowOf(pi(callId, Notification.EXTRA_ANSWER_INTENT)).savedIntent
    /**
     * The answer and decline actions are read from the notification extras; the `!!` fails the
     * test if the key is missing.
     */
    private fun pi(callId: String, key: String) = posted(callId)!!.extras.getParcelable(key, PendingIntent::class.java)!!

    /** A tap while the app runs: a fresh copy of the PendingIntent's intent reaches MainActivity.onNewIntent. */
    private fun tap(intent: Intent): Map<String, Any?>? {
        val before = events.size
        // Copies the intent so that whatever the activity does to it cannot change the saved
        // intent a later tap replays.
        controller.newIntent(Intent(intent))
        return events.drop(before).singleOrNull()
    }
    /**
     * Null means no snapshot is waiting for JS.
     */
    private fun consume() = js { calls.consumeInitialIncomingCall(it) }.value as ReadableMap?

    @Test
    fun presentIncomingCallPostsOneCallNotificationPerCall() {
        // Resolves true once the notification is posted.
        assertEquals(true, present("c1", "callerName" to "Alice", "callerId" to "@a:x", "eventId" to "\$e1").value)
        assertEquals(true, present("c2", "callerId" to "@b:x").value)

        // Two calls give two notifications, because their ids come from different callIds.
        assertEquals(2, shadowOf(nm).size())
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(IncomingCallModule.CHANNEL_ID).importance)
        val n1 = posted("c1")!!
        assertEquals(IncomingCallModule.CHANNEL_ID, n1.channelId)
        assertEquals(Notification.CATEGORY_CALL, n1.category)
        // The 45 000 ms notification timeout matches the ring window checked in
        // ringTimesOutAfter45sOnTheMainLooperClock.
        assertEquals(45_000L, n1.timeoutAfter)
        // The full-screen intent is the same PendingIntent as the content intent, so an over-lock
        // launch and a tap carry the same show intent.
        assertEquals(n1.contentIntent, n1.fullScreenIntent)
        assertEquals("Alice", n1.extras.getParcelable(Notification.EXTRA_CALL_PERSON, android.app.Person::class.java)!!.name)
        // c2 has no callerName, so the person shown falls back to its callerId.
        assertEquals("@b:x", posted("c2")!!.extras.getParcelable(Notification.EXTRA_CALL_PERSON, android.app.Person::class.java)!!.name)

        val show = showIntent("c1")
        val answer = answerIntent("c1")
        assertEquals("online.meldafen.call.SHOW_INCOMING_CALL", show.action)
        assertEquals("online.meldafen.call.ANSWER_INCOMING_CALL", answer.action)
        assertEquals(MainActivity::class.java.name, show.component!!.className)
        assertEquals("!room-c1", show.getStringExtra("livekit_room"))
        // The answer intent reuses the show intent's nonce, and another call gets a different
        // nonce; the checks below compare them.
        val nonce = show.getStringExtra(IncomingCallModule.EXTRA_NONCE)
        assertEquals(nonce, answer.getStringExtra(IncomingCallModule.EXTRA_NONCE))
        assertNotEquals(nonce, showIntent("c2").getStringExtra(IncomingCallModule.EXTRA_NONCE))
        val decline = shadowOf(pi("c2", Notification.EXTRA_DECLINE_INTENT))
        // Decline goes out as a broadcast carrying call_id, not as an activity launch.
        assertTrue(decline.isBroadcast)
        assertEquals("c2", decline.savedIntent.getStringExtra("call_id"))
    }

    @Test
    fun presentIncomingCallResolvesFalseWhenBlockedAndRejectsBadArgs() {
        // A channel the user created at IMPORTANCE_NONE counts as blocked, so presenting resolves
        // false instead of rejecting.
        nm.createNotificationChannel(NotificationChannel(IncomingCallModule.CHANNEL_ID, "x", NotificationManager.IMPORTANCE_NONE))
        assertEquals(false, present("c1").value)
        nm.deleteNotificationChannel(IncomingCallModule.CHANNEL_ID)
        // With the channel gone, notifications turned off for the whole app also make presenting
        // resolve false.
        shadowOf(nm).setNotificationsEnabled(false)
        assertEquals(false, present("c1").value)
        assertEquals(0, shadowOf(nm).size())
        // A refused present leaves no snapshot behind.
        assertNull(consume())

        // A null callId is rejected with bad_args; the next line shows that a missing roomId is
        // rejected the same way.
        assertEquals("bad_args", present(null).code)
        assertEquals("bad_args", js { calls.presentIncomingCall(map("callId" to "c1"), it) }.code)
    }

    @Test
    fun dismissCancelsNotificationsAndBurnsNonces() {
        present("c1"); present("c2")
        val show1 = showIntent("c1"); val show2 = showIntent("c2")
        // After dismissing c1, its notification is gone and its saved show intent no longer emits
        // anything, while c2's snapshot is still served.
        assertEquals(true, js { calls.dismissIncomingCall("c1", it) }.value)
        assertNull(posted("c1"))
        assertNull(tap(show1))
        assertEquals("c2", consume()!!.getString("call_id"))

        present("c3")
        // dismissAllIncomingCalls cancels c2 and c3, so c2's earlier show intent is refused and
        // the snapshot is cleared.
        assertEquals(true, js { calls.dismissAllIncomingCalls(it) }.value)
        assertEquals(0, shadowOf(nm).size())
        assertNull(tap(show2))
        assertNull(consume())
    }

    @Test
    fun declineFromTheNotificationCancelsItAndRefusesLaterTaps() {
        // c1 is presented last, so it holds the snapshot that the decline has to clear.
        present("c2"); present("c1")
        val show = showIntent("c1"); val answer = answerIntent("c1")
        pi("c1", Notification.EXTRA_DECLINE_INTENT).send()
        // The decline broadcast is delivered to its receiver only when the main looper runs.
        idle()
        assertNull(posted("c1"))
        // After the decline there is no snapshot, not even c2's, and both the show and answer
        // intents of c1 are refused.
        assertNull(consume())
        assertNull(tap(show))
        assertNull(tap(answer))
        // c2 is left untouched: its notification still exists and its tap still emits.
        assertEquals("c2", tap(showIntent("c2"))!!["call_id"])
    }

    @Test
    fun coldStartTapIsHandedToJsAndRunningTapIsEmitted() {
        present("c1", "callerName" to "Alice", "callerId" to "@a:x", "eventId" to "\$e1", "ownerId" to "@me:x", "livekitRoom" to "lk1")
        val answer = answerIntent("c1")
        // The expected ring_seq is computed from the callId and the nonce that was actually
        // posted.
        val seq = IncomingCallWindow.ringSeqFor("c1", answer.getStringExtra(IncomingCallModule.EXTRA_NONCE)!!)
        // Destroying the activity and launching a new one with the answer intent gives a cold
        // start.
        controller.pause().stop().destroy()
        launch(Intent(answer))
        // An answer launch puts the activity over the lock screen.
        assertTrue(shadowOf(controller.get()).showWhenLocked)
        // ring_seq comes out as a double, as numbers from the bridge do, and generation_nonce
        // carries the eventId "$e1".
        assertEquals(
            mapOf("type" to "answer", "call_id" to "c1", "caller_id" to "@a:x", "caller_name" to "Alice", "room_id" to "!room-c1",
                "livekit_room" to "lk1", "event_id" to "\$e1", "ring_seq" to seq.toDouble(), "owner_id" to "@me:x", "generation_nonce" to "\$e1"),
            consume()!!.toHashMap())
        // The cold-start snapshot is handed over only once.
        assertNull(consume())

        present("c2", "callerId" to "@b:x")
        val shown = tap(showIntent("c2"))!!
        // A tap while the app runs is emitted as type "show", with the caller name falling back to
        // the callerId "@b:x".
        assertEquals("show", shown["type"])
        assertEquals("@b:x", shown["caller_name"])
        assertEquals(IncomingCallWindow.ringSeqFor("c2", showIntent("c2").getStringExtra(IncomingCallModule.EXTRA_NONCE)!!).toDouble(), shown["ring_seq"])
    }

    @Test
    fun forgedIntentIsRefused() {
        present("c1")
        // The snapshot is used up first, so a null from consume at the end can only come from the
        // forged cold start.
        assertEquals("c1", consume()!!.getString("call_id")) // the snapshot, served once
        val forged = Intent(showIntent("c1")).putExtra(IncomingCallModule.EXTRA_NONCE, "guess")
        // A guessed nonce, a missing incoming flag and a swapped call_id are each refused, so
        // nothing is emitted.
        assertNull(tap(forged))
        assertNull(tap(Intent(showIntent("c1")).apply { removeExtra(IncomingCallModule.EXTRA_INCOMING) }))
        assertNull(tap(Intent(showIntent("c1")).putExtra("call_id", "c2")))
        controller.pause().stop().destroy()
        // A forged launch intent leaves no snapshot either.
        launch(forged)
        assertNull(consume())
    }

    @Test
    fun lockScreenBridge() {
        val km = react.getSystemService(KeyguardManager::class.java)
        shadowOf(km).setKeyguardLocked(true)
        // isKeyguardLocked reports the KeyguardManager's locked state.
        assertEquals(true, js { calls.isKeyguardLocked(it) }.value)

        val activity = controller.get()
        // The activity counts as over the lock screen only when all three hold: show-when-locked,
        // turn-screen-on and the keep-screen-on window flag.
        fun overLock() = shadowOf(activity).showWhenLocked && shadowOf(activity).turnScreenOn &&
            activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        assertFalse(overLock())
        // setLockScreenCall applies its change on the main thread, hence the idle after each call.
        calls.setLockScreenCall(map("hold" to true)); idle()
        assertTrue(overLock())
        calls.setLockScreenCall(map("hold" to false)); idle()
        assertFalse(overLock())

        val unlock = JsPromise()
        // requestUnlock stays pending while the keyguard is locked.
        calls.requestUnlock(unlock); idle()
        assertFalse(unlock.settled)
        shadowOf(km).setKeyguardLocked(false)
        // await keeps pumping the main looper, and the promise resolves true once the keyguard
        // reports unlocked.
        assertEquals(true, unlock.await().value)
        assertEquals(false, js { calls.isKeyguardLocked(it) }.value)
        // With no lock in place it resolves true directly.
        assertEquals(true, js { calls.requestUnlock(it) }.value)

        present("c1")
        val show = showIntent("c1")
        // Tapping the show intent while the app runs puts the activity over the lock screen
        // without any setLockScreenCall.
        controller.newIntent(Intent(show)); idle()
        assertTrue(overLock())
        val seq = events.single()["ring_seq"] as Double
        // An ack carrying that event's ring_seq, together with surface false, takes the activity
        // off the lock screen again.
        calls.setLockScreenCall(map("surface" to false, "ack" to seq)); idle()
        assertFalse(overLock())
    }

    // Instrumenting the app's package makes its System.currentTimeMillis follow the main looper clock.
    @Test @Config(instrumentedPackages = ["online.meldafen.call"])
    fun nonceIsValidForItsCallUntilItsTtl() {
        val ctx = controller.get()
        // A nonce is stored directly for c1, at the current looper time.
        IncomingCallModule.storeNonce(ctx, "c1", "n1")
        // Builds an intent with one flag extra, a call_id and a nonce, all valid by default.
        fun intent(flag: String = IncomingCallModule.EXTRA_INCOMING, callId: String = "c1", nonce: String = "n1") =
            Intent().putExtra(flag, true).putExtra("call_id", callId).putExtra(IncomingCallModule.EXTRA_NONCE, nonce)
        assertTrue(IncomingCallModule.isAuthenticIncomingIntent(ctx, intent()))
        // The answer flag is accepted as well as the incoming flag; any other flag name is
        // refused.
        assertTrue(IncomingCallModule.isAuthenticIncomingIntent(ctx, intent(flag = IncomingCallModule.EXTRA_ANSWER)))
        assertFalse(IncomingCallModule.isAuthenticIncomingIntent(ctx, intent(flag = "other")))
        assertFalse(IncomingCallModule.isAuthenticIncomingIntent(ctx, intent(nonce = "n2")))
        assertFalse(IncomingCallModule.isAuthenticIncomingIntent(ctx, intent(callId = "c2")))
        // Still valid 90 000 ms after it was stored, and refused one millisecond later.
        idle(90_000)
        assertTrue(IncomingCallModule.isAuthenticIncomingIntent(ctx, intent()))
        idle(1)
        assertFalse(IncomingCallModule.isAuthenticIncomingIntent(ctx, intent()))
    }

    @Test @Config(instrumentedPackages = ["online.meldafen.call"])
    fun ringTimesOutAfter45sOnTheMainLooperClock() {
        // The call is presented at t=0 and again at t=30 000, and the 45 s count starts again from
        // the second present.
        present("c1")
        idle(30_000)
        present("c1") // presenting again restarts the window
        val show = showIntent("c1")
        // At 30 000 + 44 999 ms the notification is still posted; one more millisecond cancels it
        // and refuses its show intent.
        idle(44_999)
        assertTrue(posted("c1") != null)
        idle(1)
        assertNull(posted("c1"))
        assertNull(tap(show))
        idle(1)
        // One millisecond past the timeout, the snapshot has expired too.
        assertNull(consume()) // the snapshot is older than 45 s
    }

    @Test
    fun eachCallIsHandedToJsOnce() {
        present("c1")
        assertEquals("c1", consume()!!.getString("call_id")) // the snapshot
        assertNull(consume())
        val show = Intent(showIntent("c1"))
        // The same intent delivered twice emits only one event.
        controller.newIntent(show)
        controller.newIntent(show)
        assertEquals(1, events.size)
        // Delivering the show intent this way also counts as handing it over, so no snapshot is
        // left.
        assertNull(consume()) // the activity's intent was already handed over
    }
}
