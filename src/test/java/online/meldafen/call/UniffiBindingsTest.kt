/*
 * Round-trip tests for the FfiConverter objects in the sdk bindings, run on the plain JVM. Each
 * value is written into a buffer sized by the converter's allocationSize, then read back and
 * compared. This covers maps, optionals, sequences, enums, sealed classes and error types, using
 * multi-byte strings and edge values. Unknown tags must be refused. A second test shows how calls
 * to IntegrityCheckingUniffiLib fail when the native library cannot be loaded: the first call
 * fails one way and every later call another.
 */
package online.meldafen.call

import kotlinx.coroutines.runBlocking
import org.gallarel.rustcomponents.sdk.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.ByteBuffer
import java.time.Duration

/** The vendored bindings files: their converters, and the integrity check without the native library. */
class UniffiBindingsTest {
    /**
     * The vararg form hands its values on as a list.
     */
    private fun <T> roundTrip(c: FfiConverter<T, *>, vararg values: T) = roundTrip(c, values.toList())

    /**
     * The buffer has exactly allocationSize bytes, so writing must fill it completely: a larger
     * size leaves bytes over, and a smaller one overflows on write. After flip, read must return
     * an equal value and consume every byte.
     */
    private fun <T> roundTrip(c: FfiConverter<T, *>, values: List<T>) = values.forEach { v ->
        val buf = ByteBuffer.allocate(c.allocationSize(v).toInt())
        c.write(v, buf)
        assertEquals("size of $v", 0, buf.remaining())
        buf.flip()
        assertEquals(v, c.read(buf))
        assertEquals(0, buf.remaining())
    }

    private fun rejects(c: FfiConverter<*, *>, tag: Int) {
        // putInt then flip leaves exactly the four tag bytes readable. The converter must fail
        // with a RuntimeException.
        val r = runCatching { c.read(ByteBuffer.allocate(64).putInt(tag).flip() as ByteBuffer) }
        assertTrue("$c accepted tag $tag", r.exceptionOrNull() is RuntimeException)
    }

    /** Every object variant of a sealed class, plus the given data variants. */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> variants(k: Class<T>, vararg data: T): List<T> =
        k.declaredClasses.mapNotNull { c -> runCatching { c.getField("INSTANCE").get(null) as T }.getOrNull() } + data

    @Test
    fun convertersReadBackWhatTheyWrite() {
        // These serve as map keys below, so the round trip also relies on their equals and
        // hashCode.
        val types = listOf(TimelineEventType.MessageLike(MessageLikeEventType.Custom("m.x")), TimelineEventType.State(StateEventType.RoomTopic))
        // "ü" makes a room ID's UTF-8 length differ from its char count, so sizes must count
        // bytes. "\$" keeps a literal dollar sign.
        val search = listOf(GlobalSearchResult("!r:h", RoomSearchResult("\$e1")), GlobalSearchResult("!ü:h", RoomSearchResult("\$e2")))
        roundTrip(FfiConverterMapStringLong, emptyMap(), mapOf("a" to 1L, "ü" to -2L))
        // An empty key and an emoji that takes four bytes in UTF-8.
        roundTrip(FfiConverterMapStringString, mapOf("k" to "v", "" to "😀"))
        roundTrip(FfiConverterMapTypeTimelineEventTypeLong, types.associateWith { 7L })
        roundTrip(FfiConverterOptionalMapTypeTimelineEventTypeLong, null, mapOf(types[1] to 0L))
        // Null, a whole-millisecond value, and a negative duration with a nanosecond part.
        roundTrip(FfiConverterOptionalDuration, null, Duration.ofMillis(1500), Duration.ofSeconds(-3, 7))
        roundTrip(FfiConverterOptionalSequenceTypeGlobalSearchResult, null, emptyList(), search)
        roundTrip(FfiConverterOptionalSequenceTypeRoomSearchResult, null, search.map { it.result })
        roundTrip(FfiConverterSequenceTypeGlobalSearchResult, search)
        roundTrip(FfiConverterSequenceTypeRoomSearchResult, emptyList(), search.map { it.result })
        roundTrip(FfiConverterSequenceTypeDraftAttachment, listOf(DraftAttachment("/a", null), DraftAttachment("/b", "image/png")))
        roundTrip(FfiConverterSequenceTypeFilterTimelineEventCondition, listOf(FilterTimelineEventCondition("sender", "@a:h")))
        // Every StateEventType object plus a custom one, each wrapped as a filter type.
        roundTrip(FfiConverterSequenceTypeFilterTimelineEventType, variants(StateEventType::class.java, StateEventType.Custom("c")).map { FilterTimelineEventType.State(it) })
        roundTrip(FfiConverterSequenceTypeFilterTimelineEventType, variants(MessageLikeEventType::class.java, MessageLikeEventType.Custom("m")).map { FilterTimelineEventType.MessageLike(it) })
        roundTrip(FfiConverterSequenceTypeGalleryItemInfo, listOf(GalleryItemInfo("/p", "cap"), GalleryItemInfo("/q", null)))
        roundTrip(FfiConverterSequenceTypeGalleryItemType, GalleryItemType.values().toList())
        roundTrip(FfiConverterSequenceTypeIdentityStatusChange, listOf(IdentityStatusChange("@a:h", true), IdentityStatusChange("@b:h", false)))
        roundTrip(FfiConverterSequenceTypeSessionVerificationEmoji, listOf(SessionVerificationEmoji("🐶", "Dog")))
        roundTrip(FfiConverterSequenceTypeSimplePushRule, listOf(SimplePushRule(".m.rule.master", false)))
        roundTrip(FfiConverterSequenceTypeSlidingSyncVersion, SlidingSyncVersion.values().toList())
        roundTrip(FfiConverterSequenceTypeSpaceFilter, listOf(SpaceFilter("!s:h", "Space")))
        roundTrip(FfiConverterSequenceTypeSpaceFilterUpdate, listOf(SpaceFilterUpdate(listOf(SpaceFilter("!s:h", "S"))), SpaceFilterUpdate(emptyList())))
        roundTrip(FfiConverterSequenceTypeSpaceListUpdate, listOf(SpaceListUpdate(listOf("!a:h", "!b:h"))))
        roundTrip(FfiConverterTypeGlobalSearchIterator, GlobalSearchIterator(UniffiWithHandle, 42L))
        roundTrip(FfiConverterTypeGlobalSearchResult, search[1])
        roundTrip(FfiConverterTypeSearchError, SearchException.IndexException("bad index"), SearchException.EventLoadException("gone"))
        roundTrip(FfiConverterTypeSearchRoomFilter, SearchRoomFilter.values().toList())
        roundTrip(FfiConverterTypeStateEventType, variants(StateEventType::class.java, StateEventType.Custom("org.x")))
        // All object variants plus data variants carrying a membership state and a topic.
        roundTrip(FfiConverterTypeStateEventContent, variants(StateEventContent::class.java,
            StateEventContent.RoomMemberContent("@a:h", MembershipState.KNOCK), StateEventContent.RoomTopic("topic")))
        roundTrip(FfiConverterTypeGrantQrLoginProgress, variants(GrantQrLoginProgress::class.java,
            GrantQrLoginProgress.EstablishingSecureChannel(250u, "50"), GrantQrLoginProgress.WaitingForAuth("https://h/v")))
        // runBlocking lets the suspending calls run from a plain test. The QR bytes come from an
        // in-memory homeserver and are parsed back by QrCodeData.fromBytes.
        val qr = runBlocking { QrCodeData.fromBytes(InMemoryHomeserver.create("https://qr.example").newQrLogin().qrCode) }
        roundTrip(FfiConverterTypeGrantGeneratedQrLoginProgress, variants(GrantGeneratedQrLoginProgress::class.java,
            GrantGeneratedQrLoginProgress.QrReady(qr), GrantGeneratedQrLoginProgress.QrScanned(CheckCodeSender("rdv")),
            GrantGeneratedQrLoginProgress.WaitingForAuth("https://h/v")))

        // Each converter must refuse the tag given with it.
        rejects(FfiConverterTypeSearchError, 3)
        rejects(FfiConverterTypeSearchRoomFilter, 0)
        rejects(FfiConverterTypeStateEventType, 27)
        rejects(FfiConverterTypeStateEventContent, 21)
        rejects(FfiConverterTypeFilterTimelineEventType, 3)
        rejects(FfiConverterTypeGrantQrLoginProgress, 6)
        rejects(FfiConverterTypeGrantGeneratedQrLoginProgress, 0)
    }

    @Test
    fun integrityCheckFailsWithoutTheNativeLibrary() {
        // The first call initializes the object, and its initializer fails to load the native
        // library.
        val first = runCatching { IntegrityCheckingUniffiLib.ffi_matrix_sdk_ffi_uniffi_contract_version() }.exceptionOrNull()
        // The missing library is an Error, so the JVM passes it through the initializer unwrapped.
        assertTrue("$first", first is UnsatisfiedLinkError && "matrix_sdk_ffi" in first.message!!)
        // This passes only after the failed initialization above: the JVM then answers any use of
        // the class with NoClassDefFoundError, here caused by an ExceptionInInitializerError.
        val later = runCatching { IntegrityCheckingUniffiLib.uniffi_matrix_sdk_ffi_checksum_constructor_clientbuilder_new() }.exceptionOrNull()
        assertTrue("$later", later is NoClassDefFoundError && later.cause is ExceptionInInitializerError)
    }
}
