/*
 * Shows the HTML from the HTML_SRC extra full screen in a WebView with JavaScript enabled, and
 * closes itself when the device is tilted. An accelerometer listener is registered in onResume and
 * removed in onPause, so readings arrive only while the screen is in the foreground. Each reading
 * feeds the y-axis value to matchYZ. The isStartByClick flag, read from IS_START_BY_CLICK, holds
 * back closing until one reading with a small y value has been seen.
 */
package com.tc.yuanshi.activity;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;

public class TaxiCardActivity extends Activity {

	public final static String HTML_SRC = "HTML_SRC";
	public final static String IS_START_BY_CLICK = "IS_START_BY_CLICK";

	private boolean isStartByClick;

	private SensorManager sensorManager;
	private Sensor sensor;
	private SensorEventListener sensorEventListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults to false when the extra is missing, so a tilted reading can close the card at
		// once.
		isStartByClick = getIntent().getBooleanExtra(IS_START_BY_CLICK, false);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		setContentView(webView);

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		sensorEventListener = new SensorEventListener() {

			public void onSensorChanged(SensorEvent event) {
				// values[1] is acceleration along the device's y axis, in m/s².
				matchYZ(event.values[1]);
			}

			// Closes the card when the device is tilted, unless it was just opened by a click
			private void matchYZ(float y) {
				// Past 5 m/s² counts as tilted: held upright, y is about 9.8 and closes the card,
				// while lying flat it is about 0. When the card was started by a click, the first
				// reading at or under 5 clears the flag, and from then on a tilt closes it.
				if (Math.abs(y) > 5) {
					if (!isStartByClick) {
						finish();
					}
				} else {
					if(isStartByClick){
						isStartByClick=false;
					}
				}
			}

			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};

		// A null MIME type lets the WebView treat the string as HTML, and no base URL is given for
		// relative links.
		webView.loadDataWithBaseURL(null, getIntent().getStringExtra(HTML_SRC), null, "UTF-8", null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering in onPause stops readings while the activity is in the background;
		// onResume registers the listener again.
		sensorManager.unregisterListener(sensorEventListener, sensor);
	}
}
