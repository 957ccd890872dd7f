/*
 * Lists the current device's message conversations from the local database and opens a matching
 * screen when a row is tapped. A long press, once confirmed, clears that conversation's messages.
 * reloadDataToList reads the conversations on a worker thread, sums their unread counts and posts
 * both back through mHandler, where notifyList updates the adapter, the refresh spinner and the
 * empty-state view. unreadCounts mirrors that total and is reported to MainActivity.
 * refreshUnreadWithConModel lowers it when a conversation is read and writes the zero to the
 * database on another thread. Pull-to-refresh only asks the push service to fetch messages, and
 * the list itself changes through reloadDataToList.
 */
package com.calvotor.watch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

import com.calvotor.adapter.ConversationAdapter;
import com.calvotor.dialog.MyDialogCallback;
import com.calvotor.dialog.TwoBtnDialog;
import com.calvotor.model.ConversationModel;
import com.calvotor.pulltorefresh.SwpipeListViewOnScrollListener;
import com.calvotor.task.TaskInterface;
import com.calvotor.util.Constant;
import com.calvotor.util.StringUtil;
import com.calvotor.widget.NodataTipsLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息界面
 */

public class MainConversationFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = MainConversationFragment.class.getSimpleName().toString();
    private MainActivity mainActivity;
    private Context mContext;
    private View currentView;
    private NodataTipsLayout noDataView;
    private ImageView noDataImage;
    private TextView noDataText;
    private ConversationAdapter conversationAdapter;
    private boolean isRefresh = false;

    private ListView conversationListView;
    private SwipeRefreshLayout swipeLayout;

    /**
     * Starts empty so the adapter has a list before the first database load. reloadDataToList
     * replaces the whole list rather than editing it.
     */
    private List<ConversationModel> conversationModels = new ArrayList<>();
    /**
     * The last long-pressed row. The reused dialog's confirm callback reads this field when it
     * runs, so it acts on the latest long press.
     */
    private ConversationModel clickConversationModel;
    private TwoBtnDialog clearMsgDialog;
    /**
     * Running sum of unread counts over conversationModels, kept at zero or above.
     */
    private int unreadCounts = 0;

    /**
     * Handler() binds to the looper of the thread that constructs the fragment. reloadDataToList
     * uses it to carry results back from its worker thread.
     */
    private Handler mHandler = new Handler();

    // 完成刷新
    private void completeRefresh() {
        swipeLayout.setRefreshing(false);
        isRefresh = false;
    }

    private void initView() {
        noDataView = (NodataTipsLayout) currentView.findViewById(R.id.rl_nodata_tips);
        noDataImage = (ImageView) noDataView.findViewById(R.id.iv_nodata_bg);
        noDataText = (TextView) noDataView.findViewById(R.id.tv_nodata_tips);
        noDataView.initView();
        noDataText.setText(R.string.hasNoMessage);

        conversationListView = (ListView) currentView.findViewById(R.id.listview_conversation);

        swipeLayout = (SwipeRefreshLayout) currentView.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        SwpipeListViewOnScrollListener onScrollListener = new SwpipeListViewOnScrollListener(swipeLayout);
        conversationListView.setOnScrollListener(onScrollListener);

        conversationAdapter = new ConversationAdapter(mainActivity.app, mContext, conversationModels);
        conversationListView.setAdapter(conversationAdapter);
        conversationListView.setOnItemClickListener(this);
        conversationListView.setOnItemLongClickListener(this);
        // The adapter is attached before the load starts, and rows appear when the posted result
        // arrives.
        reloadDataToList();
    }


    public View getCurrentView() {
        return currentView;
    }

    /**
     * Shows the empty-state tip when the list is null or has no items, and hides it otherwise.
     */
    private void judgeNoData(){
        if(conversationModels!= null && conversationModels.size() > 0){
            noDataView.setVisibility(View.GONE);
        }else{
            noDataView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every list update also stops the swipe spinner and clears isRefresh, even when the update
     * did not come from a pull.
     */
    private void notifyList() {
        conversationAdapter.setData(conversationModels);
        conversationAdapter.notifyDataSetChanged();
        completeRefresh();
        judgeNoData();
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentView = inflater.inflate(R.layout.fragment_conversation_layout, container, false);
        mainActivity = (MainActivity) getActivity();
        mContext = mainActivity;
        initView();
        return currentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "-----------------onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i(TAG, "-----------------onDestroyView");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ConversationModel model = (ConversationModel) parent.getItemAtPosition(position);
        int msgType = model.getMessageType();
        String msgName = StringUtil.getSendNameWithType(mContext, msgType, model.getSendName());
        Log.i(TAG, "--------------msgType = " + msgType + "---msgName = " + msgName);
        // System, power, Bluetooth, fence and SOS rows share one list screen. These are the only
        // types whose unread count is cleared here, before the screen opens.
        if (msgType == Constant.MessageType.SYSTEM.getCode() || msgType == Constant.MessageType.POWER.getCode() || msgType == Constant.MessageType.BLUETOOTH.getCode() ||
                msgType == Constant.MessageType.FENCE.getCode() || msgType == Constant.MessageType.SOS.getCode()) {
            refreshUnreadWithConModel(model);
            Intent sysList_intent = new Intent(mainActivity, SystemMsgListActivity.class);
            sysList_intent.putExtra("AllMessageName", msgName);
            sysList_intent.putExtra("AllMessageType", msgType);
            mainActivity.startActivity(sysList_intent);
            mainActivity.overridePendingTransition(R.anim.push_left_in, 0);
        } else if (msgType == Constant.MessageType.FRIEND.getCode()) {
            Intent friend_intent = new Intent(mainActivity, SystemFriendListActivity.class);
            friend_intent.putExtra("AllMessageName", msgName);
            friend_intent.putExtra("AllMessageType", msgType);
            mainActivity.startActivity(friend_intent);
            mainActivity.overridePendingTransition(R.anim.push_left_in, 0);
        } else if (msgType == Constant.MessageType.CAPTURE.getCode()) {
            // Capture rows pass only the conversation's group to the capture screen.
            Intent intent = new Intent(mainActivity, CheckCaptureActivity.class);
            intent.putExtra("group", model.getGroup());
            mainActivity.startActivity(intent);
            mainActivity.overridePendingTransition(R.anim.push_left_in, 0);
        } else if (msgType == Constant.MessageType.SMS.getCode()) {
            Intent intent = new Intent(mainActivity, PhoneChargeActivity.class);
            mainActivity.startActivity(intent);
            mainActivity.overridePendingTransition(R.anim.push_left_in, 0);
        } else if (msgType == Constant.MessageType.CALLRECORD.getCode()) {
            Intent callrecord_intent = new Intent(mainActivity, CallRecordListActivity.class);
            callrecord_intent.putExtra("AllMessageName", msgName);
            callrecord_intent.putExtra("AllMessageType", msgType);
            mainActivity.startActivity(callrecord_intent);
            mainActivity.overridePendingTransition(R.anim.push_left_in, 0);
        } else if (msgType == Constant.MessageType.GROUP_CHAT.getCode()) {
            // Group chat targets the current device with chatType 0, the same way as row 0 of the
            // contacts list.
            Intent chatInter = new Intent(mainActivity, ChatActivity.class);
            chatInter.putExtra("chatType", 0);
            chatInter.putExtra("nickname", getString(R.string.homechatting));
            chatInter.putExtra("targetId", mainActivity.app.getDeviceModel().deviceId);
            mainActivity.startActivity(chatInter);
            mainActivity.overridePendingTransition(R.anim.push_left_in, 0);
        } else if (msgType == Constant.MessageType.USER_CHAT.getCode() || msgType == Constant.MessageType.DEVICE_CHAT.getCode()) {
            // User and device chats use chatType 1 with the owner as the target. The title is the
            // current device's remark name when the owner is the current device, and otherwise the
            // remark stored for that owner under the logged-in user.
            Intent chatInter = new Intent(mainActivity, ChatActivity.class);
            chatInter.putExtra("chatType", 1);
            String nickname = mainActivity.app.getDeviceModel().deviceId.equals(model.getOwnerId()) ? mainActivity.app.getDevRemarkName(false) : SWApplication.getMyDbUtils().getDeviceRemark(model.getOwnerId(), mainActivity.app.getUserModel().userId);
            chatInter.putExtra("nickname", nickname);
            chatInter.putExtra("targetId", model.getOwnerId());
            mainActivity.startActivity(chatInter);
            mainActivity.overridePendingTransition(R.anim.push_left_in, 0);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        clickConversationModel = (ConversationModel) parent.getItemAtPosition(position);
        // The dialog and its callback are built once and reused for later long presses.
        if (clearMsgDialog == null) {
            clearMsgDialog = new TwoBtnDialog(mainActivity, R.layout.widget_dialog_twobtn_reverse, R.style.mdialog, new MyDialogCallback() {
                @Override
                public void confirm() {
                    int msgType = clickConversationModel.getMessageType();
                    // Deletion depends on the type. System-like, friend and call-record types
                    // clear by message type, capture and SMS clear by receiver group and user, and
                    // chat types clear by group. Each branch then deletes the conversation row
                    // itself, and a type outside these branches deletes nothing.
                    if (msgType == Constant.MessageType.SYSTEM.getCode() || msgType == Constant.MessageType.POWER.getCode() ||
                            msgType == Constant.MessageType.BLUETOOTH.getCode() || msgType == Constant.MessageType.FENCE.getCode() ||
                            msgType == Constant.MessageType.FRIEND.getCode() ||msgType == Constant.MessageType.SOS.getCode() ||
                            msgType == Constant.MessageType.CALLRECORD.getCode()) {
                        SWApplication.getMyDbUtils().clearMessageWithType(mainActivity.getCurrentDeviceId(), msgType);
                        SWApplication.getMyDbUtils().deleteEntity(clickConversationModel);
                    } else if (msgType == Constant.MessageType.CAPTURE.getCode() || msgType == Constant.MessageType.SMS.getCode()) {
                        String group = StringUtil.convertGroupString(clickConversationModel.getGroup());
                        SWApplication.getMyDbUtils().clearMessageWithReceiveId(mainActivity.getCurrentDeviceId(), group, mainActivity.app.getUserModel().userId);
                        SWApplication.getMyDbUtils().deleteEntity(clickConversationModel);
                    } else if (msgType == Constant.MessageType.GROUP_CHAT.getCode() || msgType == Constant.MessageType.USER_CHAT.getCode()
                            || msgType == Constant.MessageType.DEVICE_CHAT.getCode()) {
                        String group = StringUtil.convertGroupString(clickConversationModel.getGroup());
                        SWApplication.getMyDbUtils().clearMessageWithGroup(mainActivity.getCurrentDeviceId(), group);
                        SWApplication.getMyDbUtils().deleteEntity(clickConversationModel);
                    }
                    // The list is reloaded from the database in every case, so the removed row and
                    // the unread total both update.
                    reloadDataToList();
                }
            });
        }
        clearMsgDialog.setContent(R.string.areYouSureToDeleteThisTypeMsg);
        clearMsgDialog.show();
        // Returning true consumes the long press, so onItemClick does not also fire for it.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "-----------------onPause");
    }

    @Override
    public void onRefresh() {
        // The flag stops a second fetch from starting while one is pending. Both callbacks end the
        // refresh, but neither reloads the list here.
        if (isRefresh == false) {
            isRefresh = true;
            mainActivity.pushService.getAllMessage(true, new TaskInterface() {
                @Override
                public void taskSuc(String type, int code, boolean obj) {
                    completeRefresh();
                }

                @Override
                public void taskFail(String type, int code, String error) {
                    completeRefresh();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "-----------------onResume");
    }


    /**
     * Writes unread 0 for the conversation with this database id on a new thread. A failure is
     * only logged, and the in-memory count stays cleared.
     */
    private void refreshUnreadWithId(final int id) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SWApplication.getMyDbUtils().updateConversationUnread(id, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Zeroes a conversation's unread count in memory, redraws, lowers the total and the badge,
     * then persists the zero. Rows with no unread messages are left alone. If the total is 5 and
     * the row had 7, the result is -2, which is clamped to 0.
     */
    public void refreshUnreadWithConModel(ConversationModel model) {
        Log.d(TAG, "refresh Unread");
        int unRead = model.getUnRead();
        if (unRead > 0) {
            model.setUnRead(0);
            try {
                notifyList();
                unreadCounts -= unRead;
                if (unreadCounts < 0)
                    unreadCounts = 0;
                mainActivity.setConversationUnread(unreadCounts);
                refreshUnreadWithId(model.getId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void reloadDataToList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs off the posting thread, with the query scoped to the current device and
                    // to the application's isManager flag.
                    final List<ConversationModel> list = SWApplication.getMyDbUtils().getConversationList(mainActivity.app.getDeviceModel().deviceId, mainActivity.app.isManager);
                    int count = list.size();
                    int unread = 0;
                    // For rows with unread counts 3, 0 and 2, the loop gives a total of 5.
                    for (int i = 0; i < count; i++) {
                        unread += list.get(i).getUnRead();
                    }
                    final int total = unread;

                    // The list, the total and the views change only inside this posted runnable,
                    // not on the worker thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            conversationModels = list;
                            unreadCounts = total;
                            notifyList();
                            Log.d(TAG, "reload Data");
                            mainActivity.setConversationUnread(unreadCounts);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Clears the unread count of the first conversation that matches the type, owner and group.
     * The contacts screen calls it when the group chat is opened, and when nothing matches,
     * nothing changes.
     */
    public void resetUnreadWithId(int msgType, String ownerId, String group) {
        int count = conversationModels.size();
        for (int i = 0; i < count; i++) {
            ConversationModel model = conversationModels.get(i);
            if (model.getMessageType() == msgType && model.getOwnerId().equals(ownerId) && model.getGroup().equals(group)) {
                refreshUnreadWithConModel(model);
                break;
            }
        }
    }
}
