/*
 * Tipping screen that closes at once when no data map is present; otherwise it sets its title to
 * 赏一个~ and answers every click routed to clickHandler with the same fixed toast.
 */
package com.jalsavel.semihealth.activity.onlineask;

import android.os.Bundle;
import android.view.View;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.util.KSToast;

/**
 * 赏一个
 *
 */
public class OnlineAskDoctorGiveActivity extends BaseActivity  {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onlineask_doctor_give);
        if (data==null){
            finish();
        }else {
            setTitle("赏一个~");
            initView();
            initData();
        }

    }

    private void initView(){

    }

    private void initData(){

    }

    //事件处理
    @Override
    public void clickHandler(View view) {
        // The clicked view's id is not checked, so every click routed here shows this toast.
        KSToast.showToast(context,"拿去花~下次服务好点...");
    }
}
