/*
 * Abstract base screen that links a Sina or Tencent Weibo account, with the provider chosen by the
 * BIND_TYPE intent extra. onCreate clears cookies and sets up the web view. It then either starts
 * Sina single sign-on, when the Sina client is installed, or loads the provider's authorization
 * page. When the web view begins loading the provider's redirect URL, loading stops and the URL
 * goes to that provider's setAuthorizeCode along with one shared status listener. That listener
 * dismisses the progress dialog and calls the subclass's onBindSuccess or doNormalFailed.
 */
package com.tc.weibo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.tc.TCFlurryAgent;
import com.tc.yuanshi.km.R;
import com.weibo.sdk.android.sso.SsoHandler;

/**
 * bind activity
 */
abstract class BindActivity extends Activity
{
    /**
     * Intent extra key; only "SINA" and "TENCENT" are acted on, and any other value loads no page
     * and leaves weiboName null.
     */
    public static final String BIND_TYPE = "BIND_TYPE";

    /**
     * Status codes the listener handles; any other status only dismisses the dialog, without
     * finishing or showing a toast.
     */
    public static final int SUCCESS = 0;
    public static final int FAILED = 1;

    private WeiboStatusListener bindWeiboStatusListener;
    private WebView webView;
    private ProgressDialog progressDialog;
    private String weiboName;
    private SsoHandler ssoHandler;

    @Override
    protected void onStart()
    {
        super.onStart();
        TCFlurryAgent.onStartSession(this, this.getString(R.string.flurry_id));
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        TCFlurryAgent.onEndSession(this);
    }

    @Override
    protected void onDestroy()
    {
        // Assumes onCreate ran, since progressDialog is only created there; this closes a dialog
        // still showing because no status arrived.
        progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.bind_activity);

        // 进度框
        progressDialog = new ProgressDialog(this);
        // 不可取消
        progressDialog.setCancelable(false);

        // 清除Cookie
        CookieSyncManager.createInstance(this);
        // Wiping cookies drops any earlier provider login held by the web view, so the user signs
        // in again.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();

        webView = (WebView) findViewById(R.id.bind_webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // 不保存表单数据
        webSettings.setSaveFormData(false);
        // 不记住密码
        webSettings.setSavePassword(false);

        // 设置微博名称显示
        if ("SINA".equals(this.getIntent().getStringExtra(BIND_TYPE)))
        {
            weiboName = this.getString(R.string.sina_weibo);
        }
        else if ("TENCENT".equals(this.getIntent().getStringExtra(BIND_TYPE)))
        {
            weiboName = this.getString(R.string.tencent_weibo);
        }

        // One listener serves the SSO path and both redirect paths, so every reported outcome is
        // handled here.
        bindWeiboStatusListener = new WeiboStatusListener()
        {
            public void onWeiboStatus(int status, Object statusData)
            {
                setProgressDialog(false);

                switch (status)
                {
                    case SUCCESS:
                        onBindSuccess();
                        break;
                    case FAILED:
                        doNormalFailed();
                        break;
                }
            }
        };

        webView.setWebViewClient(new WebViewClient()
        {
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                // The bind type is read from the intent again on each page start rather than kept
                // in a field.
                if ("SINA".equals(BindActivity.this.getIntent().getStringExtra(BIND_TYPE)))
                {
                    if (SinaWeibo.isRedirectUrl(url))
                    {
                        // The dialog is not cancelable and stays up until the listener reports a
                        // status, which dismisses it, or until the screen is destroyed.
                        setProgressDialog(true);

                        // The full redirect URL is handed over; stopLoading keeps the web view
                        // from opening the redirect target itself.
                        SinaWeibo.setAuthorizeCode(BindActivity.this, url, bindWeiboStatusListener);
                        // 停止加载
                        webView.stopLoading();
                        return;
                    }
                }
                else if ("TENCENT".equals(BindActivity.this.getIntent().getStringExtra(BIND_TYPE)))
                {
                    if (TencentWeibo.isRedirectUrl(url))
                    {
                        setProgressDialog(true);

                        TencentWeibo.setAuthorizeCode(BindActivity.this, url, bindWeiboStatusListener);
                        // 停止加载
                        webView.stopLoading();
                        return;
                    }
                }
                // Any page that is not the redirect, such as the login form, loads normally.
                super.onPageStarted(view, url, favicon);
            }
        });
        if ("SINA".equals(this.getIntent().getStringExtra(BIND_TYPE)))
        {
            // The SSO path loads no page; its result arrives through onActivityResult and
            // ssoHandler.
            if (SinaWeibo.isSinaClientInstalled(this.getApplicationContext()))
            {
                // SSO授权
                ssoHandler = SinaWeibo.doSSO(this, bindWeiboStatusListener);
            }
            else
            {
                // OAuth2.0
                webView.loadUrl(SinaWeibo.getAuthorizeUrl());
            }
        }
        else if ("TENCENT".equals(this.getIntent().getStringExtra(BIND_TYPE)))
        {
            webView.loadUrl(TencentWeibo.getQuickAccessTokenUrl());
        }
    }

    /**
     * Called only after the listener reports SUCCESS, with the dialog already dismissed; the
     * implementation decides how to finish, for example through doNormalSuccess.
     */
    protected abstract void onBindSuccess();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        /** 重要：发起SSO登陆的Activity必须重写onActivityResult */
        if (ssoHandler != null)
        {
            // Forwards the sign-on client's result so the handler can report to the shared
            // listener; ssoHandler stays null outside the Sina SSO path.
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * 设置进度框
     */
    protected void setProgressDialog(boolean showOrDismiss)
    {
        if (showOrDismiss)
        {
            progressDialog.show();
        }
        else
        {
            progressDialog.dismiss();
        }
    }

    /**
     * Toast显示
     */
    private void showToast(boolean isSuccess)
    {
        if (isSuccess)
        {
            // weiboName fills the placeholder in the string resource and is null when the bind
            // type was not recognized.
            Toast.makeText(getApplicationContext(), this.getString(R.string.bind_success, weiboName),
                    Toast.LENGTH_SHORT).show();
        }
        else
        {
            Toast.makeText(getApplicationContext(), this.getString(R.string.bind_failed, weiboName),
                    Toast.LENGTH_SHORT).show();
        }
    }

    protected void doNormalSuccess()
    {
        // RESULT_OK lets the starting screen's onActivityResult tell success from the
        // RESULT_CANCELED set in doNormalFailed.
        setResult(Activity.RESULT_OK);
        showToast(true);
        this.finish();
    }

    protected void doNormalFailed()
    {
        // The listener calls this directly for FAILED, so every failure closes the screen with
        // RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        showToast(false);
        this.finish();
    }
}
