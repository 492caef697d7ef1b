/*
 * Umeng push intent service that keeps the base handling of each push message and then logs that a
 * message arrived.
 */
package com.jalsavel.semihealth;

import android.content.Context;
import android.content.Intent;

import com.jalsavel.semihealth.util.KSLog;
import com.umeng.message.UmengBaseIntentService;

/**
 * 处理在线程中运行的Push消息
 *
 * @see com.umeng.message.UmengBaseIntentService
 */
public class KSPushIntentService extends UmengBaseIntentService {

    @Override
    protected void onMessage(Context context, Intent intent) {
        super.onMessage(context, intent);
        KSLog.print("==============onMessage");
    }
}
