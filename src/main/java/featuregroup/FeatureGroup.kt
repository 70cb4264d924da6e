/*
 * Wraps a feature set; FeatureGroupCheck requires one camera feature set to hold all of it.
 */
package featuregroup

class FeatureGroup(@JvmField val features: Set<Any?>)
