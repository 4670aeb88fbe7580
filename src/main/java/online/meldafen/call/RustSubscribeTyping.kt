package online.meldafen.call

import com.facebook.react.bridge.Promise
import java.util.concurrent.CancellationException

/**
 * RPC 级别的 typing 订阅入口。取消 / 异常的契约：
 *
 * - 成功：resolve Double(token)（JS 端 Number）
 * - 业务错（TypingSubscribeException）：reject 同名 code
 * - **协程被 cancel**：
 *     - 仅当占位仍是这次 attempt 的 token 时才释放（releaseTypingAttemptIfMine）；
 *     - reject 这次调用自己的 Promise；
 *   然后重抛 CancellationException，让协程协议不变。
 * - 其它异常：释放自己的占位，再 reject。
 */
suspend fun rustSubscribeTyping(
  roomId: String,
  attempt: MatrixRustNative.Companion.TypingAttempt,
  promise: Promise,
) {
  try {
    val token = MatrixRustNative.subscribeTypingCore(roomId, attempt)
    // JS numbers are doubles, so the token crosses the bridge as Double.
    promise.resolve(token.toDouble())
  } catch (e: CancellationException) {
    // cancel 路径：只清仍标记为自己的占位，reject 后重抛 CancellationException。
    MatrixRustNative.releaseTypingAttemptIfMine(roomId, attempt.token)
    // A failing reject is swallowed so it cannot replace the CancellationException rethrown below.
    try {
      promise.reject(
        "MATRIX_RUST_CANCELLED",
        "typing subscribe cancelled",
      )
    } catch (_: Throwable) {}
    // Rethrowing keeps cancellation propagating to the caller's coroutine.
    throw e
  } catch (e: MatrixRustNative.Companion.TypingSubscribeException) {
    // 业务错：这条路径不调 releaseTypingAttemptIfMine，直接按 code reject。
    promise.reject(e.code, e.message)
  } catch (e: Throwable) {
    // 其它异常：token-checked 释放占位，再 reject，避免 JS 侧 Promise 永久 pending。
    MatrixRustNative.releaseTypingAttemptIfMine(roomId, attempt.token)
    promise.reject(
      "MATRIX_RUST_TYPING_SUB",
      "subscribeTyping failed: ${e.message}",
      e,
    )
  }
}
