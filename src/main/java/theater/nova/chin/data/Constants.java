/*
 * Holds the base address that RestHelper prefixes to every request path.
 */
package theater.nova.chin.data;

public class Constants {

    public static String URL = "https://backend.example/api";
}
