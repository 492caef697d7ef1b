/*
 * Unbound background service that logs its lifecycle, runs doHttp on each start command, asks to
 * be recreated if killed, and calls KSUIUtil.startService while being destroyed.
 */
package com.jalsavel.semihealth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSUIUtil;

public class KSDingningService extends Service {
    private String TAG = "KSService";

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only used through start
        // commands.
        return null;
    }

    @Override
    public void onCreate() {
        KSLog.print(TAG, "KSService===onCreate");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        KSLog.print(TAG, "KSService===onStartCommand");
        doHttp();
        // With START_STICKY the system may recreate the service after killing it, and then
        // onStartCommand can receive a null intent.
        return Service.START_STICKY; // 重启
    }

    @Override
    public void onDestroy() {
        KSLog.print(TAG, "KSService===onDestroy");
        KSUIUtil.startService(this); //唤醒
        super.onDestroy();
    }

    private void doHttp() {
    }

}
