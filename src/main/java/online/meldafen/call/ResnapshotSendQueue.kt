package online.meldafen.call

import com.facebook.react.bridge.Promise
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 重新快照 send queue。
 *
 * 行为：
 *   - tryLock clientLifecycleMutex，拿不到直接返 false
 *   - 5s 超时内跑 resnapshot，跑完释放锁
 *
 * 失败信号：超时 / 抛错时返 false，不要往上抛。
 * 成功信号：返 resnapshot 的结果。
 */
internal suspend fun MatrixRustNative.resnapshotSendQueue(promise: Promise) {
  try {
    // tryLock never waits. If another lifecycle step holds the lock, the call resolves false at
    // once.
    if (!MatrixRustNative.clientLifecycleMutex.tryLock()) {
      promise.resolve(false); return
    }
    val ok = try {
      // 短超时，超时按 false 处理。
      withTimeoutOrNull(5_000L) { resnapshot() } ?: false
    } catch (_: Throwable) { false } finally {
      // This runs only after tryLock succeeded, so the lock is released on success, timeout and
      // error alike.
      MatrixRustNative.clientLifecycleMutex.unlock()
    }
    promise.resolve(ok)
  } catch (_: Throwable) {
    promise.resolve(false)
  }
}
