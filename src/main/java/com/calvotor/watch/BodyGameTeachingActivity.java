/*
 * Shows the teaching section for one body game, chosen by the sceneId extra from the indicator
 * screen. setupView sets the title and makes the matching section visible; other sections keep
 * their layout visibility.
 */
package com.calvotor.watch;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;
import com.calvotor.widget.MyReboundScrollView;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class BodyGameTeachingActivity extends SwipeBackAppCompatActivity {

	private static final String TAG = BodyGameTeachingActivity.class.getSimpleName();

	@ViewInject(R.id.scrollView)
	private MyReboundScrollView scrollView;
	@ViewInject(R.id.title_text)
	private TextView titleView;
	
	private int sceneId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bodygame_teaching);
		x.view().inject(this);
		
		// If the key is absent, the default 0 selects the magic section.
		sceneId = getIntent().getExtras().getInt("sceneId", 0);
		setupView();
	}

	@Override
	public void finish() {
		super.finish();
		// Every exit plays the slide-out animation.
		this.overridePendingTransition(0, R.anim.push_right_out);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void setupView() {
		ImageView gapView = (ImageView) findViewById(R.id.iv_gap);
		scrollView.setTopView(gapView);
		
		// Values 0, 1 and 2 match the pager positions in BodyGameIndicatorActivity. Any other
		// value leaves the title and sections as the layout defines them.
		switch (sceneId) {
		case 0:
			titleView.setText(R.string.game_magic);
			findViewById(R.id.layout_magic).setVisibility(View.VISIBLE);
			break;
		case 1:
			titleView.setText(R.string.game_gun);
			findViewById(R.id.layout_gun).setVisibility(View.VISIBLE);
			break;
		case 2:
			titleView.setText(R.string.game_drum);
			findViewById(R.id.layout_drum).setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	@Event(R.id.title_text)
	private void tvbackOnClick(View view) {
		finish();
	}
}
