/*
 * STAND-IN, part of the cloud account client stand-in (see CloudWebController): the login answer.
 */
package app.cloudauth;

public interface LoginCallback {
    void onLoginSuccess();

    void onLoginFailed(LoginResult result);
}
