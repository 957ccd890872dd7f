/*
 * Shows three body-game pictures in a swipeable pager with a page indicator, and opens
 * BodyGameTeachingActivity for the page that is tapped. setupView inflates one ImageView per
 * picture, hands the list to MyViewPagerAdapter and ties the IndicatorView to the pager. Each
 * click listener reads the pager's current item instead of storing its own page. That page index,
 * 0 to 2, becomes the sceneId extra that the teaching screen switches on.
 */
package com.calvotor.watch;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.calvotor.adapter.MyViewPagerAdapter;
import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;
import com.calvotor.widget.IndicatorView;

import java.util.ArrayList;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class BodyGameIndicatorActivity extends SwipeBackAppCompatActivity {

	private static final String TAG = BodyGameIndicatorActivity.class.getSimpleName();

	@ViewInject(R.id.title_text)
	private TextView titleView;

	@ViewInject(R.id.viewpager)
	private ViewPager mViewPager;

	@ViewInject(R.id.indicator)
	private IndicatorView mIndicatorView;

	private MyViewPagerAdapter mViewPagerAdapter;

	private class OnImageViewClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Example: tapping the second picture while it is showing gives item 1, which the
			// teaching screen maps to the gun section.
			int sceneId = mViewPager.getCurrentItem();
			Intent intent = new Intent(activity, BodyGameTeachingActivity.class);
			intent.putExtra("sceneId", sceneId);
			startActivity(intent);
			BodyGameIndicatorActivity.this.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bodygame_indicator);
		x.view().inject(this);
		setupView();
	}

	@Override
	public void finish() {
		super.finish();
		// Every exit, including the title tap, plays push_right_out.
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
		titleView.setText(R.string.body_game);

		LayoutInflater inflater = LayoutInflater.from(this);
		ArrayList<ImageView> ivArry = new ArrayList<ImageView>();

		// Inflated with a null parent, so the returned view is the layout root; the cast needs
		// that root to be an ImageView.
		ImageView imageView1 = (ImageView) inflater.inflate(R.layout.viewpager_bodygame_layout, null);
		imageView1.setImageResource(R.drawable.bodygame_ind0);
		ivArry.add(imageView1);

		ImageView imageView2 = (ImageView) inflater.inflate(R.layout.viewpager_bodygame_layout, null);
		imageView2.setImageResource(R.drawable.bodygame_ind1);
		ivArry.add(imageView2);

		ImageView imageView3 = (ImageView) inflater.inflate(R.layout.viewpager_bodygame_layout, null);
		imageView3.setImageResource(R.drawable.bodygame_ind2);
		ivArry.add(imageView3);

		// The list order sets the page positions, and so the sceneId sent: bodygame_ind0 is 0,
		// ind1 is 1 and ind2 is 2.
		mViewPagerAdapter = new MyViewPagerAdapter(activity, ivArry);
		mViewPager.setAdapter(mViewPagerAdapter);
		mIndicatorView.setViewPager(mViewPager);

		imageView1.setOnClickListener(new OnImageViewClick());
		imageView2.setOnClickListener(new OnImageViewClick());
		imageView3.setOnClickListener(new OnImageViewClick());
	}

	@Event(R.id.title_text)
	private void tvbackOnClick(View view) {
		finish();
	}
}
