/*
 * Declares the feature-flag view model's contract: reactive properties for the enabled flags,
 * their origin and the local overrides, plus suspend calls to set an override, wait for the first
 * load and force a sync.
 */
package circlet.permissions

import libraries.coroutines.extra.Lifetime
import libraries.klogging.KLogger
import runtime.featureFlags.FeatureFlag
import runtime.reactive.Property

interface FeatureFlagsVm {
    val hasFeatureFlags: Property<Boolean>
    val localOverrideStatus: Property<List<LocalOverrideStatus>>
    val state: Property<State?>
    val enabledFeatureFlags: Property<List<String>>

    fun isEnabled(featureFlag: FeatureFlag): Property<Boolean>
    fun isEnabled(featureFlag: String): Property<Boolean>
    /**
     * The tests check that passing null removes the flag's override instead of storing false.
     */
    suspend fun setLocalOverrideStatus(flag: String, enabled: Boolean?)
    suspend fun awaitFirstLoad(lifetime: Lifetime)
    suspend fun forceSync()

    /**
     * The tests expect PERSISTENCE after a start from storage alone and SERVER after a connected
     * sync.
     */
    data class State(val origin: Origin, val flags: List<String>)

    data class LocalOverrideStatus(val flag: String, val enabled: Boolean)

    enum class Origin { PERSISTENCE, SERVER }
}

const val FeatureFlagsVmPersistenceKey = "FeatureFlagsVm"

internal val log = KLogger("circlet.permissions.FeatureFlagsVm")
