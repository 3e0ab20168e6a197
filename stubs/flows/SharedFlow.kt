/* Stand-in for outside library code: a flow that can be collected. */
package flows

interface SharedFlow {
    suspend fun collect(collector: FlowSink)
}
