/*
 * Shows one image full screen and lets the user zoom, save or delete it. The full image is loaded
 * into a hidden thumbnail view, turned into a bitmap and passed to mHandler as a message. The
 * handler starts a SmoothImageView zoom-in from a source rectangle. When that animation ends (mode
 * 1), the bitmap moves into a pinch-zoom PhotoView, where a long press opens the menu and a tap
 * starts the shrink. The shrink animation ends in mode 2, which closes the screen. loadState and
 * scaleAnim are shared by back handling, the handler and the animation callback, and decide
 * between an instant close and the reverse animation.
 */
package com.calvotor.watch;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calvotor.net.util.XImageLoader;
import com.calvotor.photoview.PhotoView;
import com.calvotor.photoview.PhotoViewAttacher;
import com.calvotor.util.Constant;
import com.calvotor.util.FileUtil;
import com.calvotor.util.MyImageUtil;
import com.calvotor.util.MyToast;
import com.calvotor.util.StringUtil;
import com.calvotor.widget.SmoothImageView;

import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.ProgressCallback;
import org.xutils.x;

/**
 * 单张大图展示
 * 
 */
public class ShowListImageActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = ShowListImageActivity.class.getSimpleName();
	private String imageUrl;// 单张图片url
	private String imageSmallUrl;
	/**
	 * Screen rectangle of the image on the calling page, read from the extras imageX, imageY, w
	 * and h. It is the start of the zoom-in and the end of the shrink.
	 */
	private int imageX, imageY, imageWidth, imageHeight;
	private ImageView thumbView;
	private Bitmap bitmap;
	private RelativeLayout progress;
	private int loadState;//加载状态 0：加载中  1：加载完成
	private View clickView;
	private SmoothImageView smoothImageView;
	private PhotoView photoView;
	private ImageView bgView;
	private int saveImage = 0;//0：初始状态  1：保存中  2：保存结束
	private int scaleAnim;//0：空闲  1：执行放大动画   2：执行缩小动画  3:执行缩小消失动画
	private int msgId, position;
	/**
	 * isDeleteImageMsg is set by the menu's delete item and makes backToLastScene return result
	 * code 122.
	 */
	private boolean isComMsg, isImageExist = false, isDeleteImageMsg = false;
	private String imagepath;

	@Override
	public void onBackPressed() {
		// While loading (loadState 0), back closes at once. After loading it plays the shrink
		// animation, but only when no animation runs (scaleAnim 0), so presses during an animation
		// are ignored.
		if (loadState == 0) {
			backToLastScene();
		} else if (scaleAnim == 0) {
			scaleSmallAnim();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.click_view:// 点击关闭页面
			backToLastScene();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "------------------onCreate");
		Intent intent = getIntent();
		imagepath = intent.getStringExtra("imagePath");
		imageUrl = intent.getStringExtra("src");
		imageSmallUrl = intent.getStringExtra("imageSmallUrl");
		msgId = intent.getIntExtra("id", -1);
		isComMsg  = intent.getBooleanExtra("isComMsg", false);
		imageX = intent.getIntExtra("imageX", 0);
		imageY = intent.getIntExtra("imageY", 0);
		imageWidth = intent.getIntExtra("w", 0);
		imageHeight = intent.getIntExtra("h", 0);
		position = intent.getIntExtra("position", -1);
		loadState = 0;
		isImageExist = false;
		scaleAnim = 0;
		
		Log.i(TAG, "--------x = " + imageX + "---y = " + imageY + "---w = " + imageWidth + "-----h = " + imageHeight);
		Log.i(TAG, "--------imageSmallUrl = " + imageSmallUrl + "-----imageUrl = " + imageUrl);
		// Without a full-size URL there is nothing to show, so the activity closes before any
		// layout is inflated or any field below is set.
		if(StringUtil.isEmpty(imageUrl)){
			finish();
			return;
		}
		setContentView(R.layout.image_pager_item);
		photoView = findViewById(R.id.image);
		photoView.setVisibility(View.INVISIBLE);
		progress = findViewById(R.id.progress_layout);
		thumbView = findViewById(R.id.thumb);
		bgView = findViewById(R.id.bg_view);
		clickView = findViewById(R.id.click_view);
		clickView.setEnabled(false);
		clickView.setOnClickListener(this);
		smoothImageView = findViewById(R.id.smoothimage);
		smoothImageView.setOnTransformListener(new SmoothImageView.TransformListener() {
			
			@Override
			public void onTransformComplete(int mode) {
				if(mode == 1){
					clickView.setVisibility(View.GONE);
					// The animated view is swapped for the PhotoView showing the same bitmap,
					// which supports pinch zoom. Resetting scaleAnim to 0 lets back or a tap start
					// the shrink.
					photoView.setImageBitmap(bitmap);
					photoView.setVisibility(View.VISIBLE);
					smoothImageView.setVisibility(View.INVISIBLE);
					progress.setVisibility(View.GONE);
					scaleAnim = 0;
					photoView.setOnLongClickListener(new View.OnLongClickListener() {
						
						@Override
						public boolean onLongClick(View v) {
							// The save/delete menu opens only while a bitmap is held.
							if (bitmap != null){
								clickMenu(0);
							}
							return true;
						}
					});
					photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
						
						@Override
						public void onViewTap(View view, float x, float y) {
							scaleSmallAnim();
						}
					});
				}else if(mode == 2){
					// After the shrink the activity finishes. scaleAnim 3 keeps onBackPressed from
					// starting another shrink meanwhile.
					backToLastScene();
					scaleAnim = 3;
				}
			}
		});
		loadImageBitmap();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.w(TAG, "-----------------------onResume");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.w(TAG,"-----------------------onDestroy");
		// Frees the pixel memory. Both image views draw this bitmap, so it is only recycled once
		// the activity is destroyed.
		if (bitmap != null && !bitmap.isRecycled()){
			bitmap.recycle();
			bitmap = null;
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * 回到上一个页面
	 */
	private void backToLastScene(){
		// When delete was chosen, the caller gets result code 122 with the original imagePath and
		// list position so it can drop that entry.
		if(isDeleteImageMsg){
			Intent result = new Intent();
			result.putExtra("imagePath", imagepath);
			result.putExtra("position", position);
			setResult(122, result);
		}
		finish();
		// If the image never loaded, the XML scale-down exit animation plays. Otherwise the
		// SmoothImageView has already animated the image away, so no window animation is used.
		if(loadState == 0){
			overridePendingTransition(0, R.anim.pic_scale_decrease_out);
		}else {
			overridePendingTransition(0, 0);
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg){
	    	// A decode message that arrives after finish() is dropped, so no view is touched on a
	    	// closing screen.
	    	if(isFinishing()){
	    		return;
	    	}
			if (msg.what == Constant.DECODE_IMAGE_SUC) {
				Log.i(TAG, "----------bitmap = " + bitmap);
				if (bitmap != null) {// 加载完成
					loadState = 1;
					scaleAnim = 1;
					progress.setVisibility(View.INVISIBLE);
					clickView.setEnabled(false);
					smoothImageView.setImageBitmap(bitmap);
					// loadImageBitmap sets isImageExist to true before loading, so the origin
					// normally comes from the intent rectangle. The thumbView's on-screen location
					// is used only when the flag is false.
					if(isImageExist){
						smoothImageView.setOriginalInfo(imageWidth, imageHeight, imageX, imageY);
					}else {
						int[] location = new int[2];
						thumbView.getLocationOnScreen(location);
						smoothImageView.setOriginalInfo(thumbView.getWidth(), thumbView.getHeight(),location[0], location[1]);
					}
					// Full-parent size with FIT_CENTER makes transformIn grow the image from the
					// origin rectangle to the fitted full-screen size.
					smoothImageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
					smoothImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					smoothImageView.setBgAlphaMax(255);
					smoothImageView.transformIn();
				}
			}
	    }
	};
	
	/**
	 * 加载图片bitmap
	 */
	private void loadImageBitmap(){
		progress.setVisibility(View.INVISIBLE);
		isImageExist = true;
		clickView.setEnabled(true);
		// The small URL is shown first in thumbView. The full URL is then bound to the same view
		// through a progress callback, and onSuccess delivers the result.
		XImageLoader.displayListImage(thumbView, imageSmallUrl, null);
		x.image().bind(thumbView, imageUrl, XImageLoader.getImageOptions(), new ProgressCallback<Drawable>() {
			
			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				Log.i(TAG, "----------ex = " + ex);
			}

			@Override
			public void onCancelled(CancelledException cex) {
				
			}

			@Override
			public void onFinished() {
				Log.i(TAG, "----------onFinished");
			}

			@Override
			public void onSuccess(Drawable result) {
				Log.i(TAG, "----------result = " + result);
				// The drawable is copied into the shared bitmap field before the message is sent,
				// because the handler reads that field and skips the animation when it is null.
				bitmap = MyImageUtil.drawable2Bitmap(result);
				Message message = new Message();
				message.what = Constant.DECODE_IMAGE_SUC;
				mHandler.sendMessage(message);
				if (msgId != -1 && isComMsg) {
					
				}
			}

			@Override
			public void onWaiting() {
				Log.i(TAG, "----------onWaiting");
			}

			@Override
			public void onStarted() {
				Log.i(TAG, "----------onStarted");
			}

			@Override
			public void onLoading(long total, long current, boolean isDownloading) {
				
			}
		});
	}
	
	/**
	 * 保存图片到本地
	 */
	private void savePicToLocal(int talkType){
		// saveImage is 1 while the file is written on a separate thread; SavePicThread sets it to
		// 2 when done.
		saveImage = 1;
		new SavePicThread().start();
	}
	
	private class SavePicThread extends Thread{
		@Override
		public void run() {
			// Writes the bitmap into the "download" folder. The toast is posted back to mHandler
			// so it shows on the thread that created the handler, not on this worker.
			final int result = FileUtil.saveBitmapToLocal(activity, bitmap, FileUtil.getFolderWithName(activity, "download"), null, true);
			saveImage = 2;
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					if (result == 0) { //保存成功
						MyToast.showLongToast(activity, R.string.save_image_suc, null);
					} else {
						MyToast.showLongToast(activity, R.string.save_image_fail, null);
					}
				}
			});
		}
	}
	
	/**
	 * 弹出操作的菜单界面
	 */
	private void clickMenu(int talkType) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);
		builder.setItems(R.array.image_dialog_item,  new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Item indexes follow R.array.image_dialog_item: 0 saves the image, 1 deletes it
				// from the list.
				switch (which) {
				case 0:
					savePicToLocal(0);
					break;
				case 1://从列表删除
					isDeleteImageMsg = true;
					// Delete goes through onBackPressed, so the shrink plays when loaded. The
					// result with code 122 is set once backToLastScene runs.
					onBackPressed();
					break;
				default:
					break;
				}
			}
		});
		builder.create().show();
	}

	/**
	 * 图片缩小归并的动画
	 */
	private void scaleSmallAnim(){
		// scaleAnim is set to 2 first so onBackPressed ignores further presses during the shrink.
		scaleAnim = 2;
		// Once loaded, the shrink target is reset to the intent rectangle and the background is
		// hidden so the calling page shows through as the image shrinks.
		if(loadState == 1){
			bgView.setVisibility(View.INVISIBLE);
			smoothImageView.setOriginalInfo(imageWidth, imageHeight, imageX, imageY);
		}
		smoothImageView.setVisibility(View.VISIBLE);
		photoView.setVisibility(View.INVISIBLE);
		smoothImageView.transformOut();
	}
}
