/*
 * Shows the messages of one type for the current device in a pull-to-refresh list, with the type
 * and title taken from the launching intent or from saved state. Loading always runs on a worker
 * thread that queries the database helper, then posts the result to the main thread, where the
 * adapter, the refresh spinner and the scroll position are updated. A reload is started by
 * onCreate, by a pull gesture, or by a "bcRefreshConversation" broadcast caught by the inner
 * receiver. Only the SOS type reacts to taps, opening the stored location of the tapped message on
 * a location screen.
 */
package com.calvotor.watch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvotor.adapter.SystemMsgAdapter;
import com.calvotor.model.AllMessageModel;
import com.calvotor.model.LocInfoModel;
import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;
import com.calvotor.util.Constant;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SystemMsgListActivity extends SwipeBackAppCompatActivity
        implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Set while a pull-triggered reload is running so that repeated pulls do not start more worker
     * threads; only the posted UI update clears it.
     */
    private boolean isRefresh = false;
    private SwipeRefreshLayout swipeLayout;
    private Toolbar mToolbar;
    private ListView mListView;
    private  NativeReceiver mReceiver;
    private SystemMsgAdapter mSystemMsgAdapter;
    /**
     * Each reload replaces this reference from the worker thread, so the adapter gets the new list
     * through setData rather than relying on the instance it was built with.
     */
    private List<AllMessageModel> allMessageModels = new ArrayList<AllMessageModel>();
    private TextView titleView;
    /**
     * onCreate always overwrites this value, falling back to the SYSTEM type code when neither an
     * extra nor a saved value exists.
     */
    private int msgType = 0;
    private String msgName = "";
    /**
     * Created by the no-argument constructor while the activity is built, so the runnables posted
     * to it run on the main thread that owns the views.
     */
    private Handler mHandler = new Handler();

    /**
     * Every finish(), including the one from the title back button, plays the slide-out-right exit
     * animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.push_right_out);
    }

    public int getMsgType() {
        return msgType;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.title_left_btn:
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_msg_list);
        mToolbar = findViewById(R.id.titleLayout1);
        setSupportActionBar(mToolbar);

        Intent intent = getIntent();
        msgType = intent.getIntExtra("AllMessageType", Constant.MessageType.SYSTEM.getCode());
        msgName = intent.getStringExtra("AllMessageName");
        // Saved state takes precedence over the intent extras, so a recreated screen keeps its
        // type and title; the saved name falls back to "", while the intent extra can be null.
        if (savedInstanceState != null) {
            msgType = savedInstanceState.getInt("AllMessageType", Constant.MessageType.SYSTEM.getCode());
            msgName = savedInstanceState.getString("AllMessageName", "");
        }
        Log.i(TAG, "================msgType = " + msgType);

        titleView = findViewById(R.id.title_text);
        mListView = findViewById(R.id.listView);
        swipeLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
        findViewById(R.id.title_left_btn).setOnClickListener(this);

        titleView.setText(msgName);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);
        // The adapter starts with the empty list, so rows appear only after the first reload posts
        // its result.
        mSystemMsgAdapter = new SystemMsgAdapter(activity, allMessageModels);
        mListView.setAdapter(mSystemMsgAdapter);
        // Only SOS messages open a location, so the other types get no click listener at all.
        if(msgType == Constant.MessageType.SOS.getCode()){
            mListView.setOnItemClickListener(this);
        }
        reloadDataToList();

        //广播管理
        IntentFilter intentFilter = new IntentFilter();
        // The receiver is registered before the worker below sends this same action, so that
        // broadcast can start a second reload after the database write.
        intentFilter.addAction("bcRefreshConversation");
        mReceiver = new NativeReceiver();
        app.lbm.registerReceiver(mReceiver, intentFilter);

        // Writes to the database for this device and message type off the main thread, then sends
        // the refresh action so that conversation views reload.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SWApplication.getMyDbUtils().updateConversationWithGroup(app.getDeviceModel().deviceId, null, msgType, 0);
                app.sendBroadcastMsg("bcRefreshConversation");
            }
        }).start();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Exceptions from unregistering are ignored so destruction always completes; setting the
        // field to null keeps a second pass from unregistering twice.
        try{
            if(mReceiver != null) {
                app.lbm.unregisterReceiver(mReceiver);
                mReceiver = null;
            }
        }catch (Exception e){
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(msgType == Constant.MessageType.SOS.getCode()){
            AllMessageModel msgModel = (AllMessageModel)parent.getItemAtPosition(position);
            try {
                // The "loc" attribute holds the location as a JSON object. A message without it
                // does nothing on tap, and a failing cast or parse is only logged.
                JSONObject locObject = (JSONObject) msgModel.getValueInAttr("loc",null);
                if(locObject != null) {
                    LocInfoModel locInfoModel = new LocInfoModel(locObject);
                    Intent intent = new Intent(activity, WatchLocationActivity.class);
                    intent.putExtra("locInfoModel",  locInfoModel);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_left_in, 0);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRefresh() {
        // A pull that arrives while a reload is running is ignored, and the spinner keeps showing
        // until that reload posts its result.
        if(!isRefresh) {
            isRefresh = true;
            reloadDataToList();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses the same keys as the intent extras so that onCreate can read both sources the same
        // way.
        outState.putInt("AllMessageType", msgType);
        outState.putString("AllMessageName", msgName);
        super.onSaveInstanceState(outState);
    }

    // 从数据库读取数据
    public void reloadDataToList() {
        // The database query runs on this worker thread. If it throws, the exception is logged and
        // the list is left as it was.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i(TAG, "-------------deviceId = "+app.getDeviceModel().deviceId+"---type = "+msgType);
                    allMessageModels = SWApplication.getMyDbUtils().getMessageWithType(app.getDeviceModel().deviceId, msgType);
                    int count = allMessageModels.size();
                    Log.i(TAG, "-------------allMessageModels.size = "+count);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the view updates once the activity is finishing, because the
                            // worker can complete after the user has left.
                            if(!activity.isFinishing()) {
                                mSystemMsgAdapter.setData(allMessageModels);
                                mSystemMsgAdapter.notifyDataSetChanged();
                                swipeLayout.setRefreshing(false);
                                // Every reload ends by scrolling to the first row, aligned to the
                                // top, over 500 ms.
                                mListView.smoothScrollToPositionFromTop(0, 0, 500);
                                isRefresh = false;
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Reloads the list when the "bcRefreshConversation" action arrives and ignores every other
     * action.
     */
    private class NativeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null){
                return;
            }
            String action = intent.getAction();
            switch (action) {
                case "bcRefreshConversation": {
                    reloadDataToList();
                }
                break;
                default:
                    break;
            }
        }
    }
}
