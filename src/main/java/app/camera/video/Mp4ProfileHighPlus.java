/*
 * Same as Mp4ProfileHigh except that it reports high quality.
 */
package app.camera.video;

public class Mp4ProfileHighPlus extends Mp4ProfileHigh implements VideoCapabilities {
    @Override
    public boolean isHighQuality() {
        return true;
    }
}
