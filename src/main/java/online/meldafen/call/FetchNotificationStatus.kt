/*
 * Thin suspend wrapper that asks a notification client for one event's status and returns it
 * unchanged.
 */
package online.meldafen.call

import org.gallarel.rustcomponents.sdk.NotificationClient
import org.gallarel.rustcomponents.sdk.NotificationStatus

internal suspend fun fetchNotificationStatus(
        client: NotificationClient,
        roomId: String,
        eventId: String): NotificationStatus {
  return client.getNotification(roomId, eventId)
}
