package online.meldafen.call

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

import kotlinx.coroutines.sync.withLock

/**
 * Reads a user's identity verification state via `Encryption.userIdentity(userId, fallbackToServer = true)`
 * under the client lifecycle mutex.
 *
 * The returned `UserIdentity` and the `Encryption` handle are owned Rust handles and are destroyed
 * once read; failures while destroying them are ignored.
 *
 * Resolves `{hasIdentity:false, isVerified:false}` when the user has no identity, otherwise
 * `{hasIdentity:true, isVerified:Boolean}`.
 */
internal suspend fun MatrixRustNative.userVerificationStatus(promise: Promise, userId: String) {
    try {
        // The whole read holds the lifecycle mutex so logout cannot destroy the client while its
        // encryption handle is still in use.
        val result = MatrixRustNative.clientLifecycleMutex.withLock {
            val c = MatrixRustNative.client ?: throw IllegalStateException("no active client (login first)")
            val encryption = c.encryption()
            try {
                // Passing true lets the lookup fall back to the server when the identity is not
                // known locally.
                val identity = encryption.userIdentity(userId, true)
                val res = Arguments.createMap()
                if (identity == null) {
                    res.putBoolean("hasIdentity", false)
                    res.putBoolean("isVerified", false)
                } else {
                    try {
                        res.putBoolean("hasIdentity", true)
                        res.putBoolean("isVerified", identity.isVerified())
                    } finally {
                        // Freed in finally so a throwing isVerified still releases the handle;
                        // runCatching keeps a destroy failure from masking the result or the
                        // original error.
                        runCatching { identity.destroy() }
                    }
                }
                res
            } finally {
                runCatching { encryption.destroy() }
            }
        }
        promise.resolve(result)
    } catch (e: Throwable) {
        promise.reject("MATRIX_RUST_IDENTITY_FAILED", "getUserVerificationStatus failed: ${errDetail(e)}", e)
    }
}
