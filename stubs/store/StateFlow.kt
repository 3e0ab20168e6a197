/* Stand-in for outside library code: a flow whose state is updated by a transform. */
package store

import flows.SharedFlow
import suspending.UpdateContinuation

interface StateFlow {
    fun emit(transform: suspend (Any?) -> Any?, continuation: UpdateContinuation): Any?

    fun asStateFlow(): SharedFlow
}
