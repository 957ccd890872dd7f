/*
 * Shows a watch device's safety fences in two swipeable tabs, area fences and line fences, and
 * loads them from the push service. onCreate builds the pager, shows a progress dialog and
 * requests the "geo_sche" data. On success the reply's "geo" and "geo_sche" arrays are cached,
 * stored on the device model and parsed into the public lists areaModels, lineModels and
 * scheduleModels, which notifyAdapter hands to the two tab fragments. Lists returned by
 * sub-activities replace these lists through onActivityResult. The add button appears only after a
 * successful load and only when app.isManager is set.
 */
package com.calvotor.watch;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.calvotor.adapter.FencePageAdapter;
import com.calvotor.dialog.TaskDialog;
import com.calvotor.minapush.PushApi;
import com.calvotor.minapush.PushInterface;
import com.calvotor.model.DeviceModel;
import com.calvotor.model.FenceModel;
import com.calvotor.model.FenceScheduleModel;
import com.calvotor.model.LocInfoModel;
import com.calvotor.model.ModelUtil;
import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;
import com.calvotor.util.MyToast;
import com.calvotor.widget.ColorStyle;
import com.calvotor.widget.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class FenceListActivity extends  SwipeBackAppCompatActivity {
	public DeviceModel mDeviceModel;
	/**
	 * Stays false until the first successful refreshFenceList; judgeManager uses it to decide
	 * whether the add button is shown.
	 */
	public boolean getDataSuc = false;

	@ViewInject(R.id.title_text)
	private TextView titleView;
	@ViewInject(R.id.add)
	private View addView;
	private String[] titles;

	private FencePageAdapter pageAdapter;
	private PagerSlidingTabStrip tabs;
	private ViewPager mPager;
	
    /**
     * These lists are replaced wholesale in onActivityResult, so fragments only see the new
     * objects after notifyAdapter passes them on.
     */
    public List<FenceModel> areaModels = new ArrayList<FenceModel>();
    public List<FenceModel> lineModels = new ArrayList<FenceModel>();
    public List<FenceScheduleModel> scheduleModels = new ArrayList<FenceScheduleModel>();
	
	private FenceListActivity _this;
	/**
	 * Taken from the intent extra, or from the saved state when the intent lacks it.
	 */
	public LocInfoModel mLocInfoModel = null;
	
	@Event(value = R.id.back)
	private void tvbackOnClick(View v) {
		this.finish();
	}
	@Event(value = R.id.add)
	private void btnAddOnClick(View v) {
		// The limit is checked across area and line fences together before either fragment handles
		// the click.
		if(ModelUtil.isFenceCountMax(areaModels, lineModels)) {
			MyToast.showLongToast(_this, R.string.fence_count_max, null);
			return;
		}
		// Page 0 is the area tab because titles lists the area title first in setupView.
		if(mPager.getCurrentItem() == 0) {
			pageAdapter.getAreaFragment().btnOnClick(v);
		}else {
			pageAdapter.getLineFragment().btnOnClick(v);
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		// Passing 0 for the enter animation and push_right_out for the exit animation makes the
		// closing screen slide out on every finish.
		this.overridePendingTransition(0, R.anim.push_right_out);
	}
	/**
	 * 根据resultCode获取对应的SubActivity的返回信息
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "-------------onActivityResult");
		if (data == null) {
            return;
        }
		switch(resultCode) {
		// Result codes 1, 2 and 3 are handled the same way; any other code is ignored.
		case 1:
		case 2:
		case 3:
			try {
				  areaModels = (List<FenceModel>) data.getSerializableExtra("list");
				  lineModels = (List<FenceModel>) data.getSerializableExtra("list1");
				  scheduleModels = (List<FenceScheduleModel>) data.getSerializableExtra("fenceScheduleList");
				  // A missing extra would leave null, so each list falls back to an empty one
				  // before sizes are logged and the fragments are updated.
				  if(areaModels == null) areaModels = new ArrayList<FenceModel>();
				  if(lineModels == null) lineModels = new ArrayList<FenceModel>();
				  if(scheduleModels == null) scheduleModels = new ArrayList<FenceScheduleModel>();
				  Log.i("", "==============---areaModels.size = " + areaModels.size() + "---lineModels = " + lineModels.size());
				  notifyAdapter();
				  Log.i("", "==============---notifyDataSetChanged");
			} catch (Exception e) {
				  // On failure, lists assigned before the error keep their new values and the
				  // fragments are not notified.
				  e.printStackTrace();
			}
			  break;
		default:
			  break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_this = this;
		setContentView(R.layout.activity_fence_list);
		x.view().inject(this); // 初始化注解库
		titleView.setText(R.string.safeFences);
		// Checked before the saved state so a fresh intent value takes precedence.
		mLocInfoModel = getIntent().getParcelableExtra("LocInfoModel");
		if(mLocInfoModel == null) {
			if(savedInstanceState != null) {
				mLocInfoModel = savedInstanceState.getParcelable("LocInfoModel");
			}
		}
		mDeviceModel = app.getDeviceModel();
		setupView();
		// 显示进度对话框
		TaskDialog.getInstance(_this).startProgress(getString(R.string.getdata_ing));
		
		// Without a push service no request is made, and the progress dialog is replaced by the
		// failure tip.
		if(pushService != null) {
			getDataFromServer();
		}else {
			TaskDialog.getInstance(_this).successGapTips(getString(R.string.getdata_fail));
		}
	}
	private void judgeManager() {
		if(app.isManager && getDataSuc) {
			addView.setVisibility(View.VISIBLE);
		}else {
			addView.setVisibility(View.GONE);
		}
	}
	private  void setupView() {
		// Hidden until judgeManager runs after the first successful load.
		addView.setVisibility(View.GONE);
		titles = new String[]{getString(R.string.areafence), getString(R.string.linefence)};
		pageAdapter = new FencePageAdapter(getSupportFragmentManager(), titles);
		tabs = (PagerSlidingTabStrip) findViewById(R.id.fence_title);
		mPager = (ViewPager) findViewById(R.id.fence_viewpager);
        mPager.setAdapter(pageAdapter);
		tabs.setViewPager(mPager);
		
		ColorStyle tabStyle = new ColorStyle();
		tabStyle.setNormalId(R.color.transparent);
		tabStyle.setPressedId(R.color.second_color_subpre);
		tabs.setTabBackground(tabStyle);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved so a recreated activity whose intent lacks the extra still has the location.
		outState.putParcelable("LocInfoModel", mLocInfoModel);
		super.onSaveInstanceState(outState);
	}
	
	private void getDataFromServer() {
		// Requests device info under the key "geo_sche". Each callback ends the progress dialog:
		// with a failure tip on error, or through refreshFenceList on success.
		PushApi.getDeviceInfoWithKey(pushService.getPushManager(), mDeviceModel.deviceId, 
				"geo_sche", new PushInterface(){

			@Override
			public void pushFail(String deviceid, String cmdid,
					int errcode, String errstring) {
				TaskDialog.getInstance(_this).successGapTips(getString(R.string.getdata_fail)+"("+errstring+")");
			}

			@Override
			public void pushSuc(String deviceid, String cmdid,
					int errcode, String jsonstring, String toID) {
				try {
					JSONObject jsobj = new JSONObject(jsonstring);
					// getJSONArray throws JSONException if either key is missing, which leads to
					// the failure tip below.
					JSONArray geo = jsobj.getJSONArray("geo");
					JSONArray sche = jsobj.getJSONArray("geo_sche");
					String geosdata = geo.toString();
					String schejson = sche.toString();
					// Both arrays are cached by the push service before the lists are rebuilt.
					pushService.saveDevInfo(mDeviceModel.deviceId, "fence", geosdata);
					pushService.saveDevInfo(mDeviceModel.deviceId, "fenceSchedule", schejson);
					refreshFenceList(geosdata, schejson);
				} catch (JSONException e) {
					e.printStackTrace();
					TaskDialog.getInstance(_this).successGapTips(getString(R.string.getdata_fail));
				}
			}});
	}
	
	private void initData(String fencejson, String fenceSchedulejson) {
		try {
			// Clears the lists in place, so fragments already holding these same objects see the
			// new contents.
			areaModels.clear();
			lineModels.clear();
			scheduleModels.clear();
			JSONArray array = new JSONArray(fencejson);
			int length = array.length();
			for(int i=0; i<length; i++) {
				FenceModel model = new FenceModel(array.optJSONObject(i));
				// 0: area fence, 1: line fence
				if(model.getFenceType() == 0) {
					areaModels.add(model);
				}else if(model.getFenceType() == 1) {
					lineModels.add(model);
				}
			}
			JSONArray array2 = new JSONArray(fenceSchedulejson);
			for(int i=0; i<array2.length(); i++) {
				FenceScheduleModel model = new FenceScheduleModel(array2.optJSONObject(i));
				scheduleModels.add(model);
			}
			
		}catch(Exception e) {
			// A parse error leaves the lists holding only what was added before it.
			e.printStackTrace();
		}
	}
	
	public void refreshFenceList(String fencejson, String fenceSchedulejson) {
		// The device model can be null when refreshFenceList is reached before onCreate has set
		// it.
		if(mDeviceModel == null) {
			mDeviceModel = app.getDeviceModel();
		}
		mDeviceModel.fence = fencejson;
		mDeviceModel.fenceSchedule = fenceSchedulejson;
		initData(fencejson, fenceSchedulejson);
		// judgeManager is only needed on the first success, since getDataSuc never goes back to
		// false.
		if(!getDataSuc) {
			getDataSuc = true;
			judgeManager();
		}
		this.notifyAdapter();
		TaskDialog.getInstance(_this).success();
	}
	private void notifyAdapter() {
		// A fragment the adapter has not created yet returns null and is skipped, so it does not
		// receive the lists here.
		if(pageAdapter.getAreaFragment() != null) {
			pageAdapter.getAreaFragment().updateFenceModelList(areaModels);
		}
		if(pageAdapter.getLineFragment() != null) {
			pageAdapter.getLineFragment().updateFenceModelList(lineModels);
		}
	}
}
