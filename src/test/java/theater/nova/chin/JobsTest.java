package theater.nova.chin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static theater.nova.chin.Host.launch;
import static theater.nova.chin.Host.next;
import static theater.nova.chin.Host.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.CheckInServer;
import theater.nova.chin.data.Constants;
import theater.nova.chin.data.RestHelper;

/** Each job of the app, started where a user starts it, against the check-in server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * A fresh server per test, on a new port, so sessions and check-ins never carry over.
     */
    private CheckInServer server;
    /**
     * The default store the app's screens read; the helpers commit synchronously so the next
     * screen sees the values.
     */
    private SharedPreferences prefs;

    @Before
    public void startServer() throws Exception {
        server = CheckInServer.start();
        Constants.URL = server.url();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared so a picture left by one test can't feed a frame to the next test's camera.
        System.clearProperty("camera.picture");
    }

    /** What LoginActivity stores after a login that the server accepted. */
    private void loggedIn() {
        // Logs in over HTTP with a user of data.json, skipping the login screen; the cookie names
        // a live session of this server.
        String cookie = RestHelper.LogInApp("kasse", "vorhang-auf").getAuthCookieToken();
        prefs.edit().putBoolean("IN", true).putString("cookieToken", cookie).commit();
    }

    private ScanActivity scanScreen() throws Exception {
        loggedIn();
        // With a location set, the second screen after the splash is the scan screen, hence two
        // next hops.
        prefs.edit().putBoolean("location_set", true).putString("location_name", "Großer Saal")
                .putString("location_id", "1").commit();
        // Granted up front so pressing scan goes straight to the camera without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return (ScanActivity) next(next(launch()));
    }

    /** Presses scan with the camera looking at a QR code of the text, or at a blank picture for null. */
    private static void scan(ScanActivity scan, String text) throws Exception {
        BufferedImage picture = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        // A blank BitMatrix is all false, giving an all-white picture with nothing to decode; for
        // text, the writer scales the code to fill 240 by 240.
        BitMatrix code = text == null ? new BitMatrix(240) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                picture.setRGB(x, y, code.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        File file = File.createTempFile("camera", ".png");
        file.deleteOnExit();
        ImageIO.write(picture, "png", file);
        System.setProperty("camera.picture", file.getPath());
        scan.findViewById(R.id.scan).performClick();
    }

    private ScanActivity guestShown() throws Exception {
        ScanActivity scan = scanScreen();
        scan(scan, "G-1001");
        waitFor(() -> scan.findViewById(R.id.info_layout).getVisibility() == View.VISIBLE);
        return scan;
    }

    private static void toast(String text) throws InterruptedException {
        // Polls, since the toast follows a network reply; an earlier toast with the same text also
        // matches.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void openTheApp() throws Exception {
        assertTrue(next(launch()) instanceof LoginActivity);
        loggedIn();
        assertTrue(next(launch()) instanceof LocationActivity);
        // A cookie the server holds no session for gets 401, and the app returns to login.
        prefs.edit().putString("cookieToken", "SESSION=expired").commit();
        assertTrue(next(launch()) instanceof LoginActivity);
    }

    @Test
    public void logIn() throws Exception {
        Activity login = next(launch());
        EditText username = login.findViewById(R.id.username);
        EditText password = login.findViewById(R.id.password);
        username.setText("kasse");
        // Wrong password: the server answers 401, the app toasts, re-enables both fields and
        // stores nothing.
        password.setText("falsch");
        login.findViewById(R.id.login_button).performClick();
        toast("Autorisierungsproblem.");
        assertTrue(username.isEnabled() && password.isEnabled());
        assertFalse(prefs.getBoolean("IN", false));

        password.setText("vorhang-auf");
        login.findViewById(R.id.login_button).performClick();
        assertTrue(next(login) instanceof LocationActivity);
        assertTrue(prefs.getBoolean("IN", false));
        // The stored token is the Set-Cookie pair: SESSION= followed by the session's UUID.
        assertTrue(prefs.getString("cookieToken", "").startsWith("SESSION="));
    }

    @Test
    public void chooseTheVenue() throws Exception {
        loggedIn();
        Activity locations = next(launch());
        Spinner spinner = locations.findViewById(R.id.spinner);
        Button set = locations.findViewById(R.id.set_button);
        waitFor(() -> spinner.getCount() == 2);
        assertEquals("Großer Saal", spinner.getItemAtPosition(0).toString());
        spinner.setSelection(1);
        // The selection reaches the activity through the main looper, so wait for both the button
        // and the static id.
        waitFor(() -> set.isEnabled() && LocationActivity.SELECTED_LOCATION_ID.equals("2"));
        set.performClick();
        assertTrue(next(locations) instanceof ScanActivity);
        assertEquals("2", prefs.getString("location_id", ""));
        assertEquals("Studiobühne", prefs.getString("location_name", ""));
        assertTrue(next(next(launch())) instanceof ScanActivity);

        // Clearing the flag sends the splash to the venue screen again, which requests the list.
        prefs.edit().putBoolean("location_set", false).commit();
        Activity splash = launch();
        // The splash has sent the live cookie already, so only the location request goes out with the dead one.
        prefs.edit().putString("cookieToken", "SESSION=expired").commit();
        Activity refused = next(splash);
        toast("Fehler!");
        assertTrue(next(refused) instanceof LoginActivity);
    }

    @Test
    public void scanAGuest() throws Exception {
        ScanActivity scan = guestShown();
        // The code is shown after a #; the other fields are the G-1001 entry of data.json.
        assertEquals("#G-1001", text(scan, R.id.info));
        assertEquals("Anna", text(scan, R.id.firstName_value));
        assertEquals("Berger", text(scan, R.id.lastName_value));
        assertEquals("anna.berger@example.org", text(scan, R.id.email_value));
        assertEquals("+49 30 1234567", text(scan, R.id.phone_value));
        assertEquals("10115", text(scan, R.id.plz_value));
        assertEquals(View.GONE, scan.findViewById(R.id.scan).getVisibility());
    }

    @Test
    public void scanRefusals() throws Exception {
        ScanActivity scan = scanScreen();
        scan(scan, null);
        // A blank frame fails to decode and nothing follows: no panel and no toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, scan.findViewById(R.id.info_layout).getVisibility());
        assertEquals(0, ShadowToast.shownToastCount());

        // G-9999 is not in data.json, so the lookup is refused with 400.
        scan(scan, "G-9999");
        toast("Gast existiert nicht");
        assertTrue(scan.findViewById(R.id.scan).isEnabled());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        scan.findViewById(R.id.scan).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(scan).getLastRequestedPermission();
        // Robolectric shows no permission dialog, so the test answers the request itself with a
        // denial.
        scan.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Camera Permission Denied", ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        prefs.edit().putString("cookieToken", "SESSION=expired").commit();
        // Permission restored but cookie dead: a good code now fails on the session and leads back
        // to login.
        scan(scan, "G-1001");
        toast("Autorisierungsproblem.");
        assertTrue(next(scan) instanceof LoginActivity);
    }

    @Test
    public void checkAGuestIn() throws Exception {
        ScanActivity scan = guestShown();
        scan.findViewById(R.id.in).performClick();
        toast("Gast eingecheckt!");
        // The server still holds the guest as checked in, so a second check-in is refused.
        scan.findViewById(R.id.in).performClick();
        toast("Gast wurde noch nicht ausgecheckt!");
        assertEquals(View.VISIBLE, scan.findViewById(R.id.info_layout).getVisibility());
        // Moves the paused clock 1250 ms, running the panel's delayed close that waitFor's idle
        // never reaches.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1250));
        assertEquals(View.GONE, scan.findViewById(R.id.info_layout).getVisibility());
        assertEquals(View.VISIBLE, scan.findViewById(R.id.scan).getVisibility());
    }

    @Test
    public void checkAGuestOut() throws Exception {
        ScanActivity scan = guestShown();
        scan.findViewById(R.id.in).performClick();
        toast("Gast eingecheckt!");
        scan.findViewById(R.id.out).performClick();
        toast("Gast ausgecheckt!");
        // The first checkout removed the guest, so the second finds no check-in at this venue and
        // is refused; the app answers with this toast.
        scan.findViewById(R.id.out).performClick();
        toast("Unbekanntes Lokal.");
    }

    @Test
    public void backClosesTheGuestPanel() throws Exception {
        ScanActivity scan = guestShown();
        // Back with the panel open closes the panel and keeps the activity running.
        scan.onBackPressed();
        assertEquals(View.GONE, scan.findViewById(R.id.info_layout).getVisibility());
        assertEquals(View.VISIBLE, scan.findViewById(R.id.scan).getVisibility());
        assertFalse(scan.isFinishing());
    }

    @Test
    public void logOut() throws Exception {
        ScanActivity scan = scanScreen();
        // A long press on the venue name asks to log out; the dialog's positive button confirms.
        scan.findViewById(R.id.location_name).performLongClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(next(scan) instanceof LoginActivity);
        assertFalse(prefs.getBoolean("IN", true));
        assertFalse(prefs.contains("cookieToken"));
        assertFalse(prefs.getBoolean("location_set", true));
    }

    @Test
    public void openTheWebPortal() throws Exception {
        ScanActivity scan = scanScreen();
        scan.findViewById(R.id.web).performClick();
        // Taken off the queue, not built: the intent opens a web page, not an app activity.
        Intent intent = shadowOf(scan).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.venue-portal.example", intent.getDataString());
    }
}
