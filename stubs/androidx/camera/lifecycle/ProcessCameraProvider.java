// Stand-in for CameraX (no CameraX release on Maven Central has the members the app calls, and this machine
// has no camera). The camera is the picture file that the system property camera.picture names: binding an
// ImageAnalysis hands its analyzer one frame of it, with the picture's luminance as the Y plane. With no such
// property or file, no frame comes.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public final class ProcessCameraProvider {
    private final List<UseCase> bound = new CopyOnWriteArrayList<>();

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        // A new provider per call here; CameraX shares one per process.
        return Futures.immediateFuture(new ProcessCameraProvider());
    }

    /**
     * Owner and selector are ignored here; CameraX runs bound use cases with the owner's lifecycle
     * on the chosen camera.
     */
    public void bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector, UseCase... useCases) {
        for (UseCase useCase : useCases) {
            bound.add(useCase);
            ImageProxy frame = useCase instanceof ImageAnalysis ? takePicture() : null;
            if (frame != null) {
                ((ImageAnalysis) useCase).deliver(frame, bound);
            }
        }
    }

    public void unbindAll() {
        bound.clear();
    }

    private static ImageProxy takePicture() {
        String path = System.getProperty("camera.picture");
        BufferedImage picture;
        try {
            picture = path == null ? null : ImageIO.read(new File(path));
        } catch (IOException e) {
            picture = null;
        }
        if (picture == null) {
            return null;
        }
        int width = picture.getWidth();
        int height = picture.getHeight();
        byte[] luminance = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = picture.getRGB(x, y);
                int r = (rgb >> 16) & 0xFF;
                int g = (rgb >> 8) & 0xFF;
                int b = rgb & 0xFF;
                luminance[y * width + x] = (byte) ((299 * r + 587 * g + 114 * b) / 1000);
            }
        }
        return new ImageProxy(width, height, luminance);
    }
}
