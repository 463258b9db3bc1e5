// Stand-in for the platform's property operators: a property computed from another.
package runtime.reactive.property

import libraries.coroutines.extra.Lifetime
import runtime.reactive.Property

fun <T, R> Property<T>.map(transform: (T) -> R) = object : Property<R> {
    override val value get() = transform(this@map.value)

    override fun forEach(lifetime: Lifetime, handler: (R) -> Unit) =
        this@map.forEach(lifetime) { handler(transform(it)) }
}
