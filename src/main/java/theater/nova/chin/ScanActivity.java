/*
 * Runs the scan screen. The scan button checks the camera permission, then binds a back-camera
 * preview and a QR analyzer to this activity's lifecycle. The first decoded code is stored, the
 * camera is unbound, and a GUEST_INFO ServerCall is sent. A 200 reply fills the guest panel and
 * shows the check-in and check-out buttons, which send the stored code with the saved location id.
 * Results appear as colored toasts, and the panel is cleared 1250 ms later. A 401 returns to login
 * after the same delay. The shared state is qrCode, the static INFO_SHOWN flag and the scan
 * button's enabled state.
 */
package theater.nova.chin;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

import theater.nova.chin.data.ResModel;
import theater.nova.chin.data.RestHelper;
import theater.nova.chin.qr.QRCodeFoundListener;
import theater.nova.chin.qr.QRCodeImageAnalyzer;

public class ScanActivity extends AppCompatActivity {
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 0;

    private PreviewView previewView;
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private Button scanButton;
    private Button buttonCheckIn;
    private Button buttonCheckOut;
    private LinearLayout infoLayout;
    private LinearLayout functionButtons;
    /**
     * Set by the analyzer callback and read by every check-in and check-out click, so those
     * buttons act on the most recently scanned code.
     */
    private String qrCode;
    private TextView locationName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_activity);

        previewView = findViewById(R.id.activity_main_previewView);
        infoLayout = findViewById(R.id.info_layout);
        // The panel and its buttons start hidden and are shown only by showInfo.
        infoLayout.setVisibility(View.GONE);
        functionButtons = findViewById(R.id.function_buttons);
        functionButtons.setVisibility(View.GONE);
        INFO_SHOWN = false;
        // The provider is obtained asynchronously; startCamera waits on this future before
        // binding.
        cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        scanButton = findViewById(R.id.scan);
        buttonCheckIn = findViewById(R.id.in);
        buttonCheckOut = findViewById(R.id.out);
        locationName = findViewById(R.id.location_name);
        // Shows the saved name, or "-1" when none is stored.
        locationName.setText(LocationActivity.GET_LOCATION_NAME(this));
        // A long press on the location name is this screen's route to logout, after a
        // confirmation.
        locationName.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                confirmLogout();
                return true;
            }
        });
        initClickListeners();
    }


    /**
     * The positive button logs out; the negative button has no listener and only dismisses the
     * dialog.
     */
    private void confirmLogout() {
        new AlertDialog.Builder(this)
                .setTitle("Logout")
                .setMessage("Möchten Sie sich wirklich abmelden?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        logout();
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Preferences are reset before LoginActivity starts, so the next login goes through location
     * selection again.
     */
    private void logout() {
        LoginActivity.LOGOUT(this);
        startActivity(new Intent(this, LoginActivity.class));
        ScanActivity.this.finish();
    }

    /**
     * colorCode must be a "#RRGGBB" string such as "#00A19A", because Color.parseColor throws on
     * anything it cannot parse.
     */
    private void showChinToast(String message, String colorCode) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.getView().setBackgroundColor(Color.parseColor(colorCode));
        ((TextView) toast.getView().findViewById(android.R.id.message)).setTextColor(Color.WHITE);
        ((TextView) toast.getView().findViewById(android.R.id.message)).setTextSize(12);
        toast.show();

    }

    private void initClickListeners() {
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The preview is shown again here because onQRCodeFound hides it after each scan.
                previewView.setVisibility(View.VISIBLE);
                requestCamera();
            }
        });

        // Both check buttons send qrCode with the matching action ordinal, and ServerCall turns
        // that ordinal back into its flag.
        buttonCheckIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                (new ServerCall(ResModel.MODEL.CHECK_IN.ordinal())).execute(qrCode);
            }
        });

        buttonCheckOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                (new ServerCall(ResModel.MODEL.CHECK_OUT.ordinal())).execute(qrCode);
            }
        });

        // Opens the venue web page in whatever app handles ACTION_VIEW for that URI.
        final TextView webLink = findViewById(R.id.web);
        webLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.venue-portal.example")));
            }
        });
    }

    private void requestCamera() {
        // The scan button stays disabled until removeInfo runs, a granted permission re-enables
        // it, or a guest-info request ends without showing the guest or going back to login.
        scanButton.setEnabled(false);
        // PERMISSION_DENIED has an empty rationale branch and falls through to default, so a
        // denied state and any other value both request the permission.
        switch (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)) {
            case PackageManager.PERMISSION_GRANTED:
                startCamera();
                break;
            case PackageManager.PERMISSION_DENIED:
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {

                }
            default:
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CAMERA:
                // A grant only re-enables the scan button, and the camera starts on the next tap
                // once the check finds the permission granted. A denial leaves the button
                // disabled.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    scanButton.setEnabled(true);
                } else {
                    Toast.makeText(this, "Camera Permission Denied", Toast.LENGTH_SHORT).show();
                }
        }
    }

    private void startCamera() {
        // The listener runs on the main thread once the future completes, so get() returns at once
        // instead of blocking.
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                bindCameraPreview(cameraProvider);
            } catch (ExecutionException | InterruptedException e) {
                Toast.makeText(this, "Error starting camera " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void bindCameraPreview(@NonNull ProcessCameraProvider cameraProvider) {
        previewView.setPreferredImplementationMode(PreviewView.ImplementationMode.SURFACE_VIEW);

        Preview preview = new Preview.Builder()
                .build();

        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();

        preview.setSurfaceProvider(previewView.createSurfaceProvider());

        // Frames are requested at 1280x720, and KEEP_ONLY_LATEST drops older frames while the
        // analyzer is busy.
        ImageAnalysis imageAnalysis =
                new ImageAnalysis.Builder()
                        .setTargetResolution(new Size(1280, 720))
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build();


        // The analyzer runs on the main executor, so the callback can touch views and start the
        // AsyncTask directly.
        imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(this), new QRCodeImageAnalyzer(new QRCodeFoundListener() {
            @Override
            public void onQRCodeFound(String _qrCode) {
                // The code is stored before unbinding, so later check-in and check-out clicks send
                // this guest's code.
                qrCode = _qrCode;
                // Unbinding stops both the analysis and the preview, so no further codes arrive
                // until the scan button binds the camera again.
                cameraProvider.unbindAll();
                previewView.setVisibility(View.INVISIBLE);
                new ServerCall(ResModel.MODEL.GUEST_INFO.ordinal()).execute(_qrCode);
            }

            @Override
            public void qrCodeNotFound() {

            }
        }));

        // Tying the use cases to this activity's lifecycle lets the camera stop and restart with
        // it.
        cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis, preview);
    }
    /**
     * 200 parses and shows the guest, 400 means unknown guest, and 401 sends the user back to
     * login. A null result or an unparsable 200 body shows "Fehler!" and enables scanning again.
     */
    private void handleGuestInfo(ResModel result) {
        if (result != null) {
            if (result.getCode() == 200) {
                try {
                    // A 200 body that is not a JSON object ends in the catch, which re-enables
                    // scanning.
                    showInfo(new JSONObject(result.getBody()));
                } catch (JSONException e) {
                    e.printStackTrace();
                    showChinToast("Fehler!", "#D60B52");
                    scanButton.setEnabled(true);
                }
            } else if (result.getCode() == 400) {
                showChinToast("Gast existiert nicht", "#D60B52");
                scanButton.setEnabled(true);
            } else if (result.getCode() == 401) {
                showChinToast("Autorisierungsproblem.", "#D60B52");
                callLoginActivity();
            } else {
                showChinToast("Fehler!", "#D60B52");
                scanButton.setEnabled(true);
            }
        } else {
            showChinToast("Fehler!", "#D60B52");
            scanButton.setEnabled(true);
        }
    }

    /**
     * checkin selects the success text and color, and the 400 message. Every non-null result hides
     * the panel after 1250 ms, including a 401, where login also opens after the same delay. A
     * null result keeps the panel so the user can press the button again.
     */
    private void handleCheck(ResModel result, boolean checkin) {
        if (result != null) {
            if (result.getCode() == 200) {
                if (checkin) {
                    showChinToast("Gast eingecheckt!", "#00A19A");
                } else {
                    showChinToast("Gast ausgecheckt!", "#732CC4");
                }
            } else if (result.getCode() == 400) {
                try {
                    // The "message" value is read but not shown. If the body is not JSON with a
                    // "message" string, no toast appears and only the stack trace is printed.
                    new JSONObject(result.getBody()).getString("message");
                    if (checkin) {
                        showChinToast("Gast wurde noch nicht ausgecheckt!", "#D60B52");
                    } else {
                        showChinToast("Unbekanntes Lokal.", "#D60B52");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (result.getCode() == 401) {
                showChinToast("Autorisierungsproblem.", "#D60B52");
                callLoginActivity();
            } else {
                showChinToast("Fehler!", "#D60B52");
            }
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    removeInfo();
                }
            }, 1250);
        } else {
            showChinToast("Fehler!", "#D60B52");
        }

    }

    /**
     * Returns the screen to its scanning state and is the normal path that re-enables the scan
     * button after a check.
     */
    void removeInfo() {
        infoLayout.setVisibility(View.GONE);
        functionButtons.setVisibility(View.GONE);
        scanButton.setVisibility(View.VISIBLE);
        scanButton.setEnabled(true);
        INFO_SHOWN = false;
    }

    /**
     * Each field is read on its own, so a missing key leaves only that TextView with its earlier
     * text while the others still update.
     */
    void showInfo(JSONObject guestInfo) {
        scanButton.setVisibility(View.GONE);
        scanButton.setEnabled(false);
        infoLayout.setVisibility(View.VISIBLE);
        functionButtons.setVisibility(View.VISIBLE);

        Log.v("JSON", guestInfo.toString());

        TextView info = findViewById(R.id.info);
        try {
            // The guest code is shown with a "#" prefix, so a code of 42 appears as "#42".
            info.setText("#" + guestInfo.getString("code"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TextView firstName = findViewById(R.id.firstName_value);
        try {
            firstName.setText(guestInfo.getString("firstName"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TextView lastName = findViewById(R.id.lastName_value);
        try {
            lastName.setText(guestInfo.getString("lastName"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TextView email = findViewById(R.id.email_value);
        try {
            email.setText(guestInfo.getString("email"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TextView phone = findViewById(R.id.phone_value);
        try {
            phone.setText(guestInfo.getString("phoneNumber"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TextView plz = findViewById(R.id.plz_value);
        try {
            plz.setText(guestInfo.getString("plz"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Set last, so onBackPressed treats the panel as open only after all fields are filled.
        INFO_SHOWN = true;
    }

    /**
     * Static, so it is shared by all instances. onCreate clears it, since a new screen starts with
     * the panel hidden.
     */
    public static boolean INFO_SHOWN = false;

    @Override
    public void onBackPressed() {
        // While the panel is open, back hides it instead of leaving the screen.
        if (INFO_SHOWN) {
            removeInfo();
            scanButton.setEnabled(true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Null when no dialog is open; removeDialog calls dismiss on it, so it must only run after
     * showDialog.
     */
    private Dialog guestInfoDialog = null;

    /**
     * Builds a dialog with the same guest fields as showInfo, and its own check-in and check-out
     * buttons send the current qrCode.
     */
    void showDialog(JSONObject guestInfo) {
        guestInfoDialog = new Dialog(this, R.style.DialogTheme);
        // A transparent window background lets only the custom layout's own drawing show.
        guestInfoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        guestInfoDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        guestInfoDialog.getWindow().setGravity(Gravity.CENTER);
        guestInfoDialog.setContentView(R.layout.custom_dialog);
        guestInfoDialog.setTitle("Guest info:");

        TextView firstName = guestInfoDialog.findViewById(R.id.firstName_value);
        try {
            firstName.setText(guestInfo.getString("firstName"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TextView lastName = guestInfoDialog.findViewById(R.id.lastName_value);
        try {
            lastName.setText(guestInfo.getString("lastName"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TextView email = guestInfoDialog.findViewById(R.id.email_value);
        try {
            email.setText(guestInfo.getString("email"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TextView phone = guestInfoDialog.findViewById(R.id.phone_value);
        try {
            phone.setText(guestInfo.getString("phoneNumber"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TextView plz = guestInfoDialog.findViewById(R.id.plz_value);
        try {
            plz.setText(guestInfo.getString("plz"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Button dialogButton = guestInfoDialog.findViewById(R.id.checkin);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                (new ServerCall(ResModel.MODEL.CHECK_IN.ordinal())).execute(qrCode);
            }
        });
        dialogButton = guestInfoDialog.findViewById(R.id.checkout);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                (new ServerCall(ResModel.MODEL.CHECK_OUT.ordinal())).execute(qrCode);
            }
        });
        guestInfoDialog.show();
    }

    /**
     * Clears the reference after dismissing, so the next showDialog starts with a fresh dialog.
     */
    void removeDialog() {
        guestInfoDialog.dismiss();
        guestInfoDialog = null;
    }

    /**
     * The 1250 ms delay leaves the toast readable before LoginActivity replaces this screen.
     */
    private void callLoginActivity() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                startActivity(new Intent(ScanActivity.this, LoginActivity.class));
                ScanActivity.this.finish();
            }
        }, 1250);
    }

    /**
     * Runs each Runnable synchronously on the calling thread.
     */
    class Invoker implements Executor {
        @Override
        public void execute(Runnable r) {
            r.run();
        }
    }

    /**
     * Holds one request kind per instance. The constructor sets at most one flag, and both
     * background and result handling branch on it.
     */
    class ServerCall extends AsyncTask<String, Void, ResModel> {
        boolean guestInfo = false;
        boolean checkIn = false;
        boolean checkOut = false;

        /**
         * The action is compared with ResModel.MODEL ordinals: passing CHECK_IN.ordinal() sets
         * only checkIn. A number that matches none leaves every flag false, so doInBackground
         * returns null and onPostExecute does nothing.
         */
        public ServerCall(int action) {
            if (action == ResModel.MODEL.GUEST_INFO.ordinal()) {
                guestInfo = true;
            } else if (action == ResModel.MODEL.CHECK_IN.ordinal()) {
                this.checkIn = true;
            } else if (action == ResModel.MODEL.CHECK_OUT.ordinal()) {
                this.checkOut = true;
            }
        }

        @Override
        protected ResModel doInBackground(String... strings) {
            // The token and location id are read when the task runs, so they reflect the
            // preferences at that moment.
            String token = LoginActivity.GET_COOKIE_TOKEN(ScanActivity.this);
            if (guestInfo) {
                return RestHelper.guestInfo(token, strings[0]);
            } else if (checkIn) {
                return RestHelper.checkIn(token, strings[0], LocationActivity.GET_LOCATION_ID(ScanActivity.this));
            } else if (checkOut) {
                return RestHelper.checkOut(token, strings[0], LocationActivity.GET_LOCATION_ID(ScanActivity.this));
            }
            return null;
        }

        @Override
        protected void onPostExecute(ResModel result) {
            // Routes guest-info results to handleGuestInfo; check-in and check-out both go to
            // handleCheck, with checkIn telling the two apart.
            if (guestInfo) {
                handleGuestInfo(result);
            } else if (checkIn || checkOut) {
                handleCheck(result, this.checkIn);
            }

        }
    }
}
