/*
 * Opens a full-screen WebView on the URL passed under MRS.KEY_URL. A plain WebViewClient is set so
 * that navigation stays inside this view rather than leaving the activity.
 */
package tw.com.pelvotix.mrs;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the web page given as the "url" extra, following its links in place.
 */
public class WebActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView web = new WebView(this);
		web.setWebViewClient(new WebViewClient());
		setContentView(web);
		web.loadUrl(getIntent().getStringExtra(MRS.KEY_URL));
	}
}
