package theater.nova.chin.data;

import android.util.Log;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RestHelper {


    // media type json
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");


    /**
     * Returns the HTTP status of GET /userinfo sent with the given cookie. Returns 0 when the call
     * throws IOException, a value no server reply can have.
     */
    public static int isLogin(String authCookie){
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(Constants.URL + "/userinfo")
                .addHeader("Content-Type", "application/json")
                .addHeader("Cookie", authCookie)
                .build();

        // try-with-resources closes the response and frees its connection, even though the body is
        // never read.
        try (Response response = client.newCall(request).execute()) {
            return response.code();
        }
        catch (IOException exception){
            exception.printStackTrace();
        }

        return 0;
    }




    /**
     * Returns null on a network error; otherwise returns a model built from the status and
     * Set-Cookie. username and password must be non-null, because trim() is called on them.
     */
    public static LoginModel LogInApp(String username, String password){
        // create a client
        OkHttpClient client = new OkHttpClient();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("username", username.trim());
            jsonObject.put("password", password.trim());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.v("ETRO","SKDK");
        }
        RequestBody body = RequestBody.create(jsonObject.toString(), RestHelper.JSON);
        Request request = new Request.Builder()
                .post(body)
                .url(Constants.URL + "/accounts/login")
                .addHeader("Content-Type", "application/json")
                .build();

        try (Response response = client.newCall(request).execute()) {

            // If the server sends several Set-Cookie headers, header() returns only the last one.
            String authCookieToken = response.header("Set-Cookie");
            return new LoginModel(response.code(), authCookieToken);
        }
        catch (IOException e) {
            return null;
        }
    }


    /**
     * This function sends a Checkin request to the server
     * using the session cookie
     * @param token session cookie
     * @param code guest code
     * @param locationId location id
     * @return the server response, or null on failure
     */
    public static ResModel checkIn(String token, String code, String locationId) {

        // create a client
        OkHttpClient client = new OkHttpClient();
        Log.v("PAYLOAD",getGuestJSonString(code,locationId));
                Request request = new Request.Builder()
                .url(Constants.URL + "/checkin")
                .addHeader("Content-Type", "application/json")
                .addHeader("Cookie", token)
                .post(RequestBody.create(getGuestJSonString(code,locationId),RestHelper. JSON))
                .build();

        try (Response response = client.newCall(request).execute()) {
            Log.v("ETO","TAKO");
            Log.v("CODE", response.code()+"");
            Log.d("ERROR MSG","nj dns"+response.toString());

            // The ordinal tags which request produced this ResModel. string() reads the whole body
            // before try-with-resources closes the response.
            return new ResModel(ResModel.MODEL.CHECK_IN.ordinal(), response.code(), response.body().string());
        }
        catch (IOException e) {
            Log.v("TAG",e.getMessage());
        }


        return null;
    }

    /**
     * This function sends a CheckOut Request to the server
     * using the session cookie
     * @param token session cookie
     * @param code guest code
     * @param locationId location id
     * @return the server response, or null on failure
     */
    public static ResModel checkOut(String token, String code, String locationId) {
        // create a client
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(Constants.URL + "/checkout")
                .addHeader("Content-Type", "application/json")
                .addHeader("Cookie", token)
                .post(RequestBody.create(getGuestJSonString(code,locationId), RestHelper.JSON))
                .build();

        try (Response response = client.newCall(request).execute()) {
            // The result is returned for any status code. Callers must check the status stored in
            // ResModel, since only IOException yields null.
            return new ResModel(ResModel.MODEL.CHECK_OUT.ordinal(), response.code(), response.body().string());
       }
        catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * This function get the guest information from the server
     * using the session cookie
     * @param token session cookie
     * @param code guest code
     * @return the server response, or null on failure
     */
    public static ResModel guestInfo(String token, String code) {
        // create a client
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(Constants.URL + "/guests/code/" + code)
                .addHeader("Content-Type", "application/json")
                .addHeader("Cookie", token)
                .build();
        // The body is returned for any status, so a not-found code still gives a ResModel rather
        // than null.
        try (Response response = client.newCall(request).execute()) {
            Log.v("GUEST_INGO",code);
            // return the response
            return new ResModel(ResModel.MODEL.GUEST_INFO.ordinal(), response.code(), response.body().string());
        }
        catch (IOException e) {
            Log.v("TAG",e.getMessage());
        }
        return null;
    }

    /**
     *
     * thiss function simply return a JSon String for the guest Info
     *
     * @param code guest code
     * @param locationId location id
     * @return the JSON string, or "{}" on failure
     */
    public static String getGuestJSonString(String code, String locationId){
        // Both check-in and check-out send this same body shape, {"guestCode":…,"locationId":…}.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("guestCode", code);
            jsonObject.put("locationId", locationId);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // "{}" is sent as the body if building the JSON fails.
        return "{}";
    }


    /**
     * This function is use to fetch Location information based on the user that is login
     *
     * @return the response body, or null on failure
     */
    public static String getLocations(String token){

        // create a client
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(Constants.URL + "/locations")
                .addHeader("Content-Type", "application/json")
                .addHeader("Cookie", token)
                .build();

        // The body is returned whatever the status code, so an error response reaches the caller
        // as a string. Only IOException gives null.
        try (Response response = client.newCall(request).execute()) {
            return response.body().string();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }



}
