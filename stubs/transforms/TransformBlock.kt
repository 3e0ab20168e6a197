/* Stand-in for outside library code: a state transform handed on as one suspend block. */
package transforms

import kotlin.coroutines.Continuation

class TransformBlock(
    @JvmField val block: suspend (Any?) -> Any?,
    @JvmField val completion: Continuation<Any?>?
) : suspend (Any?) -> Any? {
    override suspend fun invoke(value: Any?): Any? = block(value)
}
