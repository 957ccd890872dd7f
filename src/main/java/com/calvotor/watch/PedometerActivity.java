/*
 * Shows a device's step chart, step total, rank and praise count, read from a cached JSON string
 * on the device model and refreshed through the push service. onCreate sets a date range, parses
 * the cached string into mModels and draws the chart, then judgeTimeToGetPedometer fetches fresh
 * data when the cache is empty or stale. The refresh button asks the device to upload today's
 * count when models exist, and otherwise fetches the whole record. The parsed fields are shared
 * state: dealDataToList and sendCmdToUploadPed write them, refreshPedometerChart displays them,
 * and saveNewCount writes them back in the same JSON shape that dealDataToList reads.
 */
package com.calvotor.watch;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvotor.dialog.TaskDialog;
import com.calvotor.minapush.PushApi;
import com.calvotor.minapush.PushInterface;
import com.calvotor.model.DeviceModel;
import com.calvotor.model.PedometerModel;
import com.calvotor.net.util.XImageLoader;
import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;
import com.calvotor.util.MyTimeUtils;
import com.calvotor.util.SPUtil;
import com.calvotor.util.StringUtil;
import com.calvotor.widget.PedometerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class PedometerActivity extends SwipeBackAppCompatActivity{
	public static final String TAG = PedometerActivity.class.getSimpleName();
	
	@ViewInject(R.id.title_text)
	private TextView titleView;
	@ViewInject(R.id.pedometerview_id)
	private PedometerView mPedometerView;
	
	@ViewInject(R.id.mark_id)
	private TextView markTextView;
	
	@ViewInject(R.id.tv_stepSum)
	private TextView stepSumView;
	@ViewInject(R.id.tv_rank)
	private TextView rankPosView;
	@ViewInject(R.id.avatar_img)
	private ImageView avatarView;
	@ViewInject(R.id.rank)
	private TextView rankView;
	@ViewInject(R.id.tv_praise)
	private TextView praiseView;
	@ViewInject(R.id.iv_praise)
	private ImageView praiseImageView;
	
	@ViewInject(R.id.ll_praise)
	private View praiseLayout;
	
	
	private DeviceModel mDeviceModel;
	
	/**
	 * Sum of the JSON "all" and "today" values; sendCmdToUploadPed changes it by the difference
	 * when today's count is replaced.
	 */
	private int stepSum = 0;
	private int rank = 0;
	private int pos = 0;
	private int posmax = 0;
	
	private int praise = 0;
	/**
	 * 1 means the user has already praised: likeOnClick sends a request only while this is 0, and
	 * refreshPedometerChart disables the praise layout when it is 1.
	 */
	private int praised = 0;
	
	/**
	 * Offset passed to getNextDayDetail in onCreate to derive startTime from endTime.
	 */
	private static final int DAYS = -6;
	
	/**
	 * Set while a praise request is pending, so repeated taps do not send a second request.
	 */
	private boolean isPraising = false;
	
	private String startTime = "";
	private String endTime = "";
	/**
	 * One model per date from startTime to endTime; the last entry holds today's count.
	 */
	private ArrayList<PedometerModel> mModels = new ArrayList<>();
	
	/**
	 * Runs the delayed redraw in sendCmdToUploadPed; onDestroy clears its pending callbacks.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * 处理获取的数据,根据时间范围重新组装计步器模型数据
	 */
	private ArrayList<PedometerModel> dealDataToList(String pedometerString,
	                                                 String start, String end) {
		// Every early exit returns this empty list, and getPedometer treats an empty result as a
		// failed sync.
		ArrayList<PedometerModel> dataList = new ArrayList<>();
		Log.i(TAG, "------------KEY_PEDOMETER----pedometerString = " + pedometerString);
		int today = 0;
		JSONArray mJsonArray = null;
		try {
			JSONObject mJsonObject = new JSONObject(pedometerString);
			// These fields are overwritten before the date range is checked, so they change even
			// when the method returns an empty list.
			stepSum = mJsonObject.optInt("all");
			
			rank = mJsonObject.optInt("rank");
			pos = mJsonObject.optInt("pos");
			posmax = mJsonObject.optInt("posmax");
			
			today = mJsonObject.optInt("today");
			
			praise = mJsonObject.optInt("praise");
			praised = mJsonObject.optInt("praised");
			
			// Example: "all" 5000 and "today" 800 give a stepSum of 5800.
			stepSum += today;
			mJsonArray = mJsonObject.optJSONArray("history");
		} catch (Exception e) {
			e.printStackTrace();
			return dataList;
		}
		
		if (StringUtil.isEmpty(start) || StringUtil.isEmpty(end)) {
			return dataList;
		}
		
		// A negative gap from getDays(end, start) ends with an empty list, not a reversed range.
		long addGap = MyTimeUtils.getDays(end, start);
		if (addGap < 0) {
			return dataList;
		}
		
		ArrayList<String> mdates = MyTimeUtils.getDateListWithTwoDay(start, end);
		
		try {
			for (int i = 0; i < mdates.size(); i++) {
				PedometerModel pedometerModel = new PedometerModel();
				
				pedometerModel.setDate(mdates.get(i), getApplicationContext());
				// The last date takes today's count, and earlier dates take history entries by
				// index, so history[0] belongs to startTime. optInt gives 0 past the end of the
				// array. A missing "history" leaves mJsonArray null, and the inner catch then sets
				// the count to 0.
				if (i == mdates.size() - 1) {
					pedometerModel.count = today;
				} else {
					try {
						pedometerModel.count = mJsonArray.optInt(i);
					} catch (Exception e) {
						e.printStackTrace();
						pedometerModel.count = 0;
					}
				}
				
				dataList.add(pedometerModel);
			}
		} catch (Exception e) {
			// Any other failure while building the models discards the partial list.
			dataList.clear();
		}
		
		return dataList;
	}
	
	private void getPedometer(final boolean showProgress) {
		if (showProgress) {
			TaskDialog.getInstance(activity).startProgress(R.string.sync_pedometer_ing);
		}
		// When showProgress is true, the dialog opened above is closed later by the failure tip
		// here or by sendCmdToUploadPed.
		PushApi.getDeviceInfoWithKey(pushService.getPushManager(), mDeviceModel.deviceId,
				"pedometer", new PushInterface() {
					@Override
					public void pushFail(String cmdType, String key, int errorCode, String errorMsg) {
						if (showProgress) {
							TaskDialog.getInstance(activity).successGapTips(R.string.sync_pedometer_fail);
						} else {
							// The cached string is parsed again, so the chart keeps the stored
							// data.
							mModels = dealDataToList(mDeviceModel.pedometer, startTime, endTime);
							refreshPedometerChart();
						}
					}
					
					@Override
					public void pushSuc(String cmdType, String key, int errorCode, String result, String response) {
						try {
							JSONObject mJsonObject = new JSONObject(result);
							String pedometerString = mJsonObject.optString("pedometer");
							
							mModels = dealDataToList(pedometerString, startTime, endTime);
							// The result is cached and timestamped only when it parses into at
							// least one model. On a manual sync the flow continues to a device
							// upload without opening a second dialog.
							if (mModels.size() > 0) {
								mDeviceModel.pedometer = pedometerString;
								pushService.saveDevInfo(mDeviceModel.deviceId, "pedometer", pedometerString);
								if (showProgress) {
									sendCmdToUploadPed(false);
								} else {
									refreshPedometerChart();
								}
								
								// isGetPedTimeout reads this timestamp to decide whether the cache
								// is stale.
								SPUtil.setLong(activity, SPUtil.GET_PED_TIME + mDeviceModel.deviceId, MyTimeUtils.getTimestamp());
								return;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						// Reached after an empty parse or an exception. The silent path leaves the
						// chart as it was.
						if (showProgress) {
							TaskDialog.getInstance(activity).successGapTips(R.string.sync_pedometer_fail);
						}
					}
				});
	}
	
	private boolean isGetPedTimeout() {
		// A missing key reads as 0, so the gap is then the whole current timestamp.
		long time = SPUtil.getLong(activity, SPUtil.GET_PED_TIME + mDeviceModel.deviceId, 0L);
		long nowTime = MyTimeUtils.getTimestamp();
		long gap = nowTime - time;
		
		Log.i(TAG, "---------nowTime = " + nowTime + "----time = " + time
				+ "----gap = " + gap);
		// The cache counts as stale once more than 5 getTimestamp units have passed since the last
		// successful fetch.
		if (gap > 5) {
			return true;
		} else {
			return false;
		}
	}
	
	private boolean isUploadTimeout() {
		long time = SPUtil.getLong(activity, SPUtil.UPLOAD_PED_TIME + mDeviceModel.deviceId, 0L);
		long nowTime = MyTimeUtils.getTimestamp();
		long gap = nowTime - time;
		
		Log.i(TAG, "---------nowTime = " + nowTime + "----time = " + time
				+ "----gap = " + gap);
		// A device upload is requested only after more than 300 getTimestamp units since the last
		// successful upload.
		if (gap > 5 * 60) {
			return true;
		} else {
			return false;
		}
	}
	
	private void judgeTimeToGetPedometer() {
		// With no cached data, a fetch always starts. Otherwise it starts only when the last fetch
		// is stale.
		if (StringUtil.isEmpty(mDeviceModel.pedometer)) {
			getPedometer(false);
		} else {
			if (isGetPedTimeout()) {
				getPedometer(false);
			}
		}
	}
	
	@Event(R.id.ll_praise)
	private void likeOnClick(View view) {
		if (praised == 0 && !isPraising) {
			isPraising = true;
			PushApi.setDeviceSomeInfo(pushService.getPushManager(), mDeviceModel.deviceId,
					"praiseped", null, new PushInterface() {
				@Override
				public void pushFail(String cmdType, String key, int errorCode, String errorMsg) {
					Log.i(TAG, "----------errorMsg = " + errorMsg);
					isPraising = false;
				}
				
				@Override
				public void pushSuc(String cmdType, String key, int errorCode, String result, String response) {
					Log.i(TAG, "----------result = " + response);
					
					// The praise state is updated locally from the success callback rather than
					// re-read from the server.
					praised = 1;
					praise = praise + 1;
					praiseView.setText(praise + " ");
					praiseImageView.setImageResource(R.drawable.icon_praise_pre);
					praiseLayout.setEnabled(false);
					
					// Writes the new praise and praised values into the cached string, so the
					// praised state survives a fresh parse.
					saveNewCount(mModels);
					
					isPraising = false;
				}
			});
		}
	}
	
	@Event(R.id.btn_refresh)
	private void reUploadOnClick(View view) {
		// With models present, only today's count needs a device upload. With none, the full
		// record is fetched first.
		if (mModels.size() > 0) {
			sendCmdToUploadPed(true);
		} else {
			getPedometer(true);
		}
	}
	
	private void refreshPedometerChart() {
		stepSumView.setText(stepSum + " ");
		// The rank text joins two formatted strings, one built from pos and one from posmax.
		String rankString = String.format(getString(R.string.rank_description), pos)
				+ String.format(getString(R.string.rank_percent), posmax);
		rankPosView.setText(rankString);
		String rankWithCDG = String.format(getString(R.string.rank), rank);
		rankView.setText(rankWithCDG);
		
		praiseView.setText(praise + " ");
		if (praised == 1) {
			praiseImageView.setImageResource(R.drawable.icon_praise_pre);
			// The layout is disabled only in this branch; the other branch leaves its enabled
			// state unchanged.
			praiseLayout.setEnabled(false);
		} else {
			praiseImageView.setImageResource(R.drawable.icon_praise_nor);
		}
		
		if (mPedometerView != null) {
			mPedometerView.setData(mModels);
		}
		
		// Hides any point mark, because it may refer to data that has just been replaced.
		markTextView.setVisibility(View.INVISIBLE);
	}
	
	private void saveNewCount(ArrayList<PedometerModel> models) {
		// An empty list is still saved, with "all" and "today" at 0 and an empty history.
		if (models == null) {
			return;
		}
		try {
			JSONArray mJsonArray = new JSONArray();
			int allStep = 0;
			int todayStep = 0;
			
			int dataSize = models.size();
			PedometerModel model;
			for (int i = 0; i < dataSize; i++) {
				model = models.get(i);
				// Mirrors dealDataToList: every entry but the last goes into "history" and is
				// summed into "all", and the last entry becomes "today". Example: six counts of
				// 1000 plus 500 give all 6000, today 500, so a later parse yields a stepSum of
				// 6500.
				if (i < dataSize - 1) {
					mJsonArray.put(model.count);
					allStep += model.count;
				} else {
					todayStep = model.count;
				}
			}
			
			JSONObject pedometerJson = new JSONObject();
			pedometerJson.put("all", allStep);
			pedometerJson.put("today", todayStep);
			
			pedometerJson.put("rank", rank);
			pedometerJson.put("pos", pos);
			pedometerJson.put("posmax", posmax);
			pedometerJson.put("praise", praise);
			pedometerJson.put("praised", praised);
			
			pedometerJson.put("history", mJsonArray);
			
			// The device model and the push service store receive the same string, keeping memory
			// and storage in step.
			mDeviceModel.pedometer = pedometerJson.toString();
			
			pushService.saveDevInfo(mDeviceModel.deviceId, "pedometer",
					mDeviceModel.pedometer);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 发送获取计步器数据指令,并显示"正在获取...."等信息
	 *
	 * @param showProgress 是否通过"对话框"的方式显示进度
	 */
	private void sendCmdToUploadPed(final boolean showProgress) {
		if (showProgress) {
			TaskDialog.getInstance(activity).startProgress(R.string.sync_pedometer_ing);
		}
		
		// Within the upload interval the device is not contacted. The dialog is closed with
		// success and the chart is redrawn after 3500 ms.
		if (isUploadTimeout()) {
			PushApi.sendCmdToDev(pushService.getPushManager(), mDeviceModel.deviceId,
					"pedometer", null, new PushInterface() {
						@Override
						public void pushFail(String cmdType, String key, int errorCode, String errorMsg) {
							Log.i(TAG, "------KEY_UPLOAD_PEDOMETER-errorMsg = " + errorMsg);
							
							TaskDialog.getInstance(activity).successGapTips(R.string.sync_pedometer_fail);
							refreshPedometerChart();
						}
						
						@Override
						public void pushSuc(String cmdType, String key, int errorCode, String result, String response) {
							Log.i(TAG, "------KEY_UPLOAD_PEDOMETER-result = " + response);
							try {
								JSONObject mJsonObject = new JSONObject(result);
								int newStep = mJsonObject.optInt("pedometer");
								
								// Replaces today's count and adjusts the total by the difference.
								// Example: stepSum 5800, old 800, new 1200 gives 6200. With
								// mModels empty, get(-1) throws and the catch shows the failure
								// tip.
								int lastPos = mModels.size() - 1;
								int lastStep = mModels.get(lastPos).count;
								stepSum = stepSum + newStep - lastStep;
								if (stepSum < 0) {
									stepSum = 0;
								}
								
								mModels.get(lastPos).count = newStep;
								saveNewCount(mModels);
								
								TaskDialog.getInstance(activity).success();
								
								// Only a successful upload restarts the upload interval.
								SPUtil.setLong(activity, SPUtil.UPLOAD_PED_TIME + mDeviceModel.deviceId, MyTimeUtils.getTimestamp());
							} catch (Exception e) {
								TaskDialog.getInstance(activity).successGapTips(R.string.sync_pedometer_fail);
							}
							
							// Redraws after both success and a parse failure.
							refreshPedometerChart();
						}
					});
		} else {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					TaskDialog.getInstance(activity).success();
					
					refreshPedometerChart();
				}
			}, 3500);
		}
	}
	
	
	@Event(R.id.tvback)
	private void tvbackOnClick(View v) {
		finish();
	}
	
	
	@Override
	public void finish() {
		super.finish();
		// Plays the exit animation on every finish, including the one from the back button.
		overridePendingTransition(0, R.anim.push_right_out);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pedometer);
		// View injection must run before any injected field is used below.
		x.view().inject(this);
		
		findViewById(R.id.btn_refresh).setVisibility(View.VISIBLE);
		titleView.setText(R.string.baby_sport);
		stepSumView.setText(" " + stepSum);
		
		mDeviceModel = app.getDeviceModel();
		
		XImageLoader.displayBabyAvatar(avatarView, mDeviceModel.deviceId);
		
		endTime = MyTimeUtils.getStringDate();
		startTime = MyTimeUtils.getNextDayDetail(endTime, DAYS);
		
		Log.i("", "----------start = " + startTime + "-----end = " + endTime);
		// The cached data is drawn before any network call, so the screen shows stored values at
		// once.
		mModels = dealDataToList(mDeviceModel.pedometer, startTime, endTime);
		refreshPedometerChart();
		
		markTextView.setVisibility(View.INVISIBLE);
		mPedometerView.setPositionMarkCallback(new PedometerView.PositionMarkCallback() {
			@Override
			public void setMark(float mCloestX, float mCloestY, String step, int tag) {
				// A tag of -1 hides the mark. Otherwise the text is measured with UNSPECIFIED
				// specs to get its natural size before layout. It is then placed centred above the
				// point: a width of 80 at point x 200 puts its left edge at the chart's x plus
				// 160.
				if (tag == -1) {
					markTextView.setVisibility(View.INVISIBLE);
				} else {
					markTextView.setText(step + getString(R.string.step));
					int w = View.MeasureSpec.makeMeasureSpec(0,
							View.MeasureSpec.UNSPECIFIED);
					int h = View.MeasureSpec.makeMeasureSpec(0,
							View.MeasureSpec.UNSPECIFIED);
					markTextView.measure(w, h);
					int height = markTextView.getMeasuredHeight();
					int width = markTextView.getMeasuredWidth();
					
					markTextView.setX(mPedometerView.getX() + mCloestX
							- width / 2);
					markTextView.setY(mPedometerView.getY() + mCloestY
							- height);
					markTextView.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// Runs last, so a silent fetch can redraw over the cached chart.
		judgeTimeToGetPedometer();
	}
	
	
	
	@Override
	protected void onDestroy() {
		// Drops the pending delayed redraw so it cannot touch views after destruction.
		mHandler.removeCallbacksAndMessages(null);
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
	
}
