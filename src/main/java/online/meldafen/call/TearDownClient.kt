package online.meldafen.call

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import kotlinx.coroutines.sync.withLock

/**
 * Tear the rust-sdk `Client` back to the un-authenticated idle state.
 *
 * Safe to call with no live client.
 *
 * Order matters: stop the sync loop + drop verification first, then destroy
 * the native Client, then drop the Kotlin refs so the next login/restore
 * builds fresh. A failure before the destroy step releases the lock and
 * propagates to the caller.
 */
internal suspend fun tearDownClient(promise: Promise, mrn: MatrixRustNative) {
            // Whole teardown under the client-lifecycle mutex so other client
            // lifecycle work cannot interleave with this stop→destroy→clear sequence.
            MatrixRustNative.clientLifecycleMutex.withLock {
                // 1. Stop the sync loop before the Client is destroyed.
                mrn.stopSyncCoreLocked(true)
                // 2. Invalidate the outgoing session generation and any
                //    in-flight verification.
                MatrixRustNative.bumpSessionGeneration()
                MatrixRustNative.disposeSessionVerifier()
                // 3. Snapshot the Client, then clear it and the session state.
                val c = MatrixRustNative.client
                // Publishing null before the destroy means later readers of the shared client see
                // null rather than a Client that is about to be destroyed.
                MatrixRustNative.publishClient(null, null)
                MatrixRustNative.myUserId = null
                MatrixRustNative.clearCurrentSession()
                // 4. Destroy the native client. Do NOT touch after. A failed
                //    destroy is recorded and logged, but does not fail teardown.
                if (c != null) {
                    // A destroy failure is caught so teardown still resolves ok. noteClientDestroy
                    // records the outcome either way.
                    try {
                        c.destroy()
                        MatrixRustNative.noteClientDestroy(true)
                    } catch (t: Throwable) {
                        MatrixRustNative.noteClientDestroy(false)
                        MatrixRustNative.diag("tearDownClient: destroy failed: ${t.message}", Log.WARN)
                    }
                }
                MatrixRustNative.diag("tearDownClient: ok")
            } // clientLifecycleMutex.withLock

            // This is reached only when every locked step returned. The promise is resolved after
            // the mutex is released.
            val cleared = Arguments.createMap()
            cleared.putBoolean("ok", true)
            promise.resolve(cleared)
        }
