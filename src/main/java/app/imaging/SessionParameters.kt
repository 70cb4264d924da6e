/*
 * Pairs a set of features with a list of use cases, both untyped.
 */
package app.imaging

class SessionParameters(@JvmField val features: Set<Any?>, @JvmField val useCases: List<Any?>)
