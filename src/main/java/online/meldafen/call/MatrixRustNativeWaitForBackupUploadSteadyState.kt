/*
 * Connects a JS promise to a wait for the Matrix client's backup uploads to settle, and shares
 * that wait among concurrent callers in one session generation. The first caller creates a
 * CompletableDeferred gate under backupWaitLock. It then takes a store hold, reads the client's
 * encryption under clientLifecycleMutex and launches runBackupWaiter to complete the gate. Later
 * callers just await that gate. Each caller applies its own timeout, rejects if the generation
 * moved, and otherwise maps the timeout, success or failure onto the promise.
 */
package online.meldafen.call

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun MatrixRustNative.waitForBackupUploadSteadyStateJob(timeoutMs: Double, promise: Promise) {
    val gen = MatrixRustNative.currentSessionGeneration()
    // Timeouts under one second are raised to 1000 ms: 250.0 gives 1000, while 5000.7 truncates to
    // 5000.
    val timeout = maxOf(1_000L, timeoutMs.toLong())
    /* Один ожидатель на поколение сессии: параллельные вызовы делят общий незавершённый gate. */
    val (gate, fresh) = synchronized(MatrixRustNative.backupWaitLock) {
        val existing = MatrixRustNative.backupWaitGate
        // A completed gate, or one from an older generation, is replaced, so a finished or stale
        // result is never handed to a new caller.
        if (existing != null && !existing.isCompleted && MatrixRustNative.backupWaitGen == gen) {
            Pair(existing, false)
        } else {
            val g = CompletableDeferred<Result<Unit>>()
            MatrixRustNative.backupWaitGate = g
            MatrixRustNative.backupWaitGen = gen
            Pair(g, true)
        }
    }
    if (fresh) {
        val holdStore = MatrixRustNative.tryEnterStoreHolder()
        val loaded = runCatching {
            // Throwing inside runCatching sends a refused hold into the error branch, which skips
            // exitStoreHolder because holdStore is false.
            if (!holdStore) throw IllegalStateException("store is being wiped")
            MatrixRustNative.clientLifecycleMutex.withLock { MatrixRustNative.client?.encryption() }
        }
        val error = loaded.exceptionOrNull()
        val encryption = loaded.getOrNull()
        if (error != null) {
            if (holdStore) MatrixRustNative.exitStoreHolder()
            synchronized(MatrixRustNative.backupWaitLock) {
                // Clears the slot only if it still holds this gate, so a newer caller's gate is
                // not dropped.
                if (MatrixRustNative.backupWaitGate === gate) MatrixRustNative.backupWaitGate = null
            }
            gate.complete(Result.failure(error))
        } else if (encryption == null) {
            if (!gate.isCompleted) {
                MatrixRustNative.exitStoreHolder()
                synchronized(MatrixRustNative.backupWaitLock) {
                    if (MatrixRustNative.backupWaitGate === gate) MatrixRustNative.backupWaitGate = null
                }
                gate.complete(Result.failure(IllegalStateException("no active client")))
            }
        } else {
            // ATOMIC start keeps the waiter from being cancelled before it begins running; this
            // branch does not call exitStoreHolder itself.
            scope.launch(start = CoroutineStart.ATOMIC) {
                runBackupWaiter(encryption, gate)
            }
        }
    }

    /* Таймаут не отменяет rust-job: промис закрываем, а запущенная корутина доживает сама. */
    val result = withTimeoutOrNull(timeout) { gate.await() }
    /* Session changed while we waited: the session we were waiting for is no longer the live
       one — reject instead of reporting its result. */
    if (MatrixRustNative.currentSessionGeneration() != gen) {
        Log.i("MatrixRustNative", "waitForBackupUploadSteadyState: session changed (gen $gen→${MatrixRustNative.currentSessionGeneration()}) — not publishing")
        promise.reject("MATRIX_RUST_SESSION_CHANGED", "session changed during backup wait")
        return
    }
    val out = Arguments.createMap()
    when {
        // A null result means the timeout fired; that case resolves with ok false instead of
        // rejecting.
        result == null -> {
            Log.i("MatrixRustNative", "waitForBackupUploadSteadyState: TIMEOUT after ${timeout}ms (rust-job не отменяем, доживёт сама)")
            out.putBoolean("ok", false); out.putString("reason", "timeout"); promise.resolve(out)
        }
        result.isSuccess -> {
            Log.i("MatrixRustNative", "waitForBackupUploadSteadyState: ok (steady-state reached)")
            out.putBoolean("ok", true); promise.resolve(out)
        }
        else -> {
            val err = result.exceptionOrNull() ?: RuntimeException("unknown")
            Log.w("MatrixRustNative", "waitForBackupUploadSteadyState failed: ${errDetail(err)}")
            promise.reject("MATRIX_RUST_BACKUP_STEADY_FAILED", "waitForBackupUploadSteadyState failed: ${errDetail(err)}", result.exceptionOrNull())
        }
    }
}
