/*
 * Shows one type of item for the current city and opens html items in HtmlActivity. onCreate
 * resolves the type from the intent, builds YSItems with it, initialises it with the inherited
 * city_id, and binds it to the list through YSItemsAdapter. onItemClick reads rows back from that
 * same adapter.
 */
package com.tc.yuanshi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tc.yuanshi.YSBaseActivity;
import com.tc.yuanshi.data.item.YSItem;
import com.tc.yuanshi.data.item.YSItems;
import com.tc.yuanshi.data.item.YSItemsAdapter;
import com.tc.yuanshi.km.R;

public class YSItemsActivity extends YSBaseActivity implements AdapterView.OnItemClickListener {
	
	private static final String TAG = YSItemsActivity.class.getSimpleName();
	
	public static final String KEY_TYPE = "type";
	public static final String KEY_TYPE_ID = "type_id";
	
	private YSItemsAdapter adapter;
	private YSItems items;
	private ListView list;
	private String type;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		// -1 marks a missing type_id. A non-empty type string wins; otherwise the id is looked up
		// in the application's type map, and if both are missing only an error is logged.
		int type_id = intent.getIntExtra(KEY_TYPE_ID, -1);
		this.type = intent.getStringExtra(KEY_TYPE);
		if (TextUtils.isEmpty(type) && type_id == -1) {
			Log.e(TAG, "type == null && type_id == -1");
		} else if (TextUtils.isEmpty(type)) {
			type = ysApplication.ys_items_type_map.get(type_id);
		}
		Log.i(TAG, "type ->>" + type);
		
		setContentView(R.layout.ys_items_activity);
		this.items = new YSItems(ysApplication, applicationContext, type);
		// Integer.parseInt throws NumberFormatException if city_id is not a decimal integer.
		items.init(Integer.parseInt(city_id));
		this.list = (ListView) findViewById(R.id.items_list);
		this.adapter = new YSItemsAdapter(applicationContext, ysApplication, items);
		this.list.setAdapter(adapter);
		this.list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions index the adapter directly; html items pass their name and url as the "title"
		// and "url" extras.
		YSItem item = (YSItem) adapter.getItem(position);
		if ("html".equals(item.type)) {
			Intent intent = new Intent(this, HtmlActivity.class);
			intent.putExtra("title", item.name);
			intent.putExtra("url", item.url);
			startActivity(intent);
		} else if ("album".equals(item.type)) {
			
		}
	}

	@Override
	protected void initActionBar() {
	}
}
