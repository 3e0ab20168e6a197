/*
 * TaskWrapper pairs an integer type code with an untyped payload, and nearly every method casts
 * that payload to the one kind its type code implies. The constructors choose the type and payload
 * together, so callers must invoke only the methods that match how the instance was built. Uses
 * include posting network responses through a handler executor, asking a location service for a
 * single current location, keeping a versioned state in an atomically updated holder, wrapping
 * content-info objects and builders, and collecting flows. In the location path, the
 * current-location request, the single-update listener it registers, a type-27 completion listener
 * and the type-25 location-result handling all complete the same caller-supplied
 * TaskCompletionSource.
 */
package app.location

import accessibility.Callback
import accessibility.NodeProvider
import actions.PostDeliveryAction
import android.content.ClipData
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.os.RemoteException
import android.view.ContentInfo
import android.widget.Toast
import clients.ParcelClient
import clients.ParcelService
import collectors.FlowCollector
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import common.Parcelable
import common.Preconditions
import compat.ContentInfoApi
import content.Builder
import content.ContentInfoHolder
import content.ContentSource
import currentlocation.LocationRequestBuilder
import currentlocation.LocationRequestInternal
import delivery.DeliveryTask
import delivery.HandlerExecutor
import delivery.NetworkResponse
import features.Feature
import flows.FlowSink
import flows.SharedFlow
import flows.StateHolder
import fused.CurrentLocationCallback
import fused.ListenerEntry
import fused.ListenerParams
import fused.LocationService
import fused.LocationServiceProxy
import fused.ParcelWriter
import fused.RequestParams
import fused.ResultListener
import fused.StatusCallback
import fused.UpdateRequest
import handlers.MessageCallback
import listeners.ListenerHolder
import listeners.LocationRequestKey
import requests.NetworkRequest
import runtime.UnmatchedStateException
import store.ErrorState
import store.FlowCollectorAdapter
import store.IdleState
import store.InitialState
import store.State
import store.StateFlow
import store.ValueState
import suspending.UpdateContinuation
import symbols.CheckedCollector
import symbols.NullMarker
import tasks.CompletionListenerEntry
import tasks.Task
import tasks.TaskCompletable
import tasks.TaskCompletionSource
import tasks.TaskExecutors
import transforms.TransformBlock
import androidx.fragment.app.Fragment
import java.util.Objects
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext

/** Multi-purpose wrapper whose behaviour depends on [type]. */
class TaskWrapper : Builder, ContentSource, SharedFlow, StateFlow, TaskCompletable {
    /**
     * Only requestCurrentLocation, toString, collect and onLocationResult branch on this code;
     * every other method casts payload directly, so a mismatched type fails with
     * ClassCastException.
     */
    @JvmField
    val type: Int

    /**
     * Set by each constructor, and left null by the (Int, Boolean) one, which assigns only type.
     */
    @JvmField
    var payload: Any? = null

    constructor(type: Int, payload: Any?) {
        this.type = type
        this.payload = payload
    }

    constructor(type: Int, flag: Boolean) {
        this.type = type
    }

    constructor(type: Int) {
        this.type = type
        // Default payloads per code: 7 gets a plain object, 10 a NodeProvider, 16 a counter at
        // zero, 18 a StateHolder at the initial state (read by getState and setState), and every
        // other code an empty HashSet.
        when (type) {
            7 -> {
                payload = Any()
                Handler(Looper.getMainLooper(), MessageCallback(this))
            }
            10 -> {
                payload = NodeProvider(this)
            }
            16 -> {
                payload = AtomicInteger(0)
            }
            18 -> {
                payload = StateHolder(InitialState.instance)
            }
            else -> {
                payload = HashSet<Any?>()
            }
        }
    }

    /**
     * Type 1 is the only shape deliverResponse can use, because it casts payload to
     * HandlerExecutor.
     */
    constructor(handler: Handler) {
        this.type = 1
        this.payload = HandlerExecutor(handler, 0)
    }

    /**
     * Type 20 keeps the flag in an AtomicBoolean so it can be read and changed across threads.
     */
    constructor(enabled: Boolean) {
        this.type = 20
        this.payload = AtomicBoolean(enabled)
    }

    /**
     * Type 22 stores a suspending block that collect runs in its default branch.
     */
    constructor(block: suspend (FlowSink) -> Unit) {
        this.type = 22
        this.payload = block
    }

    /**
     * Type 9 wraps a finished ContentInfo read by getClip, getFlags, getSource, getContentInfo and
     * toString.
     */
    constructor(info: ContentInfo) {
        this.type = 9
        this.payload = info
    }

    /**
     * Type 8 holds a platform ContentInfo builder, which build and the three setters mutate.
     */
    constructor(clip: ClipData, source: Int) {
        this.type = 8
        this.payload = ContentInfoApi.createBuilder(clip, source)
    }

    fun onControl(code: Int, flags: Int, data: Bundle?): Boolean {
        return false
    }

    fun createCallback(id: Int): Callback? = null

    fun createListener(id: Int): Callback? = null

    /**
     * The delivered flag is set under the requester's lock, so other code synchronizing on that
     * lock sees it; the marker is added before the delivery task is posted to the handler
     * executor.
     */
    fun deliverResponse(requester: NetworkRequest, response: NetworkResponse?, action: PostDeliveryAction?) {
        synchronized(requester.lock) {
            requester.responseDelivered = true
        }

        requester.addMarker("post-response")
        (payload as HandlerExecutor).execute(DeliveryTask(requester, response, action, 0))
    }

    fun requestCurrentLocation(client: Any?, completion: Any?) {
        // Type 14 sends its optional Parcelable payload in a one-way binder call and completes the
        // task immediately.
        if (type == 14) {
            val parcelClient = client as ParcelClient
            val callback = completion as TaskCompletionSource
            val service = parcelClient.getService() as ParcelService

            val data = payload as Parcelable?
            val parcel = Parcel.obtain()

            parcel.writeInterfaceToken(service.descriptor)
            // A leading 0 or 1 tells the receiver whether serialized data follows, so a null
            // payload writes only the 0.
            if (data == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                data.writeToParcel(parcel, 0)
            }

            try {
                // A one-way call: no reply parcel is passed, and the call does not wait for
                // the remote side.
                service.remote.transact(1, parcel, null, IBinder.FLAG_ONEWAY)
            } finally {
                // Recycling in finally returns the parcel even when transact throws a
                // RemoteException.
                parcel.recycle()
            }

            // The result is set right after sending, without any confirmation from the remote
            // side.
            callback.task.setResult(null)
        } else {
            // Any other type requires a LocationRequestInternal payload and tries three strategies
            // in order, returning after the first one the service supports.
            val requester = completion as TaskCompletionSource
            val locationService = client as LocationService
            val request = payload as LocationRequestInternal

            val callbackFeatures = locationService.getAvailableFeatures()
            if (callbackFeatures != null) {
                // Linear scan for the first feature with the wanted name; feature ends as null
                // when the list has none.
                var index = 0
                var feature: Feature? = null
                while (true) {
                    if (index >= callbackFeatures.size) {
                        feature = null
                        break
                    }
                    feature = callbackFeatures[index]
                    if ("location_updates_with_callback" == feature.name) {
                        break
                    }
                    index++
                }

                // Preferred path: callback-based updates at version 1 or above, e.g. version 0
                // falls through to the next check.
                if (feature != null && feature.getVersion() >= 1L) {
                    val service = locationService.getService() as LocationServiceProxy
                    val callback = CurrentLocationCallback(requester)
                    val input = ListenerParams(4, null, callback, null, null)

                    val data = Parcel.obtain()
                    data.writeInterfaceToken(service.descriptor)
                    ParcelWriter.write(data, request)
                    ParcelWriter.write(data, input)

                    // Transaction code 92 returns a reply whose binder is only queried for the
                    // cancel-token interface; returning here skips both later strategies.
                    val reply = service.transactAndRead(data, 92)
                    val binderInput = reply.readStrongBinder()
                    if (binderInput != null) {
                        binderInput.queryLocalInterface("com.google.android.gms.common.internal.ICancelToken")
                    }

                    reply.recycle()
                    return
                }
            }

            val currentLocationFeatures = locationService.getAvailableFeatures()
            if (currentLocationFeatures != null) {
                var index = 0
                var feature: Feature? = null
                while (true) {
                    if (index >= currentLocationFeatures.size) {
                        feature = null
                        break
                    }
                    feature = currentLocationFeatures[index]
                    if ("get_current_location" == feature.name) {
                        break
                    }
                    index++
                }

                // Second choice: the get_current_location feature at version 2 or above, e.g.
                // version 1 falls through to the listener fallback.
                if (feature != null && feature.getVersion() >= 2L) {
                    val service = locationService.getService() as LocationServiceProxy
                    val callback = CurrentLocationCallback(requester)

                    val data = Parcel.obtain()
                    data.writeInterfaceToken(service.descriptor)
                    ParcelWriter.write(data, request)
                    data.writeStrongBinder(callback)

                    // Unlike code 92, this request carries the callback binder directly instead of
                    // wrapping it in ListenerParams.
                    val reply = service.transactAndRead(data, 87)
                    val binderInput = reply.readStrongBinder()
                    if (binderInput != null) {
                        binderInput.queryLocalInterface("com.google.android.gms.common.internal.ICancelToken")
                    }

                    reply.recycle()
                    return
                }
            }

            // Fall back to a single-update location request registered as a listener.
            val keyHolder = FlowCollector(locationService, requester, 23, false)
            // The key comes from a type-23 collector built on the service and requester;
            // requireNonNull makes a missing key fail before any request is built.
            val listenerHolder = ListenerHolder(keyHolder)
            Objects.requireNonNull(listenerHolder.key as LocationRequestKey)

            // Type-24 collector acting as the location listener; resultSource below tracks only
            // the registration call, not the location itself.
            val listener = FlowCollector(24, listenerHolder, requester)
            val resultSource = TaskCompletionSource()

            // Builds a single-update request copying priority, duration, granularity, maximum age,
            // bypass, throttle behaviour and work source, with a zero minimum interval and waiting
            // for an accurate location.
            val singleUpdateRequestBuilder = LocationRequestBuilder(request.priority, 0L)
            singleUpdateRequestBuilder.minUpdateIntervalMillis = 0L
            val durationMillis = request.durationMillis
            // The message states the rule that the duration must be above zero; a zero or negative
            // duration is checked here before anything is registered.
            Preconditions.checkArgument("durationMillis must be greater than 0", durationMillis > 0L)
            singleUpdateRequestBuilder.durationMillis = durationMillis
            singleUpdateRequestBuilder.setGranularity(request.granularity)
            singleUpdateRequestBuilder.setMaxUpdateAgeMillis(request.maxUpdateAgeMillis)
            singleUpdateRequestBuilder.bypass = request.bypass
            val throttleBehavior = request.throttleBehavior
            // Only 0, 1 and 2 are accepted; e.g. 3 throws IllegalArgumentException with the
            // message "throttle behavior 3 must be a ThrottleBehavior.THROTTLE_* constant".
            val validThrottle = throttleBehavior == 0 || throttleBehavior == 1 || throttleBehavior == 2
            if (!validThrottle) {
                throw IllegalArgumentException(
                    String.format("throttle behavior %d must be a ThrottleBehavior.THROTTLE_* constant", throttleBehavior)
                )
            }
            singleUpdateRequestBuilder.throttleBehavior = throttleBehavior
            singleUpdateRequestBuilder.waitForAccurateLocation = true
            singleUpdateRequestBuilder.workSource = request.workSource

            val singleUpdateRequest: LocationRequest = singleUpdateRequestBuilder.build()

            val listenerKey = listenerHolder.key as LocationRequestKey
            Objects.requireNonNull(listenerKey)

            // Chooses the registration call: true only when the feature list exists and holds
            // location_updates_with_callback at version 1 or higher.
            var hasLocationCallbackFeature = true
            val features = locationService.getAvailableFeatures()
            if (features != null) {
                var index = 0
                var feature: Feature? = null
                while (true) {
                    if (index >= features.size) {
                        feature = null
                        break
                    }
                    feature = features[index]
                    if ("location_updates_with_callback" == feature.name) {
                        break
                    }
                    index++
                }
                if (feature == null || feature.getVersion() < 1L) {
                    hasLocationCallbackFeature = false
                }
            } else {
                hasLocationCallbackFeature = false
            }

            // Holding the listeners map lock keeps lookup, replacement and the registration
            // transaction together with respect to other code locking the same map.
            synchronized(locationService.listeners) {
                val current = locationService.listeners.get(listenerKey) as ListenerEntry?

                if (current != null && !hasLocationCallbackFeature) {
                    throw IllegalStateException()
                }

                // The new entry replaces any previous one; on the callback path the previous entry
                // is passed along in ListenerParams.
                val internalListener = ListenerEntry(listener)
                locationService.listeners.put(listenerKey, internalListener)

                if (hasLocationCallbackFeature) {
                    val service = locationService.getService() as LocationServiceProxy
                    // The tag joins a fixed prefix with the identity hash of the key's listener,
                    // so registrations with different listener objects are told apart.
                    val tag = "GetCurrentLocation@" + System.identityHashCode(listenerKey.listener)

                    val input = ListenerParams(2, current, internalListener, null, tag)
                    val callback = StatusCallback(null, resultSource)

                    val data = Parcel.obtain()
                    data.writeInterfaceToken(service.descriptor)
                    ParcelWriter.write(data, input)
                    ParcelWriter.write(data, singleUpdateRequest)
                    data.writeStrongBinder(callback)

                    // Code 88 sends no reply; the StatusCallback completes resultSource when the
                    // service reports status.
                    service.transactNoReply(data, 88)
                } else {
                    val service = locationService.getService() as LocationServiceProxy
                    // Older path: the request is wrapped in RequestParams with a Long.MAX_VALUE
                    // limit and sent as an UpdateRequest under code 59.
                    val input = RequestParams(
                        singleUpdateRequest,
                        null,
                        false,
                        false,
                        false,
                        false,
                        Long.MAX_VALUE
                    )

                    val listenerInput = ResultListener(resultSource, internalListener)
                    val tag = "GetCurrentLocation@" + System.identityHashCode(listenerKey.listener)

                    val updateRequest = UpdateRequest(1, input, null, internalListener, null, listenerInput, tag)

                    val data = Parcel.obtain()
                    data.writeInterfaceToken(service.descriptor)
                    ParcelWriter.write(data, updateRequest)

                    service.transactNoReply(data, 59)
                }
            }

            // A type-27 wrapper around the requester listens on the main thread; its onComplete
            // forwards a failed registration to the requester, and flushIfComplete covers a task
            // that has already finished.
            val resultTask = resultSource.task
            val completionListener = TaskWrapper(27, requester)
            val executor = TaskExecutors.MAIN_THREAD
            val listenerEntry = CompletionListenerEntry(executor, completionListener)
            resultTask.listeners.add(listenerEntry)
            resultTask.flushIfComplete()
        }
    }

    companion object {
        @Volatile
        @JvmField
        var instance: TaskWrapper? = null

        @JvmField
        var pendingInstance: TaskWrapper? = null
    }

    /**
     * Type 18 only; NullMarker.VALUE is how the holder stores null, so it is turned back into null
     * here.
     */
    fun getState(): State? {
        val holder = payload as StateHolder
        val state = StateHolder.stateUpdater.get(holder)

        return (if (state === NullMarker.VALUE) null else state) as State?
    }

    /**
     * Compare-and-set loop: read the current state, pick the replacement, and retry when
     * updateState reports that another thread changed the holder first.
     */
    fun setState(newState: State) {
        val holder = payload as StateHolder
        var current: Any?
        var next: Any?

        do {
            current = StateHolder.stateUpdater.get(holder)
            next = NullMarker.VALUE
            if (current === next) {
                current = null
            }
            var state = current as State?

            if (state !is IdleState && state != InitialState.instance) {
                if (state !is ValueState) {
                    if (state !is ErrorState) {
                        throw UnmatchedStateException()
                    }
                } else if (newState.version > state.version) {
                    state = newState
                }
            } else {
                state = newState
            }

            // Null is re-encoded as the marker so the compare-and-set matches what the holder
            // actually stores.
            if (current == null) {
                current = NullMarker.VALUE
            }
            if (state != null) {
                next = state
            }
        } while (!holder.updateState(current, next))
    }

    override fun getClip(): ClipData {
        return (payload as ContentInfo).clip
    }

    override fun getFlags(): Int {
        return (payload as ContentInfo).flags
    }

    override fun build(): ContentInfoHolder {
        // The built ContentInfo is wrapped in a new type-9 TaskWrapper so the holder can read it
        // back through the ContentSource methods.
        return ContentInfoHolder(TaskWrapper((payload as ContentInfo.Builder).build()))
    }

    override fun getSource(): Int {
        return (payload as ContentInfo).source
    }

    /**
     * Each setter changes the type-8 builder in place through the compat helper, and build reads
     * the accumulated values.
     */
    override fun setExtras(bundle: Bundle?) {
        ContentInfoApi.setExtras(payload as ContentInfo.Builder, bundle)
    }

    override fun setFlags(flags: Int) {
        ContentInfoApi.setFlags(payload as ContentInfo.Builder, flags)
    }

    override fun setLinkUri(linkUri: Uri?) {
        ContentInfoApi.setLinkUri(payload as ContentInfo.Builder, linkUri)
    }

    /**
     * Only failures are forwarded to the wrapped source; a successful task leaves it unchanged
     * here, and a failed task with no exception throws NullPointerException.
     */
    override fun onComplete(task: Task) {
        if (!task.isSuccessful()) {
            val source = payload as TaskCompletionSource
            val exception = task.getException()
            Objects.requireNonNull(exception)
            source.setException(exception)
        }
    }

    override fun getContentInfo(): ContentInfo {
        return payload as ContentInfo
    }

    /**
     * The fragment must be added before the toast, because requireContext throws when the fragment
     * has no context.
     */
    fun showToast(text: String) {
        val host = payload as Fragment

        // Nothing is shown while the fragment is not added.
        if (!host.isAdded) {
            return
        }

        Toast.makeText(host.requireContext(), text, Toast.LENGTH_LONG).show()
    }

    override fun toString(): String {
        when (type) {
            // Only type 9 prints its ContentInfo; other types use the default object string.
            9 -> return "ContentInfoCompat{" + (payload as ContentInfo) + "}"
            else -> return super.toString()
        }
    }

    override fun emit(transform: suspend (Any?) -> Any?, continuation: UpdateContinuation): Any? {
        // Both flow methods delegate to a StateFlow payload; emit first wraps the transform in a
        // TransformBlock.
        return (payload as StateFlow).emit(TransformBlock(transform, null), continuation)
    }

    override fun asStateFlow(): SharedFlow {
        return (payload as StateFlow).asStateFlow()
    }

    /**
     * Type 17 forwards to a FlowCollector through an adapter, and any other type runs its stored
     * block.
     */
    override suspend fun collect(collector: FlowSink) {
        when (type) {
            17 -> (payload as FlowCollector).collect(FlowCollectorAdapter(0, collector))
            else -> {
                // Runs the stored block against a checked collector and releases it afterwards.
                val safeCollector = CheckedCollector(collector, coroutineContext)
                try {
                    (payload as suspend (FlowSink) -> Unit).invoke(safeCollector)
                } finally {
                    safeCollector.release()
                }
            }
        }
    }

    /**
     * Type 25 completes the caller's source with the last location in the result, e.g. three
     * locations give index 2, or null when the list is empty, then removes the single-update
     * listener.
     */
    fun onLocationResult(collector: FlowCollector) {
        when (type) {
            25 -> {
                val result = payload as LocationResult
                val source = collector.first as TaskCompletionSource
                val locations = result.locations
                var size = locations.size

                val location: Location?
                if (size == 0) {
                    location = null
                } else {
                    size--
                    location = locations[size] as Location?
                }

                source.setResult(location)

                // A RemoteException while removing the listener is swallowed, so the result
                // already set stays in place.
                try {
                    val service = collector.second as LocationService
                    Preconditions.checkNotEmpty("GetCurrentLocation", "Listener type must not be empty")
                    service.removeListener(LocationRequestKey(collector), TaskCompletionSource())
                } catch (_: RemoteException) {
                }
            }

            else -> {
                ((payload as ListenerEntry).holder.second as TaskCompletionSource).setResult(null)
            }
        }
    }
}
