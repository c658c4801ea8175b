/*
 * Lets the user pick a location before scanning, or skips the choice when the default
 * SharedPreferences already hold "location_set" as true. Otherwise it fetches the location list in
 * a background task using the cookie token saved by LoginActivity, and it fills a spinner with
 * name and id pairs. A spinner selection copies the pair into static fields and enables the set
 * button. Pressing the button writes the pair to preferences and opens ScanActivity. The static
 * getters let other screens read the saved id and name.
 */
package theater.nova.chin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import theater.nova.chin.data.RestHelper;

public class LocationActivity extends AppCompatActivity {
    /**
     * Written by the spinner listener and read by setLocation, so they hold the last picked entry.
     * Being static, they keep their values across instances, and they are "-1" and "" only until
     * the first selection.
     */
    public static String SELECTED_LOCATION_ID = "-1";
    public static String SELECTED_LOCATION_NAME = "";
    private Button set_button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved choice skips the layout entirely, so locationSpinner and set_button stay unset
        // on that path.
        if (!this.isLocationSet()) {
            setContentView(R.layout.locations_activity);
            locationSpinner = findViewById(R.id.spinner);
            set_button = findViewById(R.id.set_button);
            // The button stays disabled until the spinner reports a selection, so setLocation
            // never stores the initial "-1" and "" values by way of the button.
            set_button.setEnabled(false);
            set_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setLocation();
                }
            });
            new GetLocations().execute();
        } else {
            this.callScanActivity();
        }
    }

    /**
     * Finishing removes this screen from the back stack, so pressing back in ScanActivity does not
     * return to the picker.
     */
    private void callScanActivity() {
        startActivity(new Intent(this, ScanActivity.class));
        this.finish();
    }

    private boolean isLocationSet() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean("location_set", false);
    }

    /**
     * All three puts go through the same editor, and the final commit writes them synchronously
     * before ScanActivity starts and reads "location_name".
     */
    private void setLocation() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("location_set", true);
        editor.apply();
        editor.putString("location_name", SELECTED_LOCATION_NAME);
        editor.apply();
        editor.putString("location_id", SELECTED_LOCATION_ID);
        editor.commit();
        callScanActivity();
    }

    /**
     * Returns "-1" when no id is stored, for example after LoginActivity.LOGOUT puts null for the
     * key, which removes it.
     */
    public static String GET_LOCATION_ID(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("location_id", "-1");
    }

    /**
     * Falls back to "-1" as well, so ScanActivity shows "-1" as the location name when nothing is
     * stored.
     */
    public static String GET_LOCATION_NAME(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("location_name", "-1");
    }

    private Spinner locationSpinner;

    /**
     * ArrayAdapter renders each item through toString, so the spinner shows the names while the
     * ids ride along as tags.
     */
    private void setLocationSpinner(List<StringWithTag> data) {
        ArrayAdapter<StringWithTag> adapter = new ArrayAdapter<StringWithTag>(this, android.R.layout.simple_spinner_item, data);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        locationSpinner.setAdapter(adapter);
        locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                StringWithTag stringWithTag = (StringWithTag) parent.getItemAtPosition(position);
                // The cast holds because onPostExecute only ever builds tags from getString, so
                // every tag is a String id.
                SELECTED_LOCATION_ID = (String) stringWithTag.tag;
                SELECTED_LOCATION_NAME = stringWithTag.string;
                set_button.setEnabled(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    class GetLocations extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            // With no token saved, GET_COOKIE_TOKEN returns "" and the request is sent with that
            // empty value.
            return RestHelper.getLocations(LoginActivity.GET_COOKIE_TOKEN(LocationActivity.this));
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // Expects an array of objects with "name" and "id". A failed request (null), another
                // body or one malformed entry shows "Fehler!" and opens the login screen, so the
                // user can log in and fetch the list again. An empty array leaves nothing to select.
                JSONArray locations = new JSONArray(String.valueOf(s));
                List<StringWithTag> locationsList = new ArrayList<StringWithTag>();
                for (int i = 0; i < locations.length(); i++) {
                    String name = locations.getJSONObject(i).getString("name");
                    String id = locations.getJSONObject(i).getString("id");
                    StringWithTag location = new StringWithTag(name, id);
                    locationsList.add(location);
                }
                setLocationSpinner(locationsList);
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(LocationActivity.this, "Fehler!", Toast.LENGTH_LONG).show();
                startActivity(new Intent(LocationActivity.this, LoginActivity.class));
                finish();
            }
        }
    }

    /**
     * Pairs a display name with an id; toString returns only the name, and that is what the
     * adapter shows.
     */
    private static class StringWithTag {
        public String string;
        public Object tag;

        public StringWithTag(String stringPart, Object tagPart) {
            string = stringPart;
            tag = tagPart;
        }

        @Override
        public String toString() {
            return string;
        }
    }
}
