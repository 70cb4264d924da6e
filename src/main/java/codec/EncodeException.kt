/*
 * A checked exception that carries only a message, with no cause.
 */
package codec

class EncodeException(message: String) : Exception(message)
