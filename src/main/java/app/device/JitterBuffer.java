/*
 * Queues copies of incoming audio packets in arrival order while keeping running byte and packet
 * counts, and in mode 2 estimates jitter from each packet's header. enqueue is the only method
 * that adds packets; poll, trimPackets and clear remove them. Every method that touches the queue
 * or the counters is synchronized, so a producer thread and a consumer thread can share one
 * instance.
 */
package app.device;

import camera.protocol.AudioFrameHeader;

import java.util.LinkedList;

/**
 * Jitter buffer for audio packets
 */
public class JitterBuffer {

    private int totalBytes = 0;
    private int packetCount = 0;
    private int pendingBytes = 0;
    private int mode = 0;
    private LinkedList<byte[]> packets = new LinkedList<byte[]>();
    /**
     * This single header parser is reused and overwritten for each packet, so its values describe
     * only the most recent packet.
     */
    private AudioFrameHeader timer = new AudioFrameHeader();
    private long startTime = 0;
    private long lastArrival = 0;
    private long lastTimestamp = 0;
    private int jitter = 0;
    private int burstCount = 0;
    JitterBuffer() {
    }

    private void updateJitter(byte[] data) {
        long interval;

        // The mode is whatever the latest enqueue call passed, so switching away from 2 freezes
        // the jitter state.
        if (mode !=2) { // Jitter is only tracked in mode 2
            return;
        }

        timer.parse(data,0);

        if (startTime == 0){
            startTime = timer.getTimestamp();
        }
        if (lastTimestamp == 0){
            interval = 0;
        }
        else{
            interval = timer.getTimestamp() - lastTimestamp;
        }
        lastTimestamp = timer.getTimestamp();

        // Packets with nonzero flags only add to burstCount. A zero-flag packet closes the burst
        // and sets jitter to burstCount + 1 when there was a burst, the interval since the
        // previous packet is positive, and the gap since the last zero-flag packet is between 1
        // and 3000. For example, three flagged packets followed by a zero-flag packet 200 after
        // the previous zero-flag one give jitter 4. A gap over 3000 resets it to 0.
        if (timer.getFlags() == 0){
            final long noDataThresholdMs = 3000; //3s

            long noDataInterval = timer.getTimestamp() - lastArrival;
            if (noDataInterval>noDataThresholdMs){
                noDataInterval = 0;
            }
            lastArrival = timer.getTimestamp();
            jitter = ((burstCount>0)&&(interval>0) &&(noDataInterval>0))? burstCount + 1:0;
            burstCount = 0;
        }
        else{
            burstCount++;
        }
    }

    synchronized void enqueue(int audio_mode, byte[] data, int aLength){
        mode = audio_mode;
        totalBytes += aLength;
        pendingBytes += aLength;
        packetCount++;
        byte packet[] = new byte[aLength];
        // The packet is copied, so the caller may reuse its data buffer right after this call.
        System.arraycopy(data, 0, packet, 0, aLength);
        packets.addLast(packet);

        updateJitter(packet);
    }

    public  synchronized int getJitter(){
        return jitter;
    }
    public  synchronized long getLastArrival(){
        return lastArrival;
    }


    public synchronized int getPacketCount(){
        return packetCount;
    }

    synchronized int getPendingBytes(){
        return pendingBytes;
    }

    public synchronized boolean isEmpty(){
        return(packets.isEmpty());
    }

     /**
      * Only the queue and its counters are reset; the jitter, burst and timestamp state carry
      * over.
      */
     synchronized void clear(){
        if (!packets.isEmpty()) {
            packets.clear();
        }
        totalBytes = 0;
        packetCount = 0;
        pendingBytes = 0;
    }

    synchronized byte[] poll() {
        if (packets.isEmpty()) {
            return null;
        }
        byte[] result = packets.removeFirst();
        totalBytes -= result.length;
        pendingBytes -= result.length;
        packetCount--;
        return result;
    }
    /**
     * Removes the oldest packets first until no more than max_packets remain; for example, 12
     * packets with a max of 10 drop the two oldest.
     */
    synchronized void trimPackets(int max_packets){
        while(packetCount>max_packets) {
            byte[] data = packets.removeFirst();
            totalBytes -= data.length;
            pendingBytes -= data.length;
            packetCount--;
        }
    }
}
