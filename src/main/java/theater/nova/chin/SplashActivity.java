package theater.nova.chin;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import theater.nova.chin.data.RestHelper;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);


        // check if the user is already logged in or not

        checkLogin();
    }


    /**
     * in this activity it checks Login
     * user is already logged in
     * user is not logged in
     *
     */
    private void checkLogin(){

            // check if the user has already logged in
            boolean loggedIn = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("IN", false);
            // A missing "IN" flag counts as logged out. The login screen then opens after a 1000
            // ms delay without any network call. Otherwise the stored cookie is checked with the
            // server first.
            if (!loggedIn) { // user is not logged in

                // load the login activity
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callLoginActivity();
                    }
                }, 1000);

        }else{
                // user is already logged in
                // do the cookie check

                // The cookie check runs off the main thread. The value from
                // LoginActivity.GET_COOKIE_TOKEN arrives as args[0] in doInBackground.
                new CheckLoginAction().execute(LoginActivity.GET_COOKIE_TOKEN(SplashActivity.this));
            }
    }

    /**
     * checks the stored cookie against the server and opens the next screen
     */
    class CheckLoginAction extends AsyncTask<String, Void, Integer>{

        @Override
        protected Integer doInBackground(String... args) {
            return RestHelper.isLogin(args[0]);
        }

        @Override
        protected void onPostExecute(Integer code) {
            super.onPostExecute(code);

            // Only HTTP 200 opens the locations screen. Any other status goes back to login,
            // including the 0 that isLogin returns after a network failure.
            if(code == 200){ //user is already logged in
                // go to the locations screen

                // The 1000 ms delay keeps the splash visible for a moment before leaving it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callLocationActivity();
                    }
                }, 1000);


            }else{

                // show the login screen
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callLoginActivity();
                    }
                }, 1000);
            }
        }
    }


    /**
     * simply call 'LoginActivity' if user has not logged in 'SplashActivity'
     */
    private void callLoginActivity(){
        startActivity(new Intent(SplashActivity.this, LoginActivity.class));
        // finish() removes the splash from the back stack, so Back does not return to it.
        finish();
    }


    /**
     * simply call 'LocationActivity' if user is logged in
     */
    private void callLocationActivity(){
        startActivity(new Intent(SplashActivity.this, LocationActivity.class));
        finish();
    }


}
