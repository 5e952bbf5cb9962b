/*
 * Talks to a camera over the PPPP native session API. connect opens a session handle after a
 * one-time native and AES setup. readCamData pulls one framed message off a channel, and
 * sendIOCtrl and sendAudioFrame build and write framed messages. Outgoing messages are a 4-byte
 * stream head (length in the low three bytes, type in the fourth), a 16-byte header and a payload.
 * With encryption on, the header goes through AES and the payload is XORed with a key byte the
 * header carries. readToBuffer does the chunked blocking reads and maps native error codes to
 * P2PException.
 */
package com.p2p.pppp_api;

import android.util.Log;

import camera.protocol.AudioFrameHeader;
import camera.protocol.CommandHeader;
import camera.protocol.ByteUtils;
import camera.protocol.IpAddress;

import com.syrevio.util.AESCodec;
import com.zenrelin.camera.ErrorCode;
import com.zenrelin.camera.P2PException;

import java.util.Arrays;

public class JswP2PCmd {
    private static final String TAG = "JswP2PCm";
    private static final String INIT_P2P_PARAM = "ECGBFFBJKAIEGHJAEBHLFGEMHLNBHCNIGEFCBNCIBIJALMLFCFAPCHODHOLCJNKIBIMCLDCNOBMOAKDMJGNMIJBJML";
    /**
     * Key byte stamped into byte 8 of the next outgoing IOCTRL packet; each such packet replaces
     * it with its own byte 0 XOR this key, so the chain is kept per instance.
     */
    byte m_nextXorKeyForIO = 2;
    byte m_nextXorKeyForAudio = 3;

    /**
     * Static, so one flag guards the native and AES setup for every instance.
     */
    static boolean isInitialized = false;

    public static void deInitialize() {
        // Tears down in the same order initialize sets up, PPPP first and AES second; without a
        // prior initialize it does nothing.
        if (isInitialized) {
            PPPP_APIs.PPPP_DeInitialize();
            AESCodec.AES_Deinit();
            isInitialized = false;
        }
    }

    public static void initialize() {
        // connect calls this on every attempt; the flag makes repeat calls no-ops until
        // deInitialize.
        if (!isInitialized) {
            PPPP_APIs.PPPP_Initialize(INIT_P2P_PARAM.getBytes());
            AESCodec.AES_Init();
            isInitialized = true;
        }
    }

    /**
     * Fills uint8DataBuf[0..bufSize) from the channel: each PPPP_Read asks for the bytes still
     * missing into uint8TempBuf, nSize comes back as the count actually read, and that count is
     * appended at offset. Example: bufSize 16, a first read of 10 bytes returning -3 moves offset
     * to 10, and the next read asks for 6.
     */
    private void readToBuffer(int pppp, byte channel, byte[] uint8DataBuf, byte[] uint8TempBuf, int bufSize, int timeout_ms) throws P2PException {
        int[] nSize = new int[1];
        int result = -1, keeptimeout = 0;

        for (int offset = 0; offset < bufSize; )
        {
            nSize[0] = bufSize - offset;
            result = PPPP_APIs.PPPP_Read(pppp, channel, uint8TempBuf, nSize, timeout_ms);
            try {
                System.arraycopy(uint8TempBuf, 0, uint8DataBuf, offset, nSize[0]);
            }catch (Exception e){
                Log.e("read AV data","out of buffer size");
                throw new P2PException(ErrorCode.CONNECT_FAIL, "Read data out of buffer size");
            }

            // The count is added even after a timed-out read, so partial data is kept.
            offset += nSize[0];
            if (result == 0) {
                // A good read resets the streak, so only ten consecutive timeouts abort.
                keeptimeout = 0;
            }
            // -3: this read timed out, retry
            else if (result == -3) {
                keeptimeout++;
            }
            else {
                // Any other code ends the loop; the checks below raise the session errors, while
                // unlisted codes return silently with the buffer only partly filled.
                break;
            }
            if (keeptimeout >= 10)
                throw new P2PException(ErrorCode.TIMEOUT, "Read Timeout");
        }

        if (result == -13)
            throw new P2PException(ErrorCode.SESSION_CLOSED_TIMEOUT, "Read Timeout");

        if (result == -12)
            throw new P2PException(ErrorCode.SESSION_CLOSED_REMOTE, "Session closed remote");

        if (result == -14)
            throw new P2PException(ErrorCode.SESSION_CLOSED_CALLED, "Session closed called");

        if (result == -11)
            throw new P2PException(ErrorCode.INVALID_SESSION_HANDLE, "Invalid session handle");
    }

    /**
     * XORs the first len bytes in place with one key byte; XOR undoes itself, e.g. key 0x5A turns
     * 0x41 into 0x1B and back.
     */
    void DecryptData(byte[] dataBuffer, int len, byte m_xorKey)
    {
        for(int i=0;i<len;i++)
        {
            dataBuffer[i] = (byte) (dataBuffer[i] ^ (m_xorKey & 0xFF));
        }
    }

    /**
     * Runs 128-bit AES_Decrypt over 16 bytes with a 16-byte key into scratch space, and on a
     * positive return copies encryptLength bytes back over the input. Returns 0 on success, or -2
     * with the input left as it was.
     */
    int DecryptPacket(int ioType, byte[] encryptBytes, int encryptLength, byte[] aesCodeKey){
        byte[] temp = new byte[encryptLength];
        byte[] decrypBytes = new byte[encryptLength * 2];
        System.arraycopy(encryptBytes, 0, temp, 0, encryptLength);
        int resultLen  = 0;
            resultLen = AESCodec.AES_Decrypt(128, temp, 16, aesCodeKey, 16, decrypBytes);

        if( resultLen > 0 ){
            System.arraycopy(decrypBytes, 0, encryptBytes, 0, encryptLength);
        }else{
            return -2;
        }
        return 0;
    }

    /**
     * Works in place: for IOCTRL and AUDIO it first XORs the payload from byte 20, then
     * AES-encrypts header bytes 4..19, so the key byte at offset 8 travels inside the encrypted
     * header. Packets under 20 bytes are left untouched.
     */
    void EncryptPacket(byte[] packet, int packetLength, byte[] aesCodeKey) {
        if(packetLength < 20)
        {
            return;
        }

        IpAddress streamHead = new IpAddress();
        streamHead.setBytes(packet);
        VelvaLiaSteamIOTypeEnum ioType = VelvaLiaSteamIOTypeEnum.getInstance(streamHead.getLastByte());
        switch (ioType) {
            case SIO_TYPE_IOCTRL:
            {
                CommandHeader commandHeader = new CommandHeader();
                commandHeader.parse(packet, 4);
                // getPort is the payload length, the field sendIOCtrl writes to bytes 6..7;
                // zero-length commands skip the key step.
                if(commandHeader.getPort()>0)
                {
                    packet[8]=m_nextXorKeyForIO;
                    // Example: key 2 and byte 0 equal to 0x24 (a 40-byte packet) give 0x26 for the
                    // next command.
                    m_nextXorKeyForIO= (byte) (packet[0] ^ (packet[8] & 0xFF));
                    for(int i=0+20;i<commandHeader.getPort()+20;i++)
                    {
                        packet[i]= (byte) (packet[i] ^ (packet[8] & 0xFF));
                    }
                }
                break;
            }
            case SIO_TYPE_AUDIO:
            {
                AudioFrameHeader frameHeader =new AudioFrameHeader();
                frameHeader.parse(packet,4);
                if(frameHeader.getLength()>0)
                {
                    // Audio stamps key 0, so the XOR loop leaves the PCM byte values unchanged.
                    packet[8]=0;
                    m_nextXorKeyForAudio= (byte) (packet[0] ^ (packet[8] & 0xFF));
                    for(int i=0+20;i<frameHeader.getLength()+20;i++)
                    {
                        packet[i]= (byte) (packet[i] ^ (packet[8] & 0xFF));
                    }
                }
                break ;
            }
            default:
                break;
        }

        byte[] packetEncrypted = new byte[32]; //for enc
        byte[] packetEncrypt = new byte[16];
        Arrays.fill(packetEncrypted,(byte)0);
        System.arraycopy(packet,4,packetEncrypt,0,16);

        // If AES_Encrypt returns zero or less, the header stays in plain form.
        if( AESCodec.AES_Encrypt(128, packetEncrypt, 16,aesCodeKey, 16,packetEncrypted) > 0){
            System.arraycopy(packetEncrypted,0,packet,4,16);
        }
    }

    public st_PPPP_Session check(int pppp) {
        st_PPPP_Session session = new st_PPPP_Session();
        if (PPPP_APIs.PPPP_Check(pppp, session) == 0)
            return session;
        else
            return null;
    }


    /**
     * Returns the non-negative handle that every other call here takes as pppp; -4 and -8 map to
     * NO_SUCH_DEVICE, -6 to DEVICE_NOT_ONLINE, any other negative to CONNECT_FAIL.
     */
    public int connect(String uid) throws P2PException {
        initialize();

        int pppp = PPPP_APIs.PPPP_Connect(uid, (byte)0x01,0);
        if (pppp < 0) {
            ErrorCode error;

            if (
                    (pppp == -4) ||
                            (pppp == -8) )
                error = ErrorCode.NO_SUCH_DEVICE;
            else if(
                    (pppp==-6) ){
                error = ErrorCode.DEVICE_NOT_ONLINE;
            }
            else
                error = ErrorCode.CONNECT_FAIL;
            throw new P2PException(error, "Connect fail");
        }
        return pppp;
    }

    public void disconnect(int p2pPppp) { PPPP_APIs.PPPP_Close(p2pPppp);    }

    /**
     * Reads the 4-byte stream head, then a 16-byte header chosen by its type byte, then the
     * payload whose length that header gives. Data size is zeroed first, so every early return
     * (unknown type, failed header decryption, oversize length) leaves getDataSize() at 0.
     */
    public void readCamData(int pppp, byte[] aesCode, byte channel, JswP2PReadResult result, int timeout_ms, boolean defencrypt) throws P2PException {
        if(result==null)
            return;
        result.setDataSize(0);
        result.requestBuffer(4);
        readToBuffer(pppp, channel, result.getDataBuf(),result.getTempBuf(),  4, timeout_ms);
        int dataSize = 0;
        byte cryptoByte =  0;
        result.getpStreamIOHead().setBytes(result.getDataBuf());
        Log.d(TAG, "StreamT Type="+result.getpStreamIOHead().getLastByte()+" Size="+result.getpStreamIOHead().toInt());
        int ioType = result.getpStreamIOHead().getLastByte();
        if(VelvaLiaSteamIOTypeEnum.SIO_TYPE_AUTH.getType()==ioType)
        {
            // Auth headers are never decrypted; the payload is whatever the stream size counts
            // beyond them.
            result.requestBuffer(16);
            readToBuffer(pppp, channel, result.getDataBuf(), result.getTempBuf(), 16, timeout_ms);
            result.getStAuthHead().parse(result.getDataBuf());
            dataSize = result.getpStreamIOHead().toInt() - 16;
        }
        else if(VelvaLiaSteamIOTypeEnum.SIO_TYPE_IOCTRL.getType()==ioType)
        {
            result.requestBuffer(16);
            readToBuffer(pppp, channel, result.getDataBuf(),result.getTempBuf(), 16, timeout_ms);
            if (defencrypt) {
                // The header is decrypted before parsing so its length and key byte come out
                // readable.
                if (DecryptPacket(result.getpStreamIOHead().getLastByte(), result.getDataBuf(), 16, aesCode) < 0) {
                    return;
                }
            }
            result.getStIOCtrlHead().parse(result.getDataBuf(),0);
            dataSize = result.getStIOCtrlHead().getPort();
            cryptoByte = result.getStIOCtrlHead().getFlags();
        }
        else if( (VelvaLiaSteamIOTypeEnum.SIO_TYPE_VIDEO.getType()==ioType)
                || (VelvaLiaSteamIOTypeEnum.SIO_TYPE_AUDIO.getType()==ioType)
                )
        {
            result.requestBuffer(16);
            readToBuffer(pppp, channel, result.getDataBuf(),result.getTempBuf(), 16, timeout_ms);
            if (defencrypt) {
            if (DecryptPacket(result.getpStreamIOHead().getLastByte(), result.getDataBuf(), 16, aesCode) < 0) {
                    return;
                }
            }
            result.getStFrameHead().parse(result.getDataBuf(), 0);
            dataSize = result.getStFrameHead().getLength();
            cryptoByte = result.getStFrameHead().getType();
        }
        else
        {
            return;
        }
        // the payload announced by the inner header has to fit in the packet announced by the stream header
        if (dataSize > result.getpStreamIOHead().toInt() - 16) {
            return;
        }
        Log.d(TAG, "Read data ="+dataSize);

		if (dataSize > 0) {
            // Growing may replace dataBuf, which is harmless since the headers already sit in
            // their own parsed objects.
            result.requestBuffer(dataSize);

            readToBuffer(pppp, channel, result.getDataBuf(), result.getTempBuf(), dataSize, timeout_ms);

			// Auth payloads are never XORed, matching sendIOCtrl, which never encrypts auth
			// messages.
			if( defencrypt && ioType!=VelvaLiaSteamIOTypeEnum.SIO_TYPE_AUTH.getType())
            {
				DecryptData(result.getDataBuf() ,dataSize, cryptoByte);
			}
		}

        result.setDataSize(dataSize);
    }

    public void sendIOCtrl(int pppp, byte[] aesCode, int ioType, int msgType,
                           byte[] szBuf, int nBufSize,boolean defencrypt) throws P2PException {
        // Example: nBufSize 100 gives packetLength 120 and a stored length of 116, the 16-byte
        // header plus 100 payload bytes; msgType and payload length go little-endian into 4..5 and
        // 6..7.
        int packetLength = nBufSize + 20;
        byte[] packet = new byte[packetLength];
        Arrays.fill(packet,0,packetLength,(byte)0);
        byte[] copySize  = ByteUtils.intToBytesLe(packetLength-4);

        System.arraycopy(copySize,0,packet,0,4);
        packet[3] = (byte) ioType;
        packet[4]=(byte) msgType;
        packet[5]=(byte) (msgType >>>8);

        if (szBuf != null) {
            // With szBuf null the length field stays 0, yet the packet still carries nBufSize zero
            // bytes.
            int dataLen=nBufSize;
            packet[6] = (byte) dataLen;
            packet[7] = (byte) (dataLen >>> 8);

            System.arraycopy(szBuf, 0, packet, 20, nBufSize);
        }

        if(defencrypt && ioType!=VelvaLiaSteamIOTypeEnum.SIO_TYPE_AUTH.getType()) {
            EncryptPacket(packet,packetLength,aesCode);
        }

        // The packet goes out on the IOCTRL channel whatever ioType is.
        int result= PPPP_APIs.PPPP_Write(pppp, P2PCamChannelEnum.IOCTRL.getType(), packet,
                packetLength);
        ErrorCode.checkResult(result);
    }

    /** The phone's voice: one PCM frame with its frame head (AudioFrameHeader) on the SPEAKER channel. */
    public void sendAudioFrame(int pppp, byte[] aesCode, byte[] pcm, int size, long timestamp, boolean defencrypt) throws P2PException {
        // Size goes little-endian to 4..7 and timestamp to 12..19; pcm must hold at least size
        // bytes, and no type is exempt from encryption here.
        int packetLength = size + 20;
        byte[] packet = new byte[packetLength];
        System.arraycopy(ByteUtils.intToBytesLe(packetLength - 4), 0, packet, 0, 4);
        packet[3] = (byte) VelvaLiaSteamIOTypeEnum.SIO_TYPE_AUDIO.getType();
        System.arraycopy(ByteUtils.intToBytesLe(size), 0, packet, 4, 4);
        System.arraycopy(ByteUtils.longToBytesLe(timestamp), 0, packet, 12, 8);
        System.arraycopy(pcm, 0, packet, 20, size);
        if (defencrypt) {
            EncryptPacket(packet, packetLength, aesCode);
        }
        ErrorCode.checkResult(PPPP_APIs.PPPP_Write(pppp, P2PCamChannelEnum.SPEAKER.getType(), packet, packetLength));
    }

}
