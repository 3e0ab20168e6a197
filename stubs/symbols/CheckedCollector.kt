/* Stand-in for outside library code: a sink that passes values on only until it is released. */
package symbols

import flows.FlowSink
import kotlin.coroutines.CoroutineContext

class CheckedCollector(@JvmField val collector: FlowSink, @JvmField val context: CoroutineContext) : FlowSink {
    @Volatile
    @JvmField
    var released = false

    override suspend fun emit(value: Any?) {
        check(!released) { "Flow collector used after its collect call ended" }
        collector.emit(value)
    }

    fun release() {
        released = true
    }
}
