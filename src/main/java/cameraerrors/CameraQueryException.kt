/*
 * Thrown by FeatureGroupCheck.verify when a camera's feature sets are null.
 */
package cameraerrors

class CameraQueryException(message: String) : Exception(message)
