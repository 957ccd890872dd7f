/*
 * Builds an about screen: a title, the app name and a version line made from a label resource
 * followed by the installed version name, then a swipeable pager of three fixed images with a page
 * indicator tied to it. Views and the back tap are bound by xUtils injection in onCreate, which
 * has to run after setContentView and before any field is touched. Closing always slides the
 * screen out to the right.
 */
package com.calvotor.watch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.calvotor.adapter.MyViewPagerAdapter;
import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;
import com.calvotor.util.VersionUtil;
import com.calvotor.widget.IndicatorView;

import java.util.ArrayList;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class AboutSoftwareActivity extends SwipeBackAppCompatActivity {

	@ViewInject(R.id.title_text)
	private TextView titleView;

	@ViewInject(R.id.tv_welcome)
	private TextView welcomeView;
	@ViewInject(R.id.tv_version)
	private TextView versionView;

	@ViewInject(R.id.viewpager)
	private ViewPager mViewPager;
	@ViewInject(R.id.indicator)
	private IndicatorView mIndicatorView;
	private MyViewPagerAdapter mViewPagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_software);

		// Injection fills the @ViewInject fields and binds the @Event handler from the layout set
		// just above; run any earlier, it would find no views and leave every field null.
		x.view().inject(this);// 注入view和事件

		titleView.setText(R.string.settingAbout);
		welcomeView.setText(R.string.app_name);
		String verName = VersionUtil.getVerName(this);
		// No separator is added, so the text is the label string immediately followed by the
		// version name.
		String versionStr = this.getString(R.string.version_colon) + verName;
		versionView.setText(versionStr);

		setupViewPager();
	}

	@Override
	public void finish() {
		super.finish();
		// Zero gives the screen behind no enter animation while this one leaves with
		// push_right_out; it applies to every close, including the back tap.
		overridePendingTransition(0, R.anim.push_right_out);
	}

	@Event(R.id.tv_back)
	private void tvbackOnClick(View view) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void setupViewPager() {
		LayoutInflater inflater = LayoutInflater.from(this);
		ArrayList<ImageView> localArrayList = new ArrayList<ImageView>();
		// Each page is inflated on its own with a null parent, so each ImageView is a separate
		// root view, and pages appear in add order with about_software0 first.
		ImageView img = (ImageView) inflater.inflate(R.layout.viewpager_bodygame_layout, null);
		img.setImageResource(R.drawable.about_software0);
		localArrayList.add(img);
		img = (ImageView) inflater.inflate(R.layout.viewpager_bodygame_layout, null);
		img.setImageResource(R.drawable.about_software1);
		localArrayList.add(img);
		img = (ImageView) inflater.inflate(R.layout.viewpager_bodygame_layout, null);
		img.setImageResource(R.drawable.about_software2);
		localArrayList.add(img);

		mViewPagerAdapter = new MyViewPagerAdapter(this.activity, localArrayList);
		mViewPager.setAdapter(mViewPagerAdapter);
		// The indicator is attached last, once the pager already has its adapter with the three
		// pages.
		mIndicatorView.setViewPager(mViewPager);
	}

}
