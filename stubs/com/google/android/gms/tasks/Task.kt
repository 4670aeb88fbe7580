// Stand-in for Google Play services' Task (play-services-tasks): a result that calls its listeners on
// the main thread once it is settled.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

class Task<T> internal constructor(private val result: Result<T>) {
    private val main = Handler(Looper.getMainLooper())

    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> {
        result.onSuccess { main.post { listener(it) } }
        return this
    }

    fun addOnFailureListener(listener: (Exception) -> Unit): Task<T> {
        result.onFailure { main.post { listener(it as? Exception ?: RuntimeException(it)) } }
        return this
    }
}
