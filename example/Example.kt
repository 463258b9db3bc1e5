// Example: starts the view model on the stand-in client and server, as a client program would.
import circlet.client.api.impl.FeatureFlagsServer
import circlet.permissions.FeatureFlagsVmImpl
import circlet.platform.client.ConnectionStatus
import circlet.platform.client.KCircletClient
import kotlinx.coroutines.runBlocking
import libraries.coroutines.extra.Lifetime
import runtime.Ui
import runtime.reactive.awaitTrue

/**
 * The whole run happens on the Ui dispatcher, a single thread, so property handlers and the view
 * model's coroutines never run at the same time as this code.
 */
fun main() = runBlocking(Ui) {
    val lifetime = Lifetime()
    val server = FeatureFlagsServer(listOf("chat", "calendar"))
    val client = KCircletClient(server)
    val vm = FeatureFlagsVmImpl(lifetime, client)
    fun show(what: String) = println("$what: flags ${vm.enabledFeatureFlags.value}, chat ${vm.isEnabled("chat").value}")

    // The client starts out disconnected, and the view model has no server flags until it
    // connects; awaitFirstLoad then waits for that first load.
    client.connectionStatus.value = ConnectionStatus.Connected
    vm.awaitFirstLoad(lifetime)
    show("Loaded from the server")
    // Setting the server's flags pushes an update. awaitTrue gives up silently after 5000 ms, so
    // the next line also runs if "docs" never turns on.
    server.flags = listOf("calendar", "docs")
    vm.isEnabled("docs").awaitTrue(lifetime, 5000)
    show("Server pushed a change")
    // The override makes chat read as enabled even though the server's list no longer has it.
    vm.setLocalOverrideStatus("chat", true)
    show("Chat overridden on")
    vm.setLocalOverrideStatus("chat", null)
    show("Override cleared")
    // The new client shares the same storage map and is never connected, so its state can only
    // come from what the first view model stored.
    val restarted = FeatureFlagsVmImpl(lifetime, KCircletClient(server, client.storage))
    println("Restarted offline, from storage: ${restarted.state.value}")
    lifetime.terminate()
}
