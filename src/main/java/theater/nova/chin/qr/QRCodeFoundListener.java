/*
 * Callback pair: one method receives a result string, the other signals absence with no data.
 */
package theater.nova.chin.qr;

public interface QRCodeFoundListener {
    void onQRCodeFound(String result);

    void qrCodeNotFound();
}
