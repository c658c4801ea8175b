/*
 * Carries one server reply to its caller: the request it answers as an ordinal of MODEL, the HTTP
 * status code and the raw response body, with getters for the last two.
 */
package theater.nova.chin.data;

public class ResModel {

    /**
     * Tags which request produced a ResModel; RestHelper passes the ordinal.
     */
    public enum MODEL {
        GUEST_INFO,
        CHECK_IN,
        CHECK_OUT
    }

    int model;
    int code;
    String body;

    public ResModel(int model, int code, String body) {
        this.model = model;
        this.code = code;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    public String getBody() {
        return body;
    }
}
