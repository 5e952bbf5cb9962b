/*
 * Derives one model type from a camera's model name and answers the capability questions asked
 * about that camera from it, with the ovSerial flag also shaping the quality and power-saving
 * codes. The constructor classifies the name once through typeOf. Each instance method after that
 * only reads the two final fields, so an object's answers never change. The static DID helpers
 * need no instance and look only at the DID text. Many methods are aliases that forward to one
 * base check, so changing the base check changes all its aliases together.
 */
package app.camera.video;

import android.content.Context;

import java.util.Locale;

/**
 * What a camera model can do, read from its model name (the device-info reply) and its DID.
 * P2PDevice.getSettings() / getSession() hand out one per camera.
 *
 * Model types: 0 plain camera, 1 pan/tilt, 2 doorbell (RVDP), 3 fish-eye, 4 multi-channel
 * recorder, 5 battery camera.
 */
public class AccountSession {
    public static final int TYPE_CAMERA = 0;
    public static final int TYPE_PAN_TILT = 1;
    public static final int TYPE_DOORBELL = 2;
    public static final int TYPE_FISHEYE = 3;
    public static final int TYPE_RECORDER = 4;
    public static final int TYPE_BATTERY = 5;

    /**
     * One of the TYPE_ constants, fixed at construction; the capability methods below read only
     * this and ovSerial.
     */
    private final int type;
    /** A new ("OV") camera (P2pDevice): its settings screen labels qualities with ResourceLabels.qualityNames and has a power-saving time. */
    private final boolean ovSerial;

    /**
     * Uses ovSerial false, so quality codes are {2, 5, 6} and power-saving codes are empty unless
     * the model is a battery camera.
     */
    public AccountSession(Context context, String model) {
        this(context, model, false);
    }

    public AccountSession(Context context, String model, boolean ovSerial) {
        // A null model becomes empty text, which matches no rule in typeOf and so gives
        // TYPE_CAMERA. Upper-casing with Locale.US keeps the ASCII marker checks independent of
        // the phone's language, for example the Turkish dotted I.
        this.type = typeOf(model == null ? "" : model.toUpperCase(Locale.US));
        this.ovSerial = ovSerial;
    }

    /**
     * Expects upper-case text. The checks run in order and the first match wins, so a name with
     * several markers takes the earliest type: "RVDP-PT" is a doorbell, and "NVR-PT4" is pan/tilt
     * because the PT check comes before the NVR check. contains matches anywhere in the name, so
     * short markers such as "BT" or "FE" also match inside longer words.
     */
    static int typeOf(String model) {
        if (model.startsWith("RVDP") || model.contains("DB")) {
            return TYPE_DOORBELL;
        } else if (model.contains("PT")) {
            return TYPE_PAN_TILT;
        } else if (model.contains("FE")) {
            return TYPE_FISHEYE;
        } else if (model.contains("NVR") || model.contains("4CH")) {
            return TYPE_RECORDER;
        } else if (model.contains("BT")) {
            return TYPE_BATTERY;
        }
        // Names matching no marker, including empty text, are plain cameras.
        return TYPE_CAMERA;
    }

    /** DIDs with an 8-letter prefix (20 characters). */
    public static boolean isExtendedDid(String did) {
        // Only the length is checked; the prefix letters are not examined, so any 20-character
        // string counts.
        return did != null && did.length() == 20;
    }

    public static boolean isRvdpDevice(String did) {
        // Case-insensitive prefix test; null is false, as in isDsDevice.
        return did != null && did.toUpperCase(Locale.US).startsWith("RVDP");
    }

    public static boolean isDsDevice(String did) {
        return did != null && did.toUpperCase(Locale.US).startsWith("DS");
    }

    public int getModelType() {
        return type;
    }

    /**
     * Returns the same value as getModelType and getDeviceType, so the three are interchangeable.
     */
    public int getModelCode() {
        return type;
    }

    public int getDeviceType() {
        return type;
    }

    /** Doorbells show their push calls full screen. */
    public boolean isLoggedIn() {
        return type == TYPE_DOORBELL;
    }

    /** Battery cameras don't stream a snapshot on each list refresh. */
    public boolean isReady() {
        return type == TYPE_BATTERY;
    }

    public boolean isVideoReady() {
        // True for every type.
        return true;
    }

    // ===== channels and files =====

    public byte[] getChannelNames() {
        // Recorders expose four channels numbered 0 to 3, and every other type has only channel 0.
        // A new array is built on each call, so callers may change it. getCameraNames returns the
        // same thing.
        return type == TYPE_RECORDER ? new byte[]{0, 1, 2, 3} : new byte[]{0};
    }

    public byte[] getCameraNames() {
        return getChannelNames();
    }

    public String getVideoExtension() {
        // Fish-eye and recorder files use .mp4; all other types use .avi.
        return type == TYPE_FISHEYE || type == TYPE_RECORDER ? ".mp4" : ".avi";
    }

    public boolean isVideoPlaybackForced() {
        return type == TYPE_FISHEYE;
    }

    public boolean isMutedByDefault() {
        return type == TYPE_RECORDER;
    }

    public boolean isPanorama() {
        return type == TYPE_FISHEYE;
    }

    public boolean isSpherical() {
        return type == TYPE_FISHEYE;
    }

    public boolean hasFishEye() {
        return type == TYPE_FISHEYE;
    }

    public boolean isPasswordCheckEnabled() {
        return true;
    }

    // ===== live view =====

    public boolean hasSnapshot() {
        return true;
    }

    public boolean hasRecord() {
        // Battery cameras are the only type without recording; hasRecording forwards here.
        return type != TYPE_BATTERY;
    }

    public boolean hasRecording() {
        return hasRecord();
    }

    public boolean hasSoundToggle() {
        return true;
    }

    public boolean hasSound() {
        return hasSoundToggle();
    }

    public boolean supportsAudio() {
        return true;
    }

    public boolean hasIntercomCapability() {
        // Pan/tilt and doorbell models have intercom, while hasTwoWayAudio and hasAdvancedIntercom
        // are narrower and apply to doorbells only.
        return type == TYPE_PAN_TILT || type == TYPE_DOORBELL;
    }

    public boolean hasIntercom() {
        return hasIntercomCapability();
    }

    public boolean hasTwoWayAudio() {
        return type == TYPE_DOORBELL;
    }

    public boolean hasAdvancedIntercom() {
        return type == TYPE_DOORBELL;
    }

    public boolean hasUnlock1() {
        return type == TYPE_DOORBELL;
    }

    public boolean hasUnlock2() {
        return type == TYPE_DOORBELL;
    }

    public boolean hasDoorLock1() {
        return hasUnlock1();
    }

    public boolean hasDoorLock2() {
        return hasUnlock2();
    }

    public boolean hasPtzControl() {
        return type == TYPE_PAN_TILT;
    }

    public boolean hasPtz() {
        return hasPtzControl();
    }

    public boolean isPtzEnabled() {
        return hasPtzControl();
    }

    public boolean isPtzSupported() {
        return hasPtzControl();
    }

    public boolean isPanSupported() {
        return hasPtzControl();
    }

    public boolean hasPtzPresets() {
        return type == TYPE_PAN_TILT;
    }

    public boolean hasLight() {
        // Plain cameras and doorbells only; the five light methods below forward here, so they
        // always agree.
        return type == TYPE_CAMERA || type == TYPE_DOORBELL;
    }

    public boolean hasLightSensor() {
        return hasLight();
    }

    public boolean hasLightWithStatus() {
        return hasLight();
    }

    public boolean hasLightingSetting() {
        return hasLight();
    }

    public boolean hasLightSetting() {
        return hasLight();
    }

    public boolean hasAutoRegulation() {
        return hasLight();
    }

    public boolean hasAlarm() {
        // Every type except the recorder; hasSirenSetting and the arm methods give this same
        // answer.
        return type != TYPE_RECORDER;
    }

    public boolean hasArmSupport() {
        return type != TYPE_RECORDER;
    }

    public boolean hasArmSetting() {
        return hasArmSupport();
    }

    public boolean isArmSupported() {
        return hasArmSupport();
    }

    public boolean supportsArm() {
        return hasArmSupport();
    }

    public boolean supportsDownload() {
        return true;
    }

    // ===== settings screens =====

    public boolean supportsAdvancedSetting() {
        return true;
    }

    public boolean supportsEmailAlert() {
        return type != TYPE_BATTERY;
    }

    public boolean supportsDayNight() {
        return type != TYPE_RECORDER;
    }

    public boolean supportsDetect() {
        return true;
    }

    public boolean supportsDetectMode() {
        // Only battery cameras and doorbells offer a detect-mode choice, though getDetectModeCode
        // returns its two codes for any type.
        return type == TYPE_BATTERY || type == TYPE_DOORBELL;
    }

    public boolean hasRtsp() {
        // RTSP, private mask and sensor setup are limited to plain and pan/tilt cameras;
        // DeviceSettings.refreshSettings reads hasRtsp and hasPrivateMask to decide whether to
        // send those two extra requests.
        return type == TYPE_CAMERA || type == TYPE_PAN_TILT;
    }

    public boolean hasTimeStamp() {
        return true;
    }

    public boolean hasPrivateMask() {
        return type == TYPE_CAMERA || type == TYPE_PAN_TILT;
    }

    public boolean hasCloudStorage() {
        return true;
    }

    public boolean hasSensorSetup() {
        return type == TYPE_CAMERA || type == TYPE_PAN_TILT;
    }

    public boolean hasSirenSetting() {
        return hasAlarm();
    }

    public boolean hasMelody() {
        return type == TYPE_DOORBELL;
    }

    public boolean hasDoorChimeMelody() {
        return type == TYPE_DOORBELL;
    }

    public boolean hasInternalDoorBell() {
        return type == TYPE_DOORBELL;
    }

    public boolean hasExtensionRelay() {
        return type == TYPE_DOORBELL;
    }

    public int getSoftwareMotionIndex() {
        // Battery cameras select index 1, every other type index 0.
        return type == TYPE_BATTERY ? 1 : 0;
    }

    /** Record cycles in seconds, in the order of the record cycle row's choices (sc_reccycle). */
    public int[] getOptionCodes() {
        // An index into this array matches the row's choice, so choice 2 means 30 seconds.
        return new int[]{10, 20, 30, 60, 120};
    }

    public byte[] getMotionDetectCode() {
        return new byte[]{0, 1, 2, 3};
    }

    public byte[] getDetectModeCode() {
        return new byte[]{0, 1};
    }

    public int[] getVideoFrameRateCode() {
        return new int[]{5, 10, 15, 20, 25};
    }

    public byte[] getVideoQualityCode() {
        // Battery type takes precedence over ovSerial: a battery model gets {2, 5} even with
        // ovSerial set. Otherwise ovSerial puts code 4 in place of 6 as the second choice, giving
        // {2, 4, 5} instead of {2, 5, 6}.
        return type == TYPE_BATTERY ? new byte[]{2, 5} : ovSerial ? new byte[]{2, 4, 5} : new byte[]{2, 5, 6};
    }

    public byte[] getBrightnessCode() {
        return new byte[]{0, 1, 2, 3, 4};
    }

    public byte[] getEnvironmentCode() {
        return new byte[]{0, 1, 2};
    }

    public byte[] getFlipCode() {
        return new byte[]{0, 1, 2, 3};
    }

    public byte[] getPowerSavingCode() {
        // An empty array means the power-saving row has no choices; battery models and OV cameras
        // get the three codes.
        return type == TYPE_BATTERY || ovSerial ? new byte[]{0, 1, 2} : new byte[0];
    }

    public int[] getSirenVolumeCode() {
        return new int[]{0, 1, 2, 3};
    }

    public int[] getSirenDuringCode() {
        return new int[]{10, 30, 60, 180};
    }

    public byte[] getDoorChimeCode() {
        // Empty for non-doorbells, so their chime choice has no entries.
        return type == TYPE_DOORBELL ? new byte[]{0, 1, 2, 3} : new byte[0];
    }

    public int[] getLightModeCode() {
        return new int[]{0, 1, 2};
    }
}
