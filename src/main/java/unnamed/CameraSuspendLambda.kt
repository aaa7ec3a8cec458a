/*
 * Suspending helpers for camera backend shutdown and opening, capture request and parameter
 * submission, a data store's read and write paths, policy-driven flow sharing, preference reads
 * and edits, diagnostics reporting, camera presence updates, a one-at-a-time request queue, and
 * listener registration. Most of them hand work to a channel, actor, session or flow and then
 * suspend until a completion signal, an acknowledgement or the end of collection. The functions
 * share no mutable state. Each one receives its collaborators as parameters and shares only the
 * logging tags and the error text.
 */
@file:OptIn(ExperimentalCoroutinesApi::class)

package unnamed

import android.app.Activity
import android.util.Log
import java.util.concurrent.CancellationException
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.*
import kotlinx.coroutines.flow.*

private const val TAG = "CXCP"
private const val PRESENCE_TAG = "PipePresenceSrc"
/**
 * Thrown through error() when the first store read yields an uninitialized or read-only state,
 * which readData treats as impossible.
 */
private const val bugMessage =
    "This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542"

@Suppress("SpellCheckingInspection")
suspend fun shutdownAsync(backend: Camera2Backend) {
    // The lock is held only while reading activeCameras. Each awaitClosed call then suspends
    // outside the lock.
    synchronized(backend.lock) { backend.activeCameras }.forEach {
        Log.d(TAG, "Camera2Backend#shutdownAsync: Awaiting closure from $it")
        if (!it.awaitClosed()) Log.w(TAG, "Failed to await closure from $it!")
    }
    Log.d(TAG, "Camera2Backend#shutdownAsync: Closing all cameras (if any)")
    val runtime = backend.cameraRuntime
    // The close signal completes before the close-all request is queued, and whether or not
    // queuing succeeds.
    runtime.threading.threads.closeSignal.complete(Unit)
    val request = CloseAllRequest()
    val completion = request.completion
    // trySend never suspends. On failure the completion is finished here, so the await below
    // returns instead of waiting forever.
    if (runtime.requests.channel.trySend(request) is SendFailure) {
        Log.e(TAG, "Camera close all request failed!")
        completion.complete(Unit)
    }
    // Wait until the close-all request has been handled
    completion.await()
}
suspend fun sendCameraRequest(actor: MessageActor, label: String, target: RequestTarget) {
    (actor.attachment as CameraRequestFlow).collect(RequestCollector(0, label, target))
}
/**
 * Returns null both when the open succeeds and when an Exception is caught. Failures reach the
 * caller only through the callback report.
 */
suspend fun openCamera(opener: CameraOpener, cameraId: String, callback: CameraStateCallback): Any? {
    try {
        opener.handler.open(cameraId, callback)
    } catch (e: Exception) {
        Log.w(TAG, "Failed to open ${CameraIds.describe(cameraId)}", e)
        val errorCode = CameraErrors.codeOf(e)
        // A code of 0 produces no report, only the warning log.
        if (errorCode != 0) {
            callback.report(null, CameraErrorEvent(ErrorKind.CAMERA2_EXCEPTION, ErrorCode(errorCode), e, 2))
        }
    }
    return null
}
suspend fun collectChannelFlow(scope: CoroutineScope, emitter: FlowCollector<Any?>, flow: ChannelBackedFlow) {
    // A capacity of -3 is passed to the factory as -2. Every other value is passed unchanged.
    val capacity = flow.capacity.let { if (it == -3) Channel.BUFFERED else it }
    val channel = ChannelFactory.create(capacity, flow.overflow, null, 4)
    val producer = ProducerJob(scope.newCoroutineContext(flow.context), channel)
    producer.start(CoroutineStart.ATOMIC, producer, ScopedTask(flow, null, 4))
    // The producer is started before emitAll, so the channel is already being filled when draining
    // into the emitter begins.
    ChannelEmission.emitAll(emitter, producer, true)
}
suspend fun sendWithResult(scope: CoroutineScope, channel: SendChannel<Any?>, value: Any?): SendResult =
    SendResult(runCatching { channel.send(value) }.exceptionOrNull()?.let { SendClosed(it) } ?: Unit)
suspend fun readData(store: BackingStore, emitter: FlowCollector<Any?>) {
    // The current store state comes from running StoreTask in the store's scope context. The when
    // below decides whether to emit it, stop, or rethrow.
    val state = withContext(store.scope.coroutineContext, StoreTask(store, null, 2)) as StoreState
    when (state) {
        is LoadedState -> emitter.emit(state.value)
        is UninitializedState -> error(bugMessage)
        is FailedState -> throw state.error
        is FinalState -> return
        is ReadOnlyState -> error(bugMessage)
    }
    // Later updates are built as a chain over the in-memory state flow. The initial state is
    // handed to FlowStep, and StoreCompletionTask wraps the chain last.
    val updates = CompositeHandler(22, StoreTask(store, null, 0), store.inMemoryState.flow as StateFlow<*>)
    val filtered = CompositeHandler(25, updates, FlowPredicate(2, null, 3))
    val remaining = CompositeHandler(24, filtered, FlowStep(state, null, 4))
    val mapped = MappedFlow(10, remaining)
    val flow = CompositeHandler(21, mapped, StoreCompletionTask(store, null))
    // A ThrowingEmitter fails with its stored error before any collection starts.
    if (emitter is ThrowingEmitter) throw emitter.error
    flow.collect(emitter)
}
suspend fun updateData(store: BackingStore, transform: SuspendTransform, scope: CoroutineScope): Any? {
    val ack = CompletableDeferred<Any?>()
    val current = store.inMemoryState.currentState()
    // A loaded state is sent as ReadOnlyState with the same version. Any other state is sent as it
    // is.
    val lastState = if (current is LoadedState) ReadOnlyState(current.version) else current
    val message = UpdateMessage(transform, ack, lastState, scope.coroutineContext)
    val actor = store.writeActor
    val result = actor.channel.trySend(message)
    // A closed channel rethrows its cause, or a ClosedSendChannelException when it closed without one.
    // Any other failure trips the check below.
    if (result is SendClosed) {
        throw result.cause ?: ClosedSendChannelException("Channel was closed normally")
    }
    check(result !is SendFailure)
    // Only the sender that moves the counter from 0 to 1 launches the actor's consumer. Later
    // sends rely on that consumer already running.
    if ((actor.attachment as Counter).count.getAndIncrement() == 0) {
        actor.scope.launch { ScopedTask(actor, null, 14)(this) }
    }
    return ack.await()
}
/**
 * Suspends until the session's completion signal for the submitted requests completes.
 */
suspend fun submitRequests(controller: CameraController, requests: List<*>, template: RequestTemplate) =
    (CameraController.sessionOf(controller).submitRequests(requests, template) as CompletableDeferred<*>).await()
/**
 * Suspends until the session's completion signal for the submitted parameters completes.
 */
suspend fun submitParameters(controller: CameraController, parameters: ParameterSet, values: Map<*, *>) =
    (CameraController.sessionOf(controller).submitParameters(parameters, values) as CompletableDeferred<*>).await()
suspend fun handleCommand(source: Flow<Any?>, buffer: SharedBuffer, command: SharingCommand) {
    when (command) {
        // START suspends for as long as the source collection lasts.
        SharingCommand.START -> source.collect(buffer)
        SharingCommand.STOP -> {}
        // The indices are updated under the buffer's monitor. With head 5, bufferSize 3 and
        // queueSize 2, the arguments are 8, the unchanged collector index, 8 and 10.
        SharingCommand.STOP_AND_RESET_REPLAY_CACHE -> synchronized(buffer) {
            buffer.updateIndices(
                buffer.head() + buffer.bufferSize,
                buffer.collectorIndex,
                buffer.head() + buffer.bufferSize,
                buffer.head() + buffer.bufferSize + buffer.queueSize
            )
        }
    }
}
suspend fun collectState(source: Flow<Any?>, buffer: SharedBuffer, policy: SharingPolicy) {
    when (policy) {
        // With the eager policy, collection starts immediately with no subscriber check.
        SharingPolicies.eagerly -> source.collect(buffer)
        SharingPolicies.lazily -> {
            // With the lazy policy, collection waits until the subscription count first satisfies
            // the predicate.
            buffer.subscriptionCount().first(CountPredicate(2, null, 1))
            source.collect(buffer)
        }
        else -> {
            // For other policies, the subscription count is mapped through the policy into
            // commands, filtered, and passed twice through distinct before reaching handleCommand.
            val commands = CompositeHandler(
                24,
                BufferedTransformFlow(
                    PolicyCommandTask(policy, null),
                    buffer.subscriptionCount(),
                    EmptyCoroutineContext,
                    Channel.BUFFERED,
                    BufferOverflow.SUSPEND
                ),
                FlowPredicate(2, null, 5)
            ).distinctUntilChanged().distinctUntilChanged()
            // Each command runs handleCommand. A buffer of 0 and a discarding emitter mean nothing
            // collected here is kept.
            BufferedTransformFlow(
                LatestTransform({ command: SharingCommand -> handleCommand(source, buffer, command) }, null),
                commands,
                EmptyCoroutineContext,
                Channel.BUFFERED,
                BufferOverflow.SUSPEND
            ).buffer(Channel.RENDEZVOUS).collect()
        }
    }
}
suspend fun readPreference(repository: PreferenceRepository, key: PreferenceKey, fallback: Any?): Any? {
    val data = repository.store.data()
    // The fallback is returned both when the store emits no snapshot and when the key has no
    // value.
    return (data.firstOrNull() as PreferenceSnapshot?)?.get(key) ?: fallback
}
suspend fun editPreference(repository: PreferenceRepository, key: PreferenceKey, value: Long?) =
    PreferenceEdits.edit(repository.store, EditTask(key, value, null, 0))
suspend fun runAndReport(runner: DiagnosticsRunner, request: DiagnosticRequest, handler: CompositeHandler) {
    // On success the handler gets a one-element list. A ReportedException gives its summary,
    // details and hint. Any other throwable gives its class name, its toString, and its cause plus
    // stack trace.
    val report = try {
        listOf(runner.run(request))
    } catch (t: Throwable) {
        if (t is ReportedException) {
            listOf(t.summary, t.details, t.hint)
        } else {
            Log.getStackTraceString(t).let {
                "Cause: ${t.cause}, Stacktrace: $it"
            }.let { message ->
                listOf(t.javaClass.simpleName, t.toString(), message)
            }
        }
    }
    handler.accept(report)
}
suspend fun onCameraSet(firstSet: FlagHolder, source: PresenceSource, cameras: List<*>) {
    Log.d(PRESENCE_TAG, "Flow emitted new camera set: " + cameras.joinToString())
    if (!source.monitoring.get()) Log.d(PRESENCE_TAG, "Ignoring camera update because monitoring is stopped.")
    else if (!firstSet.value)
        source.updateCameras(cameras, null)
    else {
        Log.i(PRESENCE_TAG, "Handling first camera set, triggering fresh query.")
        source.refresh().join()
        // The flag is cleared only after the refresh job has been joined, so a throw from join
        // leaves it set.
        firstSet.value = false
    }
}
suspend fun pruneProcessingQueue(queue: PruningProcessingQueue, pending: ArrayDeque<Any?>, scope: CoroutineScope) {
    val current = ValueHolder()
    var failure: Throwable? = null
    // Each pass waits for either a new input message or the running job's result, then starts the
    // next pending item if no job is current.
    while (scope.isActive) {
        try {
            val select = SelectBuilder(coroutineContext)
            select.register(queue.input.onReceive(), FlowStep(queue, null, 9))
            val job = current.value as Deferred<*>?
            if (job != null) {
                select.register(job.onAwait, DeferredStep(current, null, 2))
            }
            // The fast path is taken while the select is still in its pending state. Otherwise it
            // suspends.
            if (SelectBuilder.STATE.get(select) is SelectPendingState) select.selectFast() else select.selectSuspending()
        } catch (_: CancellationException) {
            Log.d(TAG, "PruningProcessingQueue: Scope cancelled")
            break
        } catch (t: Throwable) {
            Log.e(TAG, "Encountered exception during processing", t)
            failure = t
            break
        }
        if (!pending.isEmpty() && current.value == null) {
            val next = pending.first()
            val job = scope.async(block = ScopedTask(queue, next, null, 13))
            // If the job is cancelled at start, the loop exits before removeFirst, so the item
            // stays queued.
            if (job.isCancelled) {
                Log.i(TAG, "Unable to process $next due to Job cancellation")
                break
            }
            pending.removeFirst()
            current.value = job
        }
    }
    // Runs after every loop exit, with a null failure on cancellation or a normal end.
    PruningProcessingQueue.finish(queue, failure)
    if (failure != null) throw failure
}
suspend fun storeEncodedList(store: ValueStore, values: List<*>, key: String) {
    // The value is a fixed prefix followed directly by the encoder's output for the list.
    ValueStore.putString(store, key, "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu${store.listEncoder.encode(values)}")
}
suspend fun drainQueue(owner: RequestQueueOwner) {
    val lock = owner.lock
    lock.lock()
    try {
        while (!owner.pending.isEmpty()) owner.pending.poll()
    } finally {
        lock.unlock(null)
    }
}
suspend fun registerLayoutListener(source: LayoutInfoSource, producer: ProducerJob, activity: Activity) {
    val consumer = ConsumerAdapter(3, producer)

    source.backend.addListener(activity, DirectExecutor(), consumer)
    ProducerSupport.awaitClose(producer, ListenerRemoval(source, consumer))
}
