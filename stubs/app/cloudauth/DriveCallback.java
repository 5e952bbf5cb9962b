/*
 * STAND-IN, part of the cloud account client stand-in (see CloudWebController): a DID's cloud
 * drive.
 */
package app.cloudauth;

public interface DriveCallback {
    void onDriveInfo(SerialItem driveItem);
}
