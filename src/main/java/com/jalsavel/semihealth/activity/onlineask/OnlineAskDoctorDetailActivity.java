/*
 * Shows one doctor's profile from the inherited data map and leads to commenting, asking a
 * question or tipping. onCreate closes the screen when there is no map. Otherwise initView fills
 * the photo, labels and price, and the pull-scroll view is given the header image and this
 * activity as its turn listener. Asking checks the user's remaining points against the doctor's
 * price before it opens the question screen. A result code of 100 from a launched screen replaces
 * the map and fills the views again.
 */
package com.jalsavel.semihealth.activity.onlineask;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.customui.PullScrollView;
import com.jalsavel.semihealth.listener.UserImageLoadingListener;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSToast;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

/**
 * 医生详细信息
 *
 */
public class OnlineAskDoctorDetailActivity extends BaseActivity implements PullScrollView.OnTurnListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onlineask_doctor_detail);
        // Every later step reads from data, so a missing map ends the activity before any view is
        // filled.
        if (data==null){
            finish();
        }else {
            initView();
            initData();
            ImageView imageView = (ImageView) findViewById(R.id.imageView);
            PullScrollView scrollView = (PullScrollView) findViewById(R.id.scrollView);
            scrollView.setHeader(imageView);
            scrollView.setOnTurnListener(this);
        }
    }

    /**
     * initView runs more than once: onCreate calls it first, and onActivityResult calls it again
     * after replacing data. Each call re-reads every field from the current map and overwrites the
     * labels, including the reply count on the comment button.
     */
    private void initView(){
        int replys = KSStringUtil.getInt(data.get("replys"));
        TextView rightButton = (TextView)findViewById(R.id.barItemRightText);
        // The reply count goes into the button label, so a replys value of 3 gives "我要评论(3)".
        rightButton.setText("我要评论(" + replys + ")");
        ImageView photo = (ImageView) findViewById(R.id.info_photo);
        TextView textName = (TextView) findViewById(R.id.textName);
        TextView textPosition = (TextView) findViewById(R.id.textPosition);
        TextView textDept = (TextView) findViewById(R.id.textDept);
        TextView textHospital = (TextView) findViewById(R.id.textHospital);
        TextView textExpert = (TextView) findViewById(R.id.textExpert);
        TextView textRemark = (TextView) findViewById(R.id.textRemark);
        TextView textPoint = (TextView) findViewById(R.id.textPoint);
        String icon = KSStringUtil.getString(data.get("icon"));
        String docName = KSStringUtil.getString(data.get("docName"));
        String job = KSStringUtil.getString(data.get("position"));
        String hospital = KSStringUtil.getString(data.get("hospital"));
        String depts = KSStringUtil.getString(data.get("depts"));
        String expert = KSStringUtil.getString(data.get("expert"));
        String note = KSStringUtil.getString(data.get("note"));
        int points = KSStringUtil.getInt(data.get("points"));
        ImageLoader.getInstance().displayImage(KSStringUtil.getImageUrl(icon), photo, KSUIUtil.getDisplayImageOptions(R.drawable.placeholder_pc), new UserImageLoadingListener());
        textName.setText(docName);
        textPosition.setText(job);
        textHospital.setText(hospital);
        textDept.setText(depts);
        textExpert.setText(expert);
        textRemark.setText(note);
        // A price of 0 is shown as 免费; any other value is shown with 积分 appended, so 30 gives
        // "30积分".
        if (points==0){
            textPoint.setText("免费");
        }else {
            textPoint.setText(points+"积分");
        }
    }

    private void initData(){

    }

    //事件处理
    @Override
    public void actionBarClick(View view) {
        switch (view.getId()) {
            case R.id.barItemRightText: // 我要评论
                // The reply screen is opened for a result so it can send back an updated doctor
                // map, which onActivityResult applies.
                KSUIUtil.openActivityForResult(context, data,OnlineAskDoctorReplyActivity.class);
                break;
            default:
                super.actionBarClick(view);
                break;
        }
    }

    @Override
    public void clickHandler(View view) {
        if (view.getId() == R.id.buttonConfirm) { // 提交问题
            int points = KSStringUtil.getInt(data.get("points"));
            Map<String, Object> user = this.getUser_2();
            int pointsTotal = KSStringUtil.getInt(user.get("userPoint"));
            int pointsUsed = KSStringUtil.getInt(user.get("userPointUsed"));
            // Remaining points are total minus used, and asking is allowed when the remaining
            // points are at least the price. For example, userPoint 50 and userPointUsed 40 leave
            // 10, so a 20-point doctor shows the toast while a 10-point doctor proceeds.
            int pointsLimit = pointsTotal - pointsUsed;
            if (pointsLimit < points){
                KSToast.showToast(context,"你的积分不足哦~");
            }else {
                openActivity(context, data, OnlineAskQuestionAddActivity.class, R.anim.push_up_in, R.anim.hold);
                //延时执行
                Handler handler = new Handler();
                // Finishing one second after the question screen is launched removes this detail
                // screen, so going back from the question screen does not return here.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        finish();
                    }
                }, 1000);
            }

        }else if (view.getId() == R.id.buttonGive){
            openActivity(context,data,OnlineAskDoctorGiveActivity.class);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 100 carries a replacement map, read from the "data" extra. The Intent
        // parameter shadows the field, so the field is assigned through this.data. A null extra
        // leaves the screen as it was, and any exception is logged.
        if (resultCode == 100) {
            try {
                Map<String, Object> newData = (Map<String, Object>) data.getSerializableExtra("data");
                if (newData != null){
                    this.data = newData;
                    initView();
                }
            } catch (Exception e) {
                KSLog.printException("onActivityResult出错", e);
            }
        }
    }

    @Override
    public void onTurn() {
        KSLog.print(TAG,"onTurn");
    }
}
