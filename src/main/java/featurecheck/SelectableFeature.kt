/*
 * Lets a feature decide whether a camera supports it under given session parameters.
 */
package featurecheck

import app.imaging.SessionParameters
import cameracore.CameraDetails

interface SelectableFeature {
    fun isSupported(session: SessionParameters, camera: CameraDetails): Boolean
}
