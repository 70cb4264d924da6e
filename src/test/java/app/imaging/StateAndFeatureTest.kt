/*
 * Tests behaviours reached through TaggedDispatcher under Robolectric. They cover choosing the
 * first camera-supported feature group by priority, building a lens-facing filter, and a display
 * state that only gives way by rank. They also cover a deferred helper that runs queued work once
 * a delegate arrives, and a pending value that is applied only once.
 */
package app.imaging

import cameracore.CameraDetails
import cameracore.LensFacingFilter
import deferred.DeferredHelper
import deferredops.PendingOperation
import displaystate.IdleState
import displaystate.RankedState
import displaystate.ResettableState
import displaystate.TerminalState
import featurecheck.SelectableFeature
import featureresult.ResolvedGroup
import featureresult.UnresolvedGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StateAndFeatureTest {
    /**
     * Support is fixed per feature and ignores the session and camera; the name only makes
     * assertion failures readable.
     */
    private class Feature(val name: String, val supported: Boolean = true) : SelectableFeature {
        override fun isSupported(session: SessionParameters, camera: CameraDetails) = supported

        override fun toString() = name
    }

    private val preview = Feature("preview")
    private val hdr = Feature("hdr")
    private val fps60 = Feature("fps60")
    /**
     * preview is the session's own feature, so every group resolved through resolve is expected to
     * contain it.
     */
    private val session = SessionParameters(setOf(preview), listOf("useCase"))

    /**
     * Candidates are passed in priority order, highest first, while the other two arguments stay
     * fixed.
     */
    private fun resolve(camera: CameraDetails, vararg candidates: Any?) =
        TaggedDispatcher(0, camera).resolveFeatureGroup(session, arrayListOf(*candidates), 0, emptyList())

    @Test
    fun featureGroupIsTheFirstSupportedSetByPriority() {
        val camera = CameraDetails(1, listOf(setOf(preview, hdr), setOf(preview, fps60)))
        // {hdr, fps60} is not among the camera's sets; {hdr} comes before {fps60}.
        assertEquals(setOf(preview, hdr), (resolve(camera, hdr, fps60) as ResolvedGroup).group.features)
        assertEquals(setOf(preview, fps60), (resolve(camera, fps60, hdr) as ResolvedGroup).group.features)
        // The expected results treat a group as supported when it fits inside one of the camera's
        // sets. {preview} matches although the camera lists it only together with hdr or fps60,
        // and the unsupported candidate is left out.
        assertEquals(setOf(preview), (resolve(camera, Feature("slow", supported = false)) as ResolvedGroup).group.features)
    }

    @Test
    fun featureGroupIsUnresolvedWhenTheCameraCantRunIt() {
        // No camera sets, sets lacking preview, or a session feature the camera can't support each
        // give the shared UnresolvedGroup instance.
        assertSame(UnresolvedGroup.INSTANCE, resolve(CameraDetails(1, null)))
        assertSame(UnresolvedGroup.INSTANCE, resolve(CameraDetails(1, listOf(setOf(hdr)))))
        assertSame(UnresolvedGroup.INSTANCE,
            TaggedDispatcher(0, CameraDetails(1, listOf(setOf(preview)))).resolveFeatureGroup(
                SessionParameters(setOf(Feature("off", supported = false)), emptyList()), arrayListOf(), 0, emptyList()))
    }

    @Test
    fun lensFacingFilterKeepsThatLensFacing() {
        val dispatcher = TaggedDispatcher(0)
        dispatcher.requireLensFacing(1)
        // requireLensFacing stores a one-element set holding the filter in target.
        val filter = (dispatcher.target as Set<*>).single() as LensFacingFilter
        val back = CameraDetails(1, null)
        assertEquals(listOf(back), filter.filter(listOf(CameraDetails(0, null), back)))
        val error = assertThrows(IllegalStateException::class.java) { dispatcher.requireLensFacing(-1) }
        assertEquals("The specified lens facing is invalid.", error.message)
    }

    @Test
    fun displayStateYieldsOnlyToHigherPriorityUntilTerminal() {
        val states = TaggedDispatcher(9)
        assertSame(IdleState.IDLE, states.currentState())
        // Expected sequence: the resettable rank 5 gives way even to the lower rank 1, and an
        // equal rank 1 doesn't replace that. The terminal rank 2 does replace it, and after that
        // even rank 9 is refused.
        val resettable = ResettableState(5)
        states.updateState(resettable)
        val low = RankedState(1)
        states.updateState(low)
        assertSame(low, states.currentState())
        states.updateState(RankedState(1))
        assertSame(low, states.currentState())
        val terminal = TerminalState(2)
        states.updateState(terminal)
        states.updateState(RankedState(9))
        assertSame(terminal, states.currentState())
    }

    @Test
    fun queuedOperationsRunOnceAfterTheDelegateIsSet() {
        val helper = DeferredHelper()
        val delegate = object : DelegateHandle {}
        val seen = ArrayList<Any?>()
        helper.pendingOperations.add(object : PendingOperation {
            override fun run() {
                seen.add(helper.delegate)
            }
        })
        helper.pendingState = "starting"
        // The second delivery must not run the operation again, and the operation must already see
        // the delegate set when it runs.
        TaggedDispatcher(0, helper).deliverDelegate(delegate)
        TaggedDispatcher(0, helper).deliverDelegate(delegate)
        assertEquals(listOf<Any?>(delegate), seen)
        assertNull(helper.pendingState)
    }

    @Test
    fun pendingValueIsAppliedOnceWhenItDiffers() {
        var current = 1
        var applied = 0
        val holder = SyncedValueHolder({ current }, { applied++ })
        val dispatcher = TaggedDispatcher(0, holder)
        holder.pendingValue.set(1)
        dispatcher.applyPendingValue()
        assertEquals(0, applied)
        holder.pendingValue.set(2)
        // The apply callback leaves current at 1, so the second call doing nothing shows that the
        // pending value is consumed, not just compared.
        dispatcher.applyPendingValue()
        dispatcher.applyPendingValue()
        assertEquals(1, applied)
    }
}
