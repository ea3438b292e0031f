/*
 * Shows the chat font-size choices as a single-choice list and saves the picked key under the
 * CHAT_BUBBLE_FONT_SIZE setting. onCreateView reads the label and key string arrays and finds the
 * index of the stored key. It then builds one row map per label and binds the rows through a
 * SimpleAdapter. A click on a different row stores that row's key and rebuilds every row so that
 * only it is checked. Labels and keys are matched only by position, so both resource arrays must
 * list the sizes in the same order.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.util.SettingsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ChatFontSizeFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	private BaseActivity host;
	protected ListView listView;
	/**
	 * itemKeys and itemIds pair up by position: KEY_NAME fills the tvItemName text and KEY_STATE
	 * fills the cbSelectedItem check box of each row.
	 */
	private String[] itemKeys = new String[] { "KEY_NAME", "KEY_STATE" };
	private int[] itemIds = new int[] { R.id.tvItemName, R.id.cbSelectedItem };
	private SimpleAdapter adapter;
	private ArrayList<HashMap<String, Object>> items;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frg_chat_font_size, container, false);
		rootView = v;
		items = new ArrayList<HashMap<String, Object>>();
		fontSizeLabels = getContext().getResources().getStringArray(R.array.font_size_labels);
		fontSizeKeys = getContext().getResources().getStringArray(R.array.font_size_keys);
		String defaultKey = fontSizeKeys[0];
		// List.indexOf gives -1 when the stored key is not among fontSizeKeys, while populateItems
		// needs an index inside the label list.
		selectedIndex = Arrays.asList(fontSizeKeys).indexOf(
				SettingsManager.getInstance().getString("CHAT_BUBBLE_FONT_SIZE", defaultKey));
		// The rows must exist before initListView, because the adapter is bound to this same items
		// list.
		populateItems();
		initListView();
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsEvent.AnalyticsEventBuilder builder = new AnalyticsEvent.AnalyticsEventBuilder();
		AnalyticsEvent event = builder.setScreenName(getString(R.string.anl_scr_chat_font_size)).build();
		AnalyticsHelper.getInstance().trackScreen(getActivity(), "FrgChatFontSize", event);
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsHelper.getInstance().endScreen(getActivity(), "FrgChatFontSize");
	}

	protected void initListView() {
		listView = (ListView) rootView.findViewById(R.id.lvItems);
		adapter = new SimpleAdapter(getContext(), items, R.layout.dlg_single_choice_list_item, itemKeys, itemIds);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	protected void populateItems() {
		items.clear();
		String[] fontSizeArray = fontSizeLabels;
		for (int i = 0; i < fontSizeArray.length; i++) {
			HashMap<String, Object> itemMap = new HashMap<String, Object>();
			itemMap.put("KEY_NAME", fontSizeArray[i]);
			itemMap.put("KEY_STATE", false);
			items.add(itemMap);
		}
		// Every row starts unchecked and only the selected one is set true; with four labels and
		// selectedIndex 2 the states are false, false, true, false.
		items.get(selectedIndex).put("KEY_STATE", true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		host = (BaseActivity) activity;
		// The host activity must be a NavigationActivity for the screen title to be set.
		NavigationActivity host2 = (NavigationActivity) host;
		host2.setTitle(R.string.title_chat_fonts_size);
	}

	protected void refreshItems() {
		populateItems();
		// populateItems refills the list object the adapter already holds, so a change
		// notification is enough to redraw the rows.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
		// Clicking the row that is already checked writes nothing and leaves the list as it is.
		if (index != selectedIndex) {
			selectedIndex = index;
			String key = fontSizeKeys[selectedIndex];
			SettingsManager.getInstance().putString("CHAT_BUBBLE_FONT_SIZE", key);
			refreshItems();
		}
	}

	protected String[] fontSizeLabels;
	private String[] fontSizeKeys;
	protected int selectedIndex = 0;
	View rootView;
}
