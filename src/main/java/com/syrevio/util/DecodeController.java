/*
 * Holds the pieces of a playback pipeline: two bounded queues for video and audio read results, a
 * hardware H.264 decoder, an audio track holder, and slots for three worker threads. stop acts
 * only when started is set. It then releases both decoders, calls each worker's process hook and
 * empties the queues.
 */
package com.syrevio.util;

import com.p2p.pppp_api.JswP2PCmd;
import com.p2p.pppp_api.JswP2PReadResult;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class DecodeController {
	
	/**
	 * Each queue holds at most 100 results; once a queue is full, put blocks and offer fails.
	 */
	BlockingQueue<JswP2PReadResult> videoQueue;
	BlockingQueue<JswP2PReadResult> audioQueue;
	
	PlaybackThread audioPlayer = null;
	abstract class PlaybackThread extends Thread {
		public abstract void process();
	}
	
	VideoDecodeThread videoDecoder  = null ;
	abstract class VideoDecodeThread extends Thread {
		public abstract void process();
	}
	
	AudioDecodeThread audioDecoder  = null ;
	abstract class AudioDecodeThread extends Thread {
		public abstract void process();
	}
	private final HwH264Decoder hwVideoDecoder;
	private final SafeAudioTrack audioTrackHolder;
	private boolean started = false;
	
	public DecodeController(){
		new JswP2PCmd();
		audioPlayer = null;
		videoDecoder  = null ;
		audioDecoder  = null ;
		hwVideoDecoder = new HwH264Decoder();		
		audioTrackHolder = new SafeAudioTrack();
		new ArrayBlockingQueue<>(201);
		videoQueue = new ArrayBlockingQueue<JswP2PReadResult>(100);
		audioQueue = new ArrayBlockingQueue<JswP2PReadResult>(100);
	}
	
	public void stop(){
		if(started){
			hwVideoDecoder.release();
			audioTrackHolder.release();
			started = false;
			
			audioPlayer.process();
			videoDecoder.process();
			audioDecoder.process();
			
			videoQueue.clear();
			audioQueue.clear();
		}
	}
	
}
