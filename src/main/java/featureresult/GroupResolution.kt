/*
 * A closed result: either a ResolvedGroup carrying a FeatureGroup, or the single
 * UnresolvedGroup.INSTANCE.
 */
package featureresult

import featuregroup.FeatureGroup

sealed class GroupResolution

class ResolvedGroup(@JvmField val group: FeatureGroup) : GroupResolution()

class UnresolvedGroup private constructor() : GroupResolution() {
    companion object {
        @JvmField
        val INSTANCE = UnresolvedGroup()
    }
}
