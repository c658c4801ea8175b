/*
 * Runs the login form: the button sends the username and password through RestHelper on a
 * background task. A status of 200 saves the returned cookie token and an "IN" flag in the default
 * SharedPreferences, then opens LocationActivity. Any other result shows a toast and unlocks the
 * fields. The static GET_COOKIE_TOKEN and LOGOUT read and reset the same keys for the other
 * activities. CheckLoginAction routes a token-based status check to either LocationActivity or the
 * form.
 */
package theater.nova.chin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import theater.nova.chin.data.LoginModel;
import theater.nova.chin.data.RestHelper;

public class LoginActivity extends AppCompatActivity {

    private EditText username;
    private EditText password;
    private Button login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The splash layout is set first, and initViews replaces it with the login layout straight
        // away.
        setContentView(R.layout.splash_activity);
        this.initViews();
    }

    /**
     * Also called from CheckLoginAction when the status is not 200, which swaps in the login
     * layout.
     */
    private void initViews() {
        setContentView(R.layout.login_activity);
        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        login = findViewById(R.id.login_button);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields are locked while the request runs; LoginAction unlocks them on
                // failure, and on success the activity finishes instead.
                username.setEnabled(false);
                password.setEnabled(false);
                new LoginAction().execute(username.getText().toString(), password.getText().toString());
            }
        });
    }

    /**
     * Finishing keeps back navigation from returning to the login form.
     */
    private void callLocationActivity() {
        startActivity(new Intent(this, LocationActivity.class));
        this.finish();
    }

    /**
     * The token is committed synchronously before LocationActivity starts, because its
     * GetLocations task reads it with GET_COOKIE_TOKEN.
     */
    private void loginApp(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("IN", true);
        editor.apply();
        editor.putString("cookieToken", key);
        editor.commit();
        callLocationActivity();
    }

    /**
     * Putting null for a string removes that key. Afterwards GET_COOKIE_TOKEN returns "",
     * GET_LOCATION_ID returns "-1", and with "location_set" false LocationActivity shows the
     * picker again.
     */
    public static void LOGOUT(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("IN", false);
        editor.apply();
        editor.putString("cookieToken", null);
        editor.apply();
        editor.putBoolean("location_set", false);
        editor.apply();
        editor.putString("location_name", null);
        editor.apply();
        editor.putString("location_id", null);
        editor.commit();
        editor.clear();
    }

    /**
     * Returns "" when no token is stored, which is the state after LOGOUT.
     */
    public static String GET_COOKIE_TOKEN(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("cookieToken", "");
    }

    /**
     * Expects the username in strings[0] and the password in strings[1], in the order the login
     * button passes them.
     */
    class LoginAction extends AsyncTask<String, Void, LoginModel> {
        @Override
        protected LoginModel doInBackground(String... strings) {
            return RestHelper.LogInApp(strings[0], strings[1]);
        }

        @Override
        protected void onPostExecute(LoginModel loginModel) {
            // A null model counts as failure, in the same way as any status code other than 200.
            if (loginModel != null && loginModel.getStatusCode() == 200) {
                loginApp(loginModel.getAuthCookieToken());
            } else {
                Toast.makeText(LoginActivity.this, "Autorisierungsproblem.", Toast.LENGTH_LONG).show();
                username.setEnabled(true);
                password.setEnabled(true);
            }
        }
    }

    /**
     * Takes a token in strings[0]. A status of 200 moves on to location selection, and any other
     * status shows the login form.
     */
    class CheckLoginAction extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... strings) {
            return RestHelper.isLogin(strings[0]);
        }

        @Override
        protected void onPostExecute(Integer status) {
            super.onPostExecute(status);
            if (status == 200) {
                callLocationActivity();
            } else {
                initViews();
            }
        }
    }
}
