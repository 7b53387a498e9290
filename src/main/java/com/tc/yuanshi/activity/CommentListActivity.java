/*
 * Shows the comments for one place, given by intent extras, in a pull-to-refresh list that can be
 * sorted with a row of tabs built from a string array resource. handleTabButtons is the main path.
 * It clears the comment model, picks an empty view by network state and starts a CommentListTask,
 * whose result postExecute copies into the adapter before choosing the refresh mode. Liking a row
 * raises its count on screen, records the id in CommentListHandler and comment_ids, then runs a
 * CommentLikeTask. Tapping a row image opens a full-screen dialog that loads the ".big" variant
 * through the shared ImageDownloader, whose listener hides the progress bar. Each request method
 * cancels the previous task of its kind before starting a new one.
 */
package com.tc.yuanshi.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tc.yuanshi.CommentListHandler;
import com.tc.yuanshi.ImageDownloader;
import com.tc.yuanshi.YSBaseActivity;
import com.tc.yuanshi.YSComment;
import com.tc.yuanshi.YSCommentLike;
import com.tc.yuanshi.YSCommentList;
import com.tc.yuanshi.YSTask;
import com.tc.yuanshi.km.R;
import com.tc.yuanshi.record.CommentActivity;

import java.util.ArrayList;
import java.util.List;

public class CommentListActivity extends YSBaseActivity {

	/**
	 * Intent extra keys read in onCreate; a missing KEY_POI_ID leaves poi_id at -1.
	 */
	public static final String KEY_POI_ID = "poi_id";
	public static final String KEY_POI_TYPE = "poi_type";
	public static final String KEY_POI_NAME = "poi_name";
	/**
	 * Request code for CommentActivity; a RESULT_OK reply with it selects the last tab before the
	 * next onResume reload.
	 */
	private static final int UPDATE_REQUESTCODE = 1000;
	
	private LinearLayout tab_buttons_layout;
	private PullToRefreshListView comment_list;
	private CommentListItemsAdapter mAdapter;

	private CommentListTask commentListTask;
	private CommentLikeTask commentLikeTask;

	private YSCommentList ys_comment_list;
	private YSCommentLike ys_comment_like;

	private CommentListHandler commentListHandler;
	/**
	 * Liked comment ids joined by commas; each new like appends "id,", and rows test for ",id," so
	 * an id only matches when commas surround it.
	 */
	private String comment_ids;
	
	/**
	 * Each entry has the form "sort:label"; the array index is also the tab index.
	 */
	private String[] comment_list_sort_array;
	private TextView[] tab_button_array;
	/**
	 * Index of the selected tab, compared against tab view ids, which are set to their index.
	 */
	private int tab_button_array_index = 0;

	private View list_empty_view;
	private ImageView list_empty_icon;

	private TextView list_empty_title;
	private TextView list_empty_content;

	private int poi_id;
	private String poi_type;
	private String poi_name;
	private static final String TAG = CommentListActivity.class.getSimpleName();
	
	/**
	 * Hides the content line, so the offline empty view offers no link to CommentActivity.
	 */
	private void setNetErrorEmptyView(){
		list_empty_icon.setImageResource(R.drawable.fail_big);
		list_empty_title.setText(R.string.comment_error);
		list_empty_content.setVisibility(View.GONE);
	}

	/**
	 * Sets the empty view to the "no comments yet" text with no icon and shows the content line,
	 * which opens CommentActivity when tapped.
	 */
	public void setCommentErrorEmptyView(){
		list_empty_icon.setImageDrawable(null);
		list_empty_title.setText(R.string.comment_null);
		list_empty_content.setVisibility(View.VISIBLE);
		list_empty_content.setText(R.string.comment_please);
	}
	
	/**
	 * onClickButton is true for tab taps and onResume, which restyle the tabs, and false for
	 * pull-down. Offline, a tab path runs the full postExecute, which also resets the refresh
	 * mode, while pull-down only ends the spinner and refreshes the adapter. Online, the "no
	 * comments" view is set in advance, so it shows if the request returns an empty list.
	 */
	private void handleTabButtons(boolean onClickButton){
		if(onClickButton) updateTabButtons();
		// Clearing before the request means the list stays empty until the task finishes,
		// including when offline.
		ys_comment_list.clear();
		if(!isNetAvailable()){
			setNetErrorEmptyView();
			if(onClickButton){
				postExecute();
			}else{
				comment_list.onRefreshComplete();
				mAdapter.update();
			}
		}else{
			setCommentErrorEmptyView();
			// Only the text before the first colon is passed as the sort key.
			String sort = comment_list_sort_array[tab_button_array_index].split(":")[0];
			requestCommentListTask(sort);
		}
	}

	/**
	 * Opens CommentActivity for this place; its reply arrives in onActivityResult under
	 * UPDATE_REQUESTCODE.
	 */
	private final View.OnClickListener listEmptyContentClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startActivityForResult(new Intent(CommentListActivity.this, CommentActivity.class)
			.putExtra("COMMENT_POI_ID", poi_id).putExtra("title",poi_name)
			.putExtra("COMMENT_POI_TYPE", poi_type), UPDATE_REQUESTCODE);
		}
	};

	private final View.OnClickListener sortButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Tab ids equal their indices, so tapping the already selected tab does not reload.
			if (tab_button_array_index != id) {
				tab_button_array_index = id;
				handleTabButtons(true);
			}
		}
	};

	private final View.OnClickListener likeLayoutClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the YSComment bound in ViewHolder.handle. The count is raised locally
			// before the background request, and storing the id makes the redrawn row show as
			// liked and unclickable.
			YSComment comment = (YSComment) v.getTag();
			comment.like++;
			commentListHandler.insert(comment.id);
			comment_ids = comment_ids + comment.id + ",";
			mAdapter.notifyDataSetChanged();
			showMyToast(R.drawable.like, R.string.like);
			requestCommentLikeTask(comment);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The downloader is set up before any row or dialog asks it for an image.
		imageDownloader.setCacheRoot(ysApplication.getYSRootPath());
		imageDownloader.setBitmapSize(ysApplication.screen_width, ysApplication.screen_height);
		
		Intent intent = getIntent();
		poi_id = intent.getIntExtra(KEY_POI_ID, -1);
		poi_type = intent.getStringExtra(KEY_POI_TYPE);
		poi_name = intent.getStringExtra(KEY_POI_NAME);
		
		comment_list_sort_array = getResources().getStringArray(
				R.array.comment_list_sort_array);
		
		ys_comment_list = new YSCommentList();
		ys_comment_like = new YSCommentLike();

		// Span data used by txtToImg when rendering comment text.
		imageSpans = getResources().getStringArray(R.array.tt_image_spans);
		
		commentListHandler = new CommentListHandler(applicationContext);
		// Liked ids are loaded before any row is drawn, so earlier likes show at once.
		comment_ids = commentListHandler.getAll();
		ys_comment_list.init(ysApplication, applicationContext, "commentlist");
		ys_comment_like.init(ysApplication, applicationContext, "likecomment");
		setContentView(R.layout.comment_list_activity);

		tab_buttons_layout = (LinearLayout) findViewById(R.id.tab_buttons_layout);

		// One TextView per sort entry. Weight 1 splits the row evenly, the tag holds the sort key
		// and the id holds the index that sortButtonClickListener reads.
		tab_button_array = new TextView[comment_list_sort_array.length];
		for (int i = 0; i < comment_list_sort_array.length; i++) {
			String[] sa = comment_list_sort_array[i].split(":");
			String sort = sa[0];
			String text = sa[1];

			tab_button_array[i] = new TextView(applicationContext);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.weight = 1.0f;

			tab_button_array[i].setSingleLine(true);
			tab_button_array[i].setGravity(Gravity.CENTER);
			tab_button_array[i].setTextSize(16f);
			tab_button_array[i].setText(text);
			tab_button_array[i].setLayoutParams(params);
			tab_button_array[i].setTag(sort);
			tab_button_array[i].setId(i);
			tab_button_array[i].setOnClickListener(sortButtonClickListener);

			tab_buttons_layout.addView(tab_button_array[i]);
		}
		
		// Styles the tabs for the initial index 0.
		updateTabButtons();

		comment_list = (PullToRefreshListView) findViewById(R.id.comment_list);
		// Pull-up starts disabled; postExecute enables it when the server count exceeds the loaded
		// comments.
		comment_list.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		comment_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.setLastUpdatedLabel(DateUtils.formatDateTime(
						getApplicationContext(),System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL));
				
				// Reloads the current sort like a tab tap, but leaves the tab styling alone.
				handleTabButtons(false);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Unlike pull-down, this path does not clear ys_comment_list, and offline it only
				// ends the refresh without updating the adapter.
				if(!isNetAvailable()){
					setNetErrorEmptyView();
					comment_list.onRefreshComplete();
				}else{
					setCommentErrorEmptyView();
					String sort = comment_list_sort_array[tab_button_array_index].split(":")[0];
					requestCommentListTask(sort);
				}
			}
		});

		// Inflated with no parent and handed to the list as its empty view; the shadow child is
		// hidden.
		list_empty_view = getLayoutInflater().inflate(R.layout.comment_empty_list_view, null);
		list_empty_view.findViewById(R.id.shadow).setVisibility(View.GONE);
		list_empty_icon = (ImageView) list_empty_view.findViewById(R.id.icon);
		list_empty_title = (TextView) list_empty_view.findViewById(R.id.title);
		list_empty_content = (TextView) list_empty_view.findViewById(R.id.content);
		list_empty_content.setOnClickListener(listEmptyContentClickListener);

		comment_list.setEmptyView(list_empty_view);
		
		mAdapter = new CommentListItemsAdapter(applicationContext);
		comment_list.setAdapter(mAdapter);
		
		imageDownloader.setImageDownloaderListener(downloaderListener);
	}

	/**
	 * Handles only the big-image URL; row downloads pass through without effect here.
	 */
	private ImageDownloader.ImageDownloaderListener downloaderListener = new ImageDownloader.ImageDownloaderListener() {
		@Override
		public void onResult(String url, Bitmap bm) {
			// downloading_big_image_url starts empty and is set just before showBigImageDialog, so
			// bigImageProgress has been created whenever this branch runs.
			if (url.equals(downloading_big_image_url)) {
				bigImageProgress.setVisibility(View.GONE);
				// A null bitmap means the load failed, so the error drawable replaces the image;
				// on success only the progress bar is hidden.
				if (bm == null){
					bigImage.setImageResource(R.drawable.comment_image_error);
				}
			}
		}
		@Override
		public void onProgress(int current, long total){}
	};
	
	/**
	 * Reloads on every return to the foreground, including first start and coming back from
	 * CommentActivity.
	 */
	@Override
	protected void onResume(){
		super.onResume();
		handleTabButtons(true);
	}

	@Override
	protected void onDestroy() {
		// Closes the handler and cancels both tasks, dropping their references.
		super.onDestroy();
		commentListHandler.close();
		if (commentLikeTask != null) {
			commentLikeTask.cancel();
			commentLikeTask = null;
		}
		if (commentListTask != null) {
			commentListTask.cancel();
			commentListTask = null;
		}
	}
	
	/**
	 * Android calls this before onResume, so the reload that onResume triggers already uses the
	 * last tab after a successful post.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if (Activity.RESULT_OK == resultCode && UPDATE_REQUESTCODE == requestCode) {
			tab_button_array_index = tab_button_array.length - 1;
		}
	}

	/**
	 * The selected tab gets the selected background, white text and a shadow below; the others get
	 * the normal background, an upward shadow and divider drawables. The first tab has a divider
	 * on its right and the last on its left. With three tabs and index 0 selected, the middle tab
	 * gets light on the left and dark on the right.
	 */
	private void updateTabButtons() {
		for (int i = 0; i < tab_button_array.length; i++) {
			if (i == tab_button_array_index) {
				tab_button_array[i].setCompoundDrawablesWithIntrinsicBounds(
						0, 0, 0, 0);
				tab_button_array[i].setBackgroundResource(R.drawable.tab_selected);
				tab_button_array[i].setTextColor(Color.WHITE);
				tab_button_array[i].setShadowLayer(1f, 0f, 1f, Color.BLACK);
			} else {
				if (i == 0) {
					tab_button_array[i].setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.tab_button_light, 0);
				} else if (i == tab_button_array.length - 1) {
					tab_button_array[i].setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.tab_button_light, 0, 0, 0);
				} else {
					if (tab_button_array_index == 0) {
						tab_button_array[i].setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.tab_button_light, 0,
								R.drawable.tab_button_dark, 0);
					} else if (tab_button_array_index == tab_button_array.length - 1) {
						tab_button_array[i].setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.tab_button_dark, 0,
								R.drawable.tab_button_light, 0);
					}
				}
				tab_button_array[i].setBackgroundResource(R.drawable.tab_normal);
				tab_button_array[i].setShadowLayer(1f, 0f, -1f, Color.BLACK);
				tab_button_array[i].setTextColor(getResources().getColor(R.color.tab_button_text_n_color));
			}
		}
	}

	private void stopCommentLikeTask() {
		if (commentLikeTask != null) {
			commentLikeTask.cancel();
			commentLikeTask = null;
		}
	}

	/**
	 * Any like request still running is cancelled before the new one starts.
	 */
	private void requestCommentLikeTask(YSComment comment) {
		stopCommentLikeTask();
		commentLikeTask = new CommentLikeTask();
		commentLikeTask.execute(comment);
	}

	/**
	 * The parameter order sort, poi_type, poi_id matches how CommentListTask.doInBackground
	 * unpacks them.
	 */
	private void requestCommentListTask(String type) {
		stopCommentListTask();
		commentListTask = new CommentListTask();
		commentListTask.execute(type, poi_type, poi_id);
	}

	/**
	 * Example: a server count of 25 with 20 comments loaded sets BOTH so the user can pull up; a
	 * count of 20 allows pull-down only.
	 */
	private void postExecute() {
		comment_list.onRefreshComplete();
		mAdapter.update();
		if (ys_comment_list.count > ys_comment_list.comments.size()) {
			comment_list.setMode(PullToRefreshBase.Mode.BOTH);
		} else {
			comment_list.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		}
	}

	/**
	 * Sends a like in the background. A positive return from likeComment replaces the locally
	 * raised count with ys_comment_like.likeCount, and the adapter redraws only when that count is
	 * positive.
	 */
	private class CommentLikeTask extends YSTask {
		@Override
		protected Object doInBackground(Object... params) {
			YSComment comment = (YSComment) params[0];
			if (ys_comment_like.likeComment(comment.id) > 0) {
				comment.like = ys_comment_like.likeCount;
			}
			return ys_comment_like.likeCount;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Object result) {
			int likeCount = (Integer) result;
			if (likeCount > 0) {
				mAdapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}
	}

	private void stopCommentListTask() {
		if (commentListTask != null) {
			commentListTask.cancel();
			commentListTask = null;
		}
	}

	private class CommentListTask extends YSTask {
		@Override
		protected Object doInBackground(Object... params) {
			String sort = (String) params[0];
			String poitype = (String) params[1];
			int poiid = (Integer) params[2];
			// A failed request gives null, so the list shows the error view.
			if (!ys_comment_list.request(sort, poitype, poi_id)) {
				return null;
			}
			return ys_comment_list.comments;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			comment_list.onRefreshComplete();
		}

		@Override
		protected void onPostExecute(Object result) {
			// A failed request switches to the network error view; postExecute still runs to copy
			// the current model and reset the mode.
			if (result == null) {
				setNetErrorEmptyView();
			}
			postExecute();
			super.onPostExecute(result);
		}
	}

	/**
	 * Holds its own copy of the comments, so the list only sees model changes when update() copies
	 * them over.
	 */
	public class CommentListItemsAdapter extends BaseAdapter {
		private Context context;
		public final List<YSComment> comments = new ArrayList<YSComment>();

		public CommentListItemsAdapter(Context context) {
			this.context = context;
		}

		/**
		 * Replaces the adapter copy with ys_comment_list.comments and notifies the list, then
		 * toggles stackFromBottom, leaving it false.
		 */
		public void update() {
			mAdapter.comments.clear();
			for (YSComment comment : ys_comment_list.comments) {
				mAdapter.comments.add(comment);
			}
			this.notifyDataSetChanged();
			if(!comment_list.getRefreshableView().isStackFromBottom()){
				comment_list.getRefreshableView().setStackFromBottom(true);
			}
			comment_list.getRefreshableView().setStackFromBottom(false);
		}

		@Override
		public int getCount() {
			return comments.size();
		}

		@Override
		public Object getItem(int position) {
			return comments.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions double as ids; no stable ids are reported.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates and builds a ViewHolder only for new rows; recycled rows reuse the holder
			// stored in their tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.comment_list_items_item, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			YSComment item = (YSComment) getItem(position);
			holder.handle(item);
			return convertView;
		}

		/**
		 * Caches a row's child views; the image click listener is attached once, when the holder
		 * is created.
		 */
		private class ViewHolder {

			public TextView title_text;
			public TextView create_time_text;
			public TextView context_text;

			public FrameLayout image_layout;
			public ImageView image;

			public TextView source_text;

			public LinearLayout like_layout;
			public ImageView icon_like;
			public TextView text_like;

			public ViewHolder(View convertView) {
				title_text = (TextView) convertView.findViewById(R.id.title_text);
				create_time_text = (TextView) convertView.findViewById(R.id.create_time_text);
				context_text = (TextView) convertView.findViewById(R.id.context_text);
				
				image_layout = (FrameLayout) convertView.findViewById(R.id.image_layout);
				image_layout.setOnClickListener(imageOnClickListener);
				image = (ImageView) convertView.findViewById(R.id.image);
				
				source_text = (TextView) convertView.findViewById(R.id.source_text);
				
				like_layout = (LinearLayout) convertView.findViewById(R.id.like_layout);
				icon_like = (ImageView) convertView.findViewById(R.id.icon_like);
				text_like = (TextView) convertView.findViewById(R.id.text_like);
			}

			public void handle(YSComment item) {
				title_text.setText(item.username);
				
				// Keeps the text before the first space, so "A B" shows "A". A createtime made
				// only of spaces splits into zero parts, and then the full string is shown.
				String[] sa = item.createtime.split(" ");
				if (sa.length > 0) {
					create_time_text.setText(sa[0]);
				} else {
					create_time_text.setText(item.createtime);
				}
				
				String content = item.content;
				
				// Comment text goes through the base class txtToImg with imageSpans at a 0.6
				// scale.
				context_text.setText(txtToImg(applicationContext,
						imageSpans, content, 0.6f));

				Log.i(TAG,(item.img==null)?"null":item.img);
				// A null or empty img hides the frame. Otherwise the tag carries the URL for
				// imageOnClickListener, and the error drawable is set first so a recycled row
				// drops its previous picture before the download is requested.
				if (TextUtils.isEmpty(item.img)) {
					image_layout.setVisibility(View.GONE);
				} else {
					image_layout.setTag(item.img);
					image_layout.setVisibility(View.VISIBLE);
					image.setImageResource(R.drawable.comment_image_error);
					imageDownloader.download(item.img, image);
				}
				
				if(TextUtils.isEmpty(item.source)){
					source_text.setVisibility(View.GONE);
				}else{
					source_text.setVisibility(View.VISIBLE);
					source_text.setText(item.source);
				}
				source_text.setText(item.source);

				// A liked row is highlighted and made unclickable. Unliked rows rebind the
				// listener and tag each time, because recycled views may have held another
				// comment.
				if (comment_ids.contains("," + item.id + ",")) {
					icon_like.setImageResource(R.drawable.like_s);
					text_like.setTextColor(Color.parseColor("#ffffff"));
					like_layout.setBackgroundResource(R.drawable.comment_items_count_s);
					like_layout.setClickable(false);
				} else {
					like_layout.setClickable(true);
					like_layout.setOnClickListener(likeLayoutClickListener);
					like_layout.setTag(item);
					icon_like.setImageResource(R.drawable.like_n);
					text_like.setTextColor(Color.parseColor("#838383"));
					like_layout.setBackgroundResource(R.drawable.comment_items_count_n);
				}
				text_like.setText(String.valueOf(item.like));
			}
		}
	}

	/**
	 * Loaded in onCreate and read by every row's text rendering.
	 */
	private String[] imageSpans;

	private Dialog bigImageDialog;
	private FrameLayout bigImageLayout;
	private ImageView bigImage;
	private ProgressBar bigImageProgress;
	
	private final ImageDownloader imageDownloader = new ImageDownloader();
	
	/**
	 * Cancels any open dialog and builds a new one sized to the full screen. Its progress bar
	 * stays visible until downloaderListener.onResult reports this URL.
	 */
	public void showBigImageDialog(String url) {
		if (bigImageDialog != null) {
			bigImageDialog.cancel();
			bigImageDialog = null;
		}
		bigImageDialog = new Dialog(CommentListActivity.this, R.style.tt_dialog);
		FrameLayout v = (FrameLayout) getLayoutInflater()
				.inflate(R.layout.big_image_layout, null);
		bigImageLayout = (FrameLayout) v.findViewById(R.id.big_image_layout);
		bigImageLayout.setOnClickListener(bigImageOnclickListener);

		bigImage = (ImageView) v.findViewById(R.id.big_image);
		bigImageProgress = (ProgressBar) v.findViewById(R.id.big_image_progress);

		bigImageProgress.setVisibility(View.VISIBLE);

		bigImageDialog.setContentView(v, new WindowManager.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		bigImageDialog.setCanceledOnTouchOutside(true);
		WindowManager.LayoutParams lp = bigImageDialog.getWindow().getAttributes();
		lp.width = ysApplication.screen_width;
		lp.height = ysApplication.screen_height;
		
		bigImageDialog.getWindow().setAttributes(lp);
		bigImageDialog.onWindowAttributesChanged(lp);
		// Dismissing by a tap outside or on the image runs bigImageCancelListener, which also
		// clears the downloader cache.
		bigImageDialog.setOnDismissListener(bigImageCancelListener);
		bigImageDialog.show();
		if(!imageDownloader.download(url, bigImage)){}
	}

	private final View.OnClickListener bigImageOnclickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (bigImageDialog != null) {
				bigImageDialog.cancel();
				bigImageDialog = null;
			}
		}
	};

	private String downloading_big_image_url = "";
	private final View.OnClickListener imageOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the row URL set in handle. ".big" is appended only once, so "a.jpg"
			// becomes "a.jpg.big" and a URL already ending in ".big" is kept as is. The stored
			// value lets the downloader listener recognise this load.
			downloading_big_image_url = (String) v.getTag();
			if(!downloading_big_image_url.endsWith(".big")){
				downloading_big_image_url += ".big";
			}
			showBigImageDialog(downloading_big_image_url);
		}
	};
	
	/**
	 * Drops the dialog reference and clears the cache of the downloader, which row images also
	 * use.
	 */
	private final DialogInterface.OnDismissListener bigImageCancelListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			if (bigImageDialog != null) {
				bigImageDialog.cancel();
				bigImageDialog = null;
			}
			imageDownloader.clearCache();
		}
	};
	@Override
	protected void initActionBar() {
		setRightAction(R.drawable.ys_action_bar_comment, NO_RES_ID, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(CommentListActivity.this, CommentActivity.class)
				.putExtra("COMMENT_POI_ID", poi_id).putExtra("title",poi_name)
				.putExtra("COMMENT_POI_TYPE", poi_type), UPDATE_REQUESTCODE);
			}
		}, NO_RES_ID, NO_RES_ID, null);
	}
}
