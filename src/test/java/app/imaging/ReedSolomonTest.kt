/*
 * Tests the decoder behind TaggedDispatcher.decode on two Galois fields. A local encoder builds
 * valid codewords, and the tests corrupt chosen symbols. The decoder must then restore the sent
 * word in place, or throw ReedSolomonFailure when the errors exceed half the number of check
 * symbols.
 */
package app.imaging

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import reedsolomon.GaloisField
import reedsolomon.ReedSolomonFailure

class ReedSolomonTest {
    private val base0 = GaloisField(0x011D, 256, 0)
    private val base1 = GaloisField(0x012D, 256, 1)

    // The data followed by twoS check words: the remainder of data * x^twoS divided by the
    // generator, whose roots are alpha^generatorBase .. alpha^(generatorBase + twoS - 1).
    private fun encode(field: GaloisField, data: IntArray, twoS: Int): IntArray {
        var generator = intArrayOf(1)
        for (i in 0 until twoS) {
            val root = field.expTable[i + field.generatorBase]
            // Multiplies the generator by (x + root), with coefficients stored highest degree
            // first. Entry j is old[j] xor old[j-1]*root, with missing entries taken as 0, so [1,
            // 1] times root r gives [1, 1 xor r, r].
            generator = IntArray(generator.size + 1) { j ->
                (if (j < generator.size) generator[j] else 0) xor (if (j > 0) field.multiply(generator[j - 1], root) else 0)
            }
        }
        val word = data.copyOf(data.size + twoS)
        for (i in data.indices) {
            val factor = word[i]
            // Because generator[0] is 1, applying it would only clear word[i], so the loop skips
            // it and the tail ends up as the remainder. The division also changes data positions
            // after i, which is why the data is copied back afterwards.
            for (j in 1 until generator.size) {
                word[i + j] = word[i + j] xor field.multiply(generator[j], factor)
            }
        }
        data.copyInto(word)
        return word
    }

    private val data = intArrayOf(0, 32, 91, 11, 120, 209, 114, 220, 77, 67, 64, 236, 17)

    @Test
    fun errorsAreCorrectedInPlaceOnBothGeneratorBases() {
        for (field in listOf(base0, base1)) {
            val sent = encode(field, data, 10)
            val clean = sent.copyOf()
            TaggedDispatcher(0, field).decode(clean, 10)
            assertArrayEquals(sent, clean)
            // With 10 check symbols on 13 data symbols (indices 0 to 22), five errors is the most
            // that can be corrected, and here they span both data and check symbols up to the last
            // index.
            for (positions in listOf(intArrayOf(4), intArrayOf(0, 7, 12, 15, 22))) {
                val received = sent.copyOf()
                positions.forEach { received[it] = received[it] xor (37 + it) }
                TaggedDispatcher(0, field).decode(received, 10)
                assertArrayEquals(sent, received)
            }
        }
    }

    @Test
    fun moreErrorsThanHalfOfTwoSFail() {
        for (field in listOf(base0, base1)) {
            val received = encode(field, data, 4)
            intArrayOf(1, 5, 9).forEach { received[it] = received[it] xor 0x5A }
            assertThrows(ReedSolomonFailure::class.java) { TaggedDispatcher(0, field).decode(received, 4) }
        }
    }
}
