/*
 * Finds cameras on the local network over UDP. searchLAN sends a 32-byte WAI0 and/or WAI8 query
 * from local port 7200, to the broadcast address unless the system properties say otherwise, then
 * collects replies, for the given number of rounds. Replies headed WAI1 or WAI9 with a valid
 * checksum yield an ID and model name, kept once per ID that P2PDevice accepts. Socket and packet
 * are static and shared; cancel closes the socket to cut a search short.
 */
package com.p2p.pppp_api;

import android.util.Log;

import camera.protocol.ByteUtils;
import app.device.P2PDevice;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.LinkedList;

public class SearchDID {
    private static final int MAX_RECEIVE_DEVICES = 30;
    private static final int MAX_RECEIVE_DATA_LENGTH = 124;
    private static final int UDP_SERVER_PORT = 7200;
    /** Setting (system property): the host the query goes to; the LAN broadcast without it. */
    public static final String HOST_PROPERTY = "searchdid.host";
    /** Setting (system property): the UDP port the query goes to; 7200 without it. */
    public static final String PORT_PROPERTY = "searchdid.port";
    private static String TAG = "SearchDID";
    private static boolean DEBUG = false;
    private static DatagramPacket  dp;
    private static DatagramSocket ds;
    private static SearchDID mSearchDID = null;
    /**
     * Rounds left; cancel zeroes it so no further round starts.
     */
    private  int iRepetition ;
    private LinkedList<SearchLAN_Result> resultList = new LinkedList<SearchLAN_Result>();
    /**
     * Ends the rounds once any device is found; it stays set for later searches until the overload
     * taking it is called again.
     */
    private boolean bGetOnce=false;

    public static SearchDID geInstance(){
        if(mSearchDID == null){
            mSearchDID = new SearchDID();
        }
        return mSearchDID;
    }

    public interface searchLANCallback {
        void onFetchDeviceListCompleted(LinkedList<SearchLAN_Result> resultList);
    }

    /**
     * Layout: four ASCII letters at 0..3, big-endian length 32 at 4..5, checksum at 24..27, all
     * else zero; the checksum is computed while 24..27 are still zero.
     */
    private byte[] getQuery(boolean bEncrypt) {
        String strQuery= "WAI0";
        byte[] byteQuery = new byte[32];

        if (bEncrypt)
            strQuery = "WAI8";

        byte[] tmp=strQuery.getBytes();
        byte[] tmp2 = ByteUtils.shortToBytesBe((short)byteQuery.length);

        System.arraycopy(tmp, 0, byteQuery, 0,tmp.length);
        System.arraycopy(tmp2, 0, byteQuery, 4, tmp2.length);
        byte[] checksum = calcCheckSum(byteQuery);
        System.arraycopy(checksum, 0, byteQuery, 24, checksum.length);
        return byteQuery;
    }

    public void searchLAN(int repetition,int maxCount,searchLANCallback cb){
        this.searchLAN(repetition,maxCount,false,cb);
    }

    public void searchLAN(int repetition,int maxCount,searchLANCallback cb, boolean bGetOnce) {
        this.bGetOnce=bGetOnce;
        this.searchLAN(repetition,maxCount,false,cb);
    }

    /**
     * Any socket, I/O or interrupt error ends the search early, yet the socket is still closed and
     * cb still runs.
     */
    public void searchLAN(int repetition,int maxCount,boolean encryptedOnly,searchLANCallback cb) {
        if (DEBUG)
            Log.d(TAG,"searchLAN(): ");
        resultList.clear();
        try {
            if (DEBUG)
                Log.d(TAG, "Open socket UDP " + UDP_SERVER_PORT);

            InetAddress dstaddr = InetAddress.getByName(System.getProperty(HOST_PROPERTY, "255.255.255.255"));
            // Only the destination follows the properties; the socket stays bound to local port
            // 7200.
            int dstPort = Integer.getInteger(PORT_PROPERTY, UDP_SERVER_PORT);

            iRepetition = repetition;
            while (iRepetition-- > 0) {
                if (DEBUG)
                    Log.d(TAG, "Send search DID command! encryptOnly?" + encryptedOnly);

                byte[] q;
                if(!encryptedOnly) {
                    q = getQuery(false); //generate query WAI0 string
                    dp = new DatagramPacket(q, q.length, dstaddr, dstPort);
                    if (ds == null) {
                        ds = new DatagramSocket(UDP_SERVER_PORT);
                        ds.setSoTimeout(350);
                        ds.setBroadcast(true);
                    }
                    ds.send(dp);
                    Thread.sleep(50);
                }

                q = getQuery(true); //generate query header string WAI8
                dp = new DatagramPacket(q, q.length, dstaddr, dstPort);
                if (ds == null) {
                    ds = new DatagramSocket(UDP_SERVER_PORT);
                    ds.setSoTimeout(350);
                }
                ds.setBroadcast(true);
                ds.send(dp);

                receiveBoardCastPackage(maxCount);

                if(bGetOnce && resultList.size()>0)
                    break;
            }
        } catch (SocketException e1) {
            Log.e(TAG, "SocketException: Broadcast fail! " + e1.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "IOException: Receive packet fail! " + e.getMessage());
        } catch (InterruptedException e2) {
            Log.e(TAG, "InterruptedException: Receive packet fail! " + e2.getMessage());
        }
        if (ds != null)
        {
            ds.close();
            ds = null;
        }

        // cb gets the list this instance clears at its next search, so copy it to keep results.
        cb.onFetchDeviceListCompleted(resultList);
        if (DEBUG)
            Log.d(TAG,"searchLAN(): done! list size="+resultList.size());
    }

    /**
     * Up to 30 receives, each after sleeping maxCount ms when positive; the 350 ms timeout or a
     * socket closed by cancel makes receive throw, ending the round.
     */
    private void receiveBoardCastPackage(int maxCount) {
        // Kept across iterations, so a reply matching neither head re-tests the previous ID, which
        // the duplicate check then drops.
        String devID = null;
        String modelName = null;

        for (int j = 0; j < MAX_RECEIVE_DEVICES; j++) {
            if (ds == null)
                return;

            if(maxCount>0) {
                try {
                    Thread.sleep(maxCount);
                } catch (InterruptedException e) {
                    break;
                }
            }

            byte[] byteRecvBuf = new byte[MAX_RECEIVE_DATA_LENGTH];

            dp = new DatagramPacket(byteRecvBuf, MAX_RECEIVE_DATA_LENGTH);
            dp.setLength(MAX_RECEIVE_DATA_LENGTH);
            try {
                ds.receive(dp);
                String IPpart = "unknow";
                InetAddress addr = dp.getAddress();
                if (addr != null)
                    IPpart = addr.toString().substring(1);

                if (DEBUG)
                    Log.d(TAG, "Try:" + j + "/" + MAX_RECEIVE_DEVICES + " IPAddress: " + IPpart + ":" + dp.getPort());

                // All 124 bytes are checked whatever length arrived; bytes past the reply stay
                // zero.
                byte[] data = dp.getData();
                String headerStr = ByteUtils.readString(data, 0, 4);
                short size = ByteUtils.readShortBe(data, 4);

                if (DEBUG) {
                    Log.d(TAG, "Receive package size: " + data.length + " head:" + headerStr + " pkt size:" + size);
                    if(data.length<64)
                        Log.d(TAG, " Data overflow, raw:"+ Arrays.toString(data));
                }

                if (headerStr.equals("WAI1")){
                    if (calc_checksum(data) == 0) {
                        devID = getDeviceId(data);
                        modelName = getModelName(data);
                        if (DEBUG)
                            Log.d(TAG, "Found head:" + headerStr + " DID:" + devID+" ModelName:" + modelName);
                    }
                } else if (headerStr.equals("WAI9")) {
                    if (calc_checksum(data) == 0) {
                        // encrypted reply: payload is xored with the key byte at offset 6
                        byte check = data[6];
                        // The checksum is verified before unmasking, and the last four bytes are
                        // left out.
                        for (int i = 16; i < data.length - 4; i++) {
                            data[i] ^= (byte) (check);
                        }

                        devID = getDeviceId(data);
                        modelName = getModelName(data);
                        if (DEBUG)
                            Log.d(TAG, "Found head:" + headerStr + " DID:" + devID+" ModelName:" + modelName);
                    }
                }

                if (P2PDevice.isValidUid(devID)) {
                    if (checkDidInContainer(devID) == false) {
                        if (modelName != null) {
                            resultList.add(new SearchLAN_Result(devID.getBytes(), modelName, IPpart));
                            if (DEBUG)
                                Log.d(TAG, "Saved! DID:" + devID+" ModelName:" + modelName);
                        }
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "IOException: Receive packet fail! " + e.getMessage());
                break;
            }
            catch(NullPointerException e2){
                Log.e(TAG, "NullPointerException: ds is null?" + (ds==null) + " err="+e2.getMessage());
            }
        }
    }

    private boolean checkDidInContainer(String did) {
        for (SearchLAN_Result res : resultList) {
            if (did.equals(res.getDevId()))
                return true;
        }
        return false;
    }

    /**
     * XORs big-endian 32-bit words and returns the bitwise NOT (0 - sum - 1 equals ~sum); length
     * must be a multiple of 4. Storing ~X over zeroed bytes makes a sealed packet's words XOR to
     * 0xFFFFFFFF, so a second pass gives 0, which calc_checksum tests for.
     */
    private byte[] calcCheckSum(byte[] raw) {
        int sum = 0;
        for (int i = 0; i < raw.length; i += 4) {
            byte[] tmp = new byte[4];
            System.arraycopy(raw, i, tmp, 0, 4);
            sum ^= ByteUtils.bytesToIntBe(tmp);
        }
        sum = 0 - sum - 1;
        return ByteUtils.intToBytesBe(sum);
    }

    private String getDeviceId(byte[] raw) {
        // Device ID is 18 bytes from offset 16; model name 16 bytes from offset 48.
        return ByteUtils.readString(raw,16,18);
    }

    private String getModelName(byte[] raw) {
        return ByteUtils.readString(raw,48,16);
    }

    private int calc_checksum(byte[] raw) {
        return ByteUtils.bytesToIntBe(calcCheckSum(raw));
    }

    /**
     * XORs each 4-byte word from offset 8 with the last four bytes of raw; the result's first 8
     * bytes stay zero.
     */
    private byte[] unPackResp(byte[] raw) {
        byte[] xor_raw = new byte[raw.length];
        byte[] check_tmp = new byte[4];
        System.arraycopy(raw, raw.length - 4, check_tmp, 0, 4);
        Log.d(TAG, "checkSum = " + Arrays.toString(check_tmp));
        Log.d(TAG, "raw = " + Arrays.toString(raw));
        for (int i = 8; i < raw.length; i += 4) {
            byte[] tmp = new byte[4];
            System.arraycopy(raw, i, tmp, 0, 4);
            Log.v(TAG, "pos = " + i + " data = " + Arrays.toString(tmp) + " xor " + Arrays.toString(check_tmp));
            for (int j = 0; j < 4; j++)
                tmp[j] ^= check_tmp[j];
            Log.v(TAG, "= " + Arrays.toString(tmp));
            System.arraycopy(tmp, 0, xor_raw, i, 4);
        }
        Log.d(TAG, "xor raw = " + Arrays.toString(xor_raw));
        return xor_raw;
    }

    public void cancel() {
        iRepetition=0;
        if (ds != null) {
            ds.close();
            ds = null;
        }
    }
}
