/*
 * Stand-in for CameraX (androidx.camera), which no registry here serves: a camera that delivers
 * no frames by itself. Only the members ScannerActivity calls are here.
 */
package androidx.camera.core;

/** What can be bound to the camera: the preview and the analysis. */
public abstract class UseCase {
}
