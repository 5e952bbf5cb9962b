/*
 * Base for a device reached through the P2P library. connect starts a background thread that opens
 * and checks a session. On success, a second thread keeps calling the subclass's receiveFrame
 * until it returns false or the device is disconnected. Results go to the DeviceListener given to
 * connect, which is called from the background thread. Each thread clears its own field when it
 * ends.
 */
package com.zenrelin.camera;

import android.util.Log;

import com.p2p.pppp_api.JswP2PCmd;

public abstract class P2PDevice {
	private boolean connected;
	protected int sessionId;
	protected SessionState state;
	protected final JswP2PCmd cmd;
	public String alias;
	public String uid;
	protected String password;
	protected ErrorListener errorListener;
	DeviceListener listener;
	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUid() {
		return uid;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	ConnectThread connectThread;
	IoctrlThread ioctrlThread;

	/**
	 * Ignores its argument; the device type is not kept.
	 */
	public void setType(DeviceType type) {
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public P2PDevice(DeviceType type, String uid, String password, String alias) {
		connected = false;
		sessionId = -1;
		errorListener = null;
		state = SessionState.NULL;
		listener = null;
		connectThread = null;
		ioctrlThread = null;
		cmd = new JswP2PCmd();
		this.setType(type);
		this.setPassword(password);
		this.setUid(uid);
		this.setAlias(alias);
	}

	/**
	 * While a connect thread is alive, or the state is not NULL, this only stores the listener, so
	 * repeated calls start at most one attempt.
	 */
	public void connect(DeviceListener listener) {
		Log.d("JswP2PDevice", "Connect");
		this.listener = listener;
		if (null == connectThread) {
			if (SessionState.NULL == state) {
				Log.d("JswP2PDevice", "Start search device");
				connectThread = new ConnectThread(10);
				connectThread.start();
			}
		}
	}

	/**
	 * Acts only in the READY state. connected is cleared before the join, so the receive loop
	 * stops after its current receiveFrame returns.
	 */
	public void disconnect() {
		if (SessionState.READY == state) {
			cmd.disconnect(sessionId);
			state = SessionState.NULL;
			connected = false;
			IoctrlThread thread = ioctrlThread;
			if (null != thread)
				thread.stopAndJoin();
		}
	}

	class ConnectThread extends Thread {
		int retries = 2;

		ConnectThread(int retries) {
			this.retries = retries;
		}

		@Override
		public void run() {
			super.run();
			doConnect(retries);
			connectThread = null;
		}
	}

	protected void doConnect(int retries) {
		int session = -1;
		Log.d("JswP2PDevice", "P2P connect");
		// Tries cmd.connect up to retries times. With 10, attempts 0 to 9 run, and the failure
		// after the tenth is reported with the exception's code. A value of 0 or 1 still makes one
		// attempt.
		for (int attempt = 0; ; attempt++) {
			try {
				session = cmd.connect(uid);
				break;
			} catch (P2PException e) {
				Log.d("JswP2PDevice", "Connect fail = " + e.getMessage());
				if (attempt + 1 < retries)
					continue;
				if (null != listener)
					listener.onConnectFailed(this, e.getCode());
				return;
			}
		}
		Log.d("JswP2PDevice", "Check session info");
		// A session that fails the check is closed and reported as SESSION_CHECK_FAIL, so no
		// receive thread starts for it.
		if (null == cmd.check(session)) {
			cmd.disconnect(session);
			if (null != listener)
				listener.onConnectFailed(this, ErrorCode.SESSION_CHECK_FAIL);
			return;
		}
		Log.d("JswP2PDevice", "Connect session=" + session);
		connected = true;
		sessionId = session;
		ioctrlThread = new IoctrlThread();
		ioctrlThread.start();
		if (null != listener)
			listener.onConnected(this);
	}

	class IoctrlThread extends Thread {
		public void stopAndJoin() {
			Log.d("JswP2PDevice", "stopRecvIoctrlThread Entry");
			try {
				if (this.isAlive()) {
					try {
						this.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
						Thread.currentThread().interrupt();
					}
				}
			} catch (NullPointerException ignored) {
			}
			Log.d("JswP2PDevice", "stopThread Exit");
		}

		@Override
		public void run() {
			super.run();
			Log.d("JswP2PDevice", "Enter Ioctrl thread");
			while (connected && receiveFrame()) {
			}
			ioctrlThread = null;
			Log.d("JswP2PDevice", "Leave Ioctrl thread");
		}
	}

	protected abstract boolean receiveFrame();
}
