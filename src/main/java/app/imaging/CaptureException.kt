/*
 * A checked exception that carries a message and a cause, which may be null.
 */
package app.imaging

class CaptureException(message: String, cause: Throwable?) : Exception(message, cause)
