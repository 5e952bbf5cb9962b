/*
 * STAND-IN, part of the cloud account client stand-in (see CloudWebController): why a login
 * failed.
 */
package app.cloudauth;

public class LoginResult {
    private final int code;
    private final String message;

    public LoginResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return code + " " + message;
    }
}
