/*
 * Turns a login response's status code and Set-Cookie header into an authorization result: only a
 * 200 status keeps the header's first name=value pair as the token, and the model counts as
 * authorized when that pair is non-empty.
 */
package theater.nova.chin.data;

public class LoginModel {
    boolean authorized = false;
    int statusCode;
    String authCookieToken;

    public LoginModel(int code, String authCookieToken) {
        statusCode = code;
        // For any other code, the token stays null and authorized stays false.
        if(statusCode == 200){
            authCookieToken = parseCookie(authCookieToken);
            this.authCookieToken = authCookieToken;
            if (authCookieToken != null && !authCookieToken.equals("")) {
                authorized = true;
            }
        }
    }

    // keeps only the leading 'name=value' part of a Set-Cookie header
    private String parseCookie(String authCookieToken) {

        try {
            // A null header throws here and becomes "", so a 200 without a cookie is unauthorized;
            // "sid=abc; Path=/" becomes "sid=abc".
            if (authCookieToken.contains(";"))
                authCookieToken = authCookieToken.split(";")[0].trim();
        }catch (NullPointerException ex){
            authCookieToken = "";
        }
        return authCookieToken;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getAuthCookieToken() {
        return authCookieToken;
    }

    public void setAuthCookieToken(String authCookieToken) {
        this.authCookieToken = authCookieToken;
    }
}
