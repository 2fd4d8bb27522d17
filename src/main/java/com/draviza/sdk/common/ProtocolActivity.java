/*
 * Decides at creation between two modes and sets up WebViews, a title and a start button to match.
 * In view mode it shows the one document passed as the intent's data URL. In accept mode it loads
 * two documents whose URLs come from string resources. The orientation at creation picks the
 * layout and, for a landscape view, a smaller text zoom. In accept mode both check-box listeners
 * call updateStartButton, the only place that re-enables the button. onClick makes two preference
 * calls and finishes. Back presses are swallowed, so in this class the start button is the only
 * path to finish().
 */
package com.draviza.sdk.common;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.draviza.sdk.R;
import com.draviza.sdk.util.AppResourceHelper;
import com.draviza.sdk.util.SdkPreferences;

/**
 * Shows the protocol documents in WebViews in one of two modes. With a URL in the intent it shows
 * just that page, and the start button is usable at once. Otherwise it shows two documents and the
 * start button waits for both check boxes. The start button clears the protocol-dialog user
 * preference, records that the first consent was given and closes the screen.
 */
public class ProtocolActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Percent text scale for the WebViews: 250 by default, and lowered to 150 only for a landscape
     * view-mode screen, before any WebView reads it.
     */
    int textZoom = 250;
    View layoutProtocol;
    /**
     * firstCheckBox and firstWebView are assigned only in the two-document branch and stay null in
     * view mode. Nothing reads them there, because only that branch installs the listeners that
     * call updateStartButton.
     */
    CheckBox firstCheckBox;
    CheckBox secondCheckBox;
    WebView firstWebView;
    WebView secondWebView;
    Button startButton;
    TextView titleText;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // getDataString gives null when the intent carries no data URI; both null and an empty
        // string select the two-document mode.
        String strUrl = intent.getDataString();
        boolean isView = false;

        // A URL in the intent means a single document is only being viewed
        if (strUrl != null && strUrl.length() > 0) {
            isView = true;
        }
        // Orientation is read only here, so the layout and zoom follow the orientation at
        // creation. Example: a landscape view of the privacy URL gets the landscape layout and
        // zoom 150, while a landscape two-document screen keeps 250.
        int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.mapi_view_protocol_landscape_layout);
            if (isView) {
                textZoom = 150;
            }
        } else {
            setContentView(R.layout.mapi_view_protocol_portrait_layout);
        }

        // Each URL is looked up by resource name through AppResourceHelper. kr_protocol and
        // kr_privacy are loaded in the two-document mode; in view mode kr_policy and kr_privacy
        // only steer the title.
        String  kr_protocol =getString(AppResourceHelper.getStringId(getApplicationContext(), "bbg_kr_protocol_url"));
        String  kr_privacy =getString(AppResourceHelper.getStringId(getApplicationContext(), "bbg_kr_privacy_url"));
        String  kr_policy =getString(AppResourceHelper.getStringId(getApplicationContext(), "bbg_kr_policy_url"));

        layoutProtocol = findViewById(R.id.protocol_layout1);

        secondCheckBox = findViewById(R.id.protocol_check2);
        startButton = findViewById(R.id.protocol_start_btn);
        // Registering a click listener makes a View clickable, so the two-document branch must
        // call setClickable(false) after this line, as it does below.
        startButton.setOnClickListener(this);
        titleText = findViewById(R.id.protocol_title2);

        secondWebView = findViewById(R.id.protocol_webview2);
        // Colour 0 is fully transparent, so whatever lies behind the WebView shows through the
        // page background.
        secondWebView.setBackgroundColor(0);
        WebSettings secondWebSettings = secondWebView.getSettings();
        secondWebSettings.setDefaultTextEncodingName("utf-8");// 设置编码格式
        secondWebSettings.setJavaScriptEnabled(true);
        secondWebSettings.setSupportZoom(true);
        secondWebSettings.setTextZoom(textZoom);
        secondWebSettings.setBuiltInZoomControls(false);
        secondWebSettings.setUseWideViewPort(true);
        secondWebSettings.setLoadsImagesAutomatically(true);// 自动加载图片
        secondWebSettings.setLoadWithOverviewMode(true);
        // With automatic image loading on, this block is what defers network images.
        // onPageFinished lifts it on the same settings object.
        secondWebSettings.setBlockNetworkImage(true);// 先不加载图片
        secondWebSettings.setDomStorageEnabled(true);
        secondWebSettings.setDatabaseEnabled(true);

        secondWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        secondWebView.setVerticalScrollBarEnabled(false);
        secondWebView.setVerticalScrollbarOverlay(false);
        secondWebView.setHorizontalScrollBarEnabled(false);
        secondWebView.setHorizontalScrollbarOverlay(false);

        // Both client overrides pass every callback to super except onPageFinished, which is the
        // only one that changes behaviour.
        secondWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);
            }
        });
        secondWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView webView, String s) {
                super.onLoadResource(webView, s);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The page's images load once its text is shown.
                view.getSettings().setBlockNetworkImage(false);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        // View mode hides the protocol_layout1 region and the second check box. It styles the
        // button as active and clickable at once, because nothing needs to be accepted.
        if (isView) {
            layoutProtocol.setVisibility(View.GONE);
            startButton.setBackgroundResource(R.drawable.bbg_dialog_btn_press_bg);
            startButton.setText(getString(R.string.bbg_text_protocol_dialog_agree));
            startButton.setClickable(true);
            secondCheckBox.setVisibility(View.GONE);

            // The title follows exact string equality with the resource URLs. The policy URL gets
            // the policy title and the privacy URL gets the privacy title. Anything else,
            // including the protocol URL itself or a URL that differs only by a trailing slash,
            // gets the general protocol title.
            if (strUrl.equals(kr_policy)) {
                titleText.setText(getString(R.string.bbg_text_protocol_dialog_policy));
            } else if (strUrl.equals(kr_privacy)) {
                titleText.setText(getString(R.string.bbg_text_protocol_dialog_privacy));
            } else {
                titleText.setText(getString(R.string.bbg_title_protocol));
            }

            secondWebSettings.setTextZoom(textZoom);
            // Only the second WebView is configured in this mode, so the single document is loaded
            // into it.
            secondWebView.loadUrl(strUrl);
        } else {
            // The start button stays disabled until both boxes are checked
            startButton.setClickable(false);

            // Each listener re-checks both boxes instead of using its own flag b, so unchecking
            // either box disables the button again.
            firstCheckBox = findViewById(R.id.protocol_check1);
            firstCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    updateStartButton();
                }
            });

            secondCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    updateStartButton();
                }
            });

            // This WebView gets the same settings and clients as the second one, but it is looked
            // up and set up only in this branch.
            firstWebView = findViewById(R.id.protocol_webview1);
            firstWebView.setBackgroundColor(0);
            WebSettings firstWebSettings = firstWebView.getSettings();
            firstWebSettings.setDefaultTextEncodingName("utf-8");// 설정 인코딩 형식
            firstWebSettings.setJavaScriptEnabled(true);
            firstWebSettings.setSupportZoom(true);
            firstWebSettings.setTextZoom(textZoom);
            firstWebSettings.setBuiltInZoomControls(false);
            firstWebSettings.setUseWideViewPort(true);
            firstWebSettings.setLoadsImagesAutomatically(true);// 그림 자동로드
            firstWebSettings.setLoadWithOverviewMode(true);
            firstWebSettings.setBlockNetworkImage(true);// 우선 이미지를 로드하지 않음
            firstWebSettings.setDomStorageEnabled(true);
            firstWebSettings.setDatabaseEnabled(true);

            firstWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            firstWebView.setVerticalScrollBarEnabled(false);
            firstWebView.setVerticalScrollbarOverlay(false);
            firstWebView.setHorizontalScrollBarEnabled(false);
            firstWebView.setHorizontalScrollbarOverlay(false);

            firstWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                }

                @Override
                public void onProgressChanged(WebView webView, int newProgress) {
                    super.onProgressChanged(webView, newProgress);
                }
            });
            firstWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onLoadResource(WebView webView, String s) {
                    super.onLoadResource(webView, s);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // The page's images load once its text is shown.
                    view.getSettings().setBlockNetworkImage(false);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            });

            // The two pages load independently. The button state depends only on the check boxes,
            // never on either page finishing.
            firstWebView.loadUrl(kr_protocol);

            secondWebSettings.setTextZoom(textZoom);
            secondWebView.loadUrl(kr_privacy);
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigation is ignored on this screen
    }

    @Override
    public void onClick(View view) {
        // In two-document mode a tap reaches here only after updateStartButton has made the button
        // clickable, meaning both boxes are checked. In view mode the first tap is enough. Both
        // preference calls complete before finish() closes the activity.
        if (view.getId() == R.id.protocol_start_btn) {
            SdkPreferences.removeProtocolDialogUser(getApplicationContext());
            SdkPreferences.markFirstProtocolDialogShown(getApplicationContext());

            finish();
        }
    }

    /**
     * Runs on every check change of either box. Example: checking only the first box keeps the
     * normal background and an unclickable button. Then checking the second switches to the
     * pressed background and enables taps, and unchecking either reverts both.
     */
    private void updateStartButton() {
        if (firstCheckBox.isChecked() && secondCheckBox.isChecked()) {
            startButton.setBackground(getResources().getDrawable(R.drawable.bbg_dialog_btn_press_bg));
            startButton.setClickable(true);
        } else {
            startButton.setBackground(getResources().getDrawable(R.drawable.bbg_dialog_btn_normal_bg));
            startButton.setClickable(false);
        }
    }
}
