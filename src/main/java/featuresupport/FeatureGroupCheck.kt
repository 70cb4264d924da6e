package featuresupport

import app.imaging.SessionParameters
import cameracore.CameraDetails
import cameraerrors.CameraQueryException
import featuregroup.FeatureGroup

object FeatureGroupCheck {
    // Passes when one feature set of the camera holds all the group's features.
    @JvmStatic
    @Throws(CameraQueryException::class)
    fun verify(camera: CameraDetails, session: SessionParameters, group: FeatureGroup) {
        val sets = camera.featureGroups ?: throw CameraQueryException("The camera's feature sets can't be read.")
        require(sets.any { it.containsAll(group.features) }) { "The camera doesn't support " + group.features + "." }
    }
}
