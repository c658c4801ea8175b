/*
 * Receives camera frames, wraps each frame's first plane as a ZXing luminance source, binarizes it
 * and runs the QR reader once. A decoded text goes to listener.onQRCodeFound, and any of ZXing's
 * three checked decode failures goes to qrCodeNotFound, so the listener hears once per frame
 * either way; the frame is closed afterwards in every case.
 */
package theater.nova.chin.qr;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;

/**
 * Decodes a QR code from the luminance (Y) plane of each camera frame and tells the listener.
 */
public class QRCodeImageAnalyzer implements ImageAnalysis.Analyzer {
    private final QRCodeFoundListener listener;

    public QRCodeImageAnalyzer(QRCodeFoundListener listener) {
        this.listener = listener;
    }

    @Override
    public void analyze(@NonNull ImageProxy image) {
        ImageProxy.PlaneProxy luminancePlane = image.getPlanes()[0];
        ByteBuffer buffer = luminancePlane.getBuffer();
        // Copies from the buffer's position to its limit, which leaves the buffer drained; ZXing
        // reads only this copy.
        byte[] luminance = new byte[buffer.remaining()];
        buffer.get(luminance);
        // A row may be padded past the image's width, so the row stride is the data's width.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luminance, luminancePlane.getRowStride(),
                image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
        try {
            // Only one code is read per frame; a frame with none raises NotFoundException rather
            // than returning null.
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            listener.onQRCodeFound(text);
        } catch (NotFoundException | ChecksumException | FormatException e) {
            listener.qrCodeNotFound();
        } finally {
            // Closed in finally so a failed decode, or a runtime exception that escapes the catch,
            // still releases the frame.
            image.close();
        }
    }
}
