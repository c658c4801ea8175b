// Stand-in for CameraX (no CameraX release on Maven Central has the members the app calls, and this machine
// has no camera): names the lens to use; there is one picture source, whatever the lens.
package androidx.camera.core;

public final class CameraSelector {
    public static final int LENS_FACING_BACK = 1;

    private CameraSelector() {
    }

    public static final class Builder {
        /**
         * Ignored here; in CameraX it picks which camera binds.
         */
        public Builder requireLensFacing(int lensFacing) {
            return this;
        }

        public CameraSelector build() {
            return new CameraSelector();
        }
    }
}
