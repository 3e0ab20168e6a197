/*
 * Checks what TaskWrapper does for each constructor and type number. The tests cover state rules,
 * content-info building, flow collection, emit and asStateFlow forwarding, the guarded toast, a
 * one-way binder call and the payload each constructor picks. run drives a suspend block to
 * completion on the calling thread, and Recorder keeps emitted values in order.
 */
package app.location

import android.content.ClipData
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.view.ContentInfo
import android.widget.CheckBox
import android.widget.CompoundButton
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import accessibility.NodeProvider
import app.home.ToggleCheckListener
import clients.ParcelClient
import clients.ParcelService
import collectors.FlowCollector
import delivery.HandlerExecutor
import flows.FlowSink
import flows.SharedFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import runtime.UnmatchedStateException
import store.ErrorState
import store.IdleState
import store.InitialState
import store.State
import store.StateFlow
import store.ValueState
import suspending.UpdateContinuation
import symbols.CheckedCollector
import tasks.TaskCompletionSource
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

@RunWith(RobolectricTestRunner::class)
class TaskWrapperTest {

    /**
     * Works only for blocks that finish without suspending; otherwise result is still null and the
     * !! throws.
     */
    private fun <T> run(block: suspend () -> T): T {
        var result: Result<T>? = null
        block.startCoroutine(Continuation(EmptyCoroutineContext) { result = it })
        return result!!.getOrThrow()
    }

    private class Recorder : FlowSink {
        val values = ArrayList<Any?>()
        override suspend fun emit(value: Any?) {
            values.add(value)
        }
    }

    @Test
    fun stateRules() {
        val wrapper = TaskWrapper(18)
        assertSame(InitialState.instance, wrapper.getState())
        wrapper.setState(IdleState(1))
        wrapper.setState(ValueState(2, "a"))
        // Trace: IdleState(1) is taken and ValueState(2, "a") is taken. ValueState(2, "b"), with
        // the same number, is dropped, and ValueState(3, "c") then replaces "a".
        wrapper.setState(ValueState(2, "b"))
        assertEquals("a", (wrapper.getState() as ValueState).value)
        wrapper.setState(ValueState(3, "c"))
        assertEquals("c", (wrapper.getState() as ValueState).value)
        val error = ErrorState(4, IllegalStateException())
        wrapper.setState(error)
        // Once an ErrorState is set, a later ValueState, even one with a higher number, leaves it
        // in place.
        wrapper.setState(ValueState(9, "d"))
        assertSame(error, wrapper.getState())

        // A holder whose current state is a plain State subclass cannot be advanced, so setState
        // throws UnmatchedStateException.
        val other = TaskWrapper(18, flows.StateHolder(object : State(1) {}))
        try {
            other.setState(ValueState(2, "x"))
            fail()
        } catch (expected: UnmatchedStateException) {
        }
    }

    @Test
    fun contentInfoBuilderAndWrapper() {
        val clip = ClipData.newPlainText("nota", "hola")
        // The clip-and-source constructor acts as a builder, and build() yields a wrapper of type
        // 9 carrying what was set.
        val builder = TaskWrapper(clip, ContentInfo.SOURCE_CLIPBOARD)
        val extras = Bundle().apply { putString("k", "v") }
        builder.setFlags(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT)
        builder.setLinkUri(Uri.parse("https://example.com/a"))
        builder.setExtras(extras)
        val built = builder.build().wrapper as TaskWrapper
        assertEquals(9, built.type)
        assertSame(clip, built.getClip())
        assertEquals(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT, built.getFlags())
        assertEquals(ContentInfo.SOURCE_CLIPBOARD, built.getSource())
        assertEquals("v", built.getContentInfo().extras!!.getString("k"))
        // toString wraps getContentInfo's own string in ContentInfoCompat{...}.
        assertEquals("ContentInfoCompat{" + built.getContentInfo() + "}", built.toString())
    }

    @Test
    fun collectRunsTheBlockOnACheckedCollectorAndReleasesIt() {
        var used: CheckedCollector? = null
        val upstream = TaskWrapper { sink: FlowSink ->
            used = sink as CheckedCollector
            sink.emit(1)
            sink.emit(2)
        }
        val recorder = Recorder()
        run { upstream.collect(recorder) }
        assertEquals(listOf<Any?>(1, 2), recorder.values)
        // After collect returns, the checked collector is released, and a later emit on it throws
        // IllegalStateException.
        assertTrue(used!!.released)
        try {
            run { used!!.emit(3) }
            fail()
        } catch (expected: IllegalStateException) {
        }

        // A block that throws still leaves its collector released, and the exception reaches the
        // caller unchanged.
        val failing = TaskWrapper { sink: FlowSink ->
            used = sink as CheckedCollector
            throw IllegalArgumentException("x")
        }
        try {
            run { failing.collect(Recorder()) }
            fail()
        } catch (expected: IllegalArgumentException) {
        }
        assertTrue(used!!.released)

        // Type 17 around a FlowCollector forwards the upstream values 1 and 2 unchanged.
        val wrapped = TaskWrapper(17, FlowCollector(17, upstream, null))
        val downstream = Recorder()
        run { wrapped.collect(downstream) }
        assertEquals(listOf<Any?>(1, 2), downstream.values)
    }

    @Test
    fun emitAndAsStateFlowHandOnToThePayload() {
        val continuation = object : UpdateContinuation {}
        val flow = object : StateFlow, SharedFlow {
            var transform: (suspend (Any?) -> Any?)? = null
            override fun emit(transform: suspend (Any?) -> Any?, continuation: UpdateContinuation): Any? {
                this.transform = transform
                return continuation
            }
            override fun asStateFlow(): SharedFlow = this
            override suspend fun collect(collector: FlowSink) {}
        }
        val wrapper = TaskWrapper(5, flow)
        // emit hands both the transform and the continuation to the payload flow and returns its
        // result, which is the continuation here.
        assertSame(continuation, wrapper.emit({ value -> (value as Int) + 1 }, continuation))
        // The stored transform is the one passed in, so 4 becomes 5.
        assertEquals(5, run { flow.transform!!(4) })
        assertSame(flow, wrapper.asStateFlow())
    }

    @Test
    fun showToastOnlyWhileTheFragmentIsAdded() {
        val fragment = Fragment()
        // The fragment is not yet added to an activity, so no toast is shown.
        TaskWrapper(2, fragment).showToast("fuera")
        assertNull(ShadowToast.getTextOfLatestToast())
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // commitNow attaches the fragment at once, so the next toast appears.
        activity.supportFragmentManager.beginTransaction().add(fragment, "f").commitNow()
        TaskWrapper(2, fragment).showToast("dentro")
        assertEquals("dentro", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun requestCurrentLocationType14SendsAOneWayParcelAndCompletes() {
        var seen: IntArray? = null
        val remote = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                // Rejects the call unless the parcel starts with the expected interface token.
                data.enforceInterface("servicio.Prueba")
                seen = intArrayOf(code, flags, data.readInt(), data.readInt())
                return true
            }
        }
        val source = TaskCompletionSource()
        val payload = common.Parcelable { dest, _ -> dest.writeInt(42) }
        TaskWrapper(14, payload).requestCurrentLocation(ParcelClient(ParcelService("servicio.Prueba", remote)), source)
        // Expects transaction code 1 and the one-way flag, then an int 1 followed by the payload's
        // 42.
        assertEquals(listOf(1, IBinder.FLAG_ONEWAY, 1, 42), seen!!.toList())
        // A one-way call gets no reply, yet the source still completes successfully with a null
        // result.
        assertTrue(source.task.isSuccessful())
        assertNull(source.task.getResult())
    }

    @Test
    fun constructorsPickTheirPayloads() {
        // Each constructor or type number picks its own payload. A Handler gives a
        // HandlerExecutor, type 3 a HashSet but type 7 not, type 10 a NodeProvider linked back to
        // its wrapper, and type 16 an AtomicInteger at zero.
        assertTrue(TaskWrapper(Handler(Looper.getMainLooper())).payload is HandlerExecutor)
        assertFalse(TaskWrapper(7).payload is HashSet<*>)
        assertSame(TaskWrapper(10).let { (it.payload as NodeProvider).wrapper === it }, true)
        assertEquals(0, (TaskWrapper(16).payload as AtomicInteger).get())
        // A Boolean true gives an AtomicBoolean holding true, while false gives type 20.
        assertTrue((TaskWrapper(true).payload as AtomicBoolean).get())
        assertEquals(20, TaskWrapper(false).type)
        assertTrue(TaskWrapper(3).payload is HashSet<*>)
    }

    @Test
    fun toggleCheckListenerForwardsToItsTarget() {
        val box = CheckBox(RuntimeEnvironment.getApplication())
        var got: Boolean? = null
        // The wrapper passes the new checked state on to its target listener.
        box.setOnCheckedChangeListener(ToggleCheckListener(1, CompoundButton.OnCheckedChangeListener { _, checked -> got = checked }))
        box.isChecked = true
        assertEquals(true, got)
        // With a null target the change is dropped, so got keeps its earlier true.
        box.setOnCheckedChangeListener(ToggleCheckListener(1, null))
        box.isChecked = false
        assertEquals(true, got)
    }
}
