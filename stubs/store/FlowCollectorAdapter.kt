/* Stand-in for outside library code: passes each value on to a downstream sink. */
package store

import flows.FlowSink

class FlowCollectorAdapter(@JvmField val kind: Int, @JvmField val downstream: FlowSink) : FlowSink {
    override suspend fun emit(value: Any?) = downstream.emit(value)
}
