/* Stand-in for outside library code: where a flow's values go. */
package flows

interface FlowSink {
    suspend fun emit(value: Any?)
}
