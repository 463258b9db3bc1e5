// Stand-in for the platform's client: its connection to the in-process server, its storage and API.
package circlet.platform.client

import circlet.client.api.impl.FeatureFlagsServer
import libraries.coroutines.extra.Lifetime
import libraries.coroutines.extra.launch
import runtime.Ui
import runtime.persistence.Persistence
import runtime.reactive.mutableProperty
import runtime.reactive.view

abstract class ConnectionStatus {
    object Connected : ConnectionStatus()
    object Disconnected : ConnectionStatus()
}

class KCircletClient(val api: FeatureFlagsServer, val storage: MutableMap<String, String> = mutableMapOf()) {
    val connectionStatus = mutableProperty<ConnectionStatus>(ConnectionStatus.Disconnected)
}

fun KCircletClient.persistence(name: String, key: String) = Persistence(storage, "$name/$key/")

fun durableFlux(lifetime: Lifetime, client: KCircletClient, onSubscribe: suspend () -> Unit, onUpdate: suspend () -> Unit) =
    client.connectionStatus.view(lifetime) { connection, status ->
        if (status is ConnectionStatus.Connected) launch(connection, Ui) {
            onSubscribe()
            client.api.updates.collect { onUpdate() }
        }
    }
