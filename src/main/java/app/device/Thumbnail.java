/*
 * Mutable holder for one item's display data: title, author, size, rating, label, summary, link, a
 * count and a decoded picture. Every field but the picture is stored as given. setImage decodes
 * raw bytes into a Bitmap at set time, so getImage returns the decoded result, not the bytes.
 */
package app.device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Thumbnail {
    private int count;
    private String title;
    private String author;
    private long size;
    private float rating;
    private String label;
    private String summary;
    private Bitmap image;
    private String url;


    /**
     * Null or empty input gives null without calling the decoder. BitmapFactory itself returns
     * null for bytes it cannot decode, so callers of getImage must handle null.
     */
    private Bitmap decodeImage(byte[] bytes) {
        return bytes != null && bytes.length > 0 ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
    }

    public int getCount() {
        return count;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public long getSize() {
        return size;
    }

    public float getRating() {
        return rating;
    }

    public String getLabel() {
        return label;
    }

    public String getSummary() {
        return summary;
    }

    public Bitmap getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setImage(byte[] bytes) {
        this.image = decodeImage(bytes);
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
