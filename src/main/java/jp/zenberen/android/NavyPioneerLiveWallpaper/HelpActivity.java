/*
 * Shows the help screen by loading the text_help string into the layout's WebView as UTF-8 HTML,
 * with no base or history URL.
 */
package jp.zenberen.android.NavyPioneerLiveWallpaper;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class HelpActivity extends Activity {
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		WebView web = findViewById(R.id.webView1);
		web.loadDataWithBaseURL(null, getString(R.string.text_help), "text/html", "utf-8", null);
	}
}
