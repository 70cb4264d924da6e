/*
 * Two interfaces: one whose implementers must provide close(), and one with no members.
 */
package app.imaging

interface CloseableHandle {
    fun close()
}

interface DelegateHandle
