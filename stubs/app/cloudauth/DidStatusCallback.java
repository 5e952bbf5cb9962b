/*
 * STAND-IN, part of the cloud account client stand-in (see CloudWebController): a DID's cloud
 * binding; status -1 is unbound, below -1 an error.
 */
package app.cloudauth;

public interface DidStatusCallback {
    void onDidStatus(int status, ListItem item);
}
