/*
 * Hosts a ReadGridListFragment for the typeId passed in data, inside the layoutContent container,
 * and sets a title for the one type it knows.
 */
package com.jalsavel.semihealth.activity.read;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.fragment.ReadGridListFragment;
import com.jalsavel.semihealth.util.KSStringUtil;

public class ReadGridListActivity extends BaseActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_fragment);
        // Closes at once when no data arrived, since typeId comes from it.
        if(data == null){finish();return ;}

        int typeId = KSStringUtil.getInt(data.get("typeId"));
        // Only typeId 12 sets a title; any other value keeps the default title.
        switch (typeId){
            case 12:
                setTitle("常见困扰");
                break;
        }

        initView(typeId);
        initData();
    }

    private void initView(int typeId){
        // Removes any fragment already in the container before adding a new one, so a recreated
        // activity does not show two.
        Fragment fragment = (Fragment) getSupportFragmentManager().findFragmentById(R.id.layoutContent);
        if (fragment != null){
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss() ;
        }
        getSupportFragmentManager().beginTransaction().add(R.id.layoutContent, new ReadGridListFragment(typeId)).commitAllowingStateLoss();
    }

    private void initData(){

    }

}
