// Stand-in for CameraX (no CameraX release on Maven Central has the members the app calls, and this machine
// has no camera): a preview use case with no picture to show.
package androidx.camera.core;

public final class Preview extends UseCase {

    public interface SurfaceProvider {
    }

    private Preview() {
    }

    /**
     * Ignored here; CameraX streams frames to it.
     */
    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
