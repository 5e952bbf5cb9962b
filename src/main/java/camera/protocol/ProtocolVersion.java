/*
 * Reads the minor version byte, the second byte from pos, defaulting to 4 when the buffer is null
 * or shorter than 8 bytes.
 */
package camera.protocol;

public class ProtocolVersion {

    byte version = 0x4;
    
    public int getVersion(){
        return version & 0xFF;
    }
    
    public void parse(byte[] bytes, int pos)
    {
        if(bytes == null || bytes.length < 8) {
            this.version = 0x4;
            return;
        }
        byte major = bytes[pos++]; // skip the major version.
        this.version = bytes[pos++];
    }
}
