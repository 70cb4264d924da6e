package reedsolomon

import app.imaging.Polynomial

// GF(size) built from a primitive polynomial, with alpha = 2. generatorBase is the first power of
// alpha that is a root of the code's generator polynomial.
class GaloisField(primitive: Int, @JvmField val size: Int, @JvmField val generatorBase: Int) {
    @JvmField
    val expTable = IntArray(size)
    @JvmField
    val logTable = IntArray(size)
    @JvmField
    val zero: Polynomial
    @JvmField
    val one: Polynomial

    init {
        var x = 1
        for (i in 0 until size) {
            expTable[i] = x
            x = x shl 1
            if (x >= size) {
                x = (x xor primitive) and (size - 1)
            }
        }
        for (i in 0 until size - 1) {
            logTable[expTable[i]] = i
        }
        zero = Polynomial(this, intArrayOf(0))
        one = Polynomial(this, intArrayOf(1))
    }

    fun multiply(a: Int, b: Int): Int {
        if (a == 0 || b == 0) {
            return 0
        }
        return expTable[(logTable[a] + logTable[b]) % (size - 1)]
    }

    fun inverse(a: Int): Int {
        if (a == 0) {
            throw ArithmeticException()
        }
        return expTable[size - 1 - logTable[a]]
    }
}
