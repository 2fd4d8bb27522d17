/*
 * Shows a single URL in a WebView. newInstance puts the URL in the argument Bundle and onCreate
 * reads it back. onCreateView inflates the layout and finds the WebView, then onViewCreated
 * configures it, attaches the clients and starts the load, so the URL must be set before the view
 * is built. Page callbacks clear the loaded flag on start and unblock network images on finish.
 * onDestroyView blanks, clears and destroys the WebView.
 */
package com.draviza.sdk.customerservice;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.draviza.sdk.R;
import com.draviza.sdk.common.BaseFragment;

import okhttp3.Call;

public class WebFragment extends BaseFragment {
  private LoadListener listener;

  public interface LoadListener {
    void onLoaded();

    void onFailed(Exception e);
  }

  private String url;

  private WebView webView;

  private Call call = null;

  private boolean paused = false;
  private boolean loaded = false;

  /**
   * The URL goes into the arguments, which Android restores when it recreates the fragment; the
   * listener is only a field and is not restored.
   */
  public static WebFragment newInstance(String url, LoadListener listener) {
    WebFragment fragment = new WebFragment();
    Bundle bundle = new Bundle();
    bundle.putString("url", url);
    fragment.setArguments(bundle);
    fragment.setListener(listener);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    // getArguments is null unless arguments were set, so the fragment must come from newInstance
    // or be given a Bundle holding this key.
    url = args.getString("url");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.bbg_fragment_web, null, false);
    webView = (WebView) view.findViewById(R.id.web);
    return view;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Color 0 is fully transparent, letting the layout behind the WebView show through.
    webView.setBackgroundColor(0);
    WebSettings s = webView.getSettings();
    s.setDefaultTextEncodingName("utf-8");
    s.setJavaScriptEnabled(true);
    s.setSupportZoom(false);
    s.setBuiltInZoomControls(false);
    s.setUseWideViewPort(true);
    s.setLoadsImagesAutomatically(true);
    s.setLoadWithOverviewMode(true);
    // Images start blocked so text renders first; onPageFinished lifts the block on the same
    // WebView.
    s.setBlockNetworkImage(true);
    s.setDomStorageEnabled(true);
    s.setDatabaseEnabled(true);
    s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

    webView.setVerticalScrollBarEnabled(false);
    webView.setVerticalScrollbarOverlay(false);
    webView.setHorizontalScrollBarEnabled(false);
    webView.setHorizontalScrollbarOverlay(false);

    WebChromeClient chromeClient = new WebChromeClient() {

      @Override
      public void onReceivedTitle(WebView view, String titlestr) {
        super.onReceivedTitle(view, titlestr);

      }

      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);

      }

    };
    webView.setWebChromeClient(chromeClient);
    WebViewClient client = new WebViewClient() {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Page callbacks can arrive after the fragment is detached, and this guard leaves fragment
        // state untouched then.
        if (!isAdded()) return;
        loaded = false;
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The page's images load once its text is shown.
        view.getSettings().setBlockNetworkImage(false);
        // Placed after the image unblock so the WebView setting still changes for a detached
        // fragment.
        if (!isAdded()) return;
        onLoadFinished(true);
      }

      @Override
      public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description,
          String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);

      }
    };
    webView.setWebViewClient(client);

    // Started only after both clients are attached, so the first page's start and finish reach
    // them.
    loadUrl();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  private void loadUrl() {
    webView.loadUrl(url);
  }

  private void onLoadFinished(boolean success) {
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // The blank load and the in-memory cache clear (false keeps disk files) must come before
    // destroy, after which the WebView must not be touched; a new one is inflated if the view is
    // rebuilt.
    loadBlank();
    webView.clearCache(false);
    webView.destroy();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  private void loadBlank() {
    webView.loadUrl("about:blank");
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  public boolean isLoaded() {
    return loaded;
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

  }

  public void setListener(LoadListener listener) {
    this.listener = listener;
  }
}
