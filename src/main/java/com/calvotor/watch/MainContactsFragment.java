/*
 * Shows the watch's contact list in a pull-to-refresh ListView and opens a matching screen when a
 * row is tapped. onCreateView inflates the layout, then initView wires the swipe layout, the
 * scroll listener and an adapter filled from the application's device model and contact list.
 * refreshList asks the push service for the device's contacts, but the rows change only when
 * notifyContactsList runs. notifyContactsList reloads the adapter from the application and ends
 * the refresh. The isRefresh flag is shared by initView, refreshList and completeRefresh, and it
 * stops a second contacts request from starting while one is pending.
 */
package com.calvotor.watch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvotor.adapter.ContactsAdapter;
import com.calvotor.model.ContactsModel;
import com.calvotor.pulltorefresh.SwpipeListViewOnScrollListener;
import com.calvotor.task.TaskInterface;
import com.calvotor.util.Constant;
import com.calvotor.util.StringUtil;

/**
 * 通讯录界面
 */

public class MainContactsFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = MainContactsFragment.class.getSimpleName().toString();
    private MainActivity mainActivity;
    private Context mContext;
    private View currentView;
    private ContactsAdapter contactsAdapter;
    /**
     * True while a contacts request is outstanding. refreshList does nothing while it is set, and
     * only completeRefresh clears it.
     */
    private boolean isRefresh = false;

    private ListView contactsListView;
    private SwipeRefreshLayout swipeLayout;
    private View noDataView;

    /**
     * Stops the swipe spinner and clears isRefresh, so the next pull or resume may request
     * contacts again.
     */
    private void completeRefresh() {
        swipeLayout.setRefreshing(false);
        isRefresh = false;
    }

    private void initView() {
        // Because the flag starts set, the onResume that follows creation sends no request.
        // Requests begin once notifyContactsList has run completeRefresh.
        isRefresh = true;
        noDataView = currentView.findViewById(R.id.layout_nodata);
        contactsListView = (ListView) currentView.findViewById(R.id.listview_contacts);

        swipeLayout = (SwipeRefreshLayout) currentView.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        SwpipeListViewOnScrollListener onScrollListener = new SwpipeListViewOnScrollListener(swipeLayout);
        contactsListView.setOnScrollListener(onScrollListener);

        // The adapter starts from the device model and contact list held by the application.
        // notifyContactsList later hands it the current values of both.
        contactsAdapter = new ContactsAdapter(mContext, mainActivity.app.getDeviceModel(), mainActivity.app.getContactsList(), null);
        contactsListView.setAdapter(contactsAdapter);
        contactsListView.setOnItemClickListener(this);
    }


    public View getCurrentView() {
        return currentView;
    }

    /**
     * Redraws the rows without reloading data. The null check makes this do nothing if
     * onCreateView has not yet built the adapter.
     */
    public void notifyAvatar() {
        Log.i(TAG, "------notifyAvatar");
        if (contactsAdapter != null)
            contactsAdapter.notifyDataSetChanged();
    }

    /**
     * Unlike notifyAvatar, this needs onCreateView to have run, because contactsAdapter is used
     * without a null check. It reloads the data, redraws the rows, then ends any refresh in
     * progress.
     */
    public void notifyContactsList() {
        contactsAdapter.setData(mainActivity.app.getDeviceModel(), mainActivity.app.getContactsList());
        contactsAdapter.notifyDataSetChanged();
        completeRefresh();
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentView = inflater.inflate(R.layout.fragment_contacts_layout, container, false);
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
        Log.i(TAG, "-------------position = " + position);
        // The row model is read for every position but is used only for rows after the first two,
        // which are fixed entries.
        ContactsModel contactsModel = (ContactsModel) parent.getItemAtPosition(position);
        // Row 0 opens the group chat with the current device, passing chatType 0 and the device id
        // as the target.
        if (position == 0) {
            Intent chatInter = new Intent(mainActivity, ChatActivity.class);
            chatInter.putExtra("chatType", 0);
            chatInter.putExtra("nickname", getString(R.string.homechatting));
            String deviceId = mainActivity.app.getDeviceModel().deviceId;
            chatInter.putExtra("targetId", deviceId);
            mainActivity.startActivity(chatInter);
            mainActivity.overridePendingTransition(R.anim.push_left_in, 0);
            // Opening the group chat also clears its unread count in the conversation fragment.
            // The match uses the group-chat type, the device id and a group key of "G" plus that
            // id, so device 123 gives "G123".
            MainConversationFragment conversationMsgFrag = mainActivity.getConversationFragment();
            if (conversationMsgFrag != null)
                conversationMsgFrag.resetUnreadWithId(Constant.MessageType.GROUP_CHAT.getCode(), deviceId, "G" + deviceId);
        } else if (position == 1) {
            // Row 1 opens the device info screen.
            Intent deviceinfo = new Intent(mainActivity, DeviceInfoActivity.class);
            deviceinfo.putExtra("sceneId", 116);
            mainActivity.startActivity(deviceinfo);
            mainActivity.overridePendingTransition(R.anim.push_left_in, 0);
        } else {
            // Any other row picks a detail screen from the type derived from the contact id.
            // Mobile and user types get their own screens, and every other type goes to the device
            // screen. The chosen screen receives the model itself, and any exception is logged
            // while the tap is ignored.
            try {
                Intent intent = new Intent();
                int type = StringUtil.getContactsType(contactsModel.getContactsId());
                Log.i(TAG, "-------------type = " + type);
                if (type == Constant.ContactsType.MOBILE.getCode()){
                    Log.i(TAG, "-------------type1 = " + type);
                    intent.setClass(mainActivity, ContactsPhoneActivity.class);
                }else if (type == Constant.ContactsType.USER.getCode())
                    intent.setClass(mainActivity, ContactsUserActivity.class);
                else
                    intent.setClass(mainActivity, ContactsDeviceActivity.class);
                intent.putExtra("sceneId", 116);
                intent.putExtra("contactsModel", contactsModel);
                mainActivity.startActivity(intent);
                mainActivity.overridePendingTransition(R.anim.push_left_in, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "-----------------onPause");
    }

    @Override
    public void onRefresh() {
        refreshList();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "-----------------onResume");
        // Each resume tries to fetch again, subject to the isRefresh guard.
        refreshList();
    }

    /**
     * Asks the push service for the current device's contacts. Both callbacks are empty, so the
     * flag stays set until notifyContactsList runs completeRefresh.
     */
    public void refreshList() {
        if (isRefresh == false) {
            isRefresh = true;
            mainActivity.pushService.getDeviceContacts(mainActivity.app.getDeviceModel().deviceId, true, new TaskInterface() {
                @Override
                public void taskSuc(String type, int code, boolean obj) {
                }

                @Override
                public void taskFail(String type, int code, String error) {
                }
            });
        }
    }

}
