// Stand-in for CameraX (no CameraX release on Maven Central has the members the app calls, and this machine
// has no camera): a plain View in the scan layout, with no picture to show.
package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.camera.core.Preview;

public class PreviewView extends View {

    public enum ImplementationMode {
        SURFACE_VIEW
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ignored here; CameraX uses it to pick its surface.
     */
    public void setPreferredImplementationMode(ImplementationMode mode) {
    }

    public Preview.SurfaceProvider createSurfaceProvider() {
        return new Preview.SurfaceProvider() {
        };
    }
}
