// Stand-in for RuStore's push SDK, which no registry here serves (see README): a task that is already
// done, handing its result to the listeners as they are added.
package ru.rustore.sdk.core.tasks

class Task<T>(private val result: Result<T>) {
    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> = apply { result.onSuccess(listener) }

    fun addOnFailureListener(listener: (Throwable) -> Unit): Task<T> = apply { result.onFailure(listener) }
}
