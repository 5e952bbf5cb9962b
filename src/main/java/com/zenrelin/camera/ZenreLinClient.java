/*
 * Camera client that adds three things to JswIpCamera. A static HTTP call hands Wi-Fi credentials
 * to a camera at its soft-AP address. An authentication request follows the P2P connect. A command
 * carries the phone's local time. The HTTP path needs no P2P session, while the other two use the
 * sessionId set by the inherited connect.
 */
package com.zenrelin.camera;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import camera.protocol.DateTimeInfo;

import com.p2p.pppp_api.VelvaLiaSteamIOTypeEnum;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class ZenreLinClient extends JswIpCamera {
	public ZenreLinClient(String uid, String pwd, String alias) {
		super(uid, pwd, alias);
	}

	// Send Wi-Fi settings to camera
    public static boolean sendWifiCredentials(String account, String password) {

    	HttpParams httpParameters = new BasicHttpParams();
    	// Both the connect timeout and the read timeout are 2000 ms, so an unreachable camera
    	// fails in about two seconds and the call returns false.
    	final int timeoutValue = 2000;
    	// Set the timeout in milliseconds until a connection is established.
    	HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutValue);
    	// Set the default socket timeout (SO_TIMEOUT) 
    	HttpConnectionParams.setSoTimeout(httpParameters, timeoutValue);

    	HttpClient sendClient = new DefaultHttpClient(httpParameters);    	 
        // The values are inserted as they are, with CRLF separators; no escaping is done.
        String requestString = "name=\"ssid_name\"\r\n\r\n" + account + "\r\n name=\"password\"\r\n\r\n" + password + "\r\n";

 
		// Setting (system property) "zenrelin.camera.host": the camera's soft-AP address, host[:port].
		String sendUrl = "http://" + System.getProperty("zenrelin.camera.host", "192.168.2.101") + "/setsta";
		HttpPost post = new HttpPost(sendUrl);	
        try {
			post.setEntity(new StringEntity(requestString)); 	
		    HttpResponse response = sendClient.execute(post);

		    // A response without a charset is decoded as UTF-8, after gunzip when the reply is
		    // gzip encoded.
		    String charset = EntityUtils.getContentCharSet(response.getEntity());
		    if (charset == null) {
			    charset = HTTP.UTF_8;
		    }
		    InputStream ungzippedContent = AndroidHttpClient.getUngzippedContent(response.getEntity());
		    String resp = EntityUtils.toString(new InputStreamEntity(ungzippedContent, -1), charset); 
		    Log.d("JswP2PSensorCam", "Responese="+resp);
		    // True only when the reply contains SUCCESS; a PASSWORD ERROR reply, any other text
		    // and any IOException all give false.
		    if (resp.contains("SUCCESS")){
		    	return true;
		    }else if (resp.contains("PASSWORD ERROR")){
		    	return false;
		    }
		} catch (IOException e) {
			Log.d("JswP2PSensorCam", "SendHtt= "+e.toString());
			e.printStackTrace();
		}
		return false;
    }
    
	/**
	 * Runs after super.doConnect returns, whatever the outcome, using the sessionId it left; a
	 * send failure is only logged.
	 */
	@Override
	protected void doConnect(int retries) {
		super.doConnect(retries);
		try {
			cmd.sendIOCtrl(sessionId, authKey, 6, 0, null, 0, false);
			Log.d("JswP2PSensorCam", "Send AUTH REQ");
		} catch (P2PException e) {
			Log.d("JswP2PSensorCam", "Send AUTH REQ FAIL "+e.getMessage());
		}
	}
	
	public void sendDateTime(){
		Calendar date=Calendar.getInstance();
		int year=date.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so March reads as 2 and is sent as 3; all fields come from
		// the device's default time zone.
		int month=date.get(Calendar.MONTH)+1;
		int day=date.get(Calendar.DAY_OF_MONTH);
		int hour=date.get(Calendar.HOUR_OF_DAY);
		int min=date.get(Calendar.MINUTE);
		int sec=date.get(Calendar.SECOND);
		Log.d("JswTest", "Date="+year+" "+month+" "+day+"  "+hour+" "+min+" "+sec);
		byte[] authBuf = DateTimeInfo.buildCompactDateBytes((int)year, (int)month, (int)day, (int)hour, (int)min, (int)sec);
	    try {
			cmd.sendIOCtrl(sessionId, authKey, VelvaLiaSteamIOTypeEnum.SIO_TYPE_IOCTRL.getType(), 53, authBuf, authBuf.length, authenticated);
		} catch (P2PException e) {
			e.printStackTrace();
		}
	}
}
