package app.camera.video;

/**
 * Base of VideoCapsLegacy: the three flags it overrides, with DefaultVideoCaps' values.
 */
public class BaseLegacyCaps {

    public boolean isSeekable() {
        return false;
    }

    public boolean isProgressive() {
        return true;
    }

    public boolean isExportable() {
        return false;
    }
}
