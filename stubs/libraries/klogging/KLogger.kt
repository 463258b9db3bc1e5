// Stand-in for the platform's logging library, on java.util.logging.
package libraries.klogging

import java.util.logging.Level
import java.util.logging.Logger

class KLogger(name: String) {
    private val logger = Logger.getLogger(name)

    fun warn(t: Throwable) = logger.log(Level.WARNING, t.message, t)

    fun error(t: Throwable) = logger.log(Level.SEVERE, t.message, t)
}

/** The JVM refuses new shutdown hooks only while it shuts down. */
fun isShutdownInProgress() = try {
    Thread {}.let { Runtime.getRuntime().addShutdownHook(it); Runtime.getRuntime().removeShutdownHook(it) }
    false
} catch (e: IllegalStateException) {
    true
}
