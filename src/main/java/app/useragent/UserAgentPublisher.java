package app.useragent;

/**
 * Gives the user-agent string built from the libraries in use.
 */
public interface UserAgentPublisher {

    String getUserAgent();
}
