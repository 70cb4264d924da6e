// Stand-in for an obfuscated Play services interface: a remote call on a client, completing a
// TaskCompletionSource.
package com.google.android.gms.common.api.internal

interface l_2 {
    fun k(client: Any?, completion: Any?)
}
