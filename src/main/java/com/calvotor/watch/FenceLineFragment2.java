/*
 * Lists a device's line fences with swipe-to-refresh, backed by the lists held in
 * FenceListActivity. Each line fence may have a matching schedule entry in the activity's
 * scheduleModels, linked by name. Refresh fetches "geo" and "geo_sche" together, saves both
 * through the push service and asks the activity to rebuild its lists, with isRefresh keeping one
 * request in flight. Only managers can open a line or delete it by long press. A delete removes
 * the line and its schedule entry, uploads the fences and schedules together, and restores both on
 * failure. judgeNoData decides after each change whether the no-data tips view shows.
 */
package com.calvotor.watch;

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

/**
 * 线路界面
 *  显示线路列表界面
 */
public class FenceLineFragment2 extends Fragment implements SwipeRefreshLayout.OnRefreshListener,AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener{
	/**
	 * Tag used when logging the refresh reply.
	 */
	private static final String TAG = FenceLineFragment2.class.getSimpleName();
	private View rootView; 			// 缓存Fragment view
	// view
	private NodataTipsLayout noDataView;		//提示没有数据的选择布局
	private ImageView noFecneImage;
	private TextView noFenceText;
	private ListView fenceListView;
	private SwipeRefreshLayout swipeLayout;
	
	FenceListActivity activity;
	private List<FenceModel> mFenceModelList = new ArrayList<FenceModel>();		//线路模型列表
	List<FenceScheduleModel> mScheduleModelList=new ArrayList<FenceScheduleModel>();//线路作息列表
	FenceListAdapter fenceAdapter;  //列表适配器
	
	FenceModel oldFenceModel;			//用来保存删除前的线路模型
	/**
	 * The schedule entry removed along with a line; it stays null when no entry has the line's
	 * name.
	 */
	FenceScheduleModel oldScheduleModel;//保存删除前的线路作息模型
	
	/**
	 * Set when a refresh request starts and cleared in completeRefresh, so a second swipe made
	 * meanwhile does not send another request.
	 */
	private boolean isRefresh = false;

    public static FenceLineFragment2 newInstance() {
        return new FenceLineFragment2();
    }
	

	//======================按钮点击回调
	public void btnOnClick(View view){
		switch(view.getId()){
			case R.id.add:
				//跳转画线界面
		        Intent intent = new Intent(activity,FenceLineActivity.class);
			    intent.putExtra("list", (Serializable)activity.areaModels);
				intent.putExtra("list1", (Serializable)activity.lineModels);
				// Unlike the list shown here, the drawing screen also receives the schedule list
				// under "fenceScheduleList".
				intent.putExtra("fenceScheduleList",(Serializable)activity.scheduleModels);
				intent.putExtra("mode", 1);	// 画线模式
				intent.putExtra("LocInfoModel", activity.mLocInfoModel);	
				startActivityForResult(intent,1);
				activity.overridePendingTransition(R.anim.push_left_in, 0);
				break;
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		rootView = getView();	//获得fragment里面的view实例;
        noDataView = (NodataTipsLayout) rootView.findViewById(R.id.rl_nodata_tips);
		noFecneImage = (ImageView) noDataView.findViewById(R.id.iv_nodata_bg);
		noFenceText = (TextView) noDataView.findViewById(R.id.tv_nodata_tips);
        // initView runs before the text is set, and the text then depends on the manager flag.
        noDataView.initView();
		if(activity.app.isManager){
			noFenceText.setText(R.string.goto_add_linefence);
		}else{
			noFenceText.setText(R.string.admin_notadd_linefence);
		}

		fenceListView = (ListView)rootView.findViewById(R.id.fence_listView);
		
		swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorSchemeResources(android.R.color.holo_blue_light,
		                android.R.color.holo_red_light, android.R.color.holo_orange_light,
		                android.R.color.holo_green_light);
		
		
		// The same list object as activity.lineModels, so removals in the delete handler show in
		// this list.
		mFenceModelList = activity.lineModels;
		fenceAdapter = new FenceListAdapter(activity,mFenceModelList,activity.app.isManager);
		fenceListView.setAdapter(fenceAdapter);
        
        judgeNoData();
        // Click and long-press listeners are set only for managers, so for other users taps do
        // nothing.
        if(activity.app.isManager){
			// 设置item点击和长按事件
    		fenceListView.setOnItemClickListener(this);
    		fenceListView.setOnItemLongClickListener(this);
        }
		// The scroll listener is given the swipe layout along with the list it is attached to.
		SwpipeListViewOnScrollListener scroller= new SwpipeListViewOnScrollListener(swipeLayout);
		fenceListView.setOnScrollListener(scroller);
	}

	/**
	 * Shows the tips view only after the activity reports a successful load and the list is null
	 * or empty; before the first load succeeds it stays hidden even with no lines.
	 */
	final void judgeNoData(){
		// For example getDataSuc true with 0 lines shows the tips, while getDataSuc false with 0
		// lines hides them.
		if(activity.getDataSuc&&(mFenceModelList==null ||mFenceModelList.size()<=0)){
			noDataView.setVisibility(View.VISIBLE);
        }else{
			noDataView.setVisibility(View.GONE);
        }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		activity = (FenceListActivity)getActivity();
		return inflater.inflate(R.layout.fragment_fence_layout3, container, false);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	//=============================电子围栏列表Item点击回调接口
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		
    	// The position is used directly as the list index (zero-based).
    	FenceModel fenceModel = (FenceModel)mFenceModelList.get(position);

		Intent intent = new Intent(activity,FenceLineActivity.class);
		intent.putExtra("mode", 2);
		// itemCount here is the zero-based index, and the location model is also sent to the
		// editor.
		intent.putExtra("itemCount", position);
		intent.putExtra("fenceModel", (Parcelable) fenceModel);
		intent.putExtra("list", (Serializable) activity.areaModels);
		intent.putExtra("list1", (Serializable) activity.lineModels);
		intent.putExtra("fenceScheduleList",(Serializable)activity.scheduleModels);
		intent.putExtra("LocInfoModel", activity.mLocInfoModel);
		startActivityForResult(intent,2);	
		activity.overridePendingTransition(R.anim.push_left_in, 0);	
	}
	
	//=============================电子围栏列表Item长按回调接口
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,final int position, long id) {
		
		//删除提示确定对话框
    	TwoBtnDialog twoBtnDialog = new TwoBtnDialog(activity,R.layout.widget_dialog_twobtn_reverse,
    			new MyDialogCallback() {
			@Override
			public void confirm() {
				
				try {
	                TaskDialog.getInstance(activity).startProgress(R.string.delete_linefence_wait);
					// Both saved models are cleared first so that the catch block restores only
					// what this attempt removed.
					oldFenceModel = null;
					oldScheduleModel = null;
					oldFenceModel = activity.lineModels.remove(position);
					// Built from the lists after the removal, so the upload holds every area and
					// the remaining lines.
					final JSONArray fenceArray = ModelUtil.fenceToJsonArray(activity.areaModels,activity.lineModels);
					// Takes the first schedule whose name equals the removed line's name; the
					// break right after the removal ends the loop before the changed list is
					// iterated again.
					for (FenceScheduleModel model : activity.scheduleModels) {
						if(model.getName().equals(oldFenceModel.getFenceName())){
							oldScheduleModel=model;
							activity.scheduleModels.remove(model);
							break;
						}
					}
					final JSONArray fenceScheduleArray=ModelUtil.fenceScheduleToJsonArray(activity.scheduleModels);
					Log.i("","==============删除安全路线");
					// Lines and schedules are sent in one request, so both change together on the
					// device.
					PushApi.setDeviceFenceSchedule(activity.pushService.getPushManager(), activity.mDeviceModel.deviceId,
							fenceArray,fenceScheduleArray, new PushInterface() {
						@Override
						public void pushSuc(String arg0, String arg1,int arg2, String arg3, String arg4) {
							Log.i("","==============删除成功---data = "+arg3);
							
							//更新内存数据库里geo电子围栏					
							activity.mDeviceModel.fence = fenceArray.toString();
							// Both new JSON texts are kept on the device model and then saved
							// through the push service under "fence" and "fenceSchedule".
							activity.mDeviceModel.fenceSchedule=fenceScheduleArray.toString();
							
							//更新外存数据库geo电子围栏
							activity.pushService.saveDevInfo(activity.mDeviceModel.deviceId,
									"fence", activity.mDeviceModel.fence);
							activity.pushService.saveDevInfo(activity.mDeviceModel.deviceId,
									"fenceSchedule", activity.mDeviceModel.fenceSchedule);
							
							TaskDialog.getInstance(activity).successGapTips(R.string.delete_linefence_suc,
									new TaskDialog.TaskDialogCallback() {
								@Override
								public void dismiss() {
									if(fenceAdapter!=null){
										fenceAdapter.notifyDataSetChanged();
									}
									// After the tip closes, the list is redrawn and the tips view
									// is rechecked, so deleting the last line shows it.
									judgeNoData();		
								}				
							});
						}
						
						@Override
						public void pushFail(String arg0, String arg1,
								int arg2, String arg3) {
							Log.i("","==============删除失败---errorMsg = "+arg3);
							// The failure tip shows the message text from arg3.
							TaskDialog.getInstance(activity).successGapTips(arg3);
							// The line goes back at its old index; the schedule entry is appended
							// to the end of its list.
							activity.lineModels.add(position,oldFenceModel);
							if(oldScheduleModel!=null){
								activity.scheduleModels.add(oldScheduleModel);
							}
						}					
					});
					
				} catch (Exception e) {				
					e.printStackTrace();
					// Reached if the remove or a JSON conversion throws; this restores any removed
					// line and schedule and closes the progress dialog.
					if(oldFenceModel!=null){
						activity.lineModels.add(position,oldFenceModel);
					}
					if(oldScheduleModel!=null){
						activity.scheduleModels.add(oldScheduleModel);
					}
					TaskDialog.getInstance(activity).success();
				}				
			}
		});  
    	twoBtnDialog.setContent(R.string.areYouSureToDeleteLineFence);
    	twoBtnDialog.show();
    	
		// Returning true consumes the long press, so no click follows it.
		return true;				
	}
	
	/**
	 * 电子围栏列表数据被下拉刷新调用,更新数据
	 */
	public void updateFenceModelList(List<FenceModel> fenceModel){
		// Replaces the reference and hands the new list to the adapter; deletions still act on
		// activity.lineModels.
		mFenceModelList = fenceModel;
		fenceAdapter.setFenceData(mFenceModelList);
		
		//没有电子围栏，提示添加电子围栏
		judgeNoData();
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	public void onResume(){
		super.onResume();
	}

    /**
     * 列表刷新回调
     */
	@Override
	public void onRefresh() {
        // Without a push service, no request is sent and the indicator is stopped at once.
        if(activity.pushService!=null){
        	if (!isRefresh) {
				isRefresh = true;
				// The "geo_sche" key returns both the "geo" and "geo_sche" arrays in one reply.
				PushApi.getDeviceInfoWithKey(activity.pushService.getPushManager(), activity.mDeviceModel.deviceId,
		    			"geo_sche", new PushInterface() {
					@Override
					public void pushSuc(String arg0, String arg1, int arg2, String arg3, String arg4) {				
						try {
							JSONObject jsonObject = new JSONObject(arg3);
							Log.i(TAG, "------------suc = "+jsonObject.toString());
							// getJSONArray throws JSONException when a member is missing, which
							// skips both saves and the list rebuild.
							JSONArray geoArray=jsonObject.getJSONArray("geo");
							JSONArray sche_geoArray=jsonObject.getJSONArray("geo_sche");
							String strFence = geoArray.toString();									
							String strFenceSche = sche_geoArray.toString();
							//更新数据库geo电子围栏
							activity.pushService.saveDevInfo(activity.mDeviceModel.deviceId,"fence", strFence);
							activity.pushService.saveDevInfo(activity.mDeviceModel.deviceId,"fenceSchedule", strFenceSche);
							//刷新地图上电子围栏数据
						    activity.refreshFenceList(strFence,strFenceSche);
						    
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Runs whether or not parsing worked, so isRefresh is always cleared after
						// a reply.
						completeRefresh();
					}
					
					@Override
					public void pushFail(String arg0, String arg1, int arg2, String arg3) {
						completeRefresh();
					}
				});
			}
        }else{
        	completeRefresh();
        }
		
	}
	/**
	 * Every refresh path ends here: the indicator stops, isRefresh is cleared so the next swipe
	 * can send a request, and the tips view is rechecked.
	 */
	private void completeRefresh(){
		swipeLayout.setRefreshing(false);
		isRefresh = false;
		judgeNoData();
	}

}
