/*
 * Decodes two unsigned byte values from the start of a reply into first and second; the
 * constructor parses at once.
 */
package camera.protocol;

public class IndexPair {
    private int first = 0;
    private int second = 0;

    public IndexPair(byte[] data) {
        parse(data);
    }

    public int getSecond() {
        return this.second;
    }

    public int getFirst() {
        return this.first;
    }

    /**
     * Masks bytes 0 and 1 to the range 0–255. The array must hold at least three bytes, or an
     * index exception is thrown.
     */
    public void parse(byte[] data) {
        this.first = data[0] & 0xff;
        this.second = data[1] & 0xff;
        byte b = data[2];
    }
}
