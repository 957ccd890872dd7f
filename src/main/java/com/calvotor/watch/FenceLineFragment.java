/*
 * Shows a device's line fences in a pull-to-refresh list whose data comes from the host
 * FenceListActivity. The list is the activity's lineModels, and the activity's area list is sent
 * along whenever fences are written. Pulling down fetches the "geo" value over the push service,
 * stores it and asks the activity to rebuild its lists. The add button and a tap open
 * FenceLineActivity in draw or edit mode. A long press asks for confirmation, removes the line at
 * once, then uploads the remaining fences and puts the line back if the upload fails.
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

import com.calvotor.adapter.FenceListAdapter;
import com.calvotor.dialog.MyDialogCallback;
import com.calvotor.dialog.TaskDialog;
import com.calvotor.dialog.TwoBtnDialog;
import com.calvotor.minapush.PushApi;
import com.calvotor.minapush.PushInterface;
import com.calvotor.model.FenceModel;
import com.calvotor.model.ModelUtil;
import com.calvotor.widget.RefreshListView;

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
public class FenceLineFragment extends Fragment implements RefreshListView.IOnRefreshListener , RefreshListView.IOnLoadMoreListener ,AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener{
	private static final String TAG = FenceLineFragment.class.getSimpleName();
	private View rootView; 			// 缓存Fragment view
	// view
	private View tipsLayout;					//提示没有数据的选择布局
	private ImageView noFecneImage;
	private TextView noFenceText;
	private RefreshListView fenceListView;
	
	/**
	 * Host activity, set in onCreateView; every handler reads the area and line lists, device
	 * model, location and push service from it.
	 */
	FenceListActivity activity;
	/**
	 * Starts empty and is pointed at activity.lineModels in onActivityCreated, so deletions
	 * through activity.lineModels change this same list object.
	 */
	private List<FenceModel> mFenceModelList = new ArrayList<FenceModel>();		//线路模型列表
	FenceListAdapter fenceAdapter;  //列表适配器
	
	/**
	 * Holds the line taken out by a long-press delete so that pushFail can put it back.
	 */
	FenceModel oldFenceModel;			//用来保存删除前的线路模型
	
    public static FenceLineFragment newInstance() {
    	FenceLineFragment f = new FenceLineFragment();
        return f;
    }
	
    //========================列表被下拉回调函数
	@Override
	public void OnRefresh() {
		//在这里请求刷新的数据
		PushApi.getDeviceInfoWithKey(activity.pushService.getPushManager(), activity.mDeviceModel.deviceId,
    			"geo", new PushInterface() {
			@Override
			public void pushSuc(String arg0, String arg1, int arg2, String arg3, String arg4) {				
				try {
					// The reply text in arg3 is parsed as a JSON object and only its "geo" member
					// is used.
					JSONObject jsonObject = new JSONObject(arg3);
					String strFence = jsonObject.optString("geo");									
					
					//更新数据库geo电子围栏
					SWApplication.getMyDbUtils().updateDeviceKey(activity.mDeviceModel.deviceId,
							"fence", strFence);
					
				    //刷新地图上电子围栏数据
				    activity.refreshFenceList(strFence,null);
				    
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Called after the try block so the refresh indicator stops even when parsing
				// fails.
				fenceListView.onRefreshComplete();
			}
			
			@Override
			public void pushFail(String arg0, String arg1, int arg2, String arg3) {
				// A failed request only stops the indicator; stored data and the list are left
				// unchanged.
				fenceListView.onRefreshComplete();
			}
		});		
	}
	
	//======================按钮点击回调
	public void btnOnClick(View view){
		// Only the add button is handled; other ids fall through and do nothing.
		switch(view.getId()){
			case R.id.add:
				//跳转画线界面
		        Intent intent = new Intent(activity,FenceLineActivity.class);
			    // Both the current area and line lists go to the drawing screen under the keys
			    // "list" and "list1".
			    intent.putExtra("list", (Serializable)activity.areaModels);
				intent.putExtra("list1", (Serializable)activity.lineModels);
				intent.putExtra("mode", 1);	// 画线模式
				intent.putExtra("LocInfoModel", activity.mLocInfoModel);	
				// Request code 1 pairs with mode 1 (drawing a new line); taps use code 2 and mode
				// 2.
				startActivityForResult(intent,1);
				activity.overridePendingTransition(R.anim.push_left_in, 0);
				break;
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// getView is valid here because onCreateView has already returned the inflated layout.
		rootView = getView();	//获得fragment里面的view实例;
		
		//tips布局控件
        tipsLayout =  LayoutInflater.from(activity).inflate(R.layout.nodata_fence_layout, null);
        noFecneImage = (ImageView) tipsLayout.findViewById(R.id.no_fence_image);
        noFenceText = (TextView) tipsLayout.findViewById(R.id.no_fence_text);
		
		fenceListView = (RefreshListView)rootView.findViewById(R.id.fence_listView);
		fenceListView.setListName("fenceList");
		fenceListView.setItemsCanFocus(true);
		fenceListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);		
		fenceListView.setOnRefreshListener( this );
		fenceListView.setOnLoadMoreListener( this );		
		
	    //嵌入tips
	    ViewGroup parent = (ViewGroup) fenceListView.getParent();
	    // The tips layout is added to the list's own parent, filling it, and then set as the empty
	    // view, so it shows only while the adapter has no rows.
	    parent.addView(tipsLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	    fenceListView.setEmptyView(tipsLayout);
		
		mFenceModelList = activity.lineModels;
		// The adapter gets the manager flag from the application object along with the shared line
		// list.
		fenceAdapter = new FenceListAdapter(activity,mFenceModelList,activity.app.isManager);
		fenceListView.setAdapter(fenceAdapter);
		fenceListView.setOnItemClickListener(this);
		fenceListView.setOnItemLongClickListener(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// activity is set here because onActivityCreated, which runs later, reads it straight
		// away.
		activity = (FenceListActivity)getActivity();
		
		return inflater.inflate(R.layout.fragment_fence_layout2, container, false);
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
		
		// Positions are treated as one-based: 0 and anything past the list size are ignored, so
		// with 3 lines only positions 1 to 3 open an editor.
		if (position < 1 || position > mFenceModelList.size()) {
			return;
		}
    	// Position 3 maps to list index 2.
    	FenceModel fenceModel = (FenceModel)mFenceModelList.get(position - 1);

		Intent intent = new Intent(activity,FenceLineActivity.class);
		intent.putExtra("mode", 2);
		// itemCount carries the raw one-based position, not the list index.
		intent.putExtra("itemCount", position);
		intent.putExtra("fenceModel", (Parcelable) fenceModel);
		intent.putExtra("list", (Serializable) activity.areaModels);
		intent.putExtra("list1", (Serializable) activity.lineModels);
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
					// The delete index is position minus one, as in onItemClick; pushFail
					// reinserts at position minus one, so both must stay in step.
					oldFenceModel = activity.lineModels.remove(position-1);
					if(fenceAdapter!=null){
						fenceAdapter.notifyDataSetChanged();
					}
					// Built after the removal, so the request holds every area plus the remaining
					// lines.
					final JSONArray fenceArray = ModelUtil.fenceToJsonArray(activity.areaModels,activity.lineModels);
					Log.i("","==============删除安全路线");
					PushApi.setDeviceFence(activity.pushService.getPushManager(), activity.mDeviceModel.deviceId,
							fenceArray, new PushInterface() {
						@Override
						public void pushSuc(String arg0, String arg1,int arg2, String arg3, String arg4) {
							Log.i("","==============删除成功---data = "+arg3);
							
							//更新内存数据库里geo电子围栏					
							String strfence = fenceArray.toString();
							// The in-memory device model and the database both get the same JSON
							// text as the fence set just sent.
							activity.mDeviceModel.fence = strfence;
							
							//更新外存数据库geo电子围栏			
							SWApplication.getMyDbUtils().updateDeviceKey(activity.mDeviceModel.deviceId,
									"fence", strfence);
							
							// The adapter is refreshed again only once the success tip is
							// dismissed.
							TaskDialog.getInstance(activity).successGapTips(R.string.delete_linefence_suc,
									new TaskDialog.TaskDialogCallback() {
								@Override
								public void dismiss() {
									if(fenceAdapter!=null){
										fenceAdapter.notifyDataSetChanged();
									}				
								}				
							});
						}
						
						@Override
						public void pushFail(String arg0, String arg1,
								int arg2, String arg3) {
							Log.i("","==============删除失败---errorMsg = "+arg3);
							TaskDialog.getInstance(activity).successGapTips(R.string.delete_linefence_fail);
							activity.lineModels.add(position-1,oldFenceModel);
							if(fenceAdapter!=null){
								fenceAdapter.notifyDataSetChanged();
							}
						}					
					});
					
				} catch (Exception e) {				
					e.printStackTrace();
					// success() closes the progress dialog opened at the start of confirm.
					TaskDialog.getInstance(activity).success();
				}				
			}
		});  
    	twoBtnDialog.setContent(R.string.areYouSureToDeleteLineFence);
    	twoBtnDialog.show();
    	
		// Returning true consumes the long press, so onItemClick is not also called for it.
		return true;				
	}
	
	/**
	 * 电子围栏列表数据被下拉刷新调用,更新数据
	 */
	public void updateFenceModelList(List<FenceModel> fenceModel){
		// Replaces the reference and hands the new list to the adapter; later taps index this
		// list, while deletions still act on activity.lineModels.
		mFenceModelList = fenceModel;
		fenceAdapter.setFenceData(mFenceModelList);
	}

    /**
     * 列表加载更多回调
     * 
     */
	@Override
	public void OnLoadMore() {
		
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	public void onResume(){
		super.onResume();
	}

}
