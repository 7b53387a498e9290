/*
 * Edits a record's text, showing how many of 140 characters remain, with a dialog for inserting
 * emoticons. Initial text comes from the "RECORD_CONTENT" extra. Emoticon codes are kept as plain
 * text and re-rendered as images through TCUtil.txtToImg each time one is inserted. The confirm
 * button returns the text under the same key with result code 0. The cross button goes back
 * without setting a result.
 */
package com.tc.yuanshi.record;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tc.TCUtil;
import com.tc.yuanshi.YSBaseActivity;
import com.tc.yuanshi.km.R;

public class RecordEditActivity extends YSBaseActivity implements View.OnClickListener
{
	private TextView record_edit_bottom_count;
	private EditText record_edit_content;

	/**
	 * Id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int SHOW_EXPRESS_DIALOG = 7;
	private Dialog expressDialog;
	private String[] imageSpans;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_edit);

		imageSpans = getResources().getStringArray(R.array.tt_image_spans);

		record_edit_bottom_count = (TextView) findViewById(R.id.record_edit_bottom_count);
		record_edit_content = (EditText) findViewById(R.id.record_edit_content);

		record_edit_content.addTextChangedListener(new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void afterTextChanged(Editable s)
			{
				// Remaining count; for example, 150 characters gives 140 - 150 = -10, which is
				// shown in red.
				int txtCount = 140 - s.length();
				if (txtCount >= 0)
				{
					record_edit_bottom_count.setTextColor(Color.parseColor("#A49F95"));
				}
				else
				{
					record_edit_bottom_count.setTextColor(Color.RED);
				}
				record_edit_bottom_count.setText(String.valueOf(txtCount));

			}
		});

		String recordContent = getIntent().getStringExtra("RECORD_CONTENT");
		// Without the extra, the editor starts empty.
		if (recordContent != null)
		{
			record_edit_content.setText(TCUtil.txtToImg(this, 0.6f, imageSpans, recordContent));
		}

		findViewById(R.id.record_edit_bottom_express).setOnClickListener(this);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == SHOW_EXPRESS_DIALOG)
		{
			// Built once and cached, so later showDialog calls reuse the same picker.
			if (expressDialog == null)
			{
				expressDialog = new Dialog(this, R.style.tt_dialog);
				expressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					public void onDismiss(DialogInterface dialog)
					{
						// Reopens the soft keyboard on the text field whenever the picker closes,
						// whether from a pick or a touch outside.
						TCUtil.showSoftKeyBroad(RecordEditActivity.this, record_edit_content);
					}
				});
				View v = getLayoutInflater().inflate(R.layout.tt_expression_image_layout, null);
				LinearLayout expressionImageLayout = (LinearLayout) v.findViewById(R.id.tt_expression_image_layout);
				// Runs to length - 1, so the last tt_image_spans entry gets no button. Button i
				// shows drawable tt_expression_(i+1), so i = 0 pairs tt_expression_1 with
				// imageSpans[0].
				for (int i = 0; i < imageSpans.length - 1; i++)
				{
					ImageView imageView = new ImageView(getApplicationContext());
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.leftMargin = 5;
					layoutParams.rightMargin = 5;
					layoutParams.topMargin = 5;
					layoutParams.bottomMargin = 5;
					imageView.setLayoutParams(layoutParams);
					String drawableName = "tt_expression_" + (i + 1);
					// getIdentifier returns 0 when no such drawable exists, and getDrawable then
					// throws Resources.NotFoundException.
					int drawableResId = getResources().getIdentifier(drawableName, "drawable", getPackageName());
					Drawable drawable = getResources().getDrawable(drawableResId);
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
					// The tag is "imageSpans" plus the entry's text before its first colon; for
					// example, an entry "X:Y" gives the tag "imageSpansX". onClick uses this
					// prefix to recognise emoticon buttons.
					imageView.setTag("imageSpans" + imageSpans[i].split(":")[0]);
					imageView.setOnClickListener(this);
					imageView.setImageResource(drawableResId);
					expressionImageLayout.addView(imageView);
				}
				expressDialog.setContentView(v);
				expressDialog.setCanceledOnTouchOutside(true);
				WindowManager.LayoutParams lp = expressDialog.getWindow().getAttributes();
				// Sizes the picker window to the screen dimensions stored on the application
				// object.
				lp.width = ysApplication.screen_width;
				lp.height = ysApplication.screen_height;
				expressDialog.getWindow().setAttributes(lp);
				expressDialog.onWindowAttributesChanged(lp);
			}
			return expressDialog;
		}
		else
		{
			return super.onCreateDialog(id);
		}
	}

	public void onClick(View v)
	{
		if (v.getId() == R.id.record_edit_bottom_express)
		{
			showDialog(SHOW_EXPRESS_DIALOG);
		}
		else
		{
			// The only views in this screen with a tag starting with the prefix are the emoticon
			// buttons, so other clicks are ignored.
			String tag = (String) v.getTag();
			if (tag != null && tag.startsWith("imageSpans"))
			{
				// Removing the prefix leaves the emoticon code, which is always appended at the
				// end of the text, not at the cursor.
				record_edit_content.append(tag.replaceAll("imageSpans", ""));
				String text = record_edit_content.getText().toString();
				// The whole text is re-rendered so earlier codes stay shown as images, and the
				// cursor is moved to the end.
				SpannableString spannableText = TCUtil.txtToImg(this, 0.6f, imageSpans, text);
				record_edit_content.setText(spannableText);
				record_edit_content.setSelection(spannableText.length());
				expressDialog.dismiss();
			}
		}
	}

	@Override
	protected void initActionBar()
	{
		// Goes back through onBackPressed with no setResult, so the caller gets no edited text.
		setLeftAction(R.drawable.ys_action_bar_cross, new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onBackPressed();
			}
		}, -7, -7, null);
		setRightAction(R.drawable.ys_action_bar_sure, R.drawable.ys_action_bar_blue_bt_bg, new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// toString() drops the image spans, so the caller receives emoticons as their text
				// codes, the same form this screen accepts.
				setResult(0, new Intent().putExtra("RECORD_CONTENT", record_edit_content.getText().toString()));
				finish();
			}
		}, -7, -7, null);
	}

}
