package net.sylerio.cloudoc

import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * A suspend extension function for [StateFlow] that waits until the flow's value satisfies
 * the provided [predicate]. If the predicate is not satisfied initially, this function will
 * suspend until a matching value is emitted from the flow.
 *
 * @param T The type of the values emitted by the [StateFlow].
 * @param predicate A function that takes a value of type [T] and returns `true` if the value
 * satisfies the condition to stop waiting, or `false` otherwise.
 */
suspend fun <T> StateFlow<T>.waitUntil(predicate: (T) -> Boolean) {
    if (predicate(value)) return
    coroutineScope {
        val job = launch {
            collect {
                // A StateFlow collect never ends by itself, so cancelling this job is what ends
                // the wait.
                if( predicate(value) ) cancel()
            }
        }
        if (!predicate(value)) job.join()
        // Without this, coroutineScope would wait forever on the collector whenever the re-check
        // passed without joining.
        if (job.isActive) job.cancel()
    }
}

suspend fun <T> StateFlow<T>.waitFor(state: T) {
    waitUntil { it == state }
}
