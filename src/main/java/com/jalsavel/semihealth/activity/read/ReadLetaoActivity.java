package com.jalsavel.semihealth.activity.read;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.BaseFragment;
import com.jalsavel.semihealth.BaseFragmentAdapter;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.customui.VerticalViewPager;
import com.jalsavel.semihealth.util.KSToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows three full-screen images in a vertical pager, each in its own ResultFragment. The close
 * button goes back. The go button acts only on the last page, where it closes this screen and
 * launches another app's launcher activity. Any failure to start that activity shows a toast.
 */
public class ReadLetaoActivity extends BaseActivity {

    private VerticalViewPager mPager ;
    private BaseFragmentAdapter mAdapter ;
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_letao);
        setTitle("");

        initView();
        initData();
    }

    private void initView(){
        List<BaseFragment> datas = new ArrayList<BaseFragment>();
        datas.add(new ResultFragment(R.drawable.letao1));
        datas.add(new ResultFragment(R.drawable.letao2));
        datas.add(new ResultFragment(R.drawable.letao3));

        mAdapter = new BaseFragmentAdapter(getSupportFragmentManager(),datas);
        mPager = (VerticalViewPager) findViewById(R.id.viewPager);
        mPager.setAdapter(mAdapter);
    }
    private void initData(){
        configSharePlatforms();
    }

    /**
     * Static and with a public no-argument constructor, so the system can recreate it; the image
     * then comes back from the arguments.
     */
    public static class ResultFragment extends BaseFragment{
        private int imageId ;

        public ResultFragment(){
            // resId holds the layout that BaseFragment uses for this fragment's view.
            resId = R.layout.item_image ;
        }

        /**
         * The layout goes into resId. The image is set in onActivityCreated, once the view exists;
         * it is kept in the arguments, which the fragment gets back when it is recreated.
         */
        public ResultFragment(int imageId){
            this();
            Bundle args = new Bundle();
            args.putInt("imageId", imageId);
            setArguments(args);
        }
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            imageId = getArguments().getInt("imageId");
            ImageView iv = (ImageView) getView().findViewById(R.id.imageView);
            iv.setImageResource(imageId);
        }
    }

    @Override
    public void clickHandler(View v) {
        switch (v.getId()){
            case R.id.buttonClose:
               doBack();
                break ;
            case R.id.buttonGo:
                // Index 2 is the third and last of the pages added in initView; on the earlier
                // pages this button does nothing.
                if( mPager.getCurrentItem() == 2 ){
                    // This activity is finished before the launch is tried, so it is closed even
                    // if the start then fails.
                    finish();
                    try	{
                        Intent intent = new Intent();
                        ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
                        intent.setAction(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The explicit component targets a launcher activity in the named package,
                        // and NEW_TASK starts it in its own task.
                        intent.setComponent(cmp);

                        startActivity(intent);
                    } catch (Exception e) {
                        // Reached when startActivity throws, for example when no app with that
                        // package is installed.
                        KSToast.showToast(context, "貌似您没有安装微信呢！");
                    }
                }
                break ;
            default:
                break ;
        }
    }
}
