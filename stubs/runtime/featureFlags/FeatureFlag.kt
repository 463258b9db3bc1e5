// Stand-in for the platform's feature flag declarations.
package runtime.featureFlags

open class FeatureFlag(val name: String)
