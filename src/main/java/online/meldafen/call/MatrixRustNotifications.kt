package online.meldafen.call

import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap

import java.io.File
import kotlin.jvm.internal.Ref

import org.gallarel.rustcomponents.sdk.Client
import org.gallarel.rustcomponents.sdk.NotificationClient
import org.gallarel.rustcomponents.sdk.NotificationStatus
import org.gallarel.rustcomponents.sdk.SyncService

/*
 * Push-notification content: a pushed (roomId, eventId) rendered for the notification, from the live
 * client when one is syncing, else from a short-lived client on the account's store.
 */

private const val TAG = "MatrixRustNative"

/** The published client with its running sync and the sync epoch; null without a client or sync. */
internal fun MatrixRustNative.Companion.aliveClientAndSync(): Triple<Client, SyncService, Long>? {
    val c = client ?: return null
    val s = syncService ?: return null
    return Triple(c, s, currentSyncEpoch())
}

/** Marks the Rust platform inited, once per process. */
fun MatrixRustNative.Companion.ensureRustPlatformInited(cacheDir: File) {
    if (rustPlatformInited.compareAndSet(false, true)) Log.i(TAG, "rust platform inited (cache ${cacheDir.path})")
}

/** The event itself, loaded directly (no push-rule filtering); notFound when the room is not the user's. */
internal suspend fun MatrixRustNative.fetchUnfilteredTarget(client: Client, roomId: String, eventId: String): WritableMap {
    val room = client.getRoom(roomId) ?: return renderNotifStatus(NotificationStatus.EventNotFound)
    try {
        val ev = room.loadOrFetchEvent(eventId)
        try {
            return decryptedEventToMap(ev).apply { putString("status", "event") }
        } finally {
            ev.destroy()
        }
    } finally {
        room.destroy()
    }
}

/** What the notification shows: status event / notFound / filteredOut, with the event, sender and room. */
fun MatrixRustNative.renderNotifStatus(st: NotificationStatus): WritableMap = when (st) {
    is NotificationStatus.Event -> decryptedEventToMap(st.item.event).apply {
        putString("status", "event")
        putStrOrNull(this, "senderDisplayName", st.item.senderDisplayName)
        putStrOrNull(this, "senderAvatarUrl", st.item.senderAvatarUrl)
        putString("roomDisplayName", st.item.roomDisplayName)
        putDouble("roomJoinedMembersCount", st.item.roomJoinedMembersCount.toDouble())
        putBoolean("isEncrypted", st.item.isEncrypted)
        putBoolean("hasMention", st.item.hasMention)
    }
    NotificationStatus.EventNotFound -> Arguments.createMap().apply { putString("status", "notFound") }
    NotificationStatus.EventFilteredOut -> Arguments.createMap().apply { putString("status", "filteredOut") }
}

/**
 * Renders a pushed event. Unfiltered with a live client: straight from that client. Otherwise through an
 * ephemeral client restored from the credentials JS saved, on the account's store; it and the
 * notification handles are destroyed here.
 */
internal suspend fun MatrixRustNative.fetchNotificationJob(
    roomId: String,
    eventId: String,
    unfiltered: Boolean,
    homeserverUrl: String,
    userId: String,
    deviceId: String,
    accessToken: String,
    promise: Promise,
) {
    val eph = Ref.ObjectRef<Client?>()
    val nc = Ref.ObjectRef<NotificationClient?>()
    val status = Ref.ObjectRef<NotificationStatus?>()
    try {
        val alive = if (unfiltered) MatrixRustNative.aliveClientAndSync() else null
        val out = if (alive != null) {
            unfilteredTargetFromAlive(this, alive, roomId, eventId)
        } else {
            val ctx = checkNotNull(MatrixRustNative.appContext) { "no app context" }
            val dataPath = sessionStoreDirs(ctx, userId, deviceId)[0].path
            ephemeralNotificationResult(
                ctx, homeserverUrl, dataPath, File(ctx.cacheDir, "matrix-rust-nse"), accessToken, userId, deviceId,
                eph, unfiltered, this, roomId, eventId, nc, status,
            )
        }
        promise.resolve(out)
    } catch (t: Throwable) {
        Log.w(TAG, "fetchNotification failed room=$roomId event=$eventId: ${errDetail(t)}")
        promise.reject("MATRIX_RUST_NOTIFICATION_FAILED", "rust-sdk notification fetch failed: ${errDetail(t)}", t)
    } finally {
        try { status.element?.destroy() } catch (_: Throwable) {}
        try { nc.element?.destroy() } catch (_: Throwable) {}
        try { eph.element?.destroy() } catch (_: Throwable) {}
    }
}
