/*
 * Image picker grid. It reads a "data" extra holding the image list, the class to return to and an
 * optional maximum, shows the images through ImageGridAdapter, and keeps the confirm label in the
 * form (selected/max). mHandler is shared with the adapter: message 0 shows the limit toast and
 * message 1 sends the selected paths to targetClass under "list".
 */
package com.jalsavel.semihealth.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.customui.album.AlbumHelper;
import com.jalsavel.semihealth.customui.album.ImageGridAdapter;
import com.jalsavel.semihealth.customui.album.ImageItem;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSToast;
import com.jalsavel.semihealth.util.KSUIUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class AlbumGridActivity extends BaseActivity {
    List<ImageItem> dataList;
    Class<?> targetClass;
    GridView gridView;
    ImageGridAdapter adapter;
    AlbumHelper helper;
    Button bt;
    /**
     * Default limit, replaced by "number" from the extras when that parses to a non-zero value.
     */
    int maxNums = 9;

    /**
     * Created on the main thread, so its messages are handled there; the lint warning for this
     * non-static handler is suppressed on the class.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    KSToast.showToast(context, "最多选择" + maxNums + "张图片");
                    break;
                case 1:
                    Map<String, Object> data = new HashMap<String, Object>();
                    data.put("list", msg.obj);
                    // msg.obj is the List<String> from getSelectList, handed on as "list" to
                    // targetClass.
                    KSUIUtil.openActivityForClear(context, data, targetClass);
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zap_album_grid);
        setTitle("选择图片");
        helper = AlbumHelper.getHelper();
        helper.init(getApplicationContext());
        // Requires the "data" extra; "class" and "list" are taken from it as given.
        Map<String, Object> data = (Map<String, Object>) getIntent().getSerializableExtra("data");
        targetClass = (Class<?>) data.get("class");
        dataList = (List<ImageItem>) data.get("list");
        // Example: number 3 sets maxNums to 3, so the label ends in (0/3); a missing or 0 value
        // keeps 9.
        int nums = KSStringUtil.getInt(data.get("number"));
        if (nums != 0) {
            maxNums = nums;
        }
        // Must run after maxNums is settled, because the adapter receives the limit when it is
        // constructed.
        initView();
        bt = (Button) findViewById(R.id.bt);
        bt.setText(getString(R.string.comm_confirm) + "(" + 0 + "/" + maxNums + ")");
        bt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                List<String> list = adapter.getSelectList();
                // An empty or null selection only shows a toast and sends nothing.
                if (list == null || list.size() == 0) {
                    KSToast.showToast(context, "请先选择图片");
                } else {
                    // Goes through mHandler so the result uses the same case 1 path as other
                    // senders.
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = list;
                    mHandler.sendMessage(msg);
                }
            }
        });
    }

    private void initView() {
        gridView = (GridView) findViewById(R.id.gridView);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        adapter = new ImageGridAdapter(this, dataList, mHandler, maxNums);
        gridView.setAdapter(adapter);
        // The adapter reports the new count, and the label is rebuilt from it against maxNums.
        adapter.setTextCallback(new ImageGridAdapter.TextCallback() {
            @Override
            public void onListen(int count) {
                bt.setText(getString(R.string.comm_confirm) + "(" + count + "/" + maxNums + ")");
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Item clicks only redraw the grid; the selected items are read from the adapter
                // on confirm.
                adapter.notifyDataSetChanged();
            }

        });

    }
}
