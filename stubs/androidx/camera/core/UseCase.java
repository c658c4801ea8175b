// Stand-in for CameraX (no CameraX release on Maven Central has the members the app calls, and this machine
// has no camera): the base of what ProcessCameraProvider binds.
package androidx.camera.core;

public abstract class UseCase {
}
