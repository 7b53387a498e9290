package com.tc.yuanshi.activity;

import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.tc.yuanshi.MyWebViewClient;
import com.tc.yuanshi.YSBaseActivity;
import com.tc.yuanshi.km.R;

public class HtmlActivity extends YSBaseActivity {

    public static final String KEY_URL = "url";

    private static final String TAG = HtmlActivity.class.getSimpleName();

    private WebView webView;

    private MyWebViewClient myWebViewClient;
    
    private String url;
    
    /**
     * Set when the screen is left, so progress callbacks during teardown no longer show the
     * dialog.
     */
    boolean backPressed;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        url = getIntent().getStringExtra(KEY_URL);
        
        if (!url.contains("://")) {
			url = toFileScheme(url);
		}
        
        setContentView(R.layout.html_activity);
        
        webView = (WebView) findViewById(R.id.webview);
        
        webView.getSettings().setJavaScriptEnabled(true);
        
        if (myWebViewClient == null) {
            myWebViewClient = new MyWebViewClient(this);
        }
        webView.setWebViewClient(myWebViewClient);
        webView.setWebChromeClient(chromeClient);
    }
    
    final WebChromeClient chromeClient = new WebChromeClient(){

    	@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// local did not need progress dialog
			if (!(url.startsWith("file://") || backPressed)) {
				if (newProgress < 50) {
					showProgress();
				} else {
					dismissProgress();
				}
			}
		}

    };

    @Override
    protected void onResume() {
      super.onResume();
      handler.post(loadUrlRunnable);
    }

    @Override
    protected void onPause() {
      super.onPause();
      handler.removeCallbacks(loadUrlRunnable);
    }

    @Override
    protected void onDestroy() {
      super.onDestroy();
      handler.removeCallbacks(loadUrlRunnable);
    }
    
    private final Runnable loadUrlRunnable = new Runnable() {
    	public void run() {
    		webView.loadUrl(url);
    	}
    };

    private final Handler handler = new Handler();

    @Override
	public void onBackPressed() {
		// Moves back in the web history while there is any. Only when there is none does the
		// screen close.
		if(webView.canGoBack()) {
			webView.goBack();
		}else {
			backPressed = true;
            super.onBackPressed();
		}
	}
    
    @Override
    protected void initActionBar() {

    }
    
    public String toFileScheme(String path)
    {
        return "file://" + path;
    }
}
