// Stand-in for an obfuscated Play services helper: an argument check, handed on to the real
// Preconditions of play-services-basement.
package com.google.android.gms.common.internal

object E_2 {
    @JvmStatic
    fun b(condition: Boolean, message: Any) {
        Preconditions.checkArgument(condition, message)
    }
}
