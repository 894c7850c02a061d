/*
 * Integer result codes for server-crash tasks; 2000 is the server's success StatusCode.
 */
package k2m.koli.server_crash;

public class ModelError {
    public static final int SUCCESS = 2000;
    public static final int CONNECTION_ERROR = 1;
    public static final int INCORRECT_PASSWORD = 2001;
    public static final int OTHER_ERROR = 2999;
}
