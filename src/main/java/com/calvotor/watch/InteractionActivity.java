/*
 * Menu screen with two full-width image tiles, each opening another activity with a slide-in from
 * the left, and a back button that closes with a slide-out to the right. On creation it sets the
 * toolbar and title, gives the rebound scroll view its top view, and sizes both tiles from the
 * screen width and the aspect ratio of one drawable.
 */
package com.calvotor.watch;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;
import com.calvotor.util.MyResUtil;
import com.calvotor.widget.MyReboundScrollView;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class InteractionActivity extends SwipeBackAppCompatActivity  {

	private static final String TAG = InteractionActivity.class.getSimpleName();

	@ViewInject(R.id.scrollView)
	private MyReboundScrollView scrollView;

	@ViewInject(R.id.iv_bodygame)
	private ImageView gameView;
	@ViewInject(R.id.iv_babysport)
	private ImageView sportView;

	@ViewInject(R.id.title_text)
	private TextView titleView;

	private Toolbar mToolbar;

	@Event(R.id.iv_bodygame)
	private void bodyGameOnClick(View view){
		Intent intent = new Intent( this, BodyGameIndicatorActivity.class);
		startActivity(intent);
		// A zero exit animation keeps this screen still while the new one slides in.
		overridePendingTransition(R.anim.push_left_in, 0);
	}

	@Event(R.id.iv_babysport)
	private void babySportOnClick(View view){

		Intent intent = new Intent( this, PedometerActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, 0);

	}

	@Event(R.id.tv_back)
	private void tvbackOnClick(View view){
		finish();
	}

	@Override
	public void finish() {
		super.finish();
		// Must follow super.finish() so the exit uses the right-slide animation.
		overridePendingTransition(0, R.anim.push_right_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_interaction);
		x.view().inject(this);

		mToolbar = (Toolbar) findViewById(R.id.titleLayout1);
		setSupportActionBar(mToolbar);

		titleView.setText(R.string.interaction);

		View view = findViewById(R.id.iv_gap);
		scrollView.setTopView(view);

		setupView();

		int scrWidth = MyResUtil.getScreenWidth(this);
		Drawable drawable = getResources().getDrawable(R.drawable.item_bodygame);
		// Height-to-width ratio of the item_bodygame drawable. For example, a 1080 px wide screen
		// and a 600 by 300 drawable give 0.5, so each tile becomes 1080 by 540.
		float scaleFactor = (float)(drawable.getIntrinsicHeight()) / (float)(drawable.getIntrinsicWidth());
		int height = (int)(scrWidth * scaleFactor);


		ViewGroup.LayoutParams parems = gameView.getLayoutParams();
		parems.width = scrWidth;
		parems.height = height;
		gameView.setLayoutParams(parems);

        // The sport tile reuses the game tile's size, so its image fits exactly only if it has the
        // same aspect ratio.
        parems = sportView.getLayoutParams();
        parems.width = scrWidth;
        parems.height = height;
        sportView.setLayoutParams(parems);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {

		super.onResume();
	}

	private void setupView(){

	}


}
