/*
 * Mutable holder pairing a long time with a text tag, defaulting to 0 and an empty string.
 */
package app.device;

public class Stamp {
    private long time = 0;
    private String tag = "";

    public long getTime() {
        return this.time;
    }

    public String getTag() {
        return this.tag;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
