/*
 * Tests FeatureFlagsVmImpl against an in-process flag server and a map used as client storage.
 * Each test builds one view model on a shared client and lifetime, runs its body on the Ui thread
 * and then ends the lifetime. restart() builds a second view model on a copy of the stored data,
 * so tests can check what survives a restart without touching the first one's map. The tests cover
 * restoring from storage, syncing on connect, following server pushes, watching a single flag,
 * sorted local overrides and malformed storage.
 */
package circlet.permissions

import circlet.client.api.impl.FeatureFlagsServer
import circlet.permissions.FeatureFlagsVm.Origin.PERSISTENCE
import circlet.permissions.FeatureFlagsVm.Origin.SERVER
import circlet.permissions.FeatureFlagsVm.State
import circlet.platform.client.ConnectionStatus.Connected
import circlet.platform.client.ConnectionStatus.Disconnected
import circlet.platform.client.KCircletClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import libraries.coroutines.extra.Lifetime
import runtime.Ui
import runtime.featureFlags.FeatureFlag
import kotlin.test.*

class FeatureFlagsVmImplTest {
    val lifetime = Lifetime()
    val server = FeatureFlagsServer(listOf("a", "b"))
    val client = KCircletClient(server)

    // The finally block ends the lifetime even when an assertion throws, so the view model's
    // subscriptions stop with the test.
    fun test(body: suspend FeatureFlagsVmImpl.() -> Unit) = runBlocking(Ui) {
        try { FeatureFlagsVmImpl(lifetime, client).body() } finally { lifetime.terminate() }
    }

    // Server pushes arrive asynchronously, so this polls every 10 ms until the list matches
    // exactly, order included. After 5000 ms it throws and fails the test.
    suspend fun FeatureFlagsVmImpl.until(vararg flags: String) = withTimeout(5000) {
        while (enabledFeatureFlags.value != flags.toList()) delay(10)
    }

    // The storage copy keeps the restarted view model from writing into the first client's map. It
    // connects at once, like a client that is already online.
    fun restart() = FeatureFlagsVmImpl(lifetime, KCircletClient(server, client.storage.toMutableMap()).apply { connectionStatus.value = Connected })

    @Test fun restoresStoredFlagsAndOverrides() = test {
        forceSync()
        // The override on "c" is stored, so the restored state lists "c" after the server's "a"
        // and "b".
        setLocalOverrideStatus("c", true)
        val restored = restart()
        withTimeout(1000) { restored.awaitFirstLoad(lifetime) }
        assertEquals(State(PERSISTENCE, listOf("a", "b", "c")), restored.state.value)
        assertTrue(restored.hasFeatureFlags.value)
    }

    @Test fun syncsWhenConnected() = test {
        client.connectionStatus.value = Connected
        withTimeout(1000) { awaitFirstLoad(lifetime) }
        assertEquals(State(SERVER, listOf("a", "b")), state.value)
        assertEquals("""["a","b"]""", storage.get("flags"))
        assertEquals("true", storage.get("hasFeatureFlags"))
    }

    @Test fun followsPushesForceSyncAndReconnects() = test {
        client.connectionStatus.value = Connected
        until("a", "b")
        server.flags = listOf("c")
        until("c")
        // While disconnected, only forceSync picks up "d". "e" is set while still disconnected and
        // must arrive through the reconnect.
        client.connectionStatus.value = Disconnected
        server.flags = listOf("d")
        forceSync()
        until("d")
        server.flags = listOf("e")
        client.connectionStatus.value = Connected
        until("e")
    }

    @Test fun watchesFlag() = test {
        val c = isEnabled(FeatureFlag("c"))
        assertFalse(c.value)
        server.flags = listOf("c")
        forceSync()
        assertTrue(c.value)
        server.flags = listOf("a")
        forceSync()
        assertFalse(c.value)
        assertEquals(listOf("a"), enabledFeatureFlags.value)
    }

    // With server flags a,b, overriding "a" off and "z" on and clearing "b" gives b,z. The stored
    // overrides are sorted by name, and the stored "flags" stay the server's own list.
    @Test fun localOverridesAreStoredSortedAndWin() = test {
        forceSync()
        setLocalOverrideStatus("z", true)
        setLocalOverrideStatus("a", false)
        setLocalOverrideStatus("b", false)
        setLocalOverrideStatus("b", null)
        assertEquals("""[{"a":false},{"z":true}]""", storage.get("localOverrideState"))
        assertEquals(listOf("b", "z"), enabledFeatureFlags.value)
        server.flags = listOf("b", "z")
        forceSync()
        assertEquals("""["b","z"]""", storage.get("flags"))
    }

    // "{" is not valid JSON. Each stored key is tried on its own with clean storage, and the sync
    // must still reach the server's flags.
    @Test fun storageEdgeCases() = test {
        for (key in listOf("flags", "localOverrideState")) {
            client.storage.clear()
            storage.put(key, "{")
            restart().until("a", "b") // bad JSON is logged, the sync still runs
        }
        // A restarted view model that has not synced yet shows the stored list, where the test
        // expects the null entry to come back as an empty string.
        storage.put("flags", """["a",null]""")
        assertEquals(listOf("a", ""), restart().state.value?.flags)
        forceSync()
        // Once storage is cleared, a second sync with identical flags must leave "flags" absent.
        client.storage.clear()
        forceSync() // unchanged flags are not stored again
        assertNull(storage.get("flags"))
    }
}
