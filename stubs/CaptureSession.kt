/* A plain stand-in for a camera's capture session (a device): keeps what it gets, completes at once. */
package unnamed

import kotlinx.coroutines.CompletableDeferred

class CaptureSession {
    val submitted = mutableListOf<Pair<Any?, Any?>>()
    fun submitRequests(requests: List<*>, template: RequestTemplate) = submit(requests to template)
    fun submitParameters(parameters: ParameterSet, values: Map<*, *>) = submit(parameters to values)
    private fun submit(item: Pair<Any?, Any?>) = CompletableDeferred<Any?>().apply { submitted += item; complete(Unit) }
}
