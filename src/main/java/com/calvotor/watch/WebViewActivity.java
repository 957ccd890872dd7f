/*
 * Shows a web page in a WebView under a title, both taken from the launching Intent's TITLE and
 * URL extras. When either extra is absent, the privacy-clause title or link from resources is used
 * instead, so the screen opens that page by default.
 */
package com.calvotor.watch;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class WebViewActivity extends  SwipeBackAppCompatActivity {
	/**
	 * Extra keys read in onCreate; callers must put their values under these names.
	 */
	public static String TITLE = "title";
	public static String URL = "url";

	@ViewInject(R.id.title_text)
	private TextView titleView;
	@ViewInject(R.id.wv_content)
	private WebView contentView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacyclause);
		x.view().inject(this);

		// Setting a plain WebViewClient keeps link navigation inside this WebView instead of
		// handing it to another app.
		contentView.setWebViewClient(new WebViewClient());

        // 获取传过来的Title和URL数据
        String title = getIntent().getStringExtra(TITLE);
        String webUrl = getIntent().getStringExtra(URL);

        if (null != title) {
            titleView.setText(title);
        } else {
            titleView.setText(R.string.settingPrivacyClause);
        }

		if (null != webUrl) {
			contentView.loadUrl(webUrl);
		} else {
			contentView.loadUrl(getBaseContext().getString(R.string.settingPrivacyClauseLink));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Event(value = R.id.tvback, type = View.OnClickListener.class)
	private void tvbackOnClick(View v) {
		finish();
	}

	/**
	 * Slides out to the right, the same exit animation WatchVersionActivity uses.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, R.anim.push_right_out);
	}
}
