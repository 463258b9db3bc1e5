/*
 * Keeps the current user's enabled feature flags as reactive properties, loading a persisted copy
 * first and then refreshing from the server. Raw persisted or server flags go into _state; state
 * derives from it by applying locally stored overrides, and each per-flag Boolean property follows
 * that derived list. Startup reads storage, waits five seconds if persisted flags existed, then
 * refreshes on every connection and through durableFlux. ready turns true after the first
 * persisted or server load, and awaitFirstLoad waits on it.
 */
package circlet.permissions

import circlet.client.api.impl.featureFlags
import circlet.permissions.FeatureFlagsVm.LocalOverrideStatus
import circlet.permissions.FeatureFlagsVm.Origin
import circlet.permissions.FeatureFlagsVm.State
import circlet.platform.client.ConnectionStatus
import circlet.platform.client.KCircletClient
import circlet.platform.client.durableFlux
import circlet.platform.client.persistence
import libraries.coroutines.extra.Lifetime
import libraries.coroutines.extra.Lifetimed
import libraries.coroutines.extra.delay
import libraries.coroutines.extra.launch
import libraries.klogging.isShutdownInProgress
import runtime.Ui
import runtime.featureFlags.FeatureFlag
import runtime.json.asArray
import runtime.json.asObject
import runtime.json.fieldNames
import runtime.json.getBoolean
import runtime.json.getString
import runtime.json.jsonArrayNode
import runtime.json.map
import runtime.json.mapArray
import runtime.persistence.Persistence
import runtime.reactive.MutableProperty
import runtime.reactive.Property
import runtime.reactive.awaitTrue
import runtime.reactive.derived
import runtime.reactive.mutableProperty
import runtime.reactive.property.map
import runtime.reactive.view
import runtime.markAsLazy
import kotlinx.coroutines.CoroutineStart
import java.util.concurrent.CancellationException

class FeatureFlagsVmImpl(override val lifetime: Lifetime, val client: KCircletClient) : FeatureFlagsVm, Lifetimed {
    val storage: Persistence = client.persistence("FeatureFlagsVm", FeatureFlagsVmPersistenceKey)

    override val hasFeatureFlags = mutableProperty(false)

    private val _state = mutableProperty<State?>(null)
    override val localOverrideStatus = mutableProperty<List<LocalOverrideStatus>>(emptyList())

    /**
     * Example: server flags [a, b] with overrides a=false and c=true give [b, c]. The result stays
     * null until _state has a value, so overrides alone produce no state.
     */
    override val state = derived {
        val localOverride = localOverrideStatus.live
        val localOverrideEnabledFlags = localOverride.filter { it.enabled }.map { it.flag }.toSet()
        val localOverrideDisabledFlags = localOverride.filter { !it.enabled }.map { it.flag }.toSet()

        _state.live?.let { currentState ->
            // local override has priority over values from api
            currentState.copy(
                flags = (currentState.flags - localOverrideDisabledFlags) + localOverrideEnabledFlags
            )
        }
    }

    override val enabledFeatureFlags = state.map { flagState ->
        flagState?.flags ?: emptyList()
    }

    /**
     * Properties are never removed from this map, only set false when their flag leaves the set,
     * so a property returned earlier by isEnabled keeps receiving updates.
     */
    private val featureFlagProps = mutableMapOf<String, MutableProperty<Boolean>>().also { featureFlagProps ->
        state.forEach(lifetime) { flagState ->
            val flagSet = getFlagsSet(flagState)
            for (feature in featureFlagProps) {
                if (!flagSet.contains(feature.key)) {
                    feature.value.value = false
                }
            }

            for (featureName in flagSet) {
                featureFlagProps.getOrPut(featureName) { mutableProperty(true) }.value = true
            }
        }
    }

    private val ready = mutableProperty(false)

    init {
        launch(lifetime, Ui, start = CoroutineStart.UNDISPATCHED) {
            try {
                storage.getJson("flags")?.let {
                    // Non-string array entries become empty strings instead of failing the load.
                    _state.value = State(Origin.PERSISTENCE, it.asArray().mapArray { getString() ?: "" })
                    ready.value = true
                }
                storage.get("hasFeatureFlags")?.let {
                    hasFeatureFlags.value = it.toBoolean()
                }
                localOverrideStatus.value = readLocalOverrideStatus()
            } catch (t: Throwable) {
                // Cancellation and interruption are rethrown so that ending the lifetime is not
                // swallowed as a logged error.
                if (t is InterruptedException || t is CancellationException) throw t
                when {
                    isShutdownInProgress() -> log.warn(t)
                    else -> log.error(t)
                }
            }
            // ready can only be true here if persisted flags were found.
            if (ready.value) {
                delay(5000) // persisted flags are available, postpone subscribing to server updates
            }
            // Each Connected status launches a refresh in that status's lifetime, so every
            // reconnect fetches the flags again.
            client.connectionStatus.view(lifetime) { lt, status ->
                @Suppress("NON_EXHAUSTIVE_WHEN")
                when (status) {
                    is ConnectionStatus.Connected -> launch(lt, Ui) {
                        updateFeatureFlags()
                    }
                }
            }
            // updateFeatureFlags is passed as both callbacks of durableFlux.
            durableFlux(lifetime, client, {
                updateFeatureFlags()
            }) {
                updateFeatureFlags()
            }
        }
    }

    override fun isEnabled(featureFlag: FeatureFlag): Property<Boolean> {
        return isEnabled(featureFlag.name)
    }

    override fun isEnabled(featureFlag: String): Property<Boolean> {
        // An unknown flag gets a false property stored in the map, so a later state change that
        // includes it flips the same property to true.
        return featureFlagProps.getOrPut(featureFlag) { markAsLazy { mutableProperty(false) } }
    }

    private suspend fun readLocalOverrideStatus(): List<LocalOverrideStatus> {
        return try {
            storage.getJson("localOverrideState")
                ?.let {
                    it.asArray().map { item ->
                        val flag = item.asObject().fieldNames().first()
                        LocalOverrideStatus(flag, item.asObject().getBoolean(flag)!!)
                    }
                } ?: emptyList()
        } catch (t: Throwable) {
            if (t is InterruptedException || t is CancellationException) throw t
            when {
                isShutdownInProgress() -> log.warn(t)
                else -> log.error(t)
            }
            emptyList()
        }
    }

    /**
     * Works from stored overrides, not the in-memory list; null removes the flag's override.
     * Example: stored [b=true], then setting a=false stores [a=false, b=true], sorted by flag
     * name.
     */
    override suspend fun setLocalOverrideStatus(flag: String, enabled: Boolean?) {
        val currentState = readLocalOverrideStatus()
        val nextState = currentState.filterNot { it.flag == flag }.let {
            if (enabled == null) {
                it
            } else {
                it + LocalOverrideStatus(flag, enabled)
            }
        }.distinct().sortedBy { it.flag }

        storage.putJson(
            "localOverrideState",
            jsonArrayNode {
                for (item in nextState) {
                    push {
                        put(item.flag, item.enabled)
                    }
                }
            }
        )
        // Re-reading storage makes the property reflect exactly what parses back from the saved
        // JSON.
        localOverrideStatus.value = readLocalOverrideStatus()
    }

    private fun getFlagsSet(flagState: State?) = flagState?.flags?.toSet() ?: emptySet()

    internal suspend fun updateFeatureFlags() {
        val names = client.api.featureFlags().myEnabledFeatureFlagNames()
        val hasFF = client.api.featureFlags().hasFeatureFlagsSupport()
        // Compared with the raw _state list, not the overridden one, so overrides never force a
        // write; list equality means a reordering alone also counts as a change.
        val hasChanges = names != _state.value?.flags
        _state.value = State(Origin.SERVER, names)
        if (hasChanges) {
            val json = jsonArrayNode {
                names.forEach {
                    push(it)
                }
            }
            storage.putJson("flags", json)
        }
        if (hasFF != hasFeatureFlags.value) {
            hasFeatureFlags.value = hasFF
            storage.put("hasFeatureFlags", hasFF.toString())
        }
        // Reached only after both API calls succeed; an exception from them propagates before
        // ready is set.
        ready.value = true
    }

    override suspend fun awaitFirstLoad(lifetime: Lifetime) {
        // Waits at most 2 * 60 * 1000 = 120000 ms for the first load.
        ready.awaitTrue(lifetime, 2 * 60 * 1000L)
    }

    override suspend fun forceSync() {
        updateFeatureFlags()
    }
}
