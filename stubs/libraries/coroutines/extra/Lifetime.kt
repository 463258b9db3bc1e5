// Stand-in for the platform's lifetime library: nested lifetimes on kotlinx.coroutines jobs.
package libraries.coroutines.extra

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class Lifetime(parent: Lifetime? = null) {
    val job: Job = SupervisorJob(parent?.job)

    fun nested() = Lifetime(this)

    fun terminate() = job.cancel()
}

interface Lifetimed {
    val lifetime: Lifetime
}

fun launch(lifetime: Lifetime, context: CoroutineContext, start: CoroutineStart = CoroutineStart.DEFAULT, block: suspend CoroutineScope.() -> Unit) =
    CoroutineScope(lifetime.job + context).launch(start = start, block = block)

suspend fun delay(millis: Long) = kotlinx.coroutines.delay(millis)
