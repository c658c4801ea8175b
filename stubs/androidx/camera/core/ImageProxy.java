// Stand-in for CameraX (no CameraX release on Maven Central has the members the app calls, and this machine
// has no camera): one frame, holding only its luminance (Y) plane.
package androidx.camera.core;

import java.nio.ByteBuffer;

public final class ImageProxy {
    private final int width;
    private final int height;
    private final PlaneProxy luminance;

    public ImageProxy(int width, int height, byte[] luminance) {
        this.width = width;
        this.height = height;
        this.luminance = new PlaneProxy(ByteBuffer.wrap(luminance), width);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public PlaneProxy[] getPlanes() {
        return new PlaneProxy[]{luminance};
    }

    /**
     * Does nothing here; in CameraX closing returns the frame so the next can arrive.
     */
    public void close() {
    }

    public static final class PlaneProxy {
        private final ByteBuffer buffer;
        private final int rowStride;

        PlaneProxy(ByteBuffer buffer, int rowStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
        }

        public ByteBuffer getBuffer() {
            return buffer;
        }

        public int getRowStride() {
            return rowStride;
        }
    }
}
