package cameracore

// A camera: its lens facing and the feature sets it runs together, null when they can't be read.
class CameraDetails(@JvmField val lensFacing: Int, @JvmField val featureGroups: List<Set<Any?>>?)

// Keeps the cameras of one lens facing.
class LensFacingFilter(@JvmField val lensFacing: Int) {
    fun filter(cameras: List<CameraDetails>): List<CameraDetails> = cameras.filter { it.lensFacing == lensFacing }
}
