package online.meldafen.call

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import kotlinx.coroutines.delay

/**
 * Подгрузка истории таймлайна комнаты назад через [Timeline.paginateBackwards].
 *
 * Комната должна уже быть под подпиской ([MatrixRustNative.timelineSub]); иначе промис
 * разрешается с `ok = false`, `subscribed = false`. При успехе отдаёт `reachedStart`,
 * при ошибке — `ok = false` и текст ошибки в `error`.
 */
internal suspend fun paginateRoomTimeline(
    roomId: String,
    promise: Promise,
    count: Double,
) {
    val state = MatrixRustNative.timelineSub(roomId)
    // Without a subscription the promise is still resolved, not rejected, so callers always
    // receive the same map shape.
    if (state == null) {
        val resolved = Arguments.createMap()
        resolved.putBoolean("ok", false)
        resolved.putBoolean("reachedStart", false)
        resolved.putBoolean("subscribed", false)
        promise.resolve(resolved)
        return
    }
    // Количество событий за один запрос ограничиваем диапазоном 1..500.
    val limit = count.toInt().coerceIn(1, 500).toUShort()
    try {
        // A count of 0 or NaN becomes 1 and 1000 becomes 500; the 1..500 range always fits in
        // UShort.
        val reachedStart = state.timeline.paginateBackwards(limit)
        // Короткая пауза перед разрешением промиса.
        delay(300)
        val resolved = Arguments.createMap()
        resolved.putBoolean("ok", true)
        resolved.putBoolean("reachedStart", reachedStart)
        resolved.putBoolean("subscribed", true)
        promise.resolve(resolved)
    } catch (t: Throwable) {
        // Failures also resolve rather than reject; subscribed stays true because the subscription
        // was found.
        val resolved = Arguments.createMap()
        resolved.putBoolean("ok", false)
        resolved.putBoolean("reachedStart", false)
        resolved.putBoolean("subscribed", true)
        resolved.putString("error", t.message ?: "paginate failed")
        promise.resolve(resolved)
    }
}
