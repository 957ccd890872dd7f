/*
 * Shows the message records of the current device for one message type, which the launching intent
 * passes in and saved state restores. onCreate binds a pull-to-refresh list to the adapter and
 * starts a first load. Every load reads the database on a new thread and posts the result to the
 * main thread through mHandler. A receiver reloads the list on each "bcRefreshConversation"
 * broadcast. A background thread clears the unread marker for this type and then sends that same
 * broadcast, which triggers a second reload. onDestroy unregisters the receiver.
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

import com.calvotor.adapter.CallRecordAdapter;
import com.calvotor.model.AllMessageModel;
import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;
import com.calvotor.util.Constant;

import java.util.ArrayList;
import java.util.List;

public class CallRecordListActivity extends SwipeBackAppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AdapterView.OnItemClickListener {

    private Toolbar mToolbar;
    private TextView titleView;
    private CallRecordAdapter mCallRecordAdapter;
    private NativeReceiver mReceiver;
    private SwipeRefreshLayout swipeLayout;
    private ListView mListView;
    /**
     * Set only by onRefresh and cleared only in the posted UI step, so pulls made while that
     * reload is pending are ignored.
     */
    private boolean isRefresh = false;//记录是否正在刷新中数据
    /**
     * Replaced as a whole by the worker thread in reloadDataToList, then read on the main thread
     * by the posted runnable.
     */
    private List<AllMessageModel> allMessageModels = new ArrayList<>();
    /**
     * Read by the background threads as the type filter for both the query and the unread-marker
     * update.
     */
    private int msgType = 0;
    private String msgName = "";
    /**
     * Created while the activity is constructed, which Android does on the main thread, so posted
     * runnables may touch views.
     */
    private Handler mHandler = new Handler();

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so this exit animation replaces the default transition.
        this.overridePendingTransition(0, R.anim.push_right_out);
    }

    /**
     * 获取消息类型
     *
     * @return
     */
    public int getMsgType() {
        // Returns the type after any override from saved state in onCreate.
        return msgType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_msg_list);
        mToolbar = (Toolbar) findViewById(R.id.titleLayout1);
        setSupportActionBar(mToolbar);

        Intent intent = getIntent();
        // Falls back to the SYSTEM type code when the extra is missing; the name extra may be
        // null.
        msgType = intent.getIntExtra("AllMessageType", Constant.MessageType.SYSTEM.getCode());
        msgName = intent.getStringExtra("AllMessageName");

        // Saved values win over the intent; the keys must match onSaveInstanceState.
        if (savedInstanceState != null) {
            msgType = savedInstanceState.getInt("AllMessageType", Constant.MessageType.SYSTEM.getCode());
            msgName = savedInstanceState.getString("AllMessageName", "");
        }

        Log.i(TAG, "================msgType = " + msgType);
        titleView = (TextView) findViewById(R.id.title_text);
        mListView = (ListView) findViewById(R.id.listView);
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        findViewById(R.id.title_left_btn).setOnClickListener(this);
        titleView.setText(msgName);
        // Setup refresh listener which triggers new data loading
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        mCallRecordAdapter = new CallRecordAdapter(activity);
        mListView.setAdapter(mCallRecordAdapter);
        // This first load does not set isRefresh, so a pull during it still starts its own reload.
        reloadDataToList();

        // The receiver is registered before the clearing thread starts, so the broadcast that
        // thread sends reaches it and reloads the list.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("bcRefreshConversation");
        mReceiver = new NativeReceiver();
        app.lbm.registerReceiver(mReceiver, intentFilter);

        // Passing 0 for this device and type resets the unread marker without blocking the UI
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //清除消息提示标记
                SWApplication.getMyDbUtils().updateConversationWithGroup(app.getDeviceModel().deviceId, null, msgType, 0);
                //通知刷新会话
                app.sendBroadcastMsg("bcRefreshConversation");
            }
        }).start();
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
    protected void onDestroy() {
        super.onDestroy();
        try{
            // mReceiver is nulled after unregistering so a repeated call skips it; any exception
            // from unregistering is swallowed.
            if (mReceiver != null) {
                app.lbm.unregisterReceiver(mReceiver);
                mReceiver = null;
            }
        }catch (Exception e){}

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRefresh() {
        if (!isRefresh) {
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
        // Same keys that onCreate reads back.
        outState.putInt("AllMessageType", msgType);
        outState.putString("AllMessageName", msgName);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Queries on a new thread and posts the view update to mHandler; if the query throws, the
     * exception is printed and no UI update is posted.
     */
    public void reloadDataToList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i(TAG, "-------------deviceId = " + app.getDeviceModel().deviceId + "---type = " + msgType);
                    allMessageModels = SWApplication.getMyDbUtils().getMessageWithType(app.getDeviceModel().deviceId, msgType);
                    int size = allMessageModels.size();
                    Log.i(TAG, "-------------allMessageModels.size = " + size);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Once the activity is finishing, the views are left untouched.
                            if (!activity.isFinishing()) {
                                mCallRecordAdapter.setData(allMessageModels);
                                mCallRecordAdapter.notifyDataSetChanged();
                                swipeLayout.setRefreshing(false);
                                // Scrolls back to the first row over 500 ms after each reload.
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
     * 广播接收
     */
    private class NativeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            switch (intent.getAction()) {
                case "bcRefreshConversation":
                    reloadDataToList();
                    break;
            }
        }
    }

}
