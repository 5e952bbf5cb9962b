/*
 * Activity that shuts the whole app down once it stops while isTopActivity reports that the app is
 * not in front. It cancels notifications 0 and 1, calls stopConnect(false) on each connected
 * camera from CameraRegistry, calls P2PDevice.deInitNetwork and then kills its own process.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Process;
import android.util.Log;

import app.device.P2PDevice;
import app.device.CameraRegistry;

import java.util.List;

public class ExitActivity extends Activity {
    
    private void exitApp(){
        cancelNotifications();
        for (P2PDevice camera: CameraRegistry.getCameras()) {
            if(camera.isConnected()){
                camera.stopConnect(false);
            }
        }
        P2PDevice.deInitNetwork();
        Process.killProcess(Process.myPid());   //获取PID 
        this.finish();
    }


    protected static boolean isTopActivity(Context context)  {
    String packageName = context.getApplicationContext().getPackageName();
    ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE) ;
    // Asks for just one task, the one in front. An empty list counts as not on top, and so does a
    // front task whose top activity belongs to another package.
    List< ActivityManager.RunningTaskInfo > runningTaskInfos = activityManager.getRunningTasks(1) ;
        return runningTaskInfos.size() > 0 && packageName.equals(runningTaskInfos.get(0).topActivity.getPackageName());
    }


    private void cancelNotifications() {
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Only these two notification ids are cleared; any other notifications the app has posted
        // remain.
        notificationManager.cancel(0);
        notificationManager.cancel(1);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(!isTopActivity(this)){//停止时判断是不是在后台
            Log.d("JswTest","Acitivty is not top ("+this+")");
            exitApp();
        }
    }

}
