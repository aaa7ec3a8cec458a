/*
 * Exercises the helper functions against the support classes under Robolectric, with each test
 * building its own fixtures and asserting on state it can observe afterwards. Every test body runs
 * in runBlocking, so coroutines it launches share the test thread and run only while the test body
 * suspends or yields. The class fields provide a store path with no file behind it, a preference
 * key, and a source flow that never completes.
 */
package unnamed

import android.app.Activity
import android.hardware.camera2.*
import java.io.*
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.*
import kotlinx.coroutines.flow.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class CameraSuspendLambdaTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(CameraManager::class.java)!!
    // Creating the temp file and then deleting it gives a unique path with no file, so the first
    // store read falls back to the empty snapshot.
    private val file = File.createTempFile("store", "").apply { delete() }
    private val key = PreferenceKey("count")
    // Emits 1 and then suspends forever, so sharing collections never end by themselves and must
    // be cancelled.
    private val source = flow { emit(1); awaitCancellation() }

    // Returns whatever the block threw, or null if it returned normally.
    private suspend fun failure(block: suspend () -> Unit) = runCatching { block() }.exceptionOrNull()

    @Test fun cameras() = runBlocking {
        // Only camera "0" is registered, so opening "9" targets an id the manager does not know.
        shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        val backend = Camera2Backend(this)
        val callback = CameraStateCallback(backend)
        val opener = CameraOpener(CameraOpenHandler(manager))
        openCamera(CameraOpener(object : CameraOpenHandler(manager) { override fun open(id: String, callback: CameraDevice.StateCallback) = throw CameraAccessException(2) }), "0", callback)
        assertNull(openCamera(opener, "9", callback))
        assertEquals(listOf(ErrorCode(2)), callback.errors.map { it.code })
        openCamera(opener, "0", callback)
        // Open callbacks are queued on the main looper, so it must be idled before the opened
        // camera shows up in activeCameras.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(1, backend.activeCameras.size)
        shutdownAsync(backend)
        assertTrue(backend.activeCameras.isEmpty() && backend.cameraRuntime.threading.threads.closeSignal.isCompleted)
        // With the request channel closed, the next shutdown cannot be delivered, and the failure
        // is expected to be logged under the tag checked below.
        backend.cameraRuntime.requests.channel.close()
        shutdownAsync(backend)
        assertTrue(ShadowLog.getLogsForTag("CXCP").any { it.msg == "Camera close all request failed!" })
        val presence = PresenceSource(manager, this)
        val first = FlagHolder()
        // While the flag is still set, the given list is ignored and the manager's ids (just "0")
        // are loaded instead, and the flag is cleared.
        onCameraSet(first, presence, listOf("x"))
        assertEquals(listOf("0") to false, presence.cameras to first.value)
        onCameraSet(first, presence, listOf("1"))
        presence.monitoring.set(false)
        // Once monitoring is false the list is dropped, so "1" remains.
        onCameraSet(first, presence, listOf("2"))
        assertEquals(listOf("1"), presence.cameras)
    }

    @Test fun requests() = runBlocking {
        val received = mutableListOf<Any?>()
        // Each request is prefixed with the label, so "a" becomes "pa".
        sendCameraRequest(MessageActor(this, CameraRequestFlow(flowOf("a", "b"))), "p") { label, request -> received += label + request }
        val session = CaptureSession()
        submitRequests(CameraController(session), received, RequestTemplate(1))
        submitParameters(CameraController(session), ParameterSet("zoom"), mapOf(1 to 2))
        assertEquals(listOf(listOf("pa", "pb") to RequestTemplate(1), ParameterSet("zoom") to mapOf(1 to 2)), session.submitted)
    }

    @Test fun channels() = runBlocking {
        val values = mutableListOf<Any?>()
        collectChannelFlow(this, { values += it }, ChannelBackedFlow(flowOf(1, 2)))
        // A failure in the upstream flow must reach the collector as the same exception type.
        assertTrue(failure { collectChannelFlow(this, {}, ChannelBackedFlow(flow { throw EOFException() })) } is EOFException)
        val channel = Channel<Any?>(1)
        // The capacity-1 channel accepts 3 without suspending; after close, the same call yields a
        // SendClosed.
        assertEquals(SendResult(Unit), sendWithResult(this, channel, 3))
        values += channel.receive()
        channel.close()
        assertTrue(sendWithResult(this, channel, 4).holder is SendClosed)
        val owner = RequestQueueOwner().apply { pending.addAll(values) }
        drainQueue(owner)
        assertTrue(owner.pending.isEmpty() && !owner.lock.isLocked)
        assertEquals(listOf(1, 2, 3), values)
    }

    @Test fun queue() = runBlocking {
        val processed = mutableListOf<Any?>()
        // A SupervisorJob keeps the cancellation on "c" from cancelling runBlocking itself.
        val scope = CoroutineScope(coroutineContext + SupervisorJob())
        val error = EOFException()
        // Prune drops "b" from the backlog, so only "a" and "c" are processed; the cancellation
        // closes input without a cause of its own.
        val queue = PruningProcessingQueue({ it.remove("b") }) { processed += it; if (it == "c") scope.cancel() }
        listOf("a", "b", "c").forEach { queue.input.send(it) }
        pruneProcessingQueue(queue, queue.pending, scope)
        assertTrue(processed == listOf("a", "c") && (queue.input.trySend(1) as SendClosed).cause is ClosedSendChannelException)
        val failing = PruningProcessingQueue({}) { throw error }
        failing.input.send("a")
        // A processing error must both escape the helper and become the close cause of input.
        assertSame(error, failure { pruneProcessingQueue(failing, failing.pending, CoroutineScope(coroutineContext + SupervisorJob())) })
        assertSame(error, (failing.input.trySend(1) as SendClosed).cause)
    }

    @Test fun layout() = runBlocking {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val layout = LayoutInfoSource(LayoutBackend())
        val producer = ProducerJob(coroutineContext, MessageChannel())
        val job = launch { registerLayoutListener(layout, producer, activity) }
        // The first value arrives as soon as the listener is registered, carrying the current
        // window bounds.
        assertEquals(activity.windowManager.currentWindowMetrics.bounds, producer.channel.receive())
        // Closing the producer channel ends the registration, which must remove the listener.
        producer.channel.close()
        job.join()
        assertTrue(layout.backend.listeners.isEmpty())
    }

    @Test fun store() = runBlocking {
        val repository = PreferenceRepository(file, this)
        // The first emission is the empty snapshot, which triggers the edit; take(2) stops after
        // the edited snapshot arrives.
        val seen = repository.store.data().onEach { if (it == repository.store.empty) launch { editPreference(repository, key, 1L) } }.take(2).toList()
        assertEquals(listOf(null, 1L), seen.map { (it as PreferenceSnapshot)[key] })
        // A fresh repository over the same file reads 1L, so the edit was persisted.
        assertEquals(1L, readPreference(PreferenceRepository(file, this), key, 7L))
        editPreference(repository, key, null)
        assertEquals(7L, readPreference(repository, key, 7L))
        assertTrue(failure { updateData(repository.store, { throw EOFException() }, this) } is EOFException)
        // Two successful edits give version 2; the failed transform leaves it unchanged.
        assertEquals(2, (repository.store.inMemoryState.currentState() as LoadedState).version)
        repository.store.writeActor.channel.close()
        assertTrue(failure { editPreference(repository, key, 3L) } is ClosedSendChannelException)
        // Text that is not a Java serialization stream must make the read fail with an
        // IOException.
        file.writeText("x")
        assertTrue(failure { readPreference(PreferenceRepository(file, this), key, 7L) } is IOException)
        val preferences = app.getSharedPreferences("values", 0)
        storeEncodedList(ValueStore(preferences), listOf(1, "a"), "list")
        // Expects a fixed prefix followed by the ListEncoder's JSON text for the list.
        assertEquals("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu[1,\"a\"]", preferences.getString("list", null))
    }

    @Test fun sharing() = runBlocking {
        val (eager, lazy, subscribed) = List(3) { SharedBuffer(MutableSharedFlow(1)) }
        launch { collectState(source, eager, SharingPolicies.eagerly) }
        launch { collectState(source, lazy, SharingPolicies.lazily) }
        launch { collectState(source, subscribed, SharingPolicy(0, 0)) }
        yield()
        // Only the eager policy has collected the first value without any subscriber.
        assertEquals(listOf(1, null, null), listOf(eager, lazy, subscribed).map { it.flow.replayCache.firstOrNull() })
        assertEquals(listOf(1, 1), listOf(lazy, subscribed).map { it.flow.first() })
        // Policy (0, 0) resets the replay cache as soon as first() unsubscribes; yield until that
        // happens.
        while (subscribed.flow.replayCache.isNotEmpty()) yield()
        // The source never completes, so the collectors must be cancelled for runBlocking to
        // return.
        coroutineContext.cancelChildren()
    }

    @Test fun reports() = runBlocking {
        val reports = mutableListOf<Any?>()
        // Kind 0 is never collected here; the handler is used only through accept to gather report
        // lists.
        val handler = CompositeHandler(0, { list: Any? -> reports += list }, null)
        runAndReport({ it.name }, DiagnosticRequest("a"), handler)
        runAndReport({ throw ReportedException("s", "d", "h") }, DiagnosticRequest("b"), handler)
        runAndReport({ throw EOFException("e") }, DiagnosticRequest("c"), handler)
        // A success reports the result, and a ReportedException reports its summary, details and
        // hint.
        assertEquals(listOf(listOf("a"), listOf("s", "d", "h")), reports.take(2))
        // Other exceptions are reported as simple class name, toString, cause and stack trace
        // text.
        assertTrue("${reports[2]}".startsWith("[EOFException, java.io.EOFException: e, Cause: null, Stacktrace: java.io.EOF"))
    }
}
