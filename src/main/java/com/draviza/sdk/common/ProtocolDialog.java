/*
 * Shows a web page in a CustomDialog, sized to the screen width minus margins, with a title and a
 * back image that closes it. Its WebView defers network images until the page finishes. show()
 * takes the protocol URL from the SDK config and passes it to showPage. showPage stores each newly
 * built dialog in the one field that dismiss() and the close handlers use. Calling showPage again
 * replaces that reference, so dismiss() then closes only the latest dialog.
 */
package com.draviza.sdk.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.draviza.sdk.R;
import com.draviza.sdk.util.LoadingDialog;
import com.draviza.sdk.util.SdkPreferences;

public class ProtocolDialog {
    private boolean accepted = false;
    private boolean rejected = false;
    private CustomDialog dialog;

    public void show(Activity activity) {
        String url = SdkPreferences.getSdkConfig(activity).getProtocolUrl();
        // Only an empty configured URL is replaced by the fallback address; any other value is
        // passed on as it is.
        if ("".equals(url)) {
            url = "https://publisher.example/service.html";
        }

        showPage(activity, activity.getString(R.string.bbg_title_protocol), url);
    }

    public void showPage(Activity activity, String title, String url) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Converts 16 dp to pixels. The integer product is divided before 0.5 is added, so for
        // densityDpi 480 this gives 7680 / 160 = 48.
        int padding = (int) (16 * metrics.densityDpi / 160 + 0.5f);
        // Leaves two paddings on each side. On a 1080-pixel-wide screen at 480 dpi that is 1080 -
        // 4 * 48 = 888 pixels.
        int dialogWidth = metrics.widthPixels - padding * 4;

        View contentView = LayoutInflater.from(activity).inflate(R.layout.bbg_dialog_protocol_layout, null);
        TextView tvTitle = contentView.findViewById(R.id.title);
        tvTitle.setText(title);

        ImageView backLayout = contentView.findViewById(R.id.back_layout);

        WebView webView = contentView.findViewById(R.id.user_protocol_web_view);
        webView.setBackgroundColor(0);
        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");// 设置编码格式
        webSettings.setJavaScriptEnabled(true);
        // Unlike ProtocolActivity, zoom is off and no text zoom is set, so the page keeps the
        // WebView's default text size.
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadsImagesAutomatically(true);// 自动加载图片
        webSettings.setLoadWithOverviewMode(true);
        // Images stay blocked until onPageFinished below clears the flag on this same settings
        // object.
        webSettings.setBlockNetworkImage(true); // 先不加载图片
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.setVerticalScrollBarEnabled(false);
        webView.setVerticalScrollbarOverlay(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setHorizontalScrollbarOverlay(false);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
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
        webView.loadUrl(url);

        // The listener reads the dialog field at click time. By then builder.create() below has
        // assigned it, since a click can only come after the dialog is shown.
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        CustomDialog.Builder builder = new CustomDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setWidth(dialogWidth);
        builder.setCustomView(contentView);
        builder.setTitle(title);
        dialog = builder.create();

        // Closes the shared LoadingDialog as soon as this dialog appears on screen.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                LoadingDialog.getInstance().dismissLoadingDialog();
            }
        });

        // The back key dismisses the dialog explicitly. Returning false leaves the event
        // unconsumed, so any further key handling still receives it.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }
                return false;
            }
        });
        dialog.show();
    }

    /**
     * Does nothing when showPage has never run and the field is null, or when the latest dialog is
     * already closed.
     */
    public void dismiss() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}
