/*
 * Does arithmetic on polynomials whose coefficients live in a GaloisField: addition and
 * subtraction are the same XOR of aligned coefficients, scaling multiplies each coefficient in the
 * field, and evaluation follows Horner's rule. No operation changes an instance; each returns
 * this, the other operand, the field's zero or a new Polynomial. Because field and coefficients
 * are typed Any?, a host-built instance holds null in both, and every arithmetic method then fails
 * on its cast.
 */
package app.imaging

import componentsupport.ComponentHost
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import reedsolomon.GaloisField

// A polynomial over a Galois field, coefficients highest degree first. Made from a host, it is
// instead a flow that emits that host.
class Polynomial : Flow<Any?> {
    @JvmField
    val field: Any?
    @JvmField
    val coefficients: Any?
    private val host: ComponentHost?

    constructor(field: GaloisField, coefficients: IntArray) {
        // An empty array has no degree, so it is rejected before any field is set.
        if (coefficients.isEmpty()) {
            throw IllegalArgumentException()
        }
        this.field = field
        host = null
        // Leading zeros are dropped; an all-zero input becomes the single coefficient 0.
        val firstNonZero = coefficients.indexOfFirst { it != 0 }
        // For example, [0, 0, 3, 1] has its first non-zero at index 2 and keeps [3, 1], a degree-1
        // polynomial.
        this.coefficients = when {
            // With no leading zero the caller's array is stored as is, not copied, so later writes
            // to it change this polynomial.
            firstNonZero == 0 -> coefficients
            firstNonZero < 0 -> intArrayOf(0)
            else -> coefficients.copyOfRange(firstNonZero, coefficients.size)
        }
    }

    constructor(host: ComponentHost) {
        field = null
        coefficients = null
        this.host = host
    }

    /**
     * Emits one value and completes; for a field-built polynomial that value is null.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) {
        collector.emit(host)
    }

    private fun terms(): IntArray = coefficients as IntArray

    fun degree(): Int = terms().size - 1

    /**
     * Only correct because the constructor strips leading zeros, so only the zero polynomial
     * starts with 0.
     */
    fun isZero(): Boolean = terms()[0] == 0

    /**
     * Degree d sits d places from the end: for [3, 1], coefficient(0) is 1 and coefficient(1) is
     * 3. A degree above degree() gives a negative index and throws.
     */
    fun coefficient(degree: Int): Int = terms()[terms().size - 1 - degree]

    fun addOrSubtract(other: Polynomial): Polynomial {
        // GaloisField has no equals of its own, so this compares field identity.
        if (field != other.field) {
            throw IllegalArgumentException("The polynomials are over different fields.")
        }
        if (isZero()) {
            return other
        }
        if (other.isZero()) {
            return this
        }
        var smaller = terms()
        var larger = other.terms()
        if (smaller.size > larger.size) {
            // Swaps the two so smaller is the shorter array; also() yields the old larger while
            // larger is reassigned.
            smaller = larger.also { larger = smaller }
        }
        val sum = larger.copyOf()
        // Aligns the low ends: larger [1, 2, 3] and smaller [5, 6] give offset 1 and sum [1, 2 xor
        // 5, 3 xor 6] = [1, 7, 5].
        val offset = larger.size - smaller.size
        for (i in smaller.indices) {
            sum[offset + i] = smaller[i] xor larger[offset + i]
        }
        // Equal leading terms XOR to 0; the constructor strips them, so the result can drop in
        // degree.
        return Polynomial(field as GaloisField, sum)
    }

    fun multiply(scalar: Int): Polynomial {
        val galois = field as GaloisField
        val terms = terms()
        return when (scalar) {
            // Scaling by 0 returns the field's shared zero instead of a new instance.
            0 -> galois.zero
            1 -> this
            else -> Polynomial(galois, IntArray(terms.size) { galois.multiply(terms[it], scalar) })
        }
    }

    fun evaluateAt(a: Int): Int {
        val terms = terms()
        if (a == 0) {
            return coefficient(0)
        }
        if (a == 1) {
            // Every power of 1 is 1, so the value is the XOR of all coefficients.
            return terms.fold(0) { sum, term -> sum xor term }
        }
        val galois = field as GaloisField
        // Horner's rule from the highest term: [3, 1] at a gives (a times 3) xor 1.
        var result = terms[0]
        for (i in 1 until terms.size) {
            result = galois.multiply(a, result) xor terms[i]
        }
        return result
    }
}
