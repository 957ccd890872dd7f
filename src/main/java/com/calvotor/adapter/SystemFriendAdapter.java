/*
 * Binds stored friend-request messages to list rows and lets the user accept a request from its
 * row. Each row reads name, uuid and status out of the message's attr JSON. An empty status shows
 * the agree button, while accepted, refused or outmoded shows a text label and disables the row.
 * Tapping the row opens a detail screen; the agree button sends an accept through the push service
 * and, on success, rewrites the stored status on a worker thread, reloads the list and posts the
 * dialog's success back through a Handler. The Context passed in must be a
 * SystemFriendListActivity, because clicks and reloads cast it to that type.
 */
package com.calvotor.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvotor.dialog.TaskDialog;
import com.calvotor.minapush.PushApi;
import com.calvotor.minapush.PushInterface;
import com.calvotor.model.AllMessageModel;
import com.calvotor.model.ModelUtil;
import com.calvotor.net.util.XImageLoader;
import com.calvotor.util.MyToast;
import com.calvotor.util.SPUtil;
import com.calvotor.util.StringUtil;
import com.calvotor.watch.AddFriendsActivity;
import com.calvotor.watch.PushService;
import com.calvotor.watch.R;
import com.calvotor.watch.SWApplication;
import com.calvotor.watch.SystemFriendListActivity;

import java.util.List;

import org.json.JSONObject;

@SuppressLint("InflateParams")
public class SystemFriendAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<AllMessageModel> models;
    private SWApplication swApplication;
    private PushService mPushService;
    /**
     * Bound to the looper of the thread that constructs the adapter; changeStatus uses it to get
     * back onto that thread after its worker finishes.
     */
    private Handler mHandler=new Handler();
    /**
     * The list is held by reference, not copied, so later changes to it show after
     * notifyDataSetChanged.
     */
    public SystemFriendAdapter(Context mContext,PushService pushService, SWApplication swApplication,List<AllMessageModel> models) {
        this.mContext = mContext;
        this.mPushService = pushService;
        this.swApplication = swApplication;
        mInflater = LayoutInflater.from(mContext);
        this.models = models;
    }
    @Override
    public int getCount() {
        return models.size();
    }

    @Override
    public Object getItem(int position) {
        return models.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay with an item once setData swaps or
        // reorders the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_addfriends, null);
            holder = buildHolder(convertView);
            // The holder is stored under a keyed tag that uses a resource id only as the key; the
            // recycled branch must read it back with the same key.
            convertView.setTag(R.drawable.ic_launcher, holder);
        } else {
            holder = (ViewHolder) convertView.getTag(R.drawable.ic_launcher);
        }
        AllMessageModel allm = models.get(position);
        // An exception while reading attr skips the rest of the binding for this row, but the
        // click listeners below are still attached.
        try {
            JSONObject attrObj = allm.getJsonObjectWithAttr();
            String name = attrObj.optString("name");
            String uuid = attrObj.optString("uuid");
            // optString returns an empty string when the key is absent, which takes the
            // empty-status branch and shows the agree button.
            String status = attrObj.optString("status");
            XImageLoader.displayUserAvatar(holder.cv_avatar, uuid);
            holder.tv_title.setText(name);
            holder.tv_content.setText(allm.getContent());
            // Both controls are hidden first so a recycled row does not keep the button or label
            // of the item it showed before.
            holder.agree_btn.setVisibility(View.INVISIBLE);
            holder.agree_txt.setVisibility(View.INVISIBLE);
            if (StringUtil.isEmpty(status)) {
                holder.lv.setEnabled(true);
                holder.agree_btn.setVisibility(View.VISIBLE);
            } else {
                if (status.equals("accepted")) {
                    holder.lv.setEnabled(false);
                    holder.agree_txt.setText(mContext.getString(R.string.agreeed));
                    holder.agree_txt.setVisibility(View.VISIBLE);
                } else if (status.equals("refused")) {
                    holder.lv.setEnabled(false);
                    holder.agree_txt.setText(mContext.getString(R.string.refused));
                    holder.agree_txt.setVisibility(View.VISIBLE);
                } else if (status.equals("outmoded")) {
                    holder.lv.setEnabled(false);
                    holder.agree_txt.setText(mContext.getString(R.string.dealed));
                    holder.agree_txt.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The listener reads the model back from the clicked view's tag rather than from the bound
        // local.
        holder.lv.setTag(allm);
        holder.lv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AllMessageModel allm = (AllMessageModel) v.getTag();
                // The detail screen is started for result with request code 4; the casts of
                // mContext throw ClassCastException if the adapter was built with any other
                // context.
                Intent friendDetail = new Intent(mContext, AddFriendsActivity.class);
                friendDetail.putExtra("allMessageModel", allm);
                ((SystemFriendListActivity) mContext).startActivityForResult(friendDetail, 4);
                ((SystemFriendListActivity) mContext).overridePendingTransition(R.anim.push_left_in, 0);
            }
        });
        holder.agree_btn.setTag(allm);
        holder.agree_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A full contact list stops the accept before any dialog or network call is made.
                if(ModelUtil.isContactsFull(swApplication.getContactsList())){
                    MyToast.showLongToast(mContext, R.string.contactsIsFull_noagree, null);
                    return;
                }
                // On success this progress dialog is followed by success() from changeStatus; on
                // failure, by the error tips in pushFail.
                TaskDialog.getInstance(mContext).startProgress(mContext
                        .getString(R.string.deal_ing));
                final AllMessageModel allm = (AllMessageModel) v.getTag();
                // Sends an accept for this message id through the push manager; the outcome
                // arrives in one of the two callbacks below.
                PushApi.dealBindDeviceRequest(mPushService.getPushManager(),"accept",allm.getMessageId(), new PushInterface() {
                    @Override
                    public void pushSuc(String cmd, String serial,int code, String data, String result) {
                        Log.i("systemFriendAdapter","-------result = "+result);
                        // Code 104 (an outdated request) is stored as outmoded; 0 and 102 as accepted.
                        changeStatus(allm,code==104?"outmoded":"accepted");
                    }

                    @Override
                    public void pushFail(String cmd, String serial, int errorCode, String errorMsg) {
                        Log.i("systemFriendAdapter","-------code = "+errorCode+"-----errorMsg = "+errorMsg);
                        TaskDialog.getInstance(mContext).successGapTips(errorMsg);
                    }
                });
            }
        });
        return convertView;
    }

    private ViewHolder buildHolder(View convertView) {
        ViewHolder holder = new ViewHolder();
        holder.lv = (LinearLayout) convertView.findViewById(R.id.lv);
        holder.cv_avatar = (ImageView) convertView.findViewById(R.id.cv_avatar);
        holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
        holder.tv_content = (TextView) convertView
                .findViewById(R.id.tv_content);

        holder.agree_btn = (Button) convertView.findViewById(R.id.agree_btn);
        holder.agree_txt = (TextView) convertView.findViewById(R.id.agree_txt);
        return holder;
    }

    /**
     * Caches the row's child views, found once by buildHolder, so rebinding a recycled row skips
     * repeated findViewById calls.
     */
    private class ViewHolder {
        LinearLayout lv;
        ImageView cv_avatar;
        TextView tv_title;
        TextView tv_content;
        TextView agree_txt;
        Button agree_btn;
    }
    /**
     * Replaces the list reference only; the caller still has to call notifyDataSetChanged for the
     * rows to redraw.
     */
    public void setData(List<AllMessageModel> models){
        this.models = models;
    }

    @Override
    public int getViewTypeCount() {
        return 10;
    }

    /**
     * Does the database work off the calling thread: puts the new status into the attr JSON, saves
     * it as the message's attr column, asks the activity to reload, and only for accepted
     * refreshes the contacts of the focused device. For example, code 104 passes outmoded, so the
     * contacts refresh is skipped.
     */
    private void changeStatus(final AllMessageModel allm,final String status) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject attrObj = allm.getJsonObjectWithAttr();
                    attrObj.put("status", status);
                    String attr = attrObj.toString();
                    SWApplication.getMyDbUtils().updateAllMessageWithKey(allm.getMessageId(), "attr", attr);
                    ((SystemFriendListActivity) mContext).reloadDataToList();
                    // This compares references. It matches because the caller passes the interned
                    // literal "accepted"; a string built at runtime would not match.
                    if (status== "accepted") {
                        mPushService.getDeviceContacts(SPUtil.getFocusDev(mContext,swApplication.getUserModel().userId), true,null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Posted even after a caught exception, so the progress dialog opened in the click
                // handler is still followed by success().
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        TaskDialog.getInstance(mContext).success();
                    }
                });
            }
        }).start();
    }
    /**
     * Shows a success tip at once, then on a worker thread stores accepted in attr, reloads the
     * list and refreshes contacts with no status check.
     */
    private void agreeSuc(final AllMessageModel allm) {
        TaskDialog.getInstance(mContext).successGapTips(R.string.deal_suc);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject attrObj = allm.getJsonObjectWithAttr();
                    attrObj.put("status", "accepted");
                    String attr = attrObj.toString();
                    SWApplication.getMyDbUtils().updateAllMessageWithKey(allm.getMessageId(), "attr", attr);
                    ((SystemFriendListActivity) mContext).reloadDataToList();
                    mPushService.getDeviceContacts(SPUtil.getFocusDev(mContext,swApplication.getUserModel().userId), true,null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
