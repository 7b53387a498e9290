/*
 * Lets the user pick friends to mention from their Sina or Tencent weibo friend lists, starting
 * from the list passed in the BACK_USRERS extra and handing a list back under the same key. The
 * incoming list stays in friends, while picks are toggled in the working copy tempFriends.
 * Confirming returns tempFriends, and going back returns friends. Two tab buttons share one list
 * view and one search box, and sinaOrTencent records which tab is shown. Each account gets its own
 * FriendsAdapter, created when that account's friend list arrives through weiboStatusListener.
 * Until then, setTab starts the fetch or shows a bind prompt.
 */
package com.tc.yuanshi.record;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tc.TCUtil;
import com.tc.view.TCAutoNextLineLayout;
import com.tc.view.TCListView;
import com.tc.weibo.SinaWeibo;
import com.tc.weibo.TencentWeibo;
import com.tc.weibo.User;
import com.tc.weibo.WeiboStatusListener;
import com.tc.weibo.YSBindActivity;
import com.tc.yuanshi.YSBaseActivity;
import com.tc.yuanshi.km.R;

import java.util.ArrayList;

public class AtFriendsActivity extends YSBaseActivity {
	/**
	 * Intent extra key used both for the incoming preselected users and for the returned list.
	 */
	public static final String BACK_USRERS = "BACK_USRERS";

	/**
	 * Selection as passed in. It is returned unchanged when the user backs out.
	 */
	private ArrayList<User> friends;

	/**
	 * Working selection toggled by list clicks, drawn as chips and returned by the confirm action.
	 */
	private ArrayList<User> tempFriends;

	private ProgressDialog progressDialog;

	private EditText at_friends_input;

	private LinearLayout at_friends_no_bind;
	private TextView at_friends_no_bind_tip;
	private TextView at_friends_no_bind_bind_now;

	private LinearLayout at_friends_no_match;

	private TextView at_friends_button_sina;

	private TextView at_friends_button_tencent;

	private FriendsAdapter sinaFriendsAdapter;
	private FriendsAdapter tencentFriendsAdapter;

	private TCListView at_friends_list;

	private int friendBtnColor = Color.parseColor("#545964");

	private int tabBtnColor = Color.parseColor("#B3AEA4");

	/**
	 * Flowing container holding the selected-friend chips followed by the search input.
	 */
	private TCAutoNextLineLayout at_friends_nll;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading_friends));
		progressDialog.setCancelable(false);
		setContentView(R.layout.at_friends_activity);
		setTitleText(R.string.at_friends);
		// The caller must supply this extra. It is copied into tempFriends so that edits never
		// touch friends.
		this.friends = getIntent().getParcelableArrayListExtra(BACK_USRERS);
		this.tempFriends = new ArrayList<User>();
		this.tempFriends.addAll(this.friends);
		this.at_friends_nll = (TCAutoNextLineLayout) findViewById(R.id.at_friends_nll);
		this.gotoFriendOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				User user = (User) v.getTag();
				// Only the shown tab's adapter scrolls, as both share the one list view.
				if (sinaOrTencent && sinaFriendsAdapter != null) {
					sinaFriendsAdapter.moveTo(user);
				}
				if (!sinaOrTencent && tencentFriendsAdapter != null) {
					tencentFriendsAdapter.moveTo(user);
				}
			}
		};
		this.at_friends_input = (EditText) findViewById(R.id.at_friends_input);
		this.at_friends_input.setBackgroundColor(Color.TRANSPARENT);
		this.at_friends_input.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				// Both adapters are filtered, not just the visible one, so switching tabs shows a
				// list that already matches the typed text.
				if (sinaFriendsAdapter != null) {
					sinaFriendsAdapter.setFilter(s.toString());
				}
				if (tencentFriendsAdapter != null) {
					tencentFriendsAdapter.setFilter(s.toString());
				}

				// The no-match panel appears only when the shown tab has friends but none match.
				// An empty friend list or a not-yet-created adapter keeps it hidden.
				if (sinaOrTencent) {
					if (sinaFriendsAdapter != null
							&& sinaFriendsAdapter.filterUsers.size() == 0
							&& sinaFriendsAdapter.allUsers.size() > 0) {
						at_friends_no_match.setVisibility(View.VISIBLE);
					} else {
						at_friends_no_match.setVisibility(View.GONE);
					}
				} else {
					if (tencentFriendsAdapter != null
							&& tencentFriendsAdapter.filterUsers.size() == 0
							&& tencentFriendsAdapter.allUsers.size() > 0) {
						at_friends_no_match.setVisibility(View.VISIBLE);
					} else {
						at_friends_no_match.setVisibility(View.GONE);
					}
				}

			}
		});

		setFriendsNames();

		this.at_friends_button_sina = (TextView) findViewById(R.id.at_friends_button_sina);
		this.at_friends_button_sina.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTab("SINA");
			}
		});
		this.at_friends_button_tencent = (TextView) findViewById(R.id.at_friends_button_tencent);
		this.at_friends_button_tencent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTab("TENCENT");
			}
		});
		this.at_friends_list = (TCListView) findViewById(R.id.at_friends_list);
		this.at_friends_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				User user;
				// The position indexes the shown tab's filtered list, which is what that adapter
				// draws.
				if (sinaOrTencent) {
					user = sinaFriendsAdapter.filterUsers.get(position);
				} else {
					user = tencentFriendsAdapter.filterUsers.get(position);
				}
				// Toggle: a chosen user is removed and any other is added, so clicking twice
				// restores the prior state.
				if (isChecked(user)) {
					tempFriends.remove(user);
				} else {
					tempFriends.add(user);
				}
				// Rebuild the chips and redraw the list so the chip row and the check marks agree
				// with tempFriends.
				setFriendsNames();
				if (sinaOrTencent) {
					sinaFriendsAdapter.notifyDataSetChanged();
				} else {
					tencentFriendsAdapter.notifyDataSetChanged();
				}
			}
		});

		this.at_friends_list.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				TCUtil.hideSoftKeyBroad(getApplicationContext(),
						at_friends_input);
				// Returning false leaves the touch to the list, so scrolling and item clicks still
				// work after the keyboard is hidden.
				return false;
			}
		});

		this.at_friends_no_bind = (LinearLayout) findViewById(R.id.at_friends_no_bind);
		// These lookups must come before the first setTab call below, because its text reset fires
		// afterTextChanged, which touches at_friends_no_match.
		this.at_friends_no_match = (LinearLayout) findViewById(R.id.at_friends_no_match);
		this.at_friends_no_bind_tip = (TextView) findViewById(R.id.at_friends_no_bind_tip);
		this.at_friends_no_bind_bind_now = (TextView) findViewById(R.id.at_friends_no_bind_bind_now);
		this.at_friends_no_bind_bind_now.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens binding for the shown tab's account. On return, onResume calls setTab
				// again, which re-checks authorisation and starts the fetch once the account is
				// bound.
				if (sinaOrTencent) {
					startActivity(new Intent(AtFriendsActivity.this,
							YSBindActivity.class).putExtra("BIND_TYPE", "SINA"));
				} else {
					startActivity(new Intent(AtFriendsActivity.this,
							YSBindActivity.class).putExtra("BIND_TYPE",
							"TENCENT"));
				}
			}
		});

		this.sinaOrTencent = true;
		// Start on Sina if it is bound, else on Tencent if that is bound, else on Sina with its
		// bind prompt.
		if (SinaWeibo.isAuthorised()) {
			setTab("SINA");
		} else if (TencentWeibo.isAuthorised()) {
			setTab("TENCENT");
		} else {
			setTab("SINA");
		}
	}

	private View.OnClickListener gotoFriendOnClickListener;
	/**
	 * Rebuilds the chip row from tempFriends, then re-adds the input so it always sits last. The
	 * loop allows indexes 0 to 6, so at most seven chips appear: with ten picks, chips 0 to 5 show
	 * names and chip 6 shows "..." while still tagging the seventh user. An empty tempFriends
	 * leaves only the input.
	 */
	private void setFriendsNames() {
		at_friends_nll.removeAllViews();

		for (int i = 0; i < tempFriends.size() && i <= 6; i++) {
			TextView at_friend_item = new TextView(getApplication());
			at_friend_item.setTextColor(friendBtnColor);
			at_friend_item.setTextSize(13F);
			at_friend_item.setShadowLayer(1, 0, 1, Color.WHITE);
			at_friend_item.setOnClickListener(gotoFriendOnClickListener);
			at_friend_item.setGravity(Gravity.CENTER);
			at_friend_item.setBackgroundResource(R.drawable.friend_icon);
			User user = tempFriends.get(i);
			if (i < 6) {
				at_friend_item.setText(user.screen_name);
			} else {
				at_friend_item.setText("...");
			}
			// The tag carries the user so a chip click can scroll the shown list to that user.
			at_friend_item.setTag(user);
			at_friends_nll.addView(at_friend_item,
					at_friends_nll.getChildCount());
		}
		at_friends_nll.addView(this.at_friends_input);
	}

	/**
	 * Status 0 carries the friend list; anything else just closes the dialog. The list goes to
	 * whichever tab is current when the reply arrives, not the tab that asked for it.
	 */
	private WeiboStatusListener weiboStatusListener = new WeiboStatusListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void onWeiboStatus(int status, Object data) {
			switch (status) {
			case 0:
				ArrayList<User> allFriends = (ArrayList<User>) data;
				if (sinaOrTencent) {
					sinaFriendsAdapter = new FriendsAdapter(allFriends);
					at_friends_list.setAdapter(sinaFriendsAdapter);
					progressDialog.dismiss();
				} else {
					tencentFriendsAdapter = new FriendsAdapter(allFriends);
					at_friends_list.setAdapter(tencentFriendsAdapter);
					progressDialog.dismiss();
				}
				break;
			default:
				progressDialog.dismiss();
				break;
			}

		}
	};

	@Override
	public void onBackPressed() {
		// Backing out returns the untouched incoming list, so picks made here are dropped even
		// though the result code is RESULT_OK.
		setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(
				BACK_USRERS, friends));
		finish();
	};

	@Override
	protected void onDestroy() {
		TCUtil.hideSoftKeyBroad(this, this.at_friends_input);
		// Each adapter that was created has its profile image loader stopped before the screen
		// goes away.
		if (this.sinaFriendsAdapter != null) {
			this.sinaFriendsAdapter.stop();
		}
		if (this.tencentFriendsAdapter != null) {
			this.tencentFriendsAdapter.stop();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-applying the current tab refreshes its bind state, for example after returning from
		// the bind screen.
		if (this.sinaOrTencent) {
			setTab("SINA");
		} else {
			setTab("TENCENT");
		}
	}

	/**
	 * True while the Sina tab is shown, false for Tencent. Every listener reads it to choose the
	 * adapter.
	 */
	private boolean sinaOrTencent;

	/**
	 * Switches the tab styling and content. Friends are fetched only while that tab's adapter is
	 * null and no fetch is on its way (the progress dialog shows until its reply), so each
	 * account's list loads once.
	 */
	private void setTab(String type) {
		if ("SINA".equals(type)) {
			this.sinaOrTencent = true;
			at_friends_button_sina
					.setBackgroundResource(R.drawable.at_friends_button_down);
			at_friends_button_sina.setTextColor(Color.WHITE);
			at_friends_button_sina.setShadowLayer(1, 0, 1, Color.BLACK);

			at_friends_button_tencent
					.setBackgroundResource(R.drawable.at_friends_button_normal_right);
			at_friends_button_tencent.setTextColor(tabBtnColor);
			at_friends_button_tencent.setShadowLayer(1, 0, 1, Color.WHITE);

			if (SinaWeibo.isAuthorised()) {
				at_friends_list.setVisibility(View.VISIBLE);
				at_friends_no_bind.setVisibility(View.GONE);
				// A null adapter here leaves the list empty until the fetch reply installs one.
				at_friends_list.setAdapter(sinaFriendsAdapter);
				if (sinaFriendsAdapter == null && !this.progressDialog.isShowing()) {
					this.progressDialog.show();
					SinaWeibo.getAllFriends(weiboStatusListener);
				}
			} else {
				at_friends_list.setVisibility(View.GONE);
				at_friends_no_bind_tip.setText(getString(
						R.string.no_XXweibo_bind, getString(R.string.sina_weibo)));
				at_friends_no_bind.setVisibility(View.VISIBLE);
			}

		} else if ("TENCENT".equals(type)) {
			this.sinaOrTencent = false;
			at_friends_button_sina
					.setBackgroundResource(R.drawable.at_friends_button_normal_left);
			at_friends_button_sina.setTextColor(tabBtnColor);
			at_friends_button_sina.setShadowLayer(1, 0, 1, Color.WHITE);

			at_friends_button_tencent
					.setBackgroundResource(R.drawable.at_friends_button_down);
			at_friends_button_tencent.setTextColor(Color.WHITE);
			at_friends_button_tencent.setShadowLayer(1, 0, 1, Color.BLACK);
			if (TencentWeibo.isAuthorised()) {
				at_friends_list.setVisibility(View.VISIBLE);
				at_friends_no_bind.setVisibility(View.GONE);
				at_friends_list.setAdapter(tencentFriendsAdapter);
				if (tencentFriendsAdapter == null && !this.progressDialog.isShowing()) {
					this.progressDialog.show();
					TencentWeibo.getAllFriends(weiboStatusListener);
				}
			} else {
				at_friends_list.setVisibility(View.GONE);
				at_friends_no_bind_tip.setText(getString(
						R.string.no_XXweibo_bind,
						getString(R.string.tencent_weibo)));
				at_friends_no_bind.setVisibility(View.VISIBLE);
			}

		}
		// Setting the same text again fires afterTextChanged, which refilters and recomputes the
		// no-match panel for the newly shown tab. The cursor then moves back to the end.
		at_friends_input.setText(at_friends_input.getEditableText());
		at_friends_input.setSelection(at_friends_input.getEditableText()
				.length());
	}

	/**
	 * Linear scan of tempFriends by equals. It runs for every drawn row and on each click.
	 */
	private boolean isChecked(User user) {
		boolean isChecked = false;
		for (User friend : tempFriends) {
			if (friend.equals(user)) {
				isChecked = true;
				break;
			}
		}
		return isChecked;
	}

	/**
	 * Adapter over one account's friends. allUsers holds the full list and filterUsers the rows
	 * matching the search text, while a ProfileImageGetter triggers redraws as avatars become
	 * ready.
	 */
	private class FriendsAdapter extends BaseAdapter {

		private ArrayList<User> allUsers;

		private ProfileImageGetter profileImageGetter;

		/**
		 * Read directly by the activity for click positions, scrolling and the no-match check.
		 */
		ArrayList<User> filterUsers;

		public FriendsAdapter(ArrayList<User> users) {
			this.allUsers = users;
			if (allUsers != null) {
				this.profileImageGetter = new ProfileImageGetter(users,
						new ProfileImageGetter.OnProfileImageDoneListner() {
							@Override
							public void OnProfileImageDone(String uid,
									String type) {
								// Each finished avatar redraws the whole list, so getView picks up
								// the new path.
								FriendsAdapter.this.notifyDataSetChanged();
							}
						});
			}
			filterUsers = new ArrayList<User>();
			filterUsers.addAll(users);
		}

		/**
		 * Case-insensitive substring match on screen_name, and an empty filter keeps everyone.
		 * Example: filter "ab" keeps "xAbc" but not "Ba". Matches are gathered in a new list and
		 * copied into filterUsers, so the same list object stays shared with the activity.
		 */
		public void setFilter(String filter) {
			ArrayList<User> tempUsers = new ArrayList<User>();
			for (User user : allUsers) {
				if (user.screen_name.toLowerCase().contains(
						filter.toLowerCase())) {
					tempUsers.add(user);
				}
			}
			filterUsers.clear();
			filterUsers.addAll(tempUsers);
			notifyDataSetChanged();
		}

		/**
		 * Scrolls the shared list to the user's row in the filtered list. If the search text hides
		 * that user, nothing moves.
		 */
		public void moveTo(User user) {
			for (int i = 0; i < filterUsers.size(); i++) {
				User filterUser = filterUsers.get(i);
				if (filterUser.equals(user)) {
					at_friends_list.setSelection(i);
					break;
				}
			}
		}

		public void stop() {
			if (this.profileImageGetter != null) {
				this.profileImageGetter.stop();
			}
		}

		@Override
		public int getCount() {
			return filterUsers == null ? 0 : filterUsers.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.friends_item,
						null);
				viewHolder = new ViewHolder();
				viewHolder.friends_item_icon = (ImageView) convertView
						.findViewById(R.id.friends_item_icon);
				viewHolder.friends_item_name = (TextView) convertView
						.findViewById(R.id.friends_item_name);
				viewHolder.friends_item_name.getPaint().setFakeBoldText(true);
				viewHolder.friends_item_checked = (ImageView) convertView
						.findViewById(R.id.friends_item_checked);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			String path = this.profileImageGetter
					.getProfilePath(filterUsers.get(position));
			if (path == null) {
				viewHolder.friends_item_icon.setBackgroundResource(R.drawable.no_friend);
			} else {
				viewHolder.friends_item_icon
						.setBackgroundDrawable(new BitmapDrawable(path));
			}

			viewHolder.friends_item_name
					.setText(filterUsers.get(position).screen_name);

			viewHolder.friends_item_checked
					.setVisibility(isChecked(filterUsers.get(position)) ? View.VISIBLE
							: View.GONE);
			return convertView;
		}

		private class ViewHolder {
			ImageView friends_item_icon;
			TextView friends_item_name;
			ImageView friends_item_checked;
		}
	}

	@Override
	protected void initActionBar() {
		// The cross discards picks through onBackPressed, and the tick returns tempFriends. Both
		// finish with RESULT_OK.
		setLeftAction(R.drawable.ys_action_bar_cross,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				}, -7, -7, null);
		setRightAction(R.drawable.ys_action_bar_sure,
				R.drawable.ys_action_bar_blue_bt_bg, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setResult(RESULT_OK, new Intent()
								.putParcelableArrayListExtra(BACK_USRERS,
										tempFriends));
						finish();
					}
				}, -7, -7, null);
	}

}
