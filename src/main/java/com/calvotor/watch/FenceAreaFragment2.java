/*
 * Lists the area fences held by FenceListActivity, with swipe-to-refresh and an empty-state tip.
 * After onActivityCreated, mFenceModelList and mScheduleModelList are the activity's own
 * areaModels and scheduleModels lists, so edits made here change the activity's data directly. For
 * managers, the add button opens FenceAreaActivity in mode 1 and a tap opens it in mode 2. A long
 * press deletes a fence: it is removed locally, the full remaining fence and schedule arrays are
 * pushed with PushApi, and the local lists are restored if the push fails. Refresh fetches the
 * "geo_sche" device key, saves it and hands it to the activity; every path ends in
 * completeRefresh, which re-evaluates the empty tip.
 */
package com.calvotor.watch;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvotor.adapter.FenceListAdapter;
import com.calvotor.dialog.MyDialogCallback;
import com.calvotor.dialog.TaskDialog;
import com.calvotor.dialog.TwoBtnDialog;
import com.calvotor.minapush.PushApi;
import com.calvotor.minapush.PushInterface;
import com.calvotor.model.FenceModel;
import com.calvotor.model.FenceScheduleModel;
import com.calvotor.model.ModelUtil;
import com.calvotor.pulltorefresh.SwpipeListViewOnScrollListener;
import com.calvotor.widget.NodataTipsLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FenceAreaFragment2 extends Fragment implements SwipeRefreshLayout.OnRefreshListener,AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener{
	private static final String TAG = FenceAreaFragment2.class.getSimpleName();
	private View rootView;
	FenceListActivity activity;
	private List<FenceModel> mFenceModelList = new ArrayList<FenceModel>();
	List<FenceScheduleModel> mScheduleModelList = new ArrayList<>();
	FenceListAdapter fenceAdapter;
	private ImageView noFecneImage;
	private TextView noFenceText;
    private ListView fenceListView;
	private SwipeRefreshLayout swipeLayout;
	/**
	 * Set true before a refresh request and cleared only in completeRefresh, so a second swipe
	 * while a request is pending sends nothing.
	 */
	private boolean isRefresh = false;

	private NodataTipsLayout noDataView;

	public static FenceAreaFragment2 newInstance(){
		return new FenceAreaFragment2();
	}
	/**
	 * Called on refresh success, on failure, and when there is no push service, so the spinner
	 * always stops and isRefresh is reset.
	 */
	private void completeRefresh(){
		swipeLayout.setRefreshing(false);

		isRefresh = false;
		judgeNoData();
	}

	/**
	 * The tip is shown only when activity.getDataSuc is true and the list is null or empty. For
	 * example, with getDataSuc false and zero fences, the tip stays GONE.
	 */
	final void judgeNoData(){
		boolean showNoDataView = false;
		if (activity.getDataSuc) {
			if (mFenceModelList==null||mFenceModelList.size()<=0) {
				showNoDataView = true;
			}else{
				showNoDataView = false;
			}
		}else{
			showNoDataView = false;
		}
		if (showNoDataView) {
			noDataView.setVisibility(View.VISIBLE);
		}else{
			noDataView.setVisibility(View.GONE);
		}
	}
	
	
	
	/**
	 * Ids other than R.id.add are ignored. The editor receives the current area, line and schedule
	 * lists and the location model, with mode 1 and request code 1.
	 */
	public void btnOnClick(View view) {
		if (view.getId()==R.id.add) {
			Log.i(TAG, "area2");
			
			//add area fence
			Intent intent = new Intent(activity, FenceAreaActivity.class);
			intent.putExtra("list", (Serializable)activity.areaModels);
			intent.putExtra("list1", (Serializable)activity.lineModels);
			intent.putExtra("fenceScheduleList", (Serializable)activity.scheduleModels);
			intent.putExtra("mode", 1);
			intent.putExtra("LocInfoModel", activity.mLocInfoModel);
			startActivityForResult(intent, 1);
			// Runs after startActivityForResult so the new screen enters with push_left_in; 0
			// means no exit animation.
			activity.overridePendingTransition(R.anim.push_left_in, 0);
		}
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		rootView = getView();

		noDataView = (NodataTipsLayout) rootView.findViewById(R.id.rl_nodata_tips);
		noFecneImage = noDataView.findViewById(R.id.iv_nodata_bg);
		noFenceText =  noDataView.findViewById(R.id.tv_nodata_tips);
		noDataView.initView();

		// The tip text differs for managers and other users.
		if(activity.app.isManager){
			noFenceText.setText(R.string.goto_add_areafence);
		}else{
			noFenceText.setText(R.string.admin_notadd_areafence);
		}

		fenceListView = (ListView) rootView.findViewById(R.id.fence_listView);
		
		swipeLayout =  rootView.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);


        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
		
		// These lists alias the activity's lists, so a removal from activity.areaModels in the
		// delete flow is what the adapter shows after notifyDataSetChanged.
		mFenceModelList = activity.areaModels;
		mScheduleModelList = activity.scheduleModels;
		fenceAdapter = new FenceListAdapter(activity, mFenceModelList, activity.app.isManager);
		fenceListView.setAdapter(fenceAdapter);

		judgeNoData();

		// Only managers get the tap and long-press listeners, so other users can neither open nor
		// delete a fence.
		if(activity.app.isManager){
			fenceListView.setOnItemClickListener(this);
			fenceListView.setOnItemLongClickListener(this);
		}
		
		SwpipeListViewOnScrollListener listViewOnScrollListener = new SwpipeListViewOnScrollListener(swipeLayout);
        fenceListView.setOnScrollListener(listViewOnScrollListener);
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity = (FenceListActivity)getActivity();
		return inflater.inflate(R.layout.fragment_fence_layout3, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			long id) {
		Log.i(TAG, "------------p = "+position+"---activity.areaModels.size = "+activity.areaModels.size());
		
		// position indexes mFenceModelList directly, which matches activity.areaModels unless
		// updateFenceModelList has swapped in another list.
		FenceModel fenceModel = mFenceModelList.get(position);
		Intent intent = new Intent(activity, FenceAreaActivity.class);
		// Mode 2 with itemCount set to the tapped position, request code 2.
		intent.putExtra("mode", 2);
		intent.putExtra("itemCount", position);
		intent.putExtra("fenceModel", (Parcelable) fenceModel);
		intent.putExtra("list", (Serializable)activity.areaModels);
		intent.putExtra("list1", (Serializable)activity.lineModels);
		intent.putExtra("fenceScheduleList", (Serializable)activity.scheduleModels);
		intent.putExtra("LocInfoModel", activity.mLocInfoModel);
		// A failure to start the activity is only logged; the transition override below still
		// runs.
		try {
			startActivityForResult(intent, 2);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		activity.overridePendingTransition(R.anim.push_left_in, 0);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View view, final int position,
			long id) {
		Log.i(TAG, "------------p = "+position+"---activity.areaModels.size = "+activity.areaModels.size());
		
		// The deletion runs only inside confirm, which is passed to the TwoBtnDialog shown below.
		MyDialogCallback deleteCallback = new MyDialogCallback() {
			
			@Override
			public void confirm() {
				try {
					// Cleared first so the catch block restores only what this attempt actually
					// removed.
					oldFenceModel = null;
					oldScheduleModel = null;
					TaskDialog.getInstance(activity).startProgress(R.string.delete_areafence_wait);
					// The removal happens before geoArr is built, so the payload leaves this fence
					// out. For example, with 3 fences and position 1, geoArr holds the remaining 2
					// fences plus the line fences.
					oldFenceModel = activity.areaModels.remove(position);
					final JSONArray geoArr = ModelUtil.fenceToJsonArray(activity.areaModels, activity.lineModels);
					// This loop reads activity.scheduleModels and removes from it. The break right
					// after the removal stops the loop before it moves on, so no
					// ConcurrentModificationException is raised. Only the first schedule whose name
					// equals the fence name is removed.
					for (FenceScheduleModel fenceScheduleModel : activity.scheduleModels) {
						if (fenceScheduleModel.getName().equals(oldFenceModel.getFenceName())) {
							oldScheduleModel = fenceScheduleModel;
							activity.scheduleModels.remove(fenceScheduleModel);
							break;
						}
					}
					// Built after the schedule removal, so it omits the matching schedule.
					final JSONArray geoSheArr = ModelUtil.fenceScheduleToJsonArray(activity.scheduleModels);

					Log.i("", "==============删除安全区域");
					// Sends the whole remaining fence and schedule arrays, not a single delete.
					PushApi.setDeviceFenceSchedule(activity.pushService.getPushManager(), activity.mDeviceModel.deviceId, geoArr, geoSheArr, new PushInterface() {
						
						@Override
						public void pushSuc(String apiFunc, String apiNo, int err_no, String data, String extra) {
							Log.i("", "==============删除成功---data = "+data);

							// The device model strings and saved device info are updated only
							// after the server accepts the change.
							activity.mDeviceModel.fence = geoArr.toString();
							activity.mDeviceModel.fenceSchedule = geoSheArr.toString();
							
							activity.pushService.saveDevInfo(activity.mDeviceModel.deviceId, "fence", activity.mDeviceModel.fence);
							activity.pushService.saveDevInfo(activity.mDeviceModel.deviceId, "fenceSchedule", activity.mDeviceModel.fenceSchedule);
							TaskDialog.getInstance(activity).successGapTips(R.string.delete_areafence_suc, new TaskDialog.TaskDialogCallback() {
								
								@Override
								public void dismiss() {
									// The list was already changed before the push; the adapter is
									// refreshed once the success tip is dismissed.
									if (fenceAdapter!=null) {
										fenceAdapter.notifyDataSetChanged();
									}
									judgeNoData();
								}
							});
						}
						
						@Override
						public void pushFail(String apiFunc, String apiNo, int err_no, String err_msg) {
							Log.i("", "==============删除失败---errorMsg = "+err_msg);
							// The fence goes back at its old position, but add without an index
							// appends the schedule to the end of scheduleModels.
							TaskDialog.getInstance(activity).successGapTips(err_msg);
							//失败的话又要加回去
							activity.areaModels.add(position, oldFenceModel);
							if (oldScheduleModel!=null) {
								activity.scheduleModels.add(oldScheduleModel);
							}
	                    }
					});
				} catch (Exception e) {
					// If remove(position) itself throws, for example because the index is out of
					// range, oldFenceModel is still null and nothing is re-added.
					e.printStackTrace();
					if (oldFenceModel != null) {
						activity.areaModels.add(position, oldFenceModel);
					}
					if (oldScheduleModel != null) {
						activity.scheduleModels.add(oldScheduleModel);
					}
					if (fenceAdapter != null) {
						fenceAdapter.notifyDataSetChanged();
					}
					TaskDialog.getInstance(activity).success();
				}
			}

			};
		TwoBtnDialog dialog = new TwoBtnDialog(activity, R.layout.widget_dialog_twobtn_reverse, deleteCallback);
		dialog.setContent(R.string.areYouSureToDeleteAreaFence);
		dialog.show();
		
		// Returning true consumes the long press, so onItemClick does not also fire for it.
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onRefresh() {
		// With no push service the refresh ends at once. With a request already pending, the call
		// returns and that request's callback ends the refresh.
		if (activity.pushService!=null) {
			if (!isRefresh) {
				isRefresh = true;
				
				PushApi.getDeviceInfoWithKey(activity.pushService.getPushManager(), activity.mDeviceModel.deviceId,"geo_sche", new PushInterface() {
					
					@Override
					public void pushSuc(String apiFunc, String apiNo, int err_no, String data, String extra) {
						try {
							JSONObject dataJson = new JSONObject(data);
							Log.i(TAG, "------------suc = "+dataJson.toString());
							String geo = "";

                            // getJSONArray throws JSONException if either "geo" or "geo_sche" is
                            // missing. Then nothing is saved or passed on, but completeRefresh
                            // below still runs.
                            JSONArray geoArr = dataJson.getJSONArray("geo");
                            JSONArray geoScheArr = dataJson.getJSONArray("geo_sche");
							geo = geoArr.toString();
							final String geoSche = geoScheArr.toString();

							activity.pushService.saveDevInfo(activity.mDeviceModel.deviceId, "fence", geo);
							activity.pushService.saveDevInfo(activity.mDeviceModel.deviceId, "fenceSchedule", geoSche);

							activity.refreshFenceList(geo,geoSche);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						completeRefresh();
					}
					
					@Override
					public void pushFail(String apiFunc, String apiNo, int err_no, String err_msg) {
						completeRefresh();
					}
				});
			}
		}else{
            completeRefresh();
        }
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Replaces the reference, so mFenceModelList may no longer alias activity.areaModels.
	 * fenceAdapter and noDataView must already exist, which means onActivityCreated must have run.
	 */
	public void updateFenceModelList(List<FenceModel> list){
		mFenceModelList = list;
		fenceAdapter.setFenceData(list);
		judgeNoData();
	}

    /**
     * These fields keep the removed fence and schedule until the async push callback runs, so
     * pushFail and the catch block can restore them. Each new confirm resets them.
     */
    FenceModel oldFenceModel;
    FenceScheduleModel oldScheduleModel;
	
}
