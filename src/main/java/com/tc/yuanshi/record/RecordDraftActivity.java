/*
 * Lists saved draft records and lets the user open one in RecordMainActivity or delete it. The
 * adapter loads drafts through RecordUtil on a background task behind a progress dialog, and it
 * reloads when an "EVENT_DO_RECORD_DONE" broadcast arrives. toDeletePosition is shared state
 * between the activity and the adapter. When it is -1, taps open drafts. A long press stores a row
 * position, which shows that row's delete button and blocks taps until Back or a delete clears it.
 * The activity closes itself whenever a load finds no drafts.
 */
package com.tc.yuanshi.record;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tc.TCUtil;
import com.tc.view.TCListView;
import com.tc.yuanshi.YSBaseActivity;
import com.tc.yuanshi.km.R;

import java.util.ArrayList;

public class RecordDraftActivity extends YSBaseActivity
{
	// fields
	private TCListView record_draft_list;
	private RecordDraftAdapter recordDraftAdapter;

	/**
	 * Row showing its delete button, or -1 for none. The adapter constructor sets it to -1;
	 * without that, its default of 0 would mark the first row.
	 */
	private int toDeletePosition;
	// life cycle
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_draft_layout);
		record_draft_list = (TCListView) findViewById(R.id.record_draft_list);
		recordDraftAdapter = new RecordDraftAdapter();
		record_draft_list.setAdapter(recordDraftAdapter);
		record_draft_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{

			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Redrawing makes getView show the delete button on this row. Returning true
				// consumes the press so no item click follows.
				toDeletePosition = position;
				recordDraftAdapter.notifyDataSetChanged();
				return true;
			}
		});
		record_draft_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// While any row is marked for deletion, taps on every row do nothing.
				if (toDeletePosition == -1)
				{
					// getItemId returns the record's int id widened to long, so the cast back to
					// int loses nothing.
					startActivity(new Intent(RecordDraftActivity.this, RecordMainActivity.class).putExtra(
							"IS_DRAFT", true).putExtra("DRAFT_ID",(int) recordDraftAdapter.getItemId(position)));
				}
			}
		});
		recordDraftAdapter.selectDB();
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(updateBroadcastReceiver, new IntentFilter("EVENT_DO_RECORD_DONE"));
	}

	private class RecordDraftAdapter extends BaseAdapter
	{
		ProgressDialog progressDialog;
		ArrayList<RecordData> drafts;
		private String[] imageSpans;

		public RecordDraftAdapter()
		{
			// Not cancelable, so the user cannot dismiss it while a load is running.
			progressDialog = new ProgressDialog(RecordDraftActivity.this);
			progressDialog.setCancelable(false);
			drafts = new ArrayList<RecordData>();
			toDeletePosition = -1;
			// Emoticon code table passed to TCUtil.txtToImg when rendering draft text.
			imageSpans = getResources().getStringArray(R.array.tt_image_spans);
		}

		public void selectDB()
		{
			new AsyncTask<Void, Void, ArrayList<RecordData>>()
			{
				@Override
				protected void onPreExecute()
				{
					progressDialog.show();
				}

				@Override
				protected ArrayList<RecordData> doInBackground(Void... params)
				{
					// This fills a new list off the UI thread; the list view keeps drawing from the
					// old one until onPostExecute swaps it in. The non-cancelable progress dialog
					// blocks input during the load.
					ArrayList<RecordData> newDrafts = new ArrayList<RecordData>();
					RecordUtil.getDrafts(getApplicationContext(), newDrafts);
					return newDrafts;
				}

				@Override
				protected void onPostExecute(ArrayList<RecordData> result)
				{
					// The list is replaced only here on the UI thread, so getCount and getView
					// never see a half-filled list.
					drafts = result;
					notifyDataSetChanged();
					progressDialog.dismiss();
					// This also runs after the last draft is deleted, so removing the final draft
					// closes the screen.
					if (getCount() == 0)
					{
						finish();
					}
				}

			}.execute();
		}

		public int getCount()
		{
			return drafts.size();
		}

		public Object getItem(int position)
		{
			// Callers use getItemId for the record id instead.
			return null;
		}

		public long getItemId(int position)
		{
			return drafts.get(position).id;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.record_draft_item, null);
			}
			TextView record_draft_item_content = (TextView) convertView.findViewById(R.id.record_draft_item_content);
			final RecordData recordData = drafts.get(position);
			
			// With no text, a picture wins over the record type; if the type matches none of the
			// three constants, no text is set.
			if(TextUtils.isEmpty(recordData.content)){
				if(recordData.hasPic()){
					record_draft_item_content.setText(R.string.a_pic);
				} else if(RecordMainActivity.COMMENT_TYPE_RECORD==recordData.type){
					record_draft_item_content.setText(R.string.a_record);
				} else if(RecordMainActivity.COMMENT_TYPE_SHARE==recordData.type){
					record_draft_item_content.setText(R.string.a_share);
			    }else if(RecordMainActivity.COMMENT_TYPE_SIGN==recordData.type){
					record_draft_item_content.setText(R.string.a_sign);
				}
			}else{
				record_draft_item_content.setText(TCUtil.txtToImg(getApplicationContext(), 0.7f, imageSpans,
						recordData.content));
			}
			
			TextView record_draft_item_date = (TextView) convertView.findViewById(R.id.record_draft_item_date);
			record_draft_item_date.setText(RecordUtil.dbTime2Date(getApplicationContext(), recordData.createDate));
			View record_draft_item_delete = convertView.findViewById(R.id.record_draft_item_delete);
			// Other rows are set to GONE, so a recycled view does not keep a delete button from an
			// earlier row.
			if (position == toDeletePosition)
			{
				record_draft_item_delete.setVisibility(View.VISIBLE);
				record_draft_item_delete.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// Deletes on the UI thread, leaves delete mode, then reloads; that reload
						// may finish the activity if this was the last draft.
						RecordUtil.deleteRecordById(getApplicationContext(), recordData.id);
						toDeletePosition = -1;
						selectDB();
					}
				});
			}
			else
			{
				record_draft_item_delete.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	@Override
	public void onBackPressed()
	{
		// The first Back leaves delete mode; only a Back with no row marked leaves the screen.
		if (toDeletePosition != -1)
		{
			toDeletePosition = -1;
			recordDraftAdapter.notifyDataSetChanged();
		}
		else
		{
			super.onBackPressed();
		}
	}
	
	/**
	 * Left empty, so this screen adds no action bar buttons.
	 */
	@Override
	protected void initActionBar(){}
	
	@Override
	protected void onDestroy()
	{
		unregisterReceiver(updateBroadcastReceiver);
		super.onDestroy();
	}
	
	/**
	 * Reloads the list when a record is finished elsewhere.
	 */
	private BroadcastReceiver updateBroadcastReceiver = new BroadcastReceiver()
	{

		public void onReceive(Context context, Intent intent)
		{
			recordDraftAdapter.selectDB();
		}
	};

}
