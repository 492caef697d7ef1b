/*
 * An image banner page: the drawable id passed in picks both the picture shown and what a tap
 * opens. The id is saved in onSaveInstanceState and read back in onActivityCreated, so a recreated
 * fragment keeps the same banner. A tap compares the id against four drawables to open the doctor
 * Q&A list, a reading category list, the ReadLetaoActivity screen or a website, and records a
 * umOnEvent for the last two.
 */
package com.jalsavel.semihealth.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.jalsavel.semihealth.BaseFragment;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.onlineask.OnlineAskDoctorListActivity;
import com.jalsavel.semihealth.activity.read.ReadGridListActivity;
import com.jalsavel.semihealth.activity.read.ReadLetaoActivity;
import com.jalsavel.semihealth.util.KSUIUtil;

import java.util.HashMap;
import java.util.Map;

public class BannerReadFragment extends BaseFragment{

    private int imageId; //资源图片ID

    /**
     * This constructor leaves imageId at 0, so no image is shown and no branch matches on click.
     * Android recreates fragments through it; imageId is then restored from the saved state.
     */
    public BannerReadFragment(){
        resId = R.layout.fragment_banner_read;
    }
    public BannerReadFragment(int imageId){
        resId = R.layout.fragment_banner_read;
        this.imageId = imageId;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the id across recreation, because the no-argument constructor cannot supply it.
        outState.putInt("imageId", imageId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(savedInstanceState != null){
            // Falls back to the current value when the key is missing.
            imageId = savedInstanceState.getInt("imageId", imageId);
        }

        ImageView imageView = (ImageView)getView().findViewById(R.id.imageView);
        imageView.setImageResource(imageId);
        //广告位点击
        imageView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {

                // The id is read when the tap happens, so it always matches the image shown.
                if(imageId == R.drawable.banner_read1){//点击查看医生问答模块
                    KSUIUtil.openActivity(getActivity(), null, OnlineAskDoctorListActivity.class);
                }else if(imageId == R.drawable.banner_read2){//点击查看阅读分类列表
                    Map<String,Object> map = new HashMap<String,Object>();
                    // The category list opens with typeId 12 passed through the map.
                    map.put("typeId",12);
                    KSUIUtil.openActivity(getActivity(), map, ReadGridListActivity.class);
                }else if(imageId == R.drawable.banner_read3){ //点击查看乐淘网模块
                    umOnEvent("v2_read_letao");
                    KSUIUtil.openActivity(getActivity(), null, ReadLetaoActivity.class);
                }else if(imageId == R.drawable.banner_read4){ //点击打开网站
                    umOnEvent("v2_read_kst");
                    KSUIUtil.openWebUrl(getActivity(), "http://www.vendor.example");
                }

            }
        });

    }
}
