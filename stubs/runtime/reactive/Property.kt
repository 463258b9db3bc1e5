// Stand-in for the platform's reactive properties: values whose handlers run on each change.
package runtime.reactive

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import libraries.coroutines.extra.Lifetime
import libraries.coroutines.extra.Lifetimed

interface Property<out T> {
    val value: T

    fun forEach(lifetime: Lifetime, handler: (T) -> Unit)
}

class MutableProperty<T>(initial: T) : Property<T> {
    private val handlers = mutableListOf<(T) -> Unit>()

    override var value = initial
        set(value) {
            if (value == field) return
            field = value
            handlers.toList().forEach { it(value) }
        }

    override fun forEach(lifetime: Lifetime, handler: (T) -> Unit) {
        handlers += handler
        lifetime.job.invokeOnCompletion { handlers -= handler }
        handler(value)
    }
}

fun <T> mutableProperty(value: T) = MutableProperty(value)

class LiveScope {
    val read = mutableSetOf<Property<*>>()

    val <T> Property<T>.live: T
        get() = value.also { read += this }
}

fun <T> Lifetimed.derived(compute: LiveScope.() -> T): Property<T> {
    val scope = LiveScope()
    val result = MutableProperty(scope.compute())
    scope.read.toList().forEach { it.forEach(lifetime) { result.value = scope.compute() } }
    return result
}

fun <T> Property<T>.view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) {
    var current: Lifetime? = null
    forEach(lifetime) {
        current?.terminate()
        current = lifetime.nested().also { nested -> handler(nested, it) }
    }
}

suspend fun Property<Boolean>.awaitTrue(lifetime: Lifetime, timeoutMillis: Long) {
    val waiting = lifetime.nested()
    val done = CompletableDeferred<Unit>()
    forEach(waiting) { if (it) done.complete(Unit) }
    withTimeoutOrNull(timeoutMillis) { done.await() }
    waiting.terminate()
}
