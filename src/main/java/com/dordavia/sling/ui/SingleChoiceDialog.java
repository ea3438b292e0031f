/*
 * Shows a list of strings with one checked row and lets a tap move the check. buildItems turns
 * items into maps holding a name and a Boolean state, which SimpleAdapter binds to the row text
 * and checkbox. onItemClick changes selectedIndex, and refresh rebuilds the maps and notifies the
 * adapter. onCreate starts with a one-slot items array and index 0, then builds the data before
 * initViews creates the adapter.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dordavia.sling.expert.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SingleChoiceDialog extends AddNoteDialog implements AdapterView.OnItemClickListener {
    protected String[] items;
    protected ListView listView;
    protected int selectedIndex = 0;
    private ArrayList<HashMap<String, Object>> itemData;
    private String[] fromKeys = new String[]{"KEY_NAME", "KEY_STATE"};
    private int[] toIds = new int[]{R.id.tvItemName, R.id.cbSelectedItem};
    private SimpleAdapter adapter;
    private TextView titleView;

    public SingleChoiceDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_single_choice_item);
        items = new String[1];

        selectedIndex = 0;
        itemData = new ArrayList<HashMap<String, Object>>();
        buildItems();
        initViews();
    }

    protected void buildItems() {
        // The list is cleared and refilled in place because the adapter keeps this same list;
        // assigning a new one would leave the adapter showing stale rows.
        itemData.clear();
        String[] items = this.items;
        for (int i = 0; i < items.length; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("KEY_NAME", items[i]);
            map.put("KEY_STATE", false);
            itemData.add(map);
        }
        // items must be non-empty and selectedIndex inside it, or get throws; e.g. three items
        // with index 2 give states false, false, true.
        itemData.get(selectedIndex).put("KEY_STATE", true);
    }

    protected void initViews() {
        listView = (ListView) findViewById(R.id.lvItems);
        adapter = new SimpleAdapter(getContext(), itemData, R.layout.dlg_single_choice_list_item, fromKeys, toIds);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        titleView = (TextView) findViewById(R.id.tvTitle);
    }

    protected void setTitle(String title) {
        // titleView exists only after initViews, so call this after onCreate.
        titleView.setText(title);
    }

    protected void refresh() {
        buildItems();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Tapping the already-checked row does nothing.
        if (i != selectedIndex) {
            selectedIndex = i;
            refresh();
        }
    }
}
