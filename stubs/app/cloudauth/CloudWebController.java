/*
 * STAND-IN for the cloud account server's client (the cloud sign-in service can't be had here).
 * It replaces app.cloudauth.CloudWebController: the server address is the app setting
 * R.string.config_cloud_server_domain, which points at this machine (http://127.0.0.1:...), and
 * every page URL is built from it. No account exists on that address, so a login without a saved
 * one-time password fails, no DID is bound (-1) and the drive object says "no cloud storage"
 * (index -2) until a cloud page names a drive. The OTP and the drive come only from the cloud web
 * pages, through saveInfoFromUrl; logout forgets the OTP.
 */
package app.cloudauth;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class CloudWebController {

    private static CloudWebController instance;

    private final SharedPreferences prefs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String baseUrl;
    private String deviceId = "";
    private LoginCallback loginCallback;

    private CloudWebController(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("cloud_account", Context.MODE_PRIVATE);
    }

    public static synchronized CloudWebController getInstance(Context context, String serverUrl) {
        if (instance == null) {
            instance = new CloudWebController(context);
        }
        instance.baseUrl = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
        return instance;
    }

    public boolean hasOtp() {
        return prefs.getString("otp", null) != null;
    }

    public void setLoginCallback(LoginCallback callback) {
        loginCallback = callback;
    }

    /** Logs in with the saved account; answers on the main thread. */
    public void loadAccount() {
        final LoginCallback callback = loginCallback;
        handler.post(() -> {
            if (callback == null) return;
            if (hasOtp()) callback.onLoginSuccess();
            else callback.onLoginFailed(new LoginResult(401, "no account at " + baseUrl));
        });
    }

    public void logout() {
        prefs.edit().remove("otp").remove("client_id").remove("client_secret").apply();
    }

    public void setDeviceId(String did) {
        deviceId = did == null ? "" : did;
    }

    public void setDeviceName(String name) {
        prefs.edit().putString("device_name", name).apply();
    }

    public void setName(String name) {
        setDeviceName(name);
    }

    public void setPassword(String password) {
        prefs.edit().putString("device_password", password).apply();
    }

    public void setCode(String code) {
        prefs.edit().putString("device_code", code).apply();
    }

    /** -1: the DID is bound to no cloud storage. */
    public void getDidStatus(final DidStatusCallback callback) {
        handler.post(() -> callback.onDidStatus(-1, new ListItem()));
    }

    /** The cloud drive of the DID; index -2 (no cloud storage) while none is set up. */
    public void getDriveObject(final DriveCallback callback) {
        final SerialItem item = new SerialItem();
        item.setIndex(prefs.contains("drive") ? 0 : -2);
        item.setLabel(prefs.getString("drive", ""));
        item.setDetails(prefs.getString("token", ""));
        handler.post(() -> callback.onDriveInfo(item));
    }

    public String getClientId() {
        return prefs.getString("client_id", "");
    }

    public String getClientSecret() {
        return prefs.getString("client_secret", "");
    }

    public String getLoginUrl() {
        return baseUrl + "login?did=" + Uri.encode(deviceId);
    }

    public String getWappDidListUrl() {
        return baseUrl + "wapp/did_list?did=" + Uri.encode(deviceId) + "&otp=" + prefs.getString("otp", "");
    }

    public String getDidListUrl() {
        return baseUrl + "did_list?did=" + Uri.encode(deviceId);
    }

    public String getUpdateMemberDataUrl() {
        return baseUrl + "member/update";
    }

    /** The site's start: its root or the login page. */
    public boolean isBaseUrl(String url) {
        return url != null && (url.equals(baseUrl) || isPage(url, "login"));
    }

    public boolean isSetUpDoneUrl(String url) {
        return isPage(url, "setup_done");
    }

    public boolean isSetUpLaterUrl(String url) {
        return isPage(url, "setup_later");
    }

    public boolean isDidListUrl(String url) {
        return isPage(url, "did_list") || isPage(url, "wapp/did_list");
    }

    public boolean isRedirectUrl(String url) {
        return isPage(url, "redirect");
    }

    public boolean isCloseWebViewUrl(String url) {
        return isPage(url, "close");
    }

    /**
     * Keeps the otp, client_id and client_secret that a cloud page hands back in its URL, and the
     * drive it set up ("Dropbox" or "GoogleDrive") with that drive's token.
     */
    public void saveInfoFromUrl(String url) {
        Uri uri = Uri.parse(url);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : new String[] {"otp", "client_id", "client_secret", "drive", "token"}) {
            String value = uri.getQueryParameter(key);
            if (value != null) editor.putString(key, value);
        }
        editor.apply();
    }

    private boolean isPage(String url, String page) {
        return url != null && (url.startsWith(baseUrl + page + "?") || url.equals(baseUrl + page));
    }
}
