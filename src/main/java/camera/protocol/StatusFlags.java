/*
 * Holds five flag bytes read from the start of a status reply; each getter returns true when its
 * byte is nonzero.
 */
package camera.protocol;

public class StatusFlags {
    byte flagA = 0;
    byte flagB = 0;
    byte flagC = 0;
    byte flagD = 0;
    byte flagE = 0;

    public boolean isFlagA() {
        return this.flagA != 0;
    }

    public boolean isFlagB() {
        return this.flagB != 0;
    }

    public boolean isFlagC() {
        return this.flagC != 0;
    }

    public boolean isFlagD() {
        return this.flagD != 0;
    }

    public boolean isFlagE() {
        return this.flagE != 0;
    }

    /**
     * Bytes 0–4 map in order to flagA to flagE. The array needs at least seven bytes, or an index
     * exception is thrown.
     */
    public void parse(byte[] data) {
        this.flagA = data[0];
        this.flagB = data[1];
        this.flagC = data[2];
        this.flagD = data[3];
        this.flagE = data[4];
        byte byte5 = data[5];
        byte byte6 = data[6];
    }
}
