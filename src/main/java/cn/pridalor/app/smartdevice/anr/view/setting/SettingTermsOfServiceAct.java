/*
 * Shows the terms of service from an HTML page bundled in the app's assets inside a WebView, with
 * a loading dialog that stays up until the page finishes. The WebView's timers are paused and
 * resumed with the activity's own pause and resume, and the view is hidden and destroyed when the
 * activity is destroyed.
 */
package cn.pridalor.app.smartdevice.anr.view.setting;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.view.BaseAct;

/**
 * 设置::服务条款部分
 */
public class SettingTermsOfServiceAct extends BaseAct {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_termsofserver_act);
        ((AppCompatTextView)findViewById(R.id.title)).setText(R.string.setting_termsOfService_title);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The visible title comes from the separate title TextView, so the toolbar's own title is
        // blanked.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        WebView wv = (WebView) findViewById(R.id.webview);
        WebSettings ws = wv.getSettings();
        ws.setDomStorageEnabled(true);
        // LOAD_CACHE_ONLY serves content from the cache without going to the network.
        ws.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
        // setPluginState is only applied below API 18, where the setting still has an effect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            ws.setPluginState(WebSettings.PluginState.ON);
        }

        wv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning true consumes the long press, so the WebView's default long-press
                // handling, such as text selection, does not start.
                return true;
            }
        });

        // The client must be set before loadUrl, because onPageFinished is what dismisses the
        // working dialog.
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                hideWorkingDlg();
            }
        });

        // Shown before loading starts; it is only hidden by onPageFinished.
        showWorkingDlg(R.string.cmn_workingDlg_loading);
        wv.loadUrl("file:///android_asset/www/TermsOfService.html");
    }

    @Override
    protected void onPause() {
        super.onPause();
        WebView wv = (WebView) findViewById(R.id.webview);
        // pauseTimers is global to every WebView in the process, not just this one, so it is
        // paired with resumeTimers in onResume.
        wv.pauseTimers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        WebView wv = (WebView) findViewById(R.id.webview);
        wv.resumeTimers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WebView wv = (WebView) findViewById(R.id.webview);
        // The view is hidden before destroy(); after destroy() the WebView must not be used again.
        wv.setVisibility(View.GONE);
        wv.destroy();
    }
}
