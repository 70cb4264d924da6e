/*
 * A checked exception that carries only a message, with no cause.
 */
package reedsolomon

class ReedSolomonFailure(message: String) : Exception(message)
