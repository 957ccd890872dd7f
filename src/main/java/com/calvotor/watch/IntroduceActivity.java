/*
 * Full-screen introduction pager holding one page, built from a bitmap decoded at reduced colour
 * depth and a continue button. Pressing continue records the introduction as seen through SPUtil.
 * It then opens the login screen or the main screen, depending on stored credentials, and closes
 * this screen. onDestroy recycles the decoded bitmaps.
 */
package com.calvotor.watch;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calvotor.util.SPUtil;
import com.calvotor.util.StringUtil;
import com.calvotor.widget.IndicatorView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class IntroduceActivity extends BaseActivity {

	private static final String TAG = IntroduceActivity.class.getSimpleName();
	
	@ViewInject(R.id.viewpager)
	private ViewPager mViewPager;
	@ViewInject(R.id.indicator)
	private IndicatorView mIndicatorView;
	
	/**
	 * Decoded page images; each one is recycled in onDestroy if it is set.
	 */
	private Bitmap bitmap0;
	private Bitmap bitmap1;
	private Bitmap bitmap2;

    private MyViewPagerAdapter mViewPagerAdapter;
	
	private void initView(){
		ArrayList<View> viewList = new ArrayList<View>();
		LayoutInflater mInflater = LayoutInflater.from(this);

		// Decoding through readBitMap uses RGB_565, which takes two bytes per pixel instead of the
		// four of ARGB_8888.
		bitmap2 = readBitMap(activity, R.drawable.introduce22);

		RelativeLayout mRelativeLayout2 = (RelativeLayout) mInflater.inflate(R.layout.viewpager_introduce_layout, null); 
		ImageView mLayout2ImageView = (ImageView) mRelativeLayout2.findViewById(R.id.iv_content);
		mLayout2ImageView.setImageBitmap(bitmap2);
		viewList.add(mRelativeLayout2);
		Button btnContinue =(Button) mRelativeLayout2.findViewById(R.id.btn_continue);
		btnContinue.setVisibility(View.VISIBLE);
		btnContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is stored before any navigation and marks the introduction as done.
				SPUtil.setBoolean(activity, SPUtil.INTRODUCE_SCENE, true);

				Intent intent = new Intent();
				String username = SPUtil.getUsername(activity);
				String token = SPUtil.getAuthToken(activity);
				// Goes to login when either the stored username or the SPUtil.getAuthToken value is
				// empty, and to the main screen otherwise. finish() then removes this screen from
				// the back stack.
				if (StringUtil.isEmpty(username) || StringUtil.isEmpty(token)){
					intent.setClass(activity, LoginActivity.class);
				}else{
					intent.setClass(activity, MainActivity.class);
				}
				startActivity(intent);
				overridePendingTransition(R.anim.fade , R.anim.hold);
				finish();
            }
        });

        mViewPagerAdapter = new MyViewPagerAdapter(activity, viewList);
		mViewPager.setAdapter(mViewPagerAdapter);
		mIndicatorView.setViewPager(mViewPager);
	}
	
	/**
	 * Decodes a raw resource stream with 16-bit RGB_565 pixels and no alpha. The stream is closed
	 * in finally even if decoding throws, and a close failure is only logged. decodeStream returns
	 * null when the data cannot be decoded, and that null is returned as is.
	 */
	public static Bitmap readBitMap(Context context, int resId){
		BitmapFactory.Options opt = new BitmapFactory.Options(); 
		opt.inPreferredConfig = Bitmap.Config.RGB_565; 
		InputStream is = context.getResources().openRawResource(resId);
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(is,null,opt);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				Log.w(TAG, "close failed", e);
			}
		}
		return bitmap;
		}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hides the status bar for the whole introduction.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,    
	            WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_introduce);
		x.view().inject(this);

		requestAllPermissions();

		initView();

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		Log.i(TAG, "-------------onDestroy");
		
        // Each bitmap is recycled once and then nulled, so a later check sees null instead of a
        // recycled bitmap.
        if(bitmap0 != null && !bitmap0.isRecycled()){    
        	bitmap0.recycle();    
            bitmap0 = null;    
        }
        if(bitmap1 != null && !bitmap1.isRecycled()){    
        	bitmap1.recycle();    
            bitmap1 = null;    
        }
        if(bitmap2 != null && !bitmap2.isRecycled()){    
        	bitmap2.recycle();    
            bitmap2 = null;    
        }
	}

	/**
	 * The empty override consumes back presses, so the introduction can only be left through the
	 * continue button.
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
    /**
     * Pager adapter over a fixed list of pre-inflated views. instantiateItem adds the view at a
     * position to the container and returns it as the page key, and destroyItem removes it.
     * isViewFromObject compares by identity, so each key is its own view.
     */
    private class MyViewPagerAdapter  extends PagerAdapter {  
        private ArrayList<View> viewList;  
        private Context context;  
          
        public MyViewPagerAdapter (Context context, ArrayList<View> viewList) {  
            this.context = context;  
            this.viewList = viewList;  
        }  
  
        @Override  
        public void destroyItem(ViewGroup container, int position, Object object) {  
            container.removeView(viewList.get(position));  
        }  
  
        @Override  
        public int getCount() {  
            return viewList.size();  
        }
  
        @Override  
        public int getItemPosition(Object object) {
        	 // Keeps the default, POSITION_UNCHANGED, so pages are not recreated on
        	 // notifyDataSetChanged.
        	 return super.getItemPosition(object);
        } 

        /** 
         * 将view添加到container中并返回当前的view 或者返回一个包含所要显示内容的对象 
         */ 
        @Override  
        public Object instantiateItem(ViewGroup container, int position) {  
            container.addView(viewList.get(position));  
            return viewList.get(position);  
        }  
  
        @Override  
        public boolean isViewFromObject(View arg0, Object arg1) {  
            return arg0 == arg1;  
        }  
    }  
	 
}
