/*
 * Registers this app instance for push notifications and tells a push server which devices it
 * should get alerts for. register fetches a Firebase Instance ID token asynchronously, stores it,
 * sends a reg_client request and posts GCM_REG_ID_CHANGE to the caller's handler; registerMapping
 * and unRegisterMapping then build query strings from that token. Each request is an HTTP GET run
 * by ServerRequestTask, whose response body goes to the handler from register with a message code
 * chosen by the request's tag. appContext must be set through initInstance or register before any
 * request is built, and the token must have arrived before mappings are registered.
 */
package com.velvalia.app02hd;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.device.P2PDevice;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import jp.co.optex.optexvision.R;

//push notification 消息推送
public final class PushManager {
    /**
     * Message codes sent to the registered handler: the first when a new token arrives, the rest
     * with each server response.
     */
    final private static int GCM_REG_ID_CHANGE = 6000;
    final private static int GCM_REG_CLIENT = 6001;
    final private static int GCM_REG_MAPPING = 6002;
    final private static int GCM_UNREG_MAPPING = 6003;
    final private static int GCM_UNREG_TOKEN = 6004;

    private String logTag = PushManager.class.getSimpleName();
    /**
     * When true, request URIs and response bodies are logged.
     */
    private boolean debug = false;
    private String charset = "utf-8";
    /**
     * Empty until register receives a token; registerMapping refuses to send while it is empty.
     */
    private String regId = "";
    private String clientUid = "";
    private Handler callbackHandler;

    /**
     * Passed with each request and mapped back to a message code in doInBackground.
     */
    private static String regClientTag = "regClient";
    private static String regMappingTag = "regMapping";
    private static String unRegMappingTag = "unRegMapping";
    private static String unRegTokenTag = "unRegToken";

    private static PushManager instance;
    /**
     * Static and overwritten by both initInstance and register; supplies the server URL and the
     * package name for every request.
     */
    private static Context appContext;
    
    public synchronized static PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }

        return instance;
    }

    public static PushManager initInstance(Context ctx) {
        appContext = ctx;
        return getInstance();
    }    

    //发送服务器请求
    private void sendServerRequest(String request, String which) {
        // The request is appended unchanged after "?"; callers URL-encode only the alias values.
        String uri = appContext.getString(R.string.config_push_server) + "?" + request;
        
        new ServerRequestTask().execute(uri, which);
    }
    //注册到GCM服务
    void register(Context ctx, String cuid, final Handler handler) {
        callbackHandler = handler;
        appContext = ctx;
        // A null cuid keeps the previously stored client id.
        if (null != cuid) {
            clientUid = cuid;
        }
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener( new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete( Task<InstanceIdResult> task) {
                        // On failure the error is only logged and the handler gets no message.
                        if (!task.isSuccessful()) {
                            Log.w(logTag, "getInstanceId failed", task.getException());
                            return;
                        }
                        // Get new Instance ID token
                        InstanceIdResult result = task.getResult();
                        // Log
                        regId = result.getToken();
                        Log.d(logTag, "registerGCM, GCMRegistrar regId=" + regId);
                        // An empty token sends nothing and posts no message.
                        if(regId!=null && regId.length()>0)
                        {
                            registerClient( regId );
                            //发送Registered命令
                            handler.sendEmptyMessage( GCM_REG_ID_CHANGE );
                        }

                    }
                } );
    }

    //注册客户端
    public void registerClient(String token) {
        regId = token;
        // regId is overwritten even when the request is skipped for a null token or missing
        // context.
        if (regId != null && appContext != null) {
            String req = "cmd=reg_client&token=" + regId + "&appid="
            + appContext.getPackageName() +"&alias=0&pst=gcm&cuid=" + clientUid;

            try {
                if (false) {
                    throw new IOException();
                }
                sendServerRequest(req, regClientTag);
            } catch (IOException e) {
                Log.e(logTag, "registerClient, " + e.toString());
            }
        }
    }

    boolean registerMapping(List<P2PDevice> devList) {
        String uri;

        if (regId == null || regId.length() == 0) {
            return false;
        }

        String which;
        // A non-empty list registers only devices whose stream type is nonzero; an empty list
        // sends unreg_token for this token instead.
        if (devList.size() > 0) {
            StringBuilder streamNames = new StringBuilder();
            StringBuilder ids = new StringBuilder();
            for (int i = 0; i < devList.size(); i++) {
                if (devList.get(i).getStreamType() != 0) {
                    // Names and DIDs are appended in step, so the n-th alias matches the n-th did.
                    // Example: devices ("Cam 1", type 1, did X), (type 0), ("Cam 3", type 2, did
                    // Y) give did "X,Y" and alias "Cam 1,Cam 3", encoded below to "Cam+1%2CCam+3".
                    if (streamNames.length() > 0) {
                        streamNames.append(",");
                        ids.append(",");
                        
                    }
                    streamNames.append(devList.get(i).getSessionName());
                    ids.append(devList.get(i).getDid());                    
                }
            }

            // Returns false when every device has stream type 0, so nothing is sent.
            if (streamNames.length() == 0) {
                return false;
            }

            try {
                streamNames = new StringBuilder(URLEncoder.encode(streamNames.toString(), charset));
            } catch (UnsupportedEncodingException ex) {
                Log.e(logTag, "registerMapping, URL encoder exception");
                return false;
            }

            uri = "cmd=reg_mapping&token=" + regId + "&did=" + ids.toString()
                + "&appid=" + appContext.getPackageName() + "&alias=" + streamNames.toString()
                + "&pst=gcm&cuid=" + clientUid;
            which = regMappingTag;
        } else {
            uri = "cmd=unreg_token&token=" + regId + "&appid="
                    + appContext.getPackageName();
            which = unRegTokenTag; 
        }
        try {
            if (false) {
                throw new IOException();
            }
            sendServerRequest(uri, which);
        } catch (IOException e) {
            Log.e(logTag, "registerMapping, getServerRequest exception " + e.toString());
            return false;
        }

        // True means the request was queued, not that the server accepted it.
        return true;
    }
    
    /**
     * Returns false for a null did or stream name; otherwise the request is queued and true
     * returned.
     */
    boolean unRegisterMapping(String did, String devStreamName) {
        String entryName;
        if (did == null || devStreamName == null) {
            return false;
        }

        // If encoding fails the error is logged and the raw name is sent.
        try {
            devStreamName = URLEncoder.encode(devStreamName, charset);
        } catch (UnsupportedEncodingException ex) {
            Log.e(logTag, "unRegisterMapping, " + ex.toString());
        }

        entryName = "cmd=unreg_mapping&token=" + regId + "&did=" + did
                + "&appid=" + appContext.getPackageName() + "&alias="
                + devStreamName + "&pst=gcm&cuid=" + clientUid;
        try {
            if (false) {
                throw new IOException();
            }
            sendServerRequest(entryName, unRegMappingTag);
        } catch (IOException e) {
            Log.e(logTag, "unRegisterMapping, getServerRequest exception " + e.toString());
            return false;
        }

        return true;
    }

    /**
     * Runs one GET per execute call, with the full URL and the request tag as parameters. The body
     * is read on a background thread, and onPostExecute forwards it on the UI thread.
     */
    public class ServerRequestTask extends AsyncTask<String, String, String> {
        String requestType;
        int invalidWhat = -1;
        int what = -1;

        @Override
        protected String doInBackground( String... uri) {
            String json = null;

            // An unrecognized tag leaves what at -1, equal to invalidWhat, so no message is sent
            // for it.
            requestType = uri[1];
            if (requestType.equals(regClientTag)) {
                what = GCM_REG_CLIENT;
            } else if (requestType.equals(regMappingTag)) {
                what = GCM_REG_MAPPING;
            } else if (requestType.equals(unRegMappingTag)) {
                what = GCM_UNREG_MAPPING;
            } else if (requestType.equals(unRegTokenTag)) {
                what = GCM_UNREG_TOKEN;
            }

            HttpClient httpclient = new DefaultHttpClient();
            try {
                if (debug == true) {
                    Log.i(logTag, requestType + ", uri=" + uri[0]);
                }
                
                HttpGet httpPost = new HttpGet(uri[0]);
                HttpResponse response = httpclient.execute(httpPost);
                HttpEntity entity = response.getEntity();

                if (entity != null) {
                    json = EntityUtils.toString(entity, charset);
                }
            } catch (Exception e) {
                // Any failure, such as an invalid URL or a network error, yields null, which
                // suppresses the message.
                Log.e( logTag, requestType + ", Exception:" + e.toString());
                json = null;
            } finally {
                // Each task builds its own client, so its connection manager is shut down here
                // whether the request succeeded or not.
                httpclient.getConnectionManager().shutdown();
            }

            return json;
        }

        @Override
        protected void onProgressUpdate( String... progress) {
        }

        //操作以后，建立消息通信传递到别的地方
        @Override
        protected void onPostExecute(String result) {

            if (debug == true) {
                Log.i(logTag, requestType + ", " + result);
            }

            // msg.obj carries the response body as a String.
            if (callbackHandler != null && result != null && what != invalidWhat) {
                Message msg = callbackHandler.obtainMessage();
                msg.what = what;
                msg.obj = result;
                callbackHandler.sendMessage(msg);
            }
        }
    }
}
