/*
 * Region picker that shows the data from LocalFileImpl.getCitys as an expandable list, with one
 * group per entry's "name" and its "citys" strings as children, and returns the tapped child to
 * the caller. initData turns the loaded maps into the parallel lists groups and childs, which
 * MyAdapter reads by position, so both must keep the same length and order. A child click passes
 * its map, holding only "title", to KSUIUtil.finishActivityForResult with code 100.
 */
package com.jalsavel.semihealth.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSUIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KSSelectCityActivity extends BaseActivity implements ExpandableListView.OnChildClickListener {
    private ExpandableListView mListView;
    private MyAdapter adapter;
    /**
     * One map per group, holding only "title"; index i matches childs index i.
     */
    private List<Map<String, Object>> groups;
    /**
     * childs.get(i) holds the children of group i, each a map holding only "title".
     */
    private List<List<Map<String, Object>>> childs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selectcity);
        setTitle("选择地区");
        setItemLeft(R.drawable.abc_clear);
        initView();
        // initView must come first because initData sets the adapter on mListView.
        initData();
    }

    @Override
    public void finish() {
        super.finish();
        // Adds the push_down_out exit animation through finishWithAnim after the base finish.
        finishWithAnim(R.anim.push_down_out);
    }

    private void initView() {
        mListView = (ExpandableListView) findViewById(R.id.listView);
        mListView.setOnChildClickListener(this);
    }

    private void initData() {
        groups = new ArrayList<Map<String, Object>>();
        childs = new ArrayList<List<Map<String, Object>>>();
        // Each entry is read for "name" and for "citys", a list of strings.
        List<Map<String, Object>> citys = LocalFileImpl.getInstance().getCitys(context);
        for (Map<String, Object> city : citys) {
            // Null entries add neither a group nor a child list, which keeps groups and childs
            // aligned.
            if (city != null) {
                Map<String, Object> g = new HashMap<String, Object>();
                g.put("title", city.get("name"));
                groups.add(g);
                // The "citys" value must be a non-null list for the loop below.
                List<String> list = (List<String>) city.get("citys");
                List<Map<String, Object>> cs = new ArrayList<Map<String, Object>>();
                for (String o : list) {
                    // Empty names are dropped: ["A", "", "B"] gives two children, and a group
                    // whose names are all empty still shows with none.
                    if (!KSStringUtil.isEmpty(o)) {
                        Map<String, Object> c = new HashMap<String, Object>();
                        c.put("title", o);
                        cs.add(c);
                    }
                }
                childs.add(cs);
            }
        }
        adapter = new MyAdapter();
        mListView.setAdapter(adapter);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // The returned map is the same {title} object shown in that row.
        Map<String, Object> map = (Map<String, Object>) adapter.getChild(groupPosition, childPosition);
        KSUIUtil.finishActivityForResult(context, map, 100);
        // Returning false leaves the list's default click handling in place.
        return false;
    }

    private class MyAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // An empty childs list or a negative position gives 0 children.
            if (childs.size() != 0
                    && groupPosition >= 0) {
                return childs.get(groupPosition).size();
            }
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return childs.get(groupPosition).get(childPosition);
        }

        /**
         * Ids are plain positions; groups and childs are built once in initData and not changed
         * later in this class.
         */
        @Override
        public long getGroupId(int groupId) {
            return groupId;
        }

        @Override
        public long getChildId(int groupId, int childId) {
            return childId;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflated with a null parent, so layout parameters from the row's root element
                // are not applied.
                convertView = LayoutInflater.from(context).inflate(R.layout.listitem_commongroup, null);
            }
            Map<String, Object> group = (Map<String, Object>) getGroup(groupPosition);
            TextView name = (TextView) convertView.findViewById(R.id.name);
            ImageView icon = (ImageView) convertView.findViewById(R.id.arrow);
            name.setText(KSStringUtil.getString(group.get("title")));
            // Arrow points up for an expanded group and down for a collapsed one.
            if (isExpanded) {
                icon.setImageResource(R.drawable.arrow_up);
            } else {
                icon.setImageResource(R.drawable.arrow_down);
            }
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.listitem_commonchild, null);
            }
            Map<String, Object> item = (Map<String, Object>) getChild(groupPosition, childPosition);

            TextView title = (TextView) convertView.findViewById(R.id.name);
            title.setText(KSStringUtil.getString(item.get("title")));
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true; // 表示子节点可被点击
        }

    }

}
