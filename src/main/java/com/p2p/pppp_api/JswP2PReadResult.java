/*
 * Holds the reusable buffers and parsed headers for readCamData: the reader grows dataBuf and
 * tempBuf through requestBuffer, parses the stream head and one inner header into the final
 * objects here, and sets dataSize last, so the first dataSize bytes of dataBuf are the payload.
 */
package com.p2p.pppp_api;

import android.util.Log;

import camera.protocol.AudioFrameHeader;
import camera.protocol.CommandHeader;
import camera.protocol.IpAddress;
import camera.protocol.PositionPacket;

public class JswP2PReadResult {
    public static final int MAX_SIZE_IOCTRL_BUF = 1024*5;
    public static final int MAX_SIZE_DATA_BUF = 1024*512;

    private final IpAddress pStreamIOHead = new IpAddress();
    private final CommandHeader stIOCtrlHead = new CommandHeader();
    private final PositionPacket stAuthHead = new PositionPacket();
    private final AudioFrameHeader stFrameHead = new AudioFrameHeader();

    private  byte[] dataBuf = null;
    private int bufSize = 0;
    private  int dataSize = 0;
    private byte[] tempBuf = null;

    public  int getBufSize() {
        return bufSize;
    }

    public byte[] getDataBuf() {
        return dataBuf;
    }

    public  int getDataSize() {
        return dataSize;
    }

    public PositionPacket getStAuthHead() {
        return stAuthHead;
    }

    public AudioFrameHeader getStFrameHead() {
        return stFrameHead;
    }

    public CommandHeader getStIOCtrlHead() {
        return stIOCtrlHead;
    }

    public byte[] getTempBuf() {
        return tempBuf;
    }

    public IpAddress getpStreamIOHead() {
        return pStreamIOHead;
    }

    /**
     * Grows only and drops old contents; sizes round up to 5120 or 524288 bytes, else exactly
     * size. Example: 4 gives 5120, then 6000 gives 524288, then 100 keeps 524288.
     */
    public void requestBuffer(int size)
    {
        if(size > bufSize)
        {
            if(size < MAX_SIZE_IOCTRL_BUF)
            {
                dataBuf = new byte[MAX_SIZE_IOCTRL_BUF];
                // tempBuf always matches dataBuf in size because readToBuffer reads into it before
                // copying.
                tempBuf = new byte[MAX_SIZE_IOCTRL_BUF];
                bufSize = MAX_SIZE_IOCTRL_BUF;
            }
            else if (size < MAX_SIZE_DATA_BUF)
            {
                dataBuf = new byte[MAX_SIZE_DATA_BUF];
                tempBuf = new byte[MAX_SIZE_DATA_BUF];
                bufSize = MAX_SIZE_DATA_BUF;
            }
            else
            {
                dataBuf = new byte[size];
                tempBuf = new byte[size];
                bufSize = size;
            }
            Log.d("JswReadbuffer","Buffersize="+bufSize);
        }
    }

    public void setDataSize(int dataSize) {
        this.dataSize = dataSize;
    }
}
