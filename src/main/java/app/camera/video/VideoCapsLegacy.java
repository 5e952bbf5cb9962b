/*
 * Overrides three BaseLegacyCaps answers with constants: seekable true, progressive and exportable
 * false.
 */
package app.camera.video;

public class VideoCapsLegacy extends BaseLegacyCaps {
    @Override
    public boolean isSeekable() {
        return true;
    }

    @Override
    public boolean isProgressive() {
        return false;
    }

    @Override
    public boolean isExportable() {
        return false;
    }
}
