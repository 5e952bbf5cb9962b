package app.device;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Gives a new HTTP client for each request; callers set their own timeouts on its params.
 */
public final class HttpClientFactory {

    private HttpClientFactory() {
    }

    public static HttpClient create() {
        return new DefaultHttpClient();
    }
}
