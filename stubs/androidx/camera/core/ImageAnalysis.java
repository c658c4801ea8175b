// Stand-in for CameraX (no CameraX release on Maven Central has the members the app calls, and this machine
// has no camera): hands the frames that ProcessCameraProvider takes to the analyzer on its executor.
package androidx.camera.core;

import android.util.Size;

import java.util.Collection;
import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private Executor executor;
    private Analyzer analyzer;

    private ImageAnalysis() {
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /**
     * The stand-in's own: the frame reaches the analyzer only while this use case is still bound.
     */
    public void deliver(ImageProxy frame, Collection<UseCase> bound) {
        if (analyzer != null) {
            executor.execute(() -> {
                if (bound.contains(this)) {
                    analyzer.analyze(frame);
                }
            });
        }
    }

    public static final class Builder {
        /**
         * Ignored in this stub; CameraX uses the resolution and strategy to size frames and drop
         * stale ones.
         */
        public Builder setTargetResolution(Size resolution) {
            return this;
        }

        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
