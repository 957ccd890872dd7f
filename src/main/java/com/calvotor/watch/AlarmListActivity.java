/*
 * Shows one device's alarm list and lets a manager add, edit and delete alarms. getData asks the
 * device for its "clock" value through PushApi, and parses the returned string into AlarmModel
 * objects for AlarmAdapter. The first successful load runs three one-time steps: it closes
 * one-shot alarms that have expired, attaches the edit handlers and the add button for managers,
 * and shows the empty-state view if needed. Adding and editing hand the whole list to
 * AlarmEditActivity, and onActivityResult takes back the list it returns. Deleting pushes the
 * shortened list to the device. The shared alarmModels field is replaced by every load, edit
 * result and expiry push, and each new list is passed to the adapter through setUpdateData.
 */
package com.calvotor.watch;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvotor.adapter.AlarmAdapter;
import com.calvotor.dialog.MyDialogCallback;
import com.calvotor.dialog.TaskDialog;
import com.calvotor.dialog.TwoBtnDialog;
import com.calvotor.minapush.PushApi;
import com.calvotor.minapush.PushInterface;
import com.calvotor.model.AlarmModel;
import com.calvotor.model.DeviceModel;
import com.calvotor.model.ModelUtil;
import com.calvotor.pulltorefresh.SwpipeListViewOnScrollListener;
import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;
import com.calvotor.util.Constant;
import com.calvotor.util.MyTimeUtils;
import com.calvotor.util.MyToast;
import com.calvotor.util.SPUtil;
import com.calvotor.util.StringUtil;
import com.calvotor.widget.NodataTipsLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmListActivity extends SwipeBackAppCompatActivity implements SwipeRefreshLayout.OnRefreshListener,View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private TextView titleView;
    private SwipeRefreshLayout swipeLayout;
    private ListView mListView;
    /**
     * Becomes true on the first successful load and never goes back to false; judgeManager and
     * judgeNoData both check it.
     */
    private boolean getDataSuc=false;
    /**
     * Set while a swipe-triggered request is outstanding so that another swipe starts no second
     * request; completeRefresh clears it.
     */
    private boolean isRefresh=false;
    private View addLayout;
    private Toolbar mToolbar;
    AlarmAdapter mAlarmAdapter;
    DeviceModel mDeviceModel;
    /**
     * Replaced as a whole by load results, edit results and the expiry push, but changed in place
     * when an alarm is deleted.
     */
    List<AlarmModel> alarmModels = new ArrayList<AlarmModel>();
    private NodataTipsLayout noDataView;
    private TextView noDataText;
    /**
     * Holds the alarm removed by the latest delete so it can be put back if the device rejects the
     * change.
     */
    AlarmModel oldAlarmModel;

    /**
     * Runs on both success and failure. The three post-load checks run on the first success only;
     * later refreshes just redraw and scroll to the top.
     */
    private void completeRefresh(boolean isSuc,boolean showFailTips){
        swipeLayout.setRefreshing(false);
        if (isSuc) {
            if(!getDataSuc){
                // Must be set before judgeManager and judgeNoData, because both do nothing useful
                // while it is false.
                getDataSuc=true;
                judgeOnceAlarmExpire();
                judgeManager();
                judgeNoData();
            }
        }
        mAlarmAdapter.notifyDataSetChanged();
        mListView.smoothScrollToPositionFromTop(0, 0, 500);
        isRefresh = false;
        // The initial load passes showFailTips true and swipe refreshes pass false, so a failed
        // swipe just closes the progress dialog without a tip.
        if (!isSuc && showFailTips) {
            TaskDialog.getInstance(activity).successGapTips(getString(R.string.getdata_fail));
        } else {
            TaskDialog.getInstance(activity).success();
        }
    }
    /**
     * The reply message is a JSON object whose "clock" member holds the alarm string. That string
     * is cached on the device model, saved through pushService, and then parsed into the new list.
     */
    private void getData(final boolean showFailTips){
        PushApi.getDeviceInfoWithKey(pushService.getPushManager(),mDeviceModel.deviceId, "clock", new PushInterface() {
            @Override
            public void pushSuc(String appId, String title, int pushId, String message, String cmdString) {
                boolean isSuc=false;
                Log.i(TAG,"----------result = " + cmdString);
                try {
                    JSONObject jsonRet = new JSONObject(message);
                    String dataString = jsonRet.optString("clock");
                    Log.i(TAG,"----------string = " + dataString);
                    mDeviceModel.alarm = dataString;
                    pushService.saveDevInfo(mDeviceModel.deviceId,"alarm",dataString);
                    alarmModels = ModelUtil.getAlarmModels(dataString);
                    mAlarmAdapter.setUpdateData(alarmModels);
                    isSuc=true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    isSuc=false;
                }
                completeRefresh(isSuc,showFailTips);
            }

            public void pushFail(String appId, String title, int pushId, String errorMsg){
                completeRefresh(false,showFailTips);
            }
        });
    }

    @Override
    public void onRefresh() {
        if(pushService!=null) {
            if (!isRefresh) {
                isRefresh = true;
                getData(false);
            }
        }else{
            completeRefresh(false,false);
        }
    }

    /**
     * A null list counts as not full. Otherwise the list is full at Constant.ALARM_COUNT_MAX
     * entries or more.
     */
    private boolean isAlarmCountMax(){
        return alarmModels!=null && alarmModels.size()>=Constant.ALARM_COUNT_MAX;
    }

    /**
     * The click handlers are attached only here, so a non-manager, or anyone before the first
     * successful load, cannot open or delete an alarm. Once attached, the handlers are never
     * removed.
     */
    private void judgeManager(){
        if(app.isManager && getDataSuc) {
            mListView.setOnItemClickListener(this);
            mListView.setOnItemLongClickListener(this);
            addLayout.setVisibility(View.VISIBLE);

        }else{
            addLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Before the first successful load the empty view stays hidden, so a failed first load does
     * not claim there are no alarms.
     */
    final void judgeNoData(){
        if(getDataSuc && (alarmModels==null || alarmModels.size()<=0)){
            noDataView.setVisibility(View.VISIBLE);
        }else{
            noDataView.setVisibility(View.GONE);
        }
    }

    /**
     * Stored fire times are keyed by device and list index. For example, if index 1 is an open
     * one-shot alarm whose saved time is 1000 and the timestamp is now 1500, then clone 1 is
     * closed and the whole cloned list is pushed. With no expired alarm, nothing is sent.
     */
    private void judgeOnceAlarmExpire(){
        int size=alarmModels.size();
        long currentTime = MyTimeUtils.getTimestamp();
        boolean isNeedChange=false;
        List<AlarmModel> alarmModelsClone = new ArrayList<AlarmModel>();
        for (int i = 0; i < size; i++) {
            AlarmModel currentAlarm = alarmModels.get(i);
            // Copies are changed instead of the shown list, so the screen keeps the old state
            // until the device accepts the new one.
            AlarmModel alarmClone = new AlarmModel(currentAlarm.isOpen, currentAlarm.time, currentAlarm.week, currentAlarm.name);
            if (currentAlarm.isOpen) {//如果本来是开的状态
                if (StringUtil.isOnceAlarm(currentAlarm.week)) {
                    long alarmTime = SPUtil.getOnceAlarmTime(activity,mDeviceModel.deviceId,i);
                    if(currentTime>=alarmTime){
                        alarmClone.isOpen=false;
                        // The stored time is removed as soon as expiry is found, before the push
                        // is answered.
                        SPUtil.removeOnceAlarmTime(activity,mDeviceModel.deviceId,i);
                        isNeedChange=true;
                    }
                }
            }
            alarmModelsClone.add(alarmClone);
        }
        if(isNeedChange){
            final String alarmString = ModelUtil.alarmToString(alarmModelsClone);
            Log.i(TAG,"==============关闭只响一次的闹钟");
            PushApi.setDeviceAlarm(app.getPushService().getPushManager(),mDeviceModel.deviceId,alarmString, new PushInterface() {

                public void pushSuc(String deviceId, String flag, int pushId, String message, String result){
                    // Only a successful push replaces the cached string, the saved device info and
                    // the displayed list.
                    app.getDeviceModel().alarm = alarmString;
                    pushService.saveDevInfo(mDeviceModel.deviceId,"alarm",alarmString);
                    alarmModels = ModelUtil.getAlarmModels(alarmString);
                    mAlarmAdapter.setUpdateData(alarmModels);
                    mAlarmAdapter.notifyDataSetChanged();
                    Log.i(TAG,"==============刷新列表");
                }

                public void pushFail(String deviceId, String flag, int pushId, String errorMsg){
                }
            });
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarmlist);
        mToolbar = (Toolbar)findViewById(R.id.titleLayout1);
        setSupportActionBar(mToolbar);
        titleView = (TextView)findViewById(R.id.title_text);
        mListView = (ListView)findViewById(R.id.listView);
        swipeLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
        addLayout = findViewById(R.id.add);
        addLayout.setOnClickListener(this);
        addLayout.setVisibility(View.GONE);
        final View leftBtn = findViewById(R.id.title_left_btn);
        leftBtn.setOnClickListener(this);
        noDataView = (NodataTipsLayout) findViewById(R.id.rl_nodata_tips);
        noDataText=(TextView) noDataView.findViewById(R.id.tv_nodata_tips);
        noDataView.initView();
        // The empty-state text differs by role: managers are told to add an alarm, others that
        // none has been added.
        if(app.isManager){
            noDataText.setText(R.string.goto_add_alarm);
        }else{
            noDataText.setText(R.string.admin_notadd_alarm);
        }
        titleView.setText(R.string.babyAlarm);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        mDeviceModel = app.getDeviceModel();
        mAlarmAdapter = new AlarmAdapter(app,activity,alarmModels,  mDeviceModel.deviceId,app.isManager);
        mListView.setAdapter(mAlarmAdapter);
        SwpipeListViewOnScrollListener onScrollListener = new SwpipeListViewOnScrollListener(
                swipeLayout);
        mListView.setOnScrollListener(onScrollListener);
        // This progress dialog is closed by completeRefresh when the first request ends. With no
        // push service, the failure tip replaces it and the list stays empty until the user
        // swipes.
        TaskDialog.getInstance(activity).startProgress(getString(R.string.getdata_ing));
        if(pushService!=null){
            getData(true);
        }else{
            TaskDialog.getInstance(activity).successGapTips(getString(R.string.getdata_fail));
        }
    }

    @Override
    public void finish() {
        super.finish();
        this.overridePendingTransition(0,R.anim.push_right_out);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_btn:
                finish();
                break;
            // The full list goes to the edit screen with mode 1 and request code 1, and the
            // updated list comes back through onActivityResult.
            case R.id.add:
                if(isAlarmCountMax()){
                    MyToast.showLongToast(activity, R.string.alarm_count_max,null);
                    return;
                }
                Intent intent = new Intent(AlarmListActivity.this, AlarmEditActivity.class);
                intent.putExtra("mode", 1);
                intent.putExtra("list", (Serializable) alarmModels);
                startActivityForResult(intent, 1);
                this.overridePendingTransition(R.anim.push_left_in,0);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }
        if (resultCode == 1 || resultCode == 2 || resultCode == 3) {
            try {
                if (data != null) {
                    alarmModels = (List<AlarmModel>) data.getSerializableExtra("list");
                    if(alarmModels==null){
                        alarmModels = new ArrayList<AlarmModel>();
                    }else{
                        Log.i("","==============---notifyDataSetChanged");
                    }
                    mAlarmAdapter.setUpdateData(alarmModels);
                    mAlarmAdapter.notifyDataSetChanged();
                    judgeNoData();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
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
    public void onItemClick(AdapterView<?> parent, View v, int index, long arg3) {
        Log.i(TAG,"--------------index = " + index);
        AlarmModel alarmModel = alarmModels.get(index);
        Intent intent = new Intent(AlarmListActivity.this, AlarmEditActivity.class);
        intent.putExtra("mode", 2);
        intent.putExtra("itemCount", index);
        intent.putExtra("alarmModel", (android.os.Parcelable) alarmModel);
        intent.putExtra("list",(Serializable)alarmModels);
        startActivityForResult(intent, 2);
        this.overridePendingTransition(R.anim.push_left_in,0);
    }

    /**
     * Asks for confirmation, then deletes position p. The alarm is removed locally before the push
     * and put back at p if the push fails. On success, the stored one-shot times after p move down
     * over p's, and the redraw waits until the success tip is dismissed.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int p, long id) {
        Log.i(TAG,"------------p = "+p + "---activity.areaModels.size = "+alarmModels.size());
            TwoBtnDialog mAreaLongClickDialog = new TwoBtnDialog(activity, R.layout.widget_dialog_twobtn_reverse, new MyDialogCallback() {

                @Override
                public void confirm() {
                    try {
                        // Guards against the list having shrunk between the long press and the
                        // confirmation.
                        if(alarmModels==null || alarmModels.size()<=p)return;
                        TaskDialog.getInstance(activity).startProgress(R.string.delete_alarm_wait);
                        oldAlarmModel = alarmModels.remove(p);
                        // The string sent to the device is built from the list that no longer
                        // contains position p.
                        final String newAlarmStr = ModelUtil.alarmToString(alarmModels);
                        Log.i("","==============删除闹钟 ");
                        PushApi.setDeviceAlarm(app.getPushService().getPushManager(),mDeviceModel.deviceId,newAlarmStr, new PushInterface() {

                            public void pushFail(String deviceId, String flag, int pushId, String errorMsg){
                                Log.i("","==============删除失败---errorMsg = " + errorMsg);
                                TaskDialog.getInstance(activity).successGapTips(errorMsg);
                                // Putting the alarm back at p restores the original order on a
                                // failed push.
                                alarmModels.add(p,oldAlarmModel);
                            }

                            @Override
                            public void pushSuc(String deviceId, String flag, int pushId, String message, String result) {

                                Log.i("","==============删除成功---data = " + message);
                                app.getDeviceModel().alarm=newAlarmStr;
                                pushService.saveDevInfo(mDeviceModel.deviceId,"alarm",newAlarmStr);
                                // One-shot times are keyed by list position, so the later
                                // positions' entries move down over the deleted one.
                                SPUtil.deleteOnceAlarmTime(activity,mDeviceModel.deviceId,p,alarmModels.size());
                                TaskDialog.getInstance(activity).successGapTips(R.string.delete_alarm_suc, new TaskDialog.TaskDialogCallback() {
                                    @Override
                                    public void dismiss() {
                                        mAlarmAdapter.notifyDataSetChanged();
                                        judgeNoData();
                                    }
                                });
                            }
                        });
                    }catch(Exception e){
                        e.printStackTrace();
                        TaskDialog.getInstance(activity).success();
                    }
                }
            });

            mAreaLongClickDialog.setContent(R.string.areYouSureToDeleteAlarm);
            mAreaLongClickDialog.show();

        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

}
