/*
 * Shows the help_text string in a TextView built in code, wrapped in a ScrollView so that text
 * longer than the screen can be scrolled; no layout file is used.
 */
package tw.com.pelvotix.mrs;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The introduction page: a page of plain text.
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(R.string.help_text);
		ScrollView page = new ScrollView(this);
		page.addView(text);
		setContentView(page);
	}
}
