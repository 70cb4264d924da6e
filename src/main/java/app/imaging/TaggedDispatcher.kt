/*
 * Holds one tag-selected role per instance, picked by the constructor: camera image to JPEG
 * conversion, Reed-Solomon correction, future completers, flow collection, location and task
 * callbacks, feature-group search and a priority state flow. The integer `tag` chooses the branch
 * inside each multi-purpose interface method, and `target` holds the one object that branch works
 * on. Each method casts `target` to the type it expects, so a method only works on an instance
 * built by the matching constructor. Captured images go through processImage, which sends them to
 * copyJpegPacket or encodeYuvPacket and closes the image itself.
 */
package app.imaging

import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.os.Build
import android.os.IBinder
import android.os.Parcel
import android.util.Size
import android.widget.TextView

import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk
import androidx.camera.core.internal.compat.quirk.LargeJpegImageQuirk
import androidx.concurrent.futures.CallbackToFutureAdapter

import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationResult
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

import cameracore.CameraDetails
import cameracore.LensFacingFilter
import cameracore.QuirkList
import cameraerrors.CameraQueryException
import capture.CaptureInput
import codec.EncodeException
import componentsupport.ComponentHost
import concurrent.PendingFuture
import deferred.DeferredHelper
import deferredops.PendingOperation
import defaults.DefaultValues
import displaystate.CollectorAdapter
import displaystate.IdleState
import displaystate.PriorityState
import displaystate.RankedState
import displaystate.ResettableState
import displaystate.TerminalState
import exifreader.ExifReader
import featurecheck.SelectableFeature
import featuregroup.FeatureGroup
import featureresult.GroupResolution
import featureresult.ResolvedGroup
import featureresult.UnresolvedGroup
import featuresupport.FeatureGroupCheck
import flowsupport.CheckedCollector
import functions.ValueFunction
import futures.ChainedFuture
import futures.CombinedFuture
import futures.FutureTransform
import futures.FutureUtils
import futures.ResultCallback
import imageutil.ExifData
import locationmodel.LocationUpdateListener
import locationmodel.SettingsCheckRequest
import locationservice.LocationServiceClient
import locationservice.ParcelUtils
import locationservice.ResultBinder
import logging.Logger
import processing.ImagePacket
import processing.ProcessingTask
import quirks.DeviceQuirks
import reedsolomon.GaloisField
import reedsolomon.ReedSolomonFailure
import reporting.ReportingClient
import textsupport.TextViewHelper
import validation.Checks

import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.Arrays
import java.util.Locale
import java.util.Objects
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext

/**
 * Implements several unrelated callback interfaces at once; methods such as attachCompleter,
 * collect, d, k, onComplete, onFailure and onSuccess switch on `tag`, and any tag without its own
 * branch falls into the else branch.
 */
class TaggedDispatcher : FutureTransform, OnCompleteListener<Any?>, Flow<Any?>, com.google.android.gms.common.api.internal.l_2,
    CallbackToFutureAdapter.Resolver<Any?>, ResultCallback, com.google.android.gms.common.api.internal.j_2 {
    /**
     * Fixed at construction; it decides which cast of `target` each switching method performs.
     */
    @JvmField
    val tag: Int
    /**
     * Untyped on purpose: each role stores a different object here, and a mismatch between tag and
     * target shows up as a ClassCastException at the call.
     */
    @JvmField
    var target: Any? = null

    /**
     * Tag 18 wraps the view in a TextViewHelper; no method here reads it back.
     */
    constructor(view: TextView) {
        target = TextViewHelper(view)
        tag = 18
    }

    /**
     * Tag 8 stores a Polynomial built from the host; collect's tag-8 branch collects from it.
     */
    constructor(host: ComponentHost) {
        target = Polynomial(host)
        tag = 8
    }

    /**
     * Tag 10 keeps the suspend block, which collect's else branch runs against a checked
     * collector.
     */
    constructor(block: suspend FlowCollector<Any?>.() -> Unit) {
        tag = 10
        target = block
    }

    /**
     * Tag 14 keeps the flag in an AtomicBoolean for shared access across threads.
     */
    constructor(flag: Boolean) {
        tag = 14
        target = AtomicBoolean(flag)
    }

    /**
     * With tag 26 the target is the IncorrectJpegMetadataQuirk lookup result, which may be null.
     * Any other tag nests a tag-26 dispatcher instead, so copyJpegPacket reads the quirk through
     * target.target.
     */
    constructor(quirks: QuirkList, tag: Int) {
        when (tag) {
            26 -> target = quirks.get(IncorrectJpegMetadataQuirk::class.java)
            else -> target = TaggedDispatcher(quirks, 26)
        }
        this.tag = tag
    }

    /**
     * Generic form for roles whose target is built by the caller, for example the GaloisField used
     * by decode or the futures used by attachCompleter.
     */
    constructor(tag: Int, target: Any?) {
        this.target = target
        this.tag = tag
    }

    /**
     * Tag 12 leaves target null. Tags 7, 24, 25 and 9 create a counter, a default value, the
     * LargeJpegImageQuirk lookup that jpegDataLength reads, and the idle state flow that
     * updateState uses. Any other tag gets an empty LinkedHashSet for requireLensFacing.
     */
    constructor(tag: Int) {
        when (tag) {
            12 -> {}
            7 -> target = AtomicInteger(0)
            24 -> target = DefaultValues.DEFAULT
            25 -> target = DeviceQuirks.QUIRKS.get(LargeJpegImageQuirk::class.java)
            9 -> target = MutableStateFlow<PriorityState>(IdleState.IDLE)
            else -> target = LinkedHashSet<Any?>()
        }
        this.tag = tag
    }

    /**
     * Accepts a failure and discards it; nothing in this class calls it.
     */
    private fun ignoreFailure(error: Throwable) {
    }

    // Converts the captured image to a JPEG packet and always closes the image.
    @Throws(Exception::class)
    fun processImage(input: Any?): Any? {
        // The input must be a CaptureInput whose packet data is a CameraImage; a wrong type throws
        // before the try, so the image is not closed on that path.
        val captureInput = input as CaptureInput
        val packet = captureInput.packet
        val image = packet.data as CameraImage
        val result = try {
            val format = packet.format
            // YUV_420_888 is routed to the YUV encoder, and JPEG and JPEG_R are copied as JPEG bytes.
            // Any other format is rejected before any work is done.
            if (format != ImageFormat.YUV_420_888) {
                if (format != ImageFormat.JPEG && format != ImageFormat.JPEG_R) {
                    throw IllegalArgumentException("Unexpected format: $format")
                }
                copyJpegPacket(captureInput, format)
            } else {
                encodeYuvPacket(captureInput)
            }
        } catch (e: Throwable) {
            // The image is closed before the exception is rethrown, so encoder and format failures
            // still release the camera buffer.
            image.close()
            throw e
        }
        // On success the image is closed only after the packet has been built, because both
        // helpers read its planes.
        image.close()
        return result
    }

    /**
     * Runs the stored function synchronously and wraps its value in an already-completed future;
     * an exception thrown by the function escapes from apply instead of failing the future.
     */
    override fun apply(input: Any?): PendingFuture {
        return FutureUtils.immediate((target as ValueFunction).apply(input))
    }

    // Reed-Solomon error correction of the received code words, in place.
    @Throws(ReedSolomonFailure::class)
    fun decode(received: IntArray, twoS: Int) {
        // `received` is corrected in place at the end, while `coefficients` may be a trimmed copy
        // used only for the syndromes. Error positions are counted from the end of the untrimmed
        // array, so leading zeros do not shift them.
        var coefficients = received
        if (received.size == 0) {
            throw IllegalArgumentException()
        }
        val length = received.size
        // Leading zeros are dropped so that Horner evaluation starts at a nonzero term; for
        // example [0,0,5,3] becomes [5,3], and an all-zero input becomes the single term [0].
        if (length > 1 && received[0] == 0) {
            var firstNonZero = 1
            while (firstNonZero < length && received[firstNonZero] == 0) {
                firstNonZero++
            }
            if (firstNonZero == length) {
                coefficients = intArrayOf(0)
            } else {
                val trimmedLength = length - firstNonZero
                coefficients = IntArray(trimmedLength)
                System.arraycopy(received, firstNonZero, coefficients, 0, trimmedLength)
            }
        }
        // One syndrome per check symbol; if all are zero the word is treated as error-free and
        // nothing is changed.
        val syndromes = IntArray(twoS)
        var noError = true
        val field = target as GaloisField
        for (i in 0 until twoS) {
            // Evaluates the received polynomial at successive powers of the generator, starting at
            // exponent generatorBase.
            val point = field.expTable[i + field.generatorBase]
            var evaluation: Int
            // Evaluating at zero leaves only the constant term, which is the last element because
            // coefficients are stored highest degree first.
            if (point == 0) {
                evaluation = coefficients[coefficients.size - 1]
            } else if (point == 1) {
                evaluation = 0
                for (coefficient in coefficients) {
                    evaluation = evaluation xor coefficient
                }
            } else {
                // Horner's rule: with coefficients [5,3] and point p this computes 5·p XOR 3.
                evaluation = coefficients[0]
                for (j in 1 until coefficients.size) {
                    evaluation = field.multiply(point, evaluation) xor coefficients[j]
                }
            }
            // Stored in reverse so that the syndrome polynomial also has its highest-degree term
            // first.
            syndromes[twoS - 1 - i] = evaluation
            if (evaluation != 0) {
                noError = false
            }
        }
        if (noError) {
            return
        }
        val syndrome = Polynomial(field, syndromes)
        if (twoS < 0) {
            throw IllegalArgumentException()
        }
        // Builds x^twoS as a one followed by twoS zeros; it is the modulus for the extended
        // Euclidean algorithm.
        val monomialCoefficients = IntArray(twoS + 1)
        monomialCoefficients[0] = 1
        var remainder = Polynomial(field, monomialCoefficients)
        var lastRemainder = syndrome
        // Puts the higher-degree polynomial in lastRemainder; the first swap in the loop moves it
        // back, so it becomes the dividend and the syndrome becomes the divisor.
        if (remainder.degree() >= lastRemainder.degree()) {
            val swap = remainder
            remainder = lastRemainder
            lastRemainder = swap
        }
        val zero = field.zero
        var t = field.one
        var tLast = zero
        // Euclidean algorithm yielding the error locator and evaluator polynomials
        while (true) {
            val swap = remainder
            remainder = lastRemainder
            lastRemainder = swap
            // Stops once the divisor's degree is below half of twoS; for example, with twoS = 4 a
            // divisor of degree 1 stops the loop (2 < 4). It then holds the evaluator and t holds
            // the locator.
            if (lastRemainder.degree() * 2 < twoS) {
                break
            }
            if (lastRemainder.isZero()) {
                throw ReedSolomonFailure("r_{i-1} was zero")
            }
            // Inverse of the divisor's leading coefficient, so each step can scale the divisor to
            // cancel the dividend's leading term.
            val leadingInverse = field.inverse(lastRemainder.coefficient(lastRemainder.degree()))
            var quotient = zero
            // Long division: each pass removes the dividend's top term by subtracting
            // scale·x^degreeDiff times the divisor, and adds that monomial to the quotient.
            while (remainder.degree() >= lastRemainder.degree() && !remainder.isZero()) {
                val degreeDiff = remainder.degree() - lastRemainder.degree()
                val scale = field.multiply(remainder.coefficient(remainder.degree()), leadingInverse)
                if (degreeDiff < 0) {
                    throw IllegalArgumentException()
                }
                val monomial: Polynomial
                if (scale == 0) {
                    monomial = zero
                } else {
                    val monomialTerms = IntArray(degreeDiff + 1)
                    monomialTerms[0] = scale
                    monomial = Polynomial(field, monomialTerms)
                }
                quotient = quotient.addOrSubtract(monomial)
                if (degreeDiff < 0) {
                    throw IllegalArgumentException()
                }
                val lastField = lastRemainder.field as GaloisField
                val product: Polynomial
                if (scale == 0) {
                    product = lastField.zero
                } else {
                    val lastCoefficients = lastRemainder.coefficients as IntArray
                    val lastSize = lastCoefficients.size
                    // With the highest-first layout, the extra degreeDiff trailing zeros multiply
                    // by x^degreeDiff; for example divisor [a,b] with degreeDiff 2 becomes [a·s,
                    // b·s, 0, 0].
                    val productTerms = IntArray(degreeDiff + lastSize)
                    for (i in 0 until lastSize) {
                        productTerms[i] = lastField.multiply(lastCoefficients[i], scale)
                    }
                    product = Polynomial(lastField, productTerms)
                }
                // In characteristic two, subtraction is the same as addition, so addOrSubtract
                // cancels the matched leading term.
                remainder = remainder.addOrSubtract(product)
            }
            val tField = t.field as GaloisField
            val quotientField = quotient.field as GaloisField
            if (quotientField != tField) {
                throw IllegalArgumentException("GenericGFPolys do not have same GenericGF field")
            }
            val product: Polynomial
            if (!quotient.isZero() && !t.isZero()) {
                val quotientTerms = quotient.coefficients as IntArray
                val quotientSize = quotientTerms.size
                val tTerms = t.coefficients as IntArray
                val tSize = tTerms.size
                // Schoolbook product of quotient and t; terms that share an index are combined
                // with XOR because field addition is XOR.
                val productTerms = IntArray(quotientSize + tSize - 1)
                for (i in 0 until quotientSize) {
                    val quotientTerm = quotientTerms[i]
                    for (j in 0 until tSize) {
                        productTerms[i + j] = productTerms[i + j] xor quotientField.multiply(quotientTerm, tTerms[j])
                    }
                }
                product = Polynomial(quotientField, productTerms)
            } else {
                product = quotientField.zero
            }
            // Next locator candidate t_new = q·t + t_previous, the usual Bézout-coefficient
            // recurrence; the previous t is then shifted into tLast.
            val nextT = product.addOrSubtract(tLast)
            // Each division must leave a remainder of lower degree than the divisor, otherwise the
            // loop could not terminate.
            if (remainder.degree() >= lastRemainder.degree()) {
                throw IllegalStateException("Division algorithm failed to reduce polynomial? r: " + remainder + ", rLast: " + lastRemainder)
            }
            tLast = t
            t = nextT
        }
        // The locator is normalised so its constant term is one; a zero constant term cannot be
        // normalised and is reported as a decoding failure.
        val sigmaTildeAtZero = t.coefficient(0)
        if (sigmaTildeAtZero == 0) {
            throw ReedSolomonFailure("sigmaTilde(0) was zero")
        }
        val inverse = field.inverse(sigmaTildeAtZero)
        val sigma = t.multiply(inverse)
        val omega = lastRemainder.multiply(inverse)
        // The locator's degree is taken as the number of errors; twoS check symbols can correct at
        // most twoS/2 of them.
        val errorCount = sigma.degree()
        val errorLocations: IntArray
        // With a single error the normalised locator is 1 + c·x, whose root is 1/c, so the error
        // location c is read directly.
        if (errorCount == 1) {
            errorLocations = intArrayOf(sigma.coefficient(1))
        } else {
            errorLocations = IntArray(errorCount)
            var found = 0
            var i = 1
            // Tries every nonzero field element as a root; the inverse of each root is an error
            // location, and the search stops once errorCount roots are found.
            while (i < field.size && found < errorCount) {
                if (sigma.evaluateAt(i) == 0) {
                    errorLocations[found] = field.inverse(i)
                    found++
                }
                i++
            }
            // Fewer roots than the degree means the errors cannot be located, so the word is
            // rejected rather than partly corrected.
            if (found != errorCount) {
                throw ReedSolomonFailure("Error locator degree does not match number of roots")
            }
        }
        val locationCount = errorLocations.size
        val errorMagnitudes = IntArray(locationCount)
        for (i in 0 until locationCount) {
            val locationInverse = field.inverse(errorLocations[i])
            var denominator = 1
            for (j in 0 until locationCount) {
                if (i != j) {
                    val term = field.multiply(errorLocations[j], locationInverse)
                    // The expression computes term XOR 1, which is 1 + term in the field; the
                    // product over j ≠ i is the Forney denominator.
                    denominator = field.multiply(denominator, if ((term and 1) == 0) term or 1 else term and 1.inv())
                }
            }
            // Forney's formula: magnitude = omega(X⁻¹) / denominator; the extra factor X⁻¹ applies
            // only when the generator's first exponent is nonzero.
            errorMagnitudes[i] = field.multiply(omega.evaluateAt(locationInverse), field.inverse(denominator))
            if (field.generatorBase != 0) {
                errorMagnitudes[i] = field.multiply(errorMagnitudes[i], locationInverse)
            }
        }
        for (i in errorLocations.indices) {
            val lastIndex = received.size - 1
            val location = errorLocations[i]
            if (location == 0) {
                throw IllegalArgumentException()
            }
            // A location's logarithm counts positions from the end; with 10 received symbols and
            // log 3 the symbol at index 6 is corrected.
            val position = lastIndex - field.logTable[location]
            if (position < 0) {
                throw ReedSolomonFailure("Bad error location")
            }
            // The correction is XOR because adding the error magnitude in GF(2^n) cancels the
            // error.
            received[position] = received[position] xor errorMagnitudes[i]
        }
    }

    /**
     * Tag 20 attaches the completer to a ChainedFuture and any other tag to a CombinedFuture. The
     * returned string only labels the future for debugging.
     */
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any {
        when (tag) {
            20 -> {
                val chain = target as ChainedFuture
                // A future can be bound to one completer only; a second attach fails the state
                // check instead of replacing the first.
                Checks.checkState(chain.completer == null, "The result can only set once!")
                chain.completer = completer
                return "FutureChain[" + chain + "]"
            }
            else -> {
                val combined = target as CombinedFuture
                Checks.checkState(combined.completer == null, "The result can only set once!")
                combined.completer = completer
                // This branch labels the future with this dispatcher's own string rather than the
                // combined future's.
                return "ListFuture[" + this + "]"
            }
        }
    }

    override suspend fun collect(collector: FlowCollector<Any?>) {
        when (tag) {
            // Tag 8 forwards to the stored Polynomial's collect, wrapping the downstream collector
            // in CollectorAdapter(0, …).
            8 -> (target as Polynomial).collect(CollectorAdapter(0, collector))
            else -> {
                // The checked collector is bound to the calling coroutine's context, so emissions
                // are checked against the context in which collection started.
                val checkedCollector = CheckedCollector(collector, coroutineContext)
                try {
                    (target as suspend FlowCollector<Any?>.() -> Unit).invoke(checkedCollector)
                } finally {
                    // Runs even on failure or cancellation, so the collector's intercepted state
                    // is released on every exit.
                    checkedCollector.releaseIntercepted()
                }
            }
        }
    }

    /**
     * Tag 28 delivers the stored LocationResult; any other tag delivers a stored
     * LocationAvailability, and a mismatched target fails the cast.
     */
    override fun d(listener: LocationUpdateListener) {
        when (tag) {
            28 -> listener.onLocationResult(target as LocationResult)
            else -> listener.onLocationAvailability(target as LocationAvailability)
        }
    }

    /**
     * Returns a snapshot; it can be stale as soon as updateState runs on another thread.
     */
    fun currentState(): PriorityState {
        return (target as MutableStateFlow<PriorityState>).value
    }

    // Tries the candidates by priority, keeping the first feature set the camera supports.
    fun resolveFeatureGroup(session: SessionParameters, candidates: ArrayList<Any?>, index: Int, selected: List<Any?>): GroupResolution {
        // Base case: every candidate has been either taken or skipped, so the chosen set plus the
        // session's required features is checked once.
        if (index >= candidates.size) {
            val features = session.features + selected
            Logger.debug("DefaultFeatureGroupResolver", "getFeatureListResolvedByPriority: features = " + features + ", useCases = " + session.useCases)
            val featureGroup = FeatureGroup(features)
            val cameraDetails = target as CameraDetails
            // Each feature must pass its own support check before the group check; the first
            // unsupported one ends this branch with UnresolvedGroup.
            for (feature in features) {
                val selectable = feature as SelectableFeature
                if (!selectable.isSupported(session, cameraDetails)) {
                    Logger.debug("CameraInfoInternal", "" + selectable + " is not supported.")
                    return UnresolvedGroup.INSTANCE
                }
            }
            // Only IllegalArgumentException and CameraQueryException count as unsupported; any
            // other exception escapes to the caller.
            try {
                FeatureGroupCheck.verify(cameraDetails, session, featureGroup)
            } catch (e: IllegalArgumentException) {
                Logger.warn("CameraInfoInternal", "CameraInfoInternal.isResolvedFeatureGroupSupported failed", e)
                return UnresolvedGroup.INSTANCE
            } catch (e: CameraQueryException) {
                Logger.warn("CameraInfoInternal", "CameraInfoInternal.isResolvedFeatureGroupSupported failed", e)
                return UnresolvedGroup.INSTANCE
            }
            return ResolvedGroup(FeatureGroup(features))
        } else {
            // Depth-first include/exclude search in candidate order: for [A, B] the sets are tried
            // as {A,B}, {A}, {B}, then {}. The first supported one wins, so earlier candidates
            // take precedence, at a cost of up to 2^n group checks.
            val next = index + 1
            val candidate = candidates[index]
            val withCandidate = selected + candidate
            val resolution = resolveFeatureGroup(session, candidates, next, withCandidate)
            return if (resolution is ResolvedGroup) {
                resolution
            } else {
                resolveFeatureGroup(session, candidates, next, selected)
            }
        }
    }

    // Length of the JPEG data up to the end-of-image marker after the start-of-scan segment.
    fun jpegDataLength(bytes: ByteArray): Int {
        // Scanning runs only when the quirk lookup was non-null and either the device is a listed
        // model of that brand, LargeJpegImageQuirk.e() returns true, or the data exceeds
        // 10,000,000 bytes. Otherwise the whole array length is returned.
        if ((target as LargeJpegImageQuirk?) != null && ("Samsung".equals(Build.BRAND, ignoreCase = true)
                    && LargeJpegImageQuirk.a.contains(Build.MODEL.uppercase(Locale.US)) || LargeJpegImageQuirk.e()
                    || bytes.size > 10000000)) {
            // Starts after the two-byte start-of-image marker and steps from one marker to the
            // next while at least four bytes remain.
            var markerPosition = 2
            while (markerPosition + 4 <= bytes.size) {
                if (bytes[markerPosition].toInt() != -1) {
                    break
                }
                var scanPosition = markerPosition + 2
                // Segment length is a big-endian 16-bit value that follows the marker; bytes 0x00
                // 0x10 give 16, so the next marker starts 18 bytes further on.
                val segmentLength = (bytes[scanPosition].toInt() and 0xff) shl 8 or (bytes[markerPosition + 3].toInt() and 0xff)
                if (bytes[markerPosition + 1].toInt() == -38) {
                    while (true) {
                        val end = scanPosition + 2
                        if (end > bytes.size) {
                            return bytes.size
                        }
                        // The returned length includes both bytes of the end marker; if no end
                        // marker is found, the full array length is returned.
                        if (bytes[scanPosition].toInt() == -1 && bytes[scanPosition + 1].toInt() == -39) {
                            return end
                        }
                        scanPosition++
                    }
                }
                markerPosition += segmentLength + 2
            }
            return bytes.size
        }
        return bytes.size
    }

    /**
     * The delegate is set before the queued operations run, so each operation sees it; they run in
     * queue order.
     */
    fun deliverDelegate(delegate: DelegateHandle) {
        val helper = target as DeferredHelper
        helper.delegate = delegate
        val iterator = helper.pendingOperations.iterator()
        while (iterator.hasNext()) {
            (iterator.next() as PendingOperation).run()
        }
        // The queue and pending state are cleared only after all operations have run; if one
        // throws, the remaining ones stay queued.
        helper.pendingOperations.clear()
        helper.pendingState = null
    }

    override fun k(client: Any?, completion: Any?) {
        when (tag) {
            15 -> {
                val reportingClient = client as ReportingClient
                val source = completion as TaskCompletionSource<Any?>
                val service = reportingClient.getService()
                // Tag 15 builds the request parcel by hand: a 0 or 1 presence flag, then the data
                // only when it is non-null.
                val parcel = Parcel.obtain()
                parcel.writeInterfaceToken(service.descriptor)
                val data = target as com.google.android.gms.common.internal.q_2?
                if (data == null) {
                    parcel.writeInt(0)
                } else {
                    parcel.writeInt(1)
                    data.writeToParcel(parcel, 0)
                }
                try {
                    // A one-way call, so no reply parcel is passed. The parcel is recycled even if
                    // the transaction throws, and then the result is never set.
                    service.remote.transact(IBinder.FIRST_CALL_TRANSACTION, parcel, null, IBinder.FLAG_ONEWAY)
                } finally {
                    parcel.recycle()
                }
                // Completed with null right after the one-way call is sent, without waiting for
                // any reply.
                source.setResult(null)
            }
            else -> {
                val source = completion as TaskCompletionSource<Any?>
                val locationClient = client as LocationServiceClient
                // Any other tag sends a settings check; the request must be non-null, or the check
                // fails before any parcel is obtained.
                val request = target as SettingsCheckRequest?
                com.google.android.gms.common.internal.E_2.b(request != null,
                    "locationSettingsRequest can't be null")
                val service = locationClient.getService()
                // This branch does not complete the source itself; it hands it to the ResultBinder
                // that is sent along with the request.
                val callback = ResultBinder(0, source)
                val parcel = service.obtainParcel()
                ParcelUtils.writeTyped(parcel, request)
                parcel.writeStrongBinder(callback)
                parcel.writeString(null)
                // Sent one-way with transaction code 63; the arguments are written in the order
                // the receiving side reads them: request, callback binder, null string.
                service.transactOneway(63, parcel)
            }
        }
    }

    fun copyJpegPacket(input: CaptureInput, format: Int): ImagePacket {
        val packet = input.packet
        val image = packet.data as CameraImage
        // Reads the quirk through the nested tag-26 dispatcher built by the two-argument quirk
        // constructor.
        val quirk = (target as TaggedDispatcher).target as IncorrectJpegMetadataQuirk?
        var start = 0
        var bytes: ByteArray
        if (quirk != null) {
            val buffer = image.planes()[0].buffer()
            val capacity = buffer.capacity()
            bytes = ByteArray(capacity)
            buffer.rewind()
            buffer.get(bytes)
            // Walk the marker segments; without a start-of-scan marker, cut the data at the start-of-image marker.
            var soiPosition = 2
            // Marker walking starts at offset 2, after the start-of-image marker, and follows each
            // segment length.
            var markerPosition = 2
            while (true) {
                // Reaching the start-of-scan marker leaves start at 0, so the copy below keeps the
                // data from its beginning up to the buffer limit.
                if (markerPosition + 4 <= capacity && bytes[markerPosition].toInt() == -1) {
                    if (bytes[markerPosition + 1].toInt() != -38) {
                        markerPosition += ((bytes[markerPosition + 2].toInt() and 0xff) shl 8 or (bytes[markerPosition + 3].toInt() and 0xff)) + 2
                        continue
                    }
                } else {
                    // Searches forward from offset 2 for a start-of-image marker; the first one
                    // found becomes the new start of the data.
                    while (true) {
                        val next = soiPosition + 1
                        if (next >= capacity) {
                            start = -1
                            break
                        }
                        if (bytes[soiPosition].toInt() == -1 && bytes[next].toInt() == -40) {
                            start = soiPosition
                            break
                        }
                        soiPosition = next
                    }
                    // When no start-of-image marker is found the bytes are kept uncut, at full
                    // buffer capacity.
                    if (start == -1) {
                        break
                    }
                }
                // The copy stops at the buffer's limit rather than its capacity, dropping any
                // unused bytes after the data.
                bytes = Arrays.copyOfRange(bytes, start, buffer.limit())
                break
            }
        } else {
            // Without the quirk the whole backing buffer, up to its capacity, is copied after
            // rewinding to position 0.
            val buffer = image.planes()[0].buffer()
            bytes = ByteArray(buffer.capacity())
            buffer.rewind()
            buffer.get(bytes)
        }
        // A packet without Exif fails here with a NullPointerException; the output keeps the
        // input's format, size, crop, rotation and transform.
        val exif = Objects.requireNonNull(packet.exif)
        return ImagePacket(bytes, exif, format, packet.size, packet.cropRect, packet.rotationDegrees, packet.transform, packet.captureResult)
    }

    /**
     * A lens facing of -1 is rejected. Each valid call adds a filter, and the set keeps filters in
     * insertion order.
     */
    fun requireLensFacing(lensFacing: Int) {
        Checks.checkState(lensFacing != -1, "The specified lens facing is invalid.")
        (target as LinkedHashSet<Any?>).add(LensFacingFilter(lensFacing))
    }

    /**
     * Lock-free update: it reads the value, decides the next state, and retries if another thread
     * changed the value before compareAndSet.
     */
    fun updateState(newState: PriorityState) {
        val state = target as MutableStateFlow<PriorityState>
        var current: PriorityState
        var next: PriorityState
        do {
            current = state.value
            // From idle or a resettable state any new state is accepted.
            next = if (current is ResettableState || current == IdleState.IDLE) {
                newState
            } else if (current is RankedState) {
                // A ranked state is replaced only by a strictly higher priority; for current
                // priority 2, a new priority 3 wins and priorities 2 or 1 are ignored.
                if (newState.priority > current.priority) newState else current
            } else if (current is TerminalState) {
                // A terminal state is never replaced.
                current
            } else {
                throw NoWhenBranchMatchedException()
            }
        } while (!state.compareAndSet(current, next))
    }

    /**
     * Tag 5 counts the latch down whatever the task's outcome. Other tags resume the coroutine: an
     * exception becomes a failure, cancellation without an exception cancels it, and otherwise the
     * task's result is delivered.
     */
    override fun onComplete(task: Task<Any?>) {
        when (tag) {
            5 -> (target as CountDownLatch).countDown()
            else -> {
                val exception = task.exception
                val continuation = target as CancellableContinuation<Any?>
                if (exception == null) {
                    if (task.isCanceled) {
                        continuation.cancel(null)
                    } else {
                        continuation.resumeWith(Result.success(task.result))
                    }
                } else {
                    continuation.resumeWith(Result.failure(exception))
                }
            }
        }
    }

    /**
     * Tags 1 and 2 release their image or handle when the future fails; any other tag ignores
     * failures.
     */
    override fun onFailure(t: Throwable) {
        when (tag) {
            1 -> (target as CameraImage).close()
            2 -> (target as CloseableHandle).close()
        }
    }

    /**
     * Tags 1 and 2 do nothing on success, since the consumer owns the value; any other tag runs
     * its ProcessingTask.
     */
    override fun onSuccess(result: Any?) {
        when (tag) {
            1, 2 -> {}
            else -> (target as ProcessingTask).run()
        }
    }

    // Applies a pending value only if it differs from the current one.
    fun applyPendingValue() {
        // getAndSet(null) clears the pending value so each one is applied at most once, and the
        // lock on the same object keeps the compare-and-apply step atomic.
        val holder = target as SyncedValueHolder
        synchronized(holder.pendingValue) {
            val pending = holder.pendingValue.getAndSet(null) as Int?
            if (pending != null && pending != holder.currentValue()) {
                holder.applyUpdate()
            }
        }
    }

    companion object {
        /**
         * Wraps encoding and Exif failures in CaptureException. The output has the crop's own
         * geometry: a crop of (100,50)-(740,530) gives size 640x480, crop rect (0,0,640,480), and
         * a transform shifted by (-100,-50).
         */
        @JvmStatic
        @Throws(CaptureException::class)
        fun encodeYuvPacket(input: CaptureInput): ImagePacket {
            val packet = input.packet
            val image = packet.data as CameraImage
            val cropRect = packet.cropRect
            val bytes: ByteArray
            try {
                bytes = android.support.v4.media.session.a.m(image, cropRect, input.jpegQuality, packet.rotationDegrees)
            } catch (e: EncodeException) {
                throw CaptureException("Failed to encode the image to JPEG.", e)
            }
            val exif: ExifData
            try {
                // Exif is parsed back from the freshly encoded bytes, so the packet's metadata
                // matches the JPEG it carries.
                exif = ExifData(ExifReader(ByteArrayInputStream(bytes)))
            } catch (e: IOException) {
                throw CaptureException("Failed to extract Exif from YUV-generated JPEG", e)
            }
            val size = Size(cropRect.width(), cropRect.height())
            val rect = Rect(0, 0, cropRect.width(), cropRect.height())
            val transform = Matrix(packet.transform)
            transform.postTranslate((-cropRect.left).toFloat(), (-cropRect.top).toFloat())
            return ImagePacket(bytes, exif, ImageFormat.JPEG, size, rect, packet.rotationDegrees, transform, packet.captureResult)
        }
    }
}
