// Stand-in for the server's feature-flag service: an in-process object that pushes each change of its
// flags to the connected clients.
package circlet.client.api.impl

import kotlinx.coroutines.flow.MutableSharedFlow

class FeatureFlagsServer(flags: List<String>, val support: Boolean = true) {
    val updates = MutableSharedFlow<Unit>(extraBufferCapacity = 16)

    var flags = flags
        set(value) {
            field = value
            updates.tryEmit(Unit)
        }

    fun myEnabledFeatureFlagNames() = flags

    fun hasFeatureFlagsSupport() = support
}

fun FeatureFlagsServer.featureFlags() = this
