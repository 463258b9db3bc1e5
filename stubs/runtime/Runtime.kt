// Stand-in for the platform's runtime: the UI dispatcher and lazy marking.
package runtime

import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.Executors

/** One thread, on which all property changes run. */
val Ui = Executors.newSingleThreadExecutor { Thread(it, "Ui").apply { isDaemon = true } }.asCoroutineDispatcher()

fun <T> markAsLazy(create: () -> T) = create()
