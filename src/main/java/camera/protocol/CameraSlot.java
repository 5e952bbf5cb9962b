/*
 * Reads a slot record of at least 256 bytes, keeping only its first byte as an unsigned slot id.
 */
package camera.protocol;

public class CameraSlot {
    
    private byte slotId;
    
    public CameraSlot(byte[] b){
        if(b.length < 0x100){
            return;
        }
        int pos = 0;
        slotId = b[pos++];
        pos += 7;
        ByteUtils.readString(b, pos,0x20);
        pos += 0x20;
    }
    
    public int getSlotId(){
        return slotId & 0xFF;
    }
}
