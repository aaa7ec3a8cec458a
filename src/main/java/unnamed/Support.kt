/* The classes the helpers use: channels, flows and locks are kotlinx-coroutines', cameras Android's. */
@file:OptIn(ExperimentalCoroutinesApi::class)

package unnamed

import android.app.Activity
import android.content.SharedPreferences
import android.hardware.camera2.*
import org.json.JSONArray
import java.io.*
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.Consumer
import kotlin.coroutines.*
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.*
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.selects.SelectClause1
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex

/**
 * A suspending step from one value to another; several classes below implement it, some switching
 * on a kind value and calling error(kind) for any value they do not handle.
 */
typealias SuspendTransform = suspend (Any?) -> Any?

open class SendFailure
/**
 * Carries the cause the channel reports when a send fails because the channel is closed.
 */
class SendClosed(val cause: Throwable?) : SendFailure()
/**
 * The tests expect this to hold Unit after a delivered value and a SendClosed once the channel is
 * closed.
 */
data class SendResult(val holder: Any?)

/**
 * Unlimited by default, so send never suspends for lack of capacity.
 */
class MessageChannel(val delegate: Channel<Any?> = Channel(Channel.UNLIMITED)) {
    /**
     * Maps the ChannelResult to Unit, SendClosed or SendFailure; for a channel closed without a
     * cause, the queue test expects the reported cause to be a ClosedSendChannelException.
     */
    fun trySend(value: Any?): Any = delegate.trySend(value).let {
        if (it.isSuccess) Unit else if (it.isClosed) SendClosed(it.exceptionOrNull()) else SendFailure()
    }
    suspend fun send(value: Any?) = delegate.send(value)
    suspend fun receive() = delegate.receive()
    fun close(cause: Throwable? = null) = delegate.close(cause)
    fun onReceive() = delegate.onReceive
}

/**
 * MessageActor's ScopedTask path (kind 14) decrements this once for each message it handles.
 */
class Counter { val count = AtomicInteger() }
class MessageActor(val scope: CoroutineScope, val attachment: Any?, val consumer: suspend (Any?) -> Unit = {}) { val channel = MessageChannel() }

/**
 * The launched coroutine closes the channel with null when block returns normally, or with the
 * exception it threw, so receivers see either the end of the stream or the failure.
 */
class ProducerJob(val context: CoroutineContext, val channel: MessageChannel) {
    fun start(mode: CoroutineStart, receiver: Any?, block: suspend (Any?) -> Any?) =
        CoroutineScope(context).launch(start = mode) { channel.close(runCatching { block(receiver) }.exceptionOrNull()) }
}

class ChannelBackedFlow(val upstream: Flow<Any?>, val capacity: Int = -3, val overflow: BufferOverflow = BufferOverflow.SUSPEND, val context: CoroutineContext = EmptyCoroutineContext)

object ChannelFactory {
    fun create(capacity: Int, overflow: BufferOverflow, onUndelivered: ((Any?) -> Unit)?, mask: Int) = MessageChannel(Channel(capacity, overflow, onUndelivered))
}

/**
 * emitAll on a ReceiveChannel consumes it, so the channel is cancelled when collection ends.
 */
object ChannelEmission { suspend fun emitAll(emitter: FlowCollector<Any?>, producer: ProducerJob, consume: Boolean) = emitter.emitAll(producer.channel.delegate) }

object ProducerSupport {
    /**
     * The finally block runs block both after the channel closes and when the waiting coroutine is
     * cancelled; the layout test relies on this to remove its listener.
     */
    suspend fun awaitClose(producer: ProducerJob, block: () -> Unit) =
        try { suspendCancellableCoroutine { producer.channel.delegate.invokeOnClose { _ -> it.resume(Unit) } } } finally { block() }
}

/**
 * Every emit rethrows the stored error, so the first value ends collection.
 */
class ThrowingEmitter(val error: Throwable) : FlowCollector<Any?> { override suspend fun emit(value: Any?) = throw error }

class ScopedTask(val target: Any?, val item: Any?, capture: Any?, val kind: Int) : SuspendTransform {
    constructor(target: Any?, capture: Any?, kind: Int) : this(target, null, capture, kind)
    override suspend fun invoke(receiver: Any?): Any? = when (kind) {
        // Kind 4 forwards each upstream value into the producer's channel and suspends whenever
        // that channel is full.
        4 -> (target as ChannelBackedFlow).upstream.collect { (receiver as ProducerJob).channel.send(it) }
        13 -> (target as PruningProcessingQueue).process(item)
        14 -> (target as MessageActor).run {
            // The consumer runs at least once, and the loop stops when the decrement reaches zero;
            // with a count of 2, two messages are handled before it returns.
            do consumer(channel.receive()) while ((attachment as Counter).count.decrementAndGet() != 0)
        }
        else -> error(kind)
    }
}

class FlowPredicate(arity: Int, capture: Any?, val kind: Int) : SuspendTransform {
    override suspend fun invoke(value: Any?): Any? = when (kind) {
        // Returns true for every state except FinalState.
        3 -> value !is FinalState
        5 -> value != SharingCommand.START
        else -> error(kind)
    }
}

class FlowStep(val target: Any?, capture: Any?, val kind: Int) : SuspendTransform {
    override suspend fun invoke(value: Any?): Any? = when (kind) {
        // With a target version of 3, a LoadedState at version 2 or 3 gives true; version 4, or
        // any other state, gives false.
        4 -> value is LoadedState && value.version <= (target as LoadedState).version
        // The value is appended first, so prune sees the whole backlog, including the new value,
        // and may remove any entry.
        9 -> (target as PruningProcessingQueue).run { pending.addLast(value); prune(pending) }
        else -> error(kind)
    }
}

/**
 * The cast fails for any count that is not an Int.
 */
class CountPredicate(arity: Int, capture: Any?, kind: Int) : suspend (Any?) -> Boolean { override suspend fun invoke(count: Any?) = count as Int > 0 }
/**
 * Returns result unchanged and clears the holder as a side effect.
 */
class DeferredStep(val holder: ValueHolder, capture: Any?, kind: Int) : SuspendTransform { override suspend fun invoke(result: Any?): Any? = result.also { holder.value = null } }

class CompositeHandler(val kind: Int, val first: Any?, val second: Any?) : Flow<Any?> {
    /**
     * Builds the operator chosen by kind and collects it into collector; which of first and second
     * is the upstream depends on kind.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) {
        val step = second as? SuspendTransform
        when (kind) {
            // Kind 22 uses second as upstream and runs first, with the collector as receiver,
            // before the first element.
            22 -> (second as Flow<Any?>).onStart { (first as SuspendTransform)(this) }
            25 -> (first as Flow<Any?>).takeWhile { step!!(it) as Boolean }
            24 -> (first as Flow<Any?>).dropWhile { step!!(it) as Boolean }
            // Kind 21 passes the completion cause to step, which is null after a normal end.
            21 -> (first as Flow<Any?>).onCompletion { step!!(it) }
            else -> error(kind)
        }.collect(collector)
    }
    /**
     * Treats first as a plain callback; the reports test builds the handler with kind 0, so it is
     * used only through this method.
     */
    fun accept(values: Any?) = (first as (Any?) -> Unit)(values)
}

class MappedFlow(kind: Int, val upstream: Flow<Any?>) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) = upstream.collect {
        // A failed state rethrows its error and ends collection; any state other than loaded or
        // failed fails the cast on the next line.
        if (it is FailedState) throw it.error
        collector.emit((it as LoadedState).value)
    }
}

/**
 * transformLatest cancels an unfinished transform when a newer value arrives; flowOn runs the
 * upstream and the transform in context, and buffer sits between that and the collector.
 */
class BufferedTransformFlow(transform: suspend (FlowCollector<Any?>, Any?) -> Unit, upstream: Flow<Any?>, context: CoroutineContext, capacity: Int, overflow: BufferOverflow) :
    Flow<Any?> by upstream.transformLatest({ transform(this, it) }).flowOn(context).buffer(capacity, overflow)

// Any policy but eagerly and lazily shares while there are subscribers, with these delays.
class SharingPolicy(val stopTimeout: Long = 0, val replayExpiration: Long = Long.MAX_VALUE)
object SharingPolicies {
    val eagerly = SharingPolicy()
    val lazily = SharingPolicy()
}

class PolicyCommandTask(val policy: SharingPolicy, capture: Any?) : suspend (FlowCollector<Any?>, Any?) -> Unit {
    override suspend fun invoke(emitter: FlowCollector<Any?>, count: Any?) {
        // Any positive subscriber count emits START at once.
        if (count as Int > 0) return emitter.emit(SharingCommand.START)
        // With SharingPolicy(0, 0) there is no wait and no STOP, and the reset is emitted at once;
        // with the default replayExpiration, the wait after STOP is effectively endless.
        delay(policy.stopTimeout)
        if (policy.replayExpiration > 0) {
            emitter.emit(SharingCommand.STOP)
            delay(policy.replayExpiration)
        }
        emitter.emit(SharingCommand.STOP_AND_RESET_REPLAY_CACHE)
    }
}

class LatestTransform(val action: suspend (SharingCommand) -> Unit, capture: Any?) : suspend (FlowCollector<Any?>, Any?) -> Unit {
    /**
     * Each command must be a SharingCommand, or the cast fails.
     */
    override suspend fun invoke(emitter: FlowCollector<Any?>, command: Any?) = action(command as SharingCommand)
}

// Indices count the values emitted; the replay cache holds the last bufferSize of them.
class SharedBuffer(val flow: MutableSharedFlow<Any?>) : FlowCollector<Any?> {
    /**
     * Incremented only after flow.emit returns, so an emit that is suspended or fails is not
     * counted.
     */
    private var emitted = 0L
    val bufferSize get() = flow.replayCache.size
    val queueSize = 0
    val collectorIndex get() = head()
    /**
     * With 5 values emitted and a replay cache of 1, the head is 4, the index of the oldest value
     * still cached.
     */
    fun head() = emitted - bufferSize
    fun subscriptionCount() = flow.subscriptionCount
    override suspend fun emit(value: Any?) = flow.emit(value).also { emitted++ }
    fun updateIndices(replayIndex: Long, minCollectorIndex: Long, bufferEnd: Long, queueEnd: Long) {
        // Clears the replay cache only once replayIndex reaches the emitted count, when no cached
        // value is left to replay.
        if (replayIndex >= emitted) flow.resetReplayCache()
    }
}

/**
 * SelectBuilder.state holds this until a select finishes.
 */
object SelectPendingState

class SelectBuilder(context: CoroutineContext) {
    private val clauses = mutableListOf<Pair<SelectClause1<Any?>, SuspendTransform>>()
    private var state: Any = SelectPendingState
    fun register(clause: SelectClause1<Any?>, step: SuspendTransform) { clauses += clause to step }
    /**
     * Whichever clause becomes ready first wins, and only its step runs; a null result is stored
     * as Unit because state is a non-null Any.
     */
    suspend fun selectSuspending() = select { clauses.forEach { (clause, step) -> clause { step(it) } } }.also { state = it ?: Unit }
    suspend fun selectFast() = selectSuspending()
    /**
     * Returns SelectPendingState before any select finishes, and the last result after that.
     */
    companion object STATE { fun get(select: SelectBuilder) = select.state }
}

class ValueHolder { var value: Any? = null }

/**
 * FlowStep kind 9 fills and prunes pending, and ScopedTask kind 13 passes single items to process.
 */
class PruningProcessingQueue(val prune: (ArrayDeque<Any?>) -> Unit, val process: suspend (Any?) -> Unit) {
    val input = MessageChannel()
    val pending = ArrayDeque<Any?>()
    /**
     * After this, trySend on input reports SendClosed carrying this failure as its cause.
     */
    companion object { fun finish(queue: PruningProcessingQueue, failure: Throwable?) = queue.input.close(failure) }
}

/**
 * After a drain the lock must be free and pending empty, as the channels test checks.
 */
class RequestQueueOwner { val lock = Mutex(); val pending = ConcurrentLinkedQueue<Any?>() }

fun interface DiagnosticsRunner { suspend fun run(request: DiagnosticRequest): Any? }

data class DiagnosticRequest(val name: String)
class ReportedException(val summary: String, val details: String, val hint: String) : Exception(summary)

class LayoutInfoSource(val backend: LayoutBackend)

class LayoutBackend {
    val listeners = mutableSetOf<Consumer<Any?>>()
    /**
     * The consumer is registered and then called once with the current window bounds through
     * executor; with DirectExecutor, that happens before addListener returns.
     */
    fun addListener(activity: Activity, executor: Executor, consumer: Consumer<Any?>) {
        listeners += consumer
        executor.execute { consumer.accept(activity.windowManager.currentWindowMetrics.bounds) }
    }
    fun removeListener(consumer: Consumer<Any?>) { listeners -= consumer }
}

/**
 * Runs each command synchronously on the calling thread.
 */
class DirectExecutor : Executor { override fun execute(command: Runnable) = command.run() }
/**
 * The trySend result is discarded, so a value offered after the channel closes is dropped instead
 * of throwing.
 */
class ConsumerAdapter(arity: Int, val producer: ProducerJob) : Consumer<Any?> { override fun accept(value: Any?) { producer.channel.trySend(value) } }
/**
 * Removes the same consumer instance that addListener registered.
 */
class ListenerRemoval(val source: LayoutInfoSource, val consumer: Consumer<Any?>) : () -> Unit { override fun invoke() = source.backend.removeListener(consumer) }

sealed class StoreState
data class LoadedState(val value: Any?, val version: Int) : StoreState()
object UninitializedState : StoreState()
class FailedState(val error: Throwable) : StoreState()
object FinalState : StoreState()
class ReadOnlyState(val version: Int) : StoreState()

class InMemoryState {
    /**
     * Starts uninitialized so the first read goes to the file.
     */
    val flow = MutableStateFlow<StoreState>(UninitializedState)
    fun currentState() = flow.value
}

class UpdateMessage(val transform: SuspendTransform, val ack: CompletableDeferred<Any?>, val lastState: StoreState, val context: CoroutineContext)

// Keeps its value serialized in file. When scope ends the state becomes FinalState and writes stop.
class BackingStore(val file: File, val empty: Any?, val scope: CoroutineScope) {
    val inMemoryState = InMemoryState()
    val collectors = AtomicInteger()
    /**
     * Routes each UpdateMessage taken from its channel to update; ScopedTask kind 14 decrements
     * the Counter attachment.
     */
    val writeActor = MessageActor(scope, Counter()) { update(it as UpdateMessage) }

    init {
        // Runs when the scope's job completes normally, fails or is cancelled, and closes the
        // actor with that cause so later edits fail.
        scope.coroutineContext.job.invokeOnCompletion {
            inMemoryState.flow.value = FinalState
            writeActor.channel.close(it)
        }
    }

    fun data() = flow { readData(this@BackingStore, this) }

    /**
     * No failure escapes: each one completes ack exceptionally, so the caller waiting on ack sees
     * it and the actor keeps running.
     */
    private suspend fun update(message: UpdateMessage) = try {
        // Kind 2 reads the file only when nothing usable is cached yet.
        val state = StoreTask(this, null, 2)(null)
        if (state is FailedState) throw state.error
        // FinalState passes the check above and fails this cast, and the resulting exception goes
        // to ack.
        state as LoadedState
        val value = withContext(message.context) { message.transform(state.value) }
        // The write happens before the new state is published, so a failed write leaves the value
        // and version unchanged; the value must be Serializable.
        ObjectOutputStream(file.outputStream()).use { it.writeObject(value) }
        // Each successful update adds one to the version, for example 1 becomes 2.
        inMemoryState.flow.value = LoadedState(value, state.version + 1)
        message.ack.complete(value)
    } catch (e: Throwable) {
        message.ack.completeExceptionally(e)
    }
}

class StoreTask(val store: BackingStore, capture: Any?, val kind: Int) : SuspendTransform {
    override suspend fun invoke(receiver: Any?): Any? = when (kind) {
        // Kind 0 counts active collectors, and StoreCompletionTask undoes the count.
        0 -> store.collectors.incrementAndGet()
        // Loaded and final states are returned as they are; any other state triggers a fresh read,
        // so a failed read is retried on the next call. A missing file gives the empty value at
        // version 0, and an unreadable file gives a FailedState. Either result is published.
        2 -> store.inMemoryState.currentState().takeIf { it is LoadedState || it is FinalState } ?: runCatching {
            LoadedState(if (store.file.exists()) ObjectInputStream(store.file.inputStream()).use { it.readObject() } else store.empty, 0)
        }.getOrElse(::FailedState).also { store.inMemoryState.flow.value = it }
        else -> error(kind)
    }
}

class StoreCompletionTask(val store: BackingStore, capture: Any?) : SuspendTransform { override suspend fun invoke(cause: Any?): Any? = store.collectors.decrementAndGet() }

/**
 * As a data class it compares by name, so a key still matches after the map has been deserialized.
 */
data class PreferenceKey(val name: String) : Serializable
/**
 * Serializable so the whole snapshot can be written with ObjectOutputStream; get gives null for an
 * absent key.
 */
class PreferenceSnapshot(val map: Map<PreferenceKey, Any?>) : Serializable { operator fun get(key: PreferenceKey) = map[key] }
class PreferenceRepository(file: File, scope: CoroutineScope) { val store = BackingStore(file, PreferenceSnapshot(emptyMap()), scope) }

class EditTask(val key: PreferenceKey, val value: Any?, capture: Any?, kind: Int) : SuspendTransform {
    /**
     * Builds a new map, so the old snapshot is never changed; a null value removes the key.
     */
    override suspend fun invoke(snapshot: Any?): Any? =
        PreferenceSnapshot((snapshot as PreferenceSnapshot).map.toMutableMap().apply { if (value == null) remove(key) else put(key, value) })
}

object PreferenceEdits { suspend fun edit(store: BackingStore, task: SuspendTransform) = updateData(store, task, store.scope) }

class ValueStore(val preferences: SharedPreferences, val listEncoder: ListEncoder = ListEncoder()) {
    /**
     * apply() updates the in-memory preferences at once and writes them to disk asynchronously.
     */
    companion object { fun putString(store: ValueStore, key: String, value: String) = store.preferences.edit().putString(key, value).apply() }
}

/**
 * For example, the list 1, "a" becomes the text [1,"a"].
 */
class ListEncoder { fun encode(values: List<*>) = JSONArray(values).toString() }

class ActiveCamera(val device: CameraDevice) {
    private val closed = CompletableDeferred<Unit>()
    /**
     * The device closes before the deferred completes, so awaitClosed is true only after close has
     * run.
     */
    fun close() = device.close().also { closed.complete(Unit) }
    // False when the camera is not closed within a second.
    suspend fun awaitClosed() = withTimeoutOrNull(1000) { closed.await() } != null
}

class CloseAllRequest { val completion = CompletableDeferred<Any?>() }
class CameraThreads { val closeSignal = CompletableDeferred<Any?>() }
class CameraThreading { val threads = CameraThreads() }

class CameraRuntime(scope: CoroutineScope, consumer: suspend (Any?) -> Unit) {
    val threading = CameraThreading()
    /**
     * The launched loop hands each request to consumer in the order received, and ends when the
     * channel is closed.
     */
    val requests = MessageActor(scope, null, consumer).also { scope.launch { for (request in it.channel.delegate) consumer(request) } }
}

class Camera2Backend(scope: CoroutineScope) {
    val lock = Any()
    var activeCameras = listOf<ActiveCamera>()
    /**
     * The list is swapped for an empty one under the lock and the cameras are closed outside it;
     * cameras opened meanwhile go into the new list.
     */
    val cameraRuntime = CameraRuntime(scope) { request ->
        synchronized(lock) { activeCameras.also { activeCameras = emptyList() } }.forEach { it.close() }
        (request as CloseAllRequest).completion.complete(Unit)
    }
}

enum class ErrorKind { CAMERA2_EXCEPTION }
data class ErrorCode(val value: Int)
class CameraErrorEvent(kind: ErrorKind, val code: ErrorCode, cause: Throwable?, mask: Int)

class CameraStateCallback(val backend: Camera2Backend) : CameraDevice.StateCallback() {
    val errors = mutableListOf<CameraErrorEvent>()
    /**
     * Uses the same lock as the close-all path, so an opened camera is never lost during the swap.
     */
    override fun onOpened(device: CameraDevice) = synchronized(backend.lock) { backend.activeCameras += ActiveCamera(device) }
    override fun onDisconnected(device: CameraDevice) = device.close()
    override fun onError(device: CameraDevice, error: Int) = device.close()
    fun report(device: CameraDevice?, event: CameraErrorEvent) { errors += event }
}

open class CameraOpenHandler(val manager: CameraManager) {
    /**
     * With a null handler, Android delivers callbacks on the calling thread's Looper.
     */
    open fun open(id: String, callback: CameraDevice.StateCallback) = manager.openCamera(id, callback, null)
}

class CameraOpener(val handler: CameraOpenHandler)
object CameraIds { fun describe(id: String) = "camera $id" }
/**
 * Returns the reason of a CameraAccessException, for example 2 for CameraAccessException(2), and 0
 * for any other throwable.
 */
object CameraErrors { fun codeOf(e: Throwable) = (e as? CameraAccessException)?.reason ?: 0 }

class CameraRequestFlow(requests: Flow<Any?>) : Flow<Any?> by requests

fun interface RequestTarget { fun submit(label: String, request: Any?) }

class RequestCollector(kind: Int, val label: String, val target: RequestTarget) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = target.submit(label, value)
}

class CameraController(val session: CaptureSession) { companion object { fun sessionOf(controller: CameraController) = controller.session } }
data class RequestTemplate(val value: Int)
data class ParameterSet(val name: String)
class FlagHolder(var value: Boolean = true)

class PresenceSource(val manager: CameraManager, val scope: CoroutineScope) {
    /**
     * While this is false, the camera test expects new camera lists to be ignored.
     */
    val monitoring = AtomicBoolean(true)
    var cameras: List<*> = emptyList<Any?>()
    fun updateCameras(cameras: List<*>, mask: Any?) { this.cameras = cameras }
    /**
     * The update runs later, in a launched coroutine, so cameras is unchanged when refresh
     * returns.
     */
    fun refresh() = scope.launch { updateCameras(manager.cameraIdList.toList(), null) }
}
