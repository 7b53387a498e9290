/*
 * Builds a vertical list of rounded-corner rows from the more_array string resource, and routes
 * taps on those rows to About, Feedback or a share dialog. Each array entry's text before the
 * first colon picks both a drawable and a title from ysApplication.ys_type_name_map. Each row is
 * tagged "icon:title", and onClick splits that tag to choose the target screen. The "recommend"
 * row shows a managed dialog built in onCreateDialog and stored in recommendDialog. Its listener
 * reads a numeric tag 0–5 to choose email, SMS, a weibo edit screen or WeiXin sharing, then
 * dismisses that stored dialog.
 */
package com.tc.yuanshi.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tc.TCUtil;
import com.tc.yuanshi.YSMainActivity;
import com.tc.yuanshi.YSUtil;
import com.tc.yuanshi.km.R;

import java.io.File;

public class MoreActivity extends YSMainActivity implements OnClickListener {
    private static final String TAG = MoreActivity.class.getSimpleName();

    /**
     * Thumbnail for WeiXin shares: it is read into bytes on every share, and its root is
     * YSUtil.YS_ROOT rather than the application root path used for cover.jpg.
     */
    private static final String ICON = YSUtil.YS_ROOT + "commonres/guides/icon2.png";

    /**
     * The same constant must be passed to showDialog and matched in onCreateDialog, or the share
     * dialog falls through to super.
     */
    private static final int MULTI_CHOICE_DIALOG_ID = 10000;

    private LinearLayout parent_conainer;

    /**
     * Only the text before the first ':' of each entry is used; an entry with no colon is used
     * whole.
     */
    private String[] more_array;

    /**
     * Assigned only in onCreateDialog; the share listener dismisses it after every branch.
     */
    private Dialog recommendDialog;

    /**
     * Passed to TCUtil.getRecommendDialog; every clicked view must carry a String tag holding an
     * integer.
     */
    private OnClickListener recommendOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Subject and content are built on every click, even for the weibo cases that do not
            // use them.
            String subject = String
                    .format(MoreActivity.this.getString(R.string.email_title),
                            MoreActivity.this.getString(R.string.share_name));
            String content = String.format(
                    MoreActivity.this.getString(R.string.email_format),
                    MoreActivity.this.getString(R.string.share_name),
                    MoreActivity.this.getString(R.string.app_url));
            // A non-numeric tag throws NumberFormatException and a non-String tag throws
            // ClassCastException; for example, tag "3" goes to the tencent branch.
            int type = Integer.parseInt((String) v.getTag());
            switch (type) {
                case 0:
                    // send email
                    String file_path = ysApplication.getYSRootPath()
                            + "commonres/guides/cover.jpg";
                    TCUtil.sendEmail(MoreActivity.this, subject, content,
                            file_path);
                    break;
                case 1:// send sms
                    TCUtil.sendSMS(MoreActivity.this, subject, content);
                    break;
                case 2:// share2sina
                    startWeiboEditActivity("sina");
                    break;
                case 3:// share2tencent
                    startWeiboEditActivity("tencent");
                    break;
                case 4:// share2weixin
                    // When the check fails nothing is shared, but the dialog is still dismissed
                    // below.
                    if (ysApplication.weiXin.isWeiXinInstalledOrSupport(
                            getApplicationContext(), true)) {
                        ysApplication.weiXin.shareWebpage2WeiXin(subject,
                                content, TCUtil.file2Bytes(ICON),
                                getString(R.string.app_url), true);
                    }
                    break;
                // Same share call as case 4, apart from a different support check and a false
                // final flag.
                case 5:// share2weixin timeline
                    if (ysApplication.weiXin.isTimeLineSupport(
                            getApplicationContext(), true)) {
                        ysApplication.weiXin
                                .shareWebpage2WeiXin(subject, content,
                                        TCUtil.file2Bytes(ICON),
                                        getString(R.string.app_url), false);
                    }
                    break;
                default:
                    break;
            }
            // Runs after every case, including default, so an unknown type still closes the
            // dialog.
            recommendDialog.dismiss();
        }
    };

    /**
     * Both known types put identical content; any other type value reaches WeiboActivity with only
     * the type and image_path extras.
     */
    private void startWeiboEditActivity(String type) {
        Intent intent = new Intent(MoreActivity.this, WeiboActivity.class);
        String file_path = ysApplication.getYSRootPath()
                + "commonres/guides/cover.jpg";
        if (type.equals("sina")) {
            intent.putExtra("content", String.format(
                    getString(R.string.email_format),
                    getString(R.string.share_name),
                    getString(R.string.app_url)));
        } else if (type.equals("tencent")) {
            intent.putExtra("content", String.format(
                    getString(R.string.email_format),
                    getString(R.string.share_name),
                    getString(R.string.app_url)));
        }
        intent.putExtra("type", type);
        intent.putExtra("image_path", file_path);
        MoreActivity.this.startActivity(intent);
    }

    /**
     * The MIME type starts as text/plain and switches to image/png with an attached stream only
     * when the file is non-null and exists on disk.
     */
    private void sendEMail(File image_file, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        if (image_file != null && image_file.exists()) {
            intent.putExtra(Intent.EXTRA_STREAM,
                    Uri.fromFile(image_file));
            intent.setType("image/png");
        }
        MoreActivity.this.startActivity(intent);
    }

    /********************************************************************
     * dialog handle
     *********************************************************************/

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Android calls this only the first time a given id is shown and reuses the returned
        // dialog afterwards, so recommendDialog keeps the first instance.
        switch (id) {
            case MULTI_CHOICE_DIALOG_ID:
                recommendDialog = TCUtil.getRecommendDialog(this,
                        recommendOnClickListener);
                return recommendDialog;
        }
        return super.onCreateDialog(id, args);
    }

    /********************************************************************
     * Activity life cycle methods
     *********************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The array length decides which rows get top, center or bottom backgrounds and where
        // dividers go.
        more_array = getResources().getStringArray(R.array.more_array);
        setContentView(R.layout.more_activity);

        parent_conainer = (LinearLayout) this.findViewById(R.id.parent_conainer);

        LayoutInflater li = this.getLayoutInflater();
        String defPackage = this.getPackageName();

        for (int i = 0; i < more_array.length; i++) {
            RelativeLayout more_item = (RelativeLayout)li.inflate(R.layout.ys_corner_items_item, null);
            // Row height is 50 density-independent units scaled to pixels; for example, a density
            // of 1.5 gives 75 px.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int)(50 * ysApplication.density));
            more_item.setPadding(2, 2, 2, 2);
            params.leftMargin = 2;
            params.rightMargin = 2;

            // The first row gets the top background and margin, and the last row gets the bottom
            // ones. With a single entry, i == 0 wins, so that row gets no bottom background or
            // bottom margin.
            if (i == 0) {
                params.topMargin = 2;
                more_item.setBackgroundResource(R.drawable.bg_corners_top);
            } else if (i == more_array.length - 1) {
                more_item.setBackgroundResource(R.drawable.bg_corners_bottom);
                params.bottomMargin = 2;
            } else {
                more_item.setBackgroundResource(R.drawable.bg_corners_center);
            }
            more_item.setLayoutParams(params);

            String icon_tag = more_array[i].split(":")[0];
            ImageView icon = (ImageView) more_item.findViewById(R.id.icon_image);
            TextView title = (TextView) more_item.findViewById(R.id.title);

            // getIdentifier returns 0 when no drawable has that name.
            int resId = this.getResources().getIdentifier(icon_tag, "drawable", defPackage);
            icon.setImageResource(resId);
            // If the map lacks the key this is null, and the tag set below becomes "icon:null".
            String title_text = ysApplication.ys_type_name_map.get(icon_tag);
            title.setText(title_text);
            parent_conainer.addView(more_item);

            // Dividers go between rows only; their 2 px height is not scaled by density.
            if (i != more_array.length - 1) {
                View divider_line = li.inflate(R.layout.h_divider_line, null);
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 2);
                params.leftMargin = 2;
                params.rightMargin = 2;
                divider_line.setLayoutParams(params);
                parent_conainer.addView(divider_line);
            }

            more_item.setOnClickListener(this);
            // Parsed back in onClick; a title containing ':' is cut at its first colon there.
            more_item.setTag(icon_tag + ":" + title_text);
        }
    }

    @Override
    public void onClick(View v) {
        // Tags set in onCreate always contain a colon, so sa[1] exists for rows built there.
        String more_tag = (String) v.getTag();
        if (!TextUtils.isEmpty(more_tag)) {
            String[] sa = more_tag.split(":");
            String icon_tag = sa[0];
            String title_tag = sa[1];
            if ("about".equals(icon_tag)) {
                Intent intent = new Intent(this, AboutActivity.class);
                intent.putExtra("title", title_tag);
                startActivity(intent);
            } else if ("feedback".equals(icon_tag)) {
                Intent intent = new Intent(this, FeedbackActivity.class);
                intent.putExtra("title", title_tag);
                startActivity(intent);
            } else if ("recommend".equals(icon_tag)) {
                // Null args; the dialog comes from onCreateDialog via MULTI_CHOICE_DIALOG_ID.
                showDialog(MULTI_CHOICE_DIALOG_ID, null);
            } else {
                Log.e(TAG, "XXXXXXXX TAG Error!!!" + icon_tag);
            }
        } else {
            Log.e(TAG, "XXXXXXXX TAG Error!!!");
        }
    }

    @Override
    protected void onCityServiceBind() {
        // do nothing here
    }

    @Override
    protected void onCityDataChanged() {
        // do nothing here
    }

    @Override
    protected void initActionBar() {

        // The right-hand action bar button opens SettingActivity, passing the localized setting
        // string as its title.
        setRightAction(R.drawable.ys_action_bar_setting, NO_RES_ID, new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MoreActivity.this, SettingActivity.class);
                intent.putExtra("title", getString(R.string.setting));
                startActivity(intent);
            }
        }, NO_RES_ID, NO_RES_ID, null);
    }
}
