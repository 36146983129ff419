// Stand-in for Google Play services sign-in (see README): only what the app calls, on the
// device's own AccountManager accounts and tokens.
package com.google.android.gms.tasks

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

// A task that is already complete, holding a result or an exception
class Task<T> internal constructor(private val result: T?, private val exception: Exception?) {
    val isComplete: Boolean
        get() = true

    fun <X : Throwable> getResult(exceptionType: Class<X>): T {
        exception?.let { throw if (exceptionType.isInstance(it)) it else RuntimeException(it) }
        return result!!
    }

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        // Runs at once on the caller's thread, while Play services posts to the main thread.
        listener.onComplete(this)
        return this
    }
}
