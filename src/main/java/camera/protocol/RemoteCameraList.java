/*
 * Parses a list of remote devices: a little-endian count at offset 0 followed by 60-byte records
 * from offset 4, each decoded by the inner DeviceInfo. Channel status updates are matched against
 * each record's unsigned channel number. Each slot can be registered as a listener only once.
 */
package camera.protocol;

import android.util.Log;

import java.util.ArrayList;

public class RemoteCameraList {
    private ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();
    private ArrayList<CameraSlot> listeners = new ArrayList<CameraSlot>();
    private int count;

    public RemoteCameraList(byte[] data) {
        // Buffers under 64 bytes leave the list empty and count at 0.
        if (data.length < 0x40) return;
        int pos = 4;
        count = ByteUtils.readIntLe(data, 0);
        // The loop stops early when a record would run past the end, so count can exceed the
        // number of parsed devices; for example, a 124-byte buffer holds two records (4+60+60)
        // whatever count says.
        for ( int i = 0 ; i < count; i++ ) {
        	if (pos+60 > data.length){
            	break;
            }
            devices.add(new DeviceInfo(data,pos));
			pos += 60;
        }
        Log.d("RemoteCameraList", "count="+ count +" raw=" + ByteUtils.toHexLimited(data, 4) + " data lenght="+ data.length);
    }
    
    public void addListener(CameraSlot slot){
    	if(!listeners.contains(slot)){
    		listeners.add(slot);
    	}
    }
    
    public void updateChannelStatus(int channel, int status){
    	for (DeviceInfo current : devices) {
			if(current.getChannel() == channel){
				current.setStatus(status);
			}
		}
    }
    
    public class DeviceInfo {
		private byte channel;
		private String name = "";
		private String model = "";
		private int firmwareVersion;
		private int mcuVersion;
		private byte updateable;
		
		/**
		 * A record is 1 channel byte, a 32-byte name, a 16-byte model, two little-endian ints and
		 * one updateable flag, which is 58 of the 60 bytes stepped over per record.
		 */
		DeviceInfo(byte[] bytes, int pos) {
			channel = bytes[pos++];
			name = ByteUtils.readString(bytes, pos,32);
			pos += 32;
			model = ByteUtils.readString(bytes, pos,16);
       		pos += 16;
			firmwareVersion = ByteUtils.readIntLe(bytes, pos);
        	pos += 4;
        	mcuVersion = ByteUtils.readIntLe(bytes, pos);
        	pos += 4;
			updateable = bytes[pos++];
			Log.d("MultiDeviceInfo", "channel="+ (int) channel +" name="+ getName()
					+" model="+ getModel() +" fw="+ getFirmwareVersion() 
					+" mcu="+ getMcuVersion()+" updateable="+ isUpdateable() + "("+updateable+")");
		}
		
		public int getChannel() {
			return channel & 0xFF;
		}
		public String getModel() {
			return model;
		}
		public String getName() {
			return name;
		}
		public String getFirmwareVersion() {
			return ByteUtils.intToIp(firmwareVersion);
		}
		public String getMcuVersion() {
			return ByteUtils.intToIp(mcuVersion);
		}
		public boolean isUpdateable() {
			return (updateable & 0xff) == 1;
		}
		void setStatus(int value) {}
	}
}
