package online.meldafen.call

import org.gallarel.rustcomponents.sdk.TaskHandle
import org.gallarel.rustcomponents.sdk.Timeline

/**
 * Одна активная timeline-подписка комнаты: timeline, её слушатель, handle задачи,
 * subId и счётчик пагинаций.
 */
data class TimelineSubscriptionState(
    val timeline: Timeline,
    val listener: TimelineDiffListener,
    val handle: TaskHandle,
    val subId: Long,
    val paginateCount: Int,
)
