/*
 * Exercises the room-side bridge calls end to end: each test logs in, starts sync and creates a
 * room where Alice and Bob are joined, then checks resolved maps, rejection codes and the events
 * pushed to JS. The timeline mirror fills asynchronously after a subscribe, so assertions on it
 * poll through waitUntil instead of reading it once. Several tests reach into MatrixRustNative's
 * companion state to feed diffs or typing updates straight into listeners. These are the timeline
 * subs, the sync epoch, the typing leases and the resync counters guarded by timelineStateLock,
 * and the tests check which of these updates are dropped and how a broken mirror is healed.
 */
package online.meldafen.call

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReadableArray
import org.gallarel.rustcomponents.sdk.TimelineDiff
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** MatrixRustNative's room timelines, read state, typing, room info and call state, after login + startSync. */
@RunWith(RobolectricTestRunner::class)
class MatrixRustRoomsTest : MatrixJsTest() {
    /**
     * Room id made in setUp and used as the default target of every helper below.
     */
    private lateinit var room: String

    /**
     * Sync runs before the room exists, so the room reaches the client through sync; the topic
     * "plans" is read back by the room info test.
     */
    @Before
    fun setUpRoom() {
        login()
        ok { mrn.startSync(it) }
        room = server.createRoom(alice, "Team", members = listOf(bob), topic = "plans")
    }

    /**
     * Counts pushed events by their name, the first element of each recorded pair.
     */
    private fun count(name: String) = events.count { it.first == name }
    /**
     * getTimelineItems resolves to a ReadableArray, copied here into a list of maps; a null entry
     * fails the test through the non-null assertion.
     */
    private fun items(r: String = room) = (call { mrn.getTimelineItems(r, it) }.value as ReadableArray).let { a -> List(a.size()) { a.getMap(it)!! } }
    /**
     * Only items of kind "message" count, so other timeline items never change these lists; order
     * is the mirror's order, oldest first.
     */
    private fun bodies(r: String = room) = items(r).filter { it.getString("kind") == "message" }.map { it.getString("body") }
    /**
     * Resolves to the alreadySubscribed flag; with depth 0 the first mirror of 25 messages held
     * 20, as the first test shows.
     */
    private fun subscribe(depth: Double = 0.0) = ok { mrn.subscribeRoomTimeline(room, depth, it) }.getBoolean("alreadySubscribed")

    @Test
    fun timelineMirrorPaginationMembersAndUnsubscribe() {
        // Five more messages than the first mirror holds, so the oldest five are reachable only by
        // pagination.
        repeat(25) { server.postMessage(room, bob, "m$it") }
        // The first subscribe reports false, and a repeat on the same room reports true instead of
        // failing.
        assertFalse(subscribe())
        assertTrue(subscribe())
        waitUntil("mirror") { bodies().size == 20 }
        // Cleared so that the roomChanged checked below comes from the live push of "hello", not
        // from the initial mirror.
        events.clear()
        server.postMessage(room, bob, "hello")
        waitUntil("pushed") { bodies().lastOrNull() == "hello" }
        assertEquals(room, event("roomChanged")!!.getString("roomId"))
        // Asking for 50 when only 5 older messages remain reaches the start of the room, so
        // reachedStart is true.
        assertTrue(ok { mrn.paginateRoomTimeline(room, 50.0, it) }.getBoolean("reachedStart"))
        // 26 = the 25 posted messages plus "hello".
        waitUntil("paginated") { bodies().size == 26 }
        assertEquals("m0", bodies()[0])
        ok { mrn.fetchRoomMembers(room, it) }
        ok { mrn.unsubscribeRoomTimeline(room, it) }
        // Unsubscribing empties the mirror rather than leaving stale items.
        assertEquals(0, items().size)
        // Without a subscription pagination resolves with subscribed=false, while fetchRoomMembers
        // on the next line rejects with a code.
        assertFalse(map { mrn.paginateRoomTimeline(room, 10.0, it) }.getBoolean("subscribed"))
        assertEquals("MATRIX_RUST_NO_SUB", call { mrn.fetchRoomMembers(room, it) }.code)
    }

    @Test
    fun readStateAndReceiptsOnlyForShownEvents() {
        // The reaction relates to the message, so it is an event the room has but the mirror never
        // shows as its own item.
        val msg = server.postMessage(room, bob, "hi")
        val reaction = server.postEvent(room, bob, "m.reaction", """{"m.relates_to":{"rel_type":"m.annotation","event_id":"$msg","key":"+1"}}""")
        // Each refusal below resolves with a reason instead of rejecting, and leaves the server's
        // receipt untouched.
        fun receipt(id: String) = map { mrn.sendReadReceipt(room, id, it) }
        // Refused before subscribing, even for a valid message id.
        assertEquals("not-subscribed", receipt(msg).getString("reason"))
        subscribe()
        waitUntil("mirror") { bodies() == listOf("hi") }
        assertEquals("not-shown", receipt(reaction).getString("reason"))
        assertEquals("bad-event-id", receipt("nope").getString("reason"))
        // None of the refused receipts reached the server.
        assertNull(server.receipt(room, alice))
        assertTrue(receipt(msg).getBoolean("ok"))
        assertEquals(msg, server.receipt(room, alice))
        // Posted after the mirror was checked; markRoomRead still moves the receipt to this newest
        // event.
        val later = server.postMessage(room, bob, "later")
        ok { mrn.markRoomRead(room, it) }
        assertEquals(later, server.receipt(room, alice))
        // An unknown room rejects instead of resolving with a reason.
        assertEquals("MATRIX_RUST_MARK_READ_FAILED", call { mrn.markRoomRead("!none:x", it) }.code)
    }

    @Test
    fun decryptEventBotCardAndLatestEvents() {
        // The encrypted room is created only after this module log line shows that the e2ee init
        // tasks have finished.
        waitUntil("e2ee init") { ShadowLog.getLogsForTag("MatrixRustNative").any { "e2ee init tasks done" in it.msg } }
        val carol = server.registerUser("carol", "pw")
        val secret = server.createRoom(alice, "Secret", encrypted = true, members = listOf(bob, carol))
        val shared = server.postMessage(secret, bob, "visible")
        // Carol's room key does not reach Alice.
        val withheld = server.postEvent(secret, carol, "m.room.message", """{"msgtype":"m.text","body":"hidden"}""", shareKey = false)
        // Decryption works without a timeline subscription and yields the event type plus its
        // content as JSON text.
        val ev = map { mrn.decryptEvent(secret, shared, it) }
        assertEquals("m.room.message", ev.getString("type"))
        assertTrue(ev.getString("contentJson")!!.contains("visible"))
        // A missing room key resolves with decrypted=false; only an unknown event id rejects.
        assertFalse(map { mrn.decryptEvent(secret, withheld, it) }.getBoolean("decrypted"))
        assertEquals("MATRIX_RUST_DECRYPT_FAILED", call { mrn.decryptEvent(secret, "\$none", it) }.code)

        // botCardSource needs the subscription; before it the reason is "no-sub".
        assertEquals("no-sub", map { mrn.botCardSource(secret, shared, it) }.getString("reason"))
        ok { mrn.subscribeRoomTimeline(secret, 0.0, it) }
        // Mirror item ids take the form "event:" plus the event id.
        waitUntil("mirror") { items(secret).any { it.getString("id") == "event:$shared" } }
        val card = map { mrn.botCardSource(secret, shared, it) }
        assertEquals(bob, card.getString("sender"))
        assertTrue(card.getBoolean("encryptedEvent"))
        // With the subscription in place, an event missing from the mirror gives "absent".
        assertEquals("absent", map { mrn.botCardSource(secret, "\$none", it) }.getString("reason"))

        server.postMessage(room, bob, "last words")
        // One call covers several rooms and returns a map keyed by room id.
        val latest = map { mrn.getLatestEvents(JavaOnlyArray.of(room, secret, "!gone:x"), it) }
        assertEquals("last words", latest.getMap(room)!!.getString("body"))
        // The latest event in the secret room is the one whose key was withheld, so it reports
        // kind "encrypted".
        assertEquals("encrypted", latest.getMap(secret)!!.getString("kind"))
        // An unknown room maps to null instead of failing the whole call.
        assertTrue(latest.isNull("!gone:x"))
    }

    @Test
    fun roomInfoAndCallStateWithItsFetchedIntent() {
        val info = map { mrn.getRoomInfo(room, it) }
        assertEquals("Team", info.getString("displayName"))
        assertEquals("plans", info.getString("topic"))
        // Two joined members: Alice and Bob.
        assertEquals(2, info.getInt("joinedMembersCount"))
        // Bob, the only other member, is the first hero.
        assertEquals(bob, info.getArray("heroes")!!.getMap(0)!!.getString("userId"))
        assertEquals("MATRIX_RUST_ROOM_INFO_FAILED", call { mrn.getRoomInfo("!none:x", it) }.code)

        // A call membership state event from Bob whose state key embeds his user id, with intent
        // "video".
        server.postEvent(room, bob, "org.matrix.msc3401.call.member", """{"m.call.intent":"video"}""", stateKey = "_${bob}_B")
        val state = map { mrn.getRoomCallState(room, it) }
        assertTrue(state.getBoolean("hasRoomCall"))
        // The first read reports the call and its participant but no intent yet; the intent
        // arrives later through the roomCallStateChanged push.
        assertTrue(state.isNull("callIntent"))
        assertEquals(bob, state.getArray("activeRoomCallParticipants")!!.getString(0))
        waitUntil("intent pushed") { event("roomCallStateChanged")?.getString("callIntent") == "video" }
        val pushed = event("roomCallStateChanged")!!
        assertEquals("full", pushed.getString("callIntentConsensus"))
        assertEquals(room, pushed.getString("roomId"))
        // The pushed state carries a higher callStateSeq than the earlier read, which orders the
        // two.
        assertTrue(pushed.getDouble("callStateSeq") > state.getDouble("callStateSeq"))
        // A later read of the memberships keeps the fetched intent; the fetch it starts changes nothing.
        assertEquals("video", map { mrn.getRoomCallState(room, it) }.getString("callIntent"))
        // The pause gives any extra roomCallStateChanged push time to arrive before the count is
        // checked.
        Thread.sleep(200)
        assertEquals(1, count("roomCallStateChanged"))
    }

    @Test
    fun typingLeaseEventsAndRelease() {
        // The lease token comes back as a JS number, hence Double.
        val token = call { mrn.subscribeTyping(room, it) }.value as Double
        server.setTyping(room, bob, true)
        waitUntil("typing") { event("typingChanged")?.getArray("userIds")?.toArrayList() == listOf(bob) }
        // A second subscribe takes the lease over: the first token releases nothing.
        val again = call { mrn.subscribeTyping(room, it) }.value as Double
        assertFalse(ok { mrn.unsubscribeTyping(room, token, it) }.getBoolean("released"))
        assertTrue(ok { mrn.unsubscribeTyping(room, again, it) }.getBoolean("released"))
        // Cleared so that only events sent after the lease was released are counted below.
        events.clear()
        server.setTyping(room, bob, false)
        Thread.sleep(200)
        // With the lease released, Bob's stop-typing is not forwarded.
        assertEquals(0, count("typingChanged"))
        assertEquals("MATRIX_RUST_TYPING_SUB", call { mrn.subscribeTyping("!none:x", it) }.code)
        // Unsubscribing from an unknown room resolves with released=false instead of rejecting.
        assertFalse(ok { mrn.unsubscribeTyping("!none:x", 0.0, it) }.getBoolean("released"))
    }

    @Test
    fun diffsAndTypingOfStaleEpochsOrSubIdsAreDropped() {
        server.postMessage(room, bob, "kept")
        subscribe()
        waitUntil("mirror") { bodies() == listOf("kept") }
        // Kept so that its listener can be called after it has been replaced.
        val old = MatrixRustNative.timelineSub(room)!!
        ok { mrn.unsubscribeRoomTimeline(room, it) }
        subscribe()
        waitUntil("mirror again") { bodies() == listOf("kept") }
        val epoch = MatrixRustNative.currentSyncEpoch()
        val subId = MatrixRustNative.timelineSub(room)!!.subId
        events.clear()
        // A Reset to an empty list that got through would empty the mirror; "kept" remaining and
        // zero roomChanged show that the old sub's listener and a listener with the current subId
        // but a past epoch are both ignored.
        old.listener.onUpdate(listOf(TimelineDiff.Reset(emptyList())))
        TimelineDiffListener(room, epoch - 1, subId).onUpdate(listOf(TimelineDiff.Reset(emptyList())))
        assertEquals(listOf("kept"), bodies())
        assertEquals(0, count("roomChanged"))

        call { mrn.subscribeTyping(room, it) }
        // The nonce of the lease that is live now.
        val nonce = MatrixRustNative.typingLeases[room]!!.nonce
        // The epoch and the nonce must both match: a past epoch or a past nonce emits nothing, and
        // only the current pair emits once.
        TypingListener(room, epoch - 1, nonce).call(listOf(bob))
        TypingListener(room, epoch, nonce - 1).call(listOf(bob))
        assertEquals(0, count("typingChanged"))
        TypingListener(room, epoch, nonce).call(listOf(bob))
        assertEquals(1, count("typingChanged"))
    }

    @Test
    fun desyncedMirrorIsResyncedInPlace() {
        server.postMessage(room, bob, "a")
        subscribe()
        waitUntil("mirror") { bodies() == listOf("a") }
        val sub = MatrixRustNative.timelineSub(room)!!
        events.clear()
        // Removing index 99 from a one-item mirror cannot apply, which marks the mirror desynced.
        sub.listener.onUpdate(listOf(TimelineDiff.Remove(99)))
        // The resync is done when a new sub object (a different reference) is in place and the
        // desync flag is clear.
        waitUntil("resynced") { MatrixRustNative.timelineSub(room)?.let { it !== sub } == true && !MatrixRustNative.isTimelineMirrorDesynced(room) }
        assertEquals(listOf("a"), bodies())
        // The heal pushes roomChanged and does not report timelineResyncFailed to JS.
        assertTrue(count("roomChanged") > 0)
        assertEquals(0, count("timelineResyncFailed"))
    }

    @Test
    fun resyncRetriesWithinItsBudgetThenHandsOverToJs() {
        server.postMessage(room, bob, "a")
        // Depth 5 is passed so the re-established subscription has a depth to reuse.
        subscribe(5.0)
        waitUntil("mirror") { bodies() == listOf("a") }
        val failures = MatrixRustNative.sessionHealFailures
        // The in-place attempts fail while the server is unreachable; the retry round re-establishes the sub.
        server.reachable = false
        MatrixRustNative.timelineSub(room)!!.listener.onUpdate(listOf(TimelineDiff.Remove(99)))
        // The failed in-place attempts raise sessionHealFailures by exactly one, and the sub is
        // removed, as the next assertion shows.
        waitUntil("attempts failed") { MatrixRustNative.sessionHealFailures == failures + 1 }
        assertNull(MatrixRustNative.timelineSub(room))
        server.reachable = true
        // Once the server is reachable again, the retry round re-establishes the sub without
        // telling JS.
        waitUntil("re-established") { MatrixRustNative.timelineSub(room) != null && !MatrixRustNative.isTimelineMirrorDesynced(room) }
        assertEquals(listOf("a"), bodies())
        assertEquals(0, count("timelineResyncFailed"))

        // Out of the room, every re-establish fails: cycle 8 still tries and schedules a rerun (JS is not
        // told), cycle 9 gives up and hands over to JS.
        server.setMembership(room, alice, "leave")
        // Written under the same lock the module uses, so the next diff starts from cycle 7.
        synchronized(MatrixRustNative.timelineStateLock) { MatrixRustNative.timelineResyncCycles[room] = 7 }
        MatrixRustNative.timelineSub(room)!!.listener.onUpdate(listOf(TimelineDiff.Remove(99)))
        // JS is told just after the room is marked abandoned.
        waitUntil("gave up") {
            count("timelineResyncFailed") > 0 && synchronized(MatrixRustNative.timelineStateLock) { room in MatrixRustNative.timelineHealAbandoned }
        }
        // JS is told once, not on every failed cycle.
        assertEquals(1, count("timelineResyncFailed"))
    }
}
