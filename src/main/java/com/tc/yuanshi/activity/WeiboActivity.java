/*
 * Reads type, image_path and content from the launching intent, shows the text for editing and the
 * picture at its own size. The confirm button posts at once when the chosen account is authorised.
 * Otherwise it starts YSBindActivity with BIND_TYPE, and on return from CALL_BIND it posts only if
 * the account is authorised by then. Success shows a toast and closes the screen; failure shows a
 * toast and leaves the text open for another try.
 */
package com.tc.yuanshi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.tc.weibo.SinaWeibo;
import com.tc.weibo.TencentWeibo;
import com.tc.weibo.WeiboStatusListener;
import com.tc.weibo.YSBindActivity;
import com.tc.yuanshi.YSBaseActivity;
import com.tc.yuanshi.YSBitmapUtil;
import com.tc.yuanshi.km.R;

/**
 * Posts the "content" text (editable) and the "image_path" picture as a status of the "type"
 * ("sina" or "tencent") weibo, binding the account first when it is not.
 */
public class WeiboActivity extends YSBaseActivity {
	private static final int CALL_BIND = 1;

	private EditText weibo_activity_content;
	private boolean sina;
	private String imagePath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any type other than "sina", including a missing extra, selects the other account.
		sina = "sina".equals(getIntent().getStringExtra("type"));
		imagePath = getIntent().getStringExtra("image_path");
		title = getString(sina ? R.string.sina_weibo : R.string.tencent_weibo);
		setContentView(R.layout.weibo_activity);

		weibo_activity_content = (EditText) findViewById(R.id.weibo_activity_content);
		weibo_activity_content.setText(getIntent().getStringExtra("content"));
		((ImageView) findViewById(R.id.weibo_activity_pic)).setImageBitmap(YSBitmapUtil.getBitmapFromFile(imagePath, 0, 0));
	}

	@Override
	protected void initActionBar() {
		setLeftJustBack();
		setRightAction(R.drawable.ys_action_bar_sure, R.drawable.ys_action_bar_blue_bt_bg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (sina ? SinaWeibo.isAuthorised() : TencentWeibo.isAuthorised()) {
					post();
				} else {
					startActivityForResult(new Intent(WeiboActivity.this, YSBindActivity.class).putExtra("BIND_TYPE",
							sina ? "SINA" : "TENCENT"), CALL_BIND);
				}
			}
		}, NO_RES_ID, NO_RES_ID, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is not checked; the account's state alone decides, so a bind that was
		// cancelled posts nothing.
		if (requestCode == CALL_BIND && (sina ? SinaWeibo.isAuthorised() : TencentWeibo.isAuthorised())) {
			post();
		}
	}

	private void post() {
		// The progress stays up until the listener answers.
		showProgress();
		WeiboStatusListener listener = new WeiboStatusListener() {
			@Override
			public void onWeiboStatus(int status, Object obj) {
				dismissProgress();
				// Only status 0 counts as success; every other status is treated as a failure.
				if (status == 0) {
					showMyToast(R.drawable.success, getString(R.string.do_success, getString(R.string.share)));
					finish();
				} else {
					showMyToast(R.drawable.fail, getString(R.string.do_failed, getString(R.string.share)));
				}
			}
		};
		if (sina) {
			SinaWeibo.updateStatus(weibo_activity_content.getText().toString(), imagePath, listener);
		} else {
			TencentWeibo.updateStatus(weibo_activity_content.getText().toString(), imagePath, listener);
		}
	}
}
