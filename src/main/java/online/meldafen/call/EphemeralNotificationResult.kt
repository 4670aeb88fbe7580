/*
 * Builds a short-lived Rust SDK client from stored credentials and returns a React bridge map
 * describing one event. Each native handle is written into a caller-supplied Ref as soon as it
 * exists, so the caller can release it even if a later step throws. In unfiltered mode it returns
 * the fetched target event. Otherwise it asks a multi-process notification client for the event's
 * status and renders that.
 */
package online.meldafen.call

import android.content.Context
import com.facebook.react.bridge.WritableMap
import java.io.File
import kotlin.jvm.internal.Ref
import org.gallarel.rustcomponents.sdk.Client
import org.gallarel.rustcomponents.sdk.ClientBuilder
import org.gallarel.rustcomponents.sdk.CrossProcessLockConfig
import org.gallarel.rustcomponents.sdk.NotificationClient
import org.gallarel.rustcomponents.sdk.NotificationProcessSetup
import org.gallarel.rustcomponents.sdk.NotificationStatus
import org.gallarel.rustcomponents.sdk.Session
import org.gallarel.rustcomponents.sdk.SlidingSyncVersion

internal suspend fun ephemeralNotificationResult(
    ctx: Context,
    homeserver: String,
    dataPath: String,
    ephCache: File,
    accessToken: String,
    userId: String,
    deviceId: String,
    eph: Ref.ObjectRef<Client?>,
    unfiltered: Boolean,
    mrn: MatrixRustNative,
    roomId: String,
    eventId: String,
    nc: Ref.ObjectRef<NotificationClient?>,
    status: Ref.ObjectRef<NotificationStatus?>
): WritableMap {
  // This runs before the builder, so the Rust platform is set up before any client is built.
  MatrixRustNative.ensureRustPlatformInited(ctx.cacheDir)
  // Short-lived client on the shared data path with its own cache dir, using a
  // multi-process lock and a session delegate that carries the stored credentials.
  val ephClient =
      ClientBuilder()
          .homeserverUrl(homeserver)
          .sessionPaths(dataPath, ephCache.absolutePath)
          .crossProcessLockConfig(CrossProcessLockConfig.MultiProcess("fcm-nse"))
          .setSessionDelegate(NseEphemeralSessionDelegate(homeserver, accessToken, userId, deviceId))
          .userAgent("WorkMsgCall/1.0 (fcm-nse, android)")
          .build()
  // The client is published before restoreSession, so a failure there still leaves it reachable
  // for cleanup.
  eph.element = ephClient
  // Refresh token and OIDC data are null, so the restored session relies only on the access token.
  ephClient.restoreSession(
      Session(
          accessToken = accessToken,
          refreshToken = null,
          userId = userId,
          deviceId = deviceId,
          homeserverUrl = homeserver,
          oidcData = null,
          slidingSyncVersion = SlidingSyncVersion.NATIVE))
  // Unfiltered mode fetches the target event directly instead of going through the notification client.
  if (unfiltered) return mrn.fetchUnfilteredTarget(ephClient, roomId, eventId)
  val notificationClient = ephClient.notificationClient(NotificationProcessSetup.MultipleProcesses)
  // The notification client is published before the fetch, so the caller can destroy it if
  // getNotification throws.
  nc.element = notificationClient
  val notificationStatus = fetchNotificationStatus(notificationClient, roomId, eventId)
  status.element = notificationStatus
  return mrn.renderNotifStatus(notificationStatus)
}
