/* Stand-in for outside library code: a pair of values tagged with a type. Collecting it collects the
 * flow held first. */
package collectors

import flows.FlowSink
import flows.SharedFlow

class FlowCollector(@JvmField val type: Int, @JvmField val first: Any?, @JvmField val second: Any?) {
    /** The owner is kept second and the target first; the flag is not used. */
    constructor(owner: Any?, target: Any?, type: Int, flag: Boolean) : this(type, target, owner)

    suspend fun collect(sink: FlowSink) = (first as SharedFlow).collect(sink)
}
