/*
 * Binds a device's alarm list to list rows and lets a manager switch each alarm on or off on the
 * device. getView fills a recycled row from one AlarmModel with its name, time, a weekday label
 * built from the week flags, and the switch. Flipping the switch calls openAlarm or closeAlarm,
 * which change isOpen in the shared list, encode the entire list with ModelUtil.alarmToString and
 * push it to mDeviceId. On success the string is stored in the application's device model and the
 * database; on failure the flag is set back.
 */
package com.calvotor.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvotor.dialog.TaskDialog;
import com.calvotor.minapush.PushApi;
import com.calvotor.minapush.PushInterface;
import com.calvotor.model.AlarmModel;
import com.calvotor.model.ModelUtil;
import com.calvotor.util.MyTimeUtils;
import com.calvotor.util.SPUtil;
import com.calvotor.util.StringUtil;
import com.calvotor.watch.R;
import com.calvotor.watch.SWApplication;
import com.calvotor.widget.ShSwitchView;

import java.util.List;

@SuppressLint("InflateParams")
public class AlarmAdapter extends BaseAdapter {
    private SWApplication cwApplication;
    /**
     * Holds the caller's list itself, not a copy; openAlarm and closeAlarm write isOpen into its
     * models, and setUpdateData may swap it while a push is pending.
     */
    private List<AlarmModel> dataList;// 列表数据
    private LayoutInflater mInflater;
    private Context mContext;
    private String mDeviceId = "";
    private boolean isManager = false;
    /**
     * Weekday labels; label i goes with character i of an alarm's week string.
     */
    private String[] weekStrings;

    public AlarmAdapter(SWApplication cwApplication, Context context, List<AlarmModel> dataList, String mDeviceId, boolean isManager) {
        this.cwApplication = cwApplication;
        mContext = context;
        this.dataList = dataList;
        mInflater = LayoutInflater.from(cwApplication);
        this.mDeviceId = mDeviceId;
        this.isManager = isManager;
        weekStrings = cwApplication.getResources().getStringArray(R.array.week);
    }

    /**
     * 列表控件
     */
    private class ViewHolder {
        ImageView icon;
        TextView nameView;
        TextView timeView;
        TextView weekView;
        ShSwitchView switchView;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent, which is why the class carries the InflateParams lint
            // suppression.
            convertView = mInflater.inflate(R.layout.item_alarm, null);
            holder = new ViewHolder();
            holder.icon = convertView.findViewById(R.id.iv_alarm);
            holder.nameView = convertView.findViewById(R.id.tv_name);
            holder.timeView = convertView.findViewById(R.id.tv_time);
            holder.weekView = convertView.findViewById(R.id.tv_week);
            holder.switchView = convertView.findViewById(R.id.switch_alarm);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final AlarmModel alarmModel = dataList.get(position);
        holder.nameView.setText(alarmModel.name);
        // Both branches set the icon and the switch, because a recycled row still shows the state
        // of the alarm it held before.
        if (alarmModel.isOpen) {
            holder.icon.setImageResource(R.drawable.ic_alarm_pre);
            holder.switchView.setOn(true, false, false);
        } else {
            holder.icon.setImageResource(R.drawable.ic_alarm_nor);
            holder.switchView.setOn(false, false, false);
        }
        // Each '1' in week selects the label at the same index, so week "1010000" gives
        // weekStrings[0] plus two spaces plus weekStrings[2] plus two spaces, with count 2. If
        // week is longer than weekStrings, the index error is swallowed and the days gathered so
        // far are kept.
        char[] chars = alarmModel.week.toCharArray();
        int count = 0;
        String timeString = "";
        try {
            for (int i = 0; i < chars.length; i++) {
                if (chars[i] == '1') {
                    timeString = timeString + weekStrings[i] + "  ";
                    count++;
                }
            }
        } catch (Exception ignored) {
        }

        // No day selected means a one-off alarm; every label selected, e.g. seven '1's against
        // seven labels, shows the every-day text instead of the day list.
        if (count == 0 || StringUtil.isEmpty(timeString)) {
            timeString = cwApplication.getResources().getString(R.string.alarm_once);
        } else {
            if (count == weekStrings.length) {
                timeString = cwApplication.getResources().getString(R.string.alarm_everyday);
            }
        }

        holder.timeView.setText(alarmModel.time);
        holder.weekView.setText(timeString);

        if (isManager) {
            holder.switchView.setEnabled(true);
            convertView.setEnabled(true);
        } else {
            holder.switchView.setEnabled(false);
            convertView.setEnabled(false);
        }

        // Set again on every bind so a recycled switch acts on this row's position, not the one it
        // showed before.
        holder.switchView.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChange(boolean on) {
                if (on) {
                    openAlarm(position);
                } else {
                    closeAlarm(position);
                }
            }
        });
        return convertView;
    }

    /**
     * The size check drops positions that no longer exist in the list. The flag is changed before
     * encoding so the pushed string already carries the new state, and every alarm in the list is
     * sent, not just this one.
     */
    private void closeAlarm(final int position) {
        if (dataList != null && dataList.size() > position) {
            TaskDialog.getInstance(mContext).startProgress(R.string.close_alarm);
            dataList.get(position).isOpen = false;
            final String alarmStr = ModelUtil.alarmToString(dataList);
            Log.i("", "==============关闭");
            PushApi.setDeviceAlarm(cwApplication.getPushService().getPushManager(), mDeviceId, alarmStr, new PushInterface() {
                @Override
                public void pushSuc(String topic, String alias, int what, String content, String obj) {
                    Log.i("", "==============关闭成功---data = " + content);
                    cwApplication.getDeviceModel().alarm = alarmStr;
                    // On success the same string is kept in memory and in the database column
                    // "alarm", so both match what was pushed.
                    SWApplication.getMyDbUtils().updateDeviceKey(mDeviceId, "alarm", alarmStr);
                    notifyDataSetChanged();
                    TaskDialog.getInstance(mContext).success();
                    // The saved once-alarm time for this position is dropped when the alarm is
                    // switched off.
                    SPUtil.removeOnceAlarmTime(mContext, mDeviceId, position);
                }

                @Override
                public void pushFail(String arg0, String arg1, int arg2, String errContent) {
                    Log.i("", "==============关闭失败---errorMsg = " + errContent);
                    TaskDialog.getInstance(mContext).successGapTips(errContent);
                    // Checked again because the list may have been replaced through setUpdateData
                    // while the push was pending.
                    if (dataList != null && dataList.size() > position) {
                        dataList.get(position).isOpen = true;
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Same steps as closeAlarm with the flag reversed, plus saving a once-alarm time on success.
     */
    private void openAlarm(final int position) {
        if (dataList != null && dataList.size() > position) {
            TaskDialog.getInstance(mContext).startProgress(R.string.open_alarm);
            Log.i("", "==============打开");
            dataList.get(position).isOpen = true;
            final String alarmStr = ModelUtil.alarmToString(dataList);
            PushApi.setDeviceAlarm(cwApplication.getPushService().getPushManager(), mDeviceId, alarmStr, new PushInterface() {
                @Override
                public void pushSuc(String topic, String alias, int what, String content, String obj) {
                    Log.i("", "==============打开成功---data = " + content);
                    cwApplication.getDeviceModel().alarm = alarmStr;
                    SWApplication.getMyDbUtils().updateDeviceKey(mDeviceId, "alarm", alarmStr);
                    notifyDataSetChanged();
                    TaskDialog.getInstance(mContext).success();
                    try {
                        AlarmModel alarmModel = dataList.get(position);
                        // For an alarm that StringUtil.isOnceAlarm treats as one-off, a timestamp
                        // derived from its time string is saved per device and position; any
                        // exception here is swallowed after the success dialog has shown.
                        if (StringUtil.isOnceAlarm(alarmModel.week)) {
                            long onceAlarmTimestamp = MyTimeUtils.getOnceAlarmTimestamp(alarmModel.time);
                            SPUtil.saveOnceAlarmTime(mContext, mDeviceId, position, onceAlarmTimestamp);
                        }
                    } catch (Exception ignored) {

                    }
                }

                @Override
                public void pushFail(String arg0, String arg1, int arg2, String errContent) {
                    Log.i("", "==============打开失败---errorMsg = " + errContent);
                    TaskDialog.getInstance(mContext).successGapTips(errContent);
                    if (dataList != null && dataList.size() > position) {
                        dataList.get(position).isOpen = false;
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }

    public void setIsManager(boolean isManager) {
        this.isManager = isManager;
        notifyDataSetChanged();
    }

    /**
     * Only swaps the list reference and does not redraw; call notifyDataSetChanged afterwards.
     */
    public void setUpdateData(List<AlarmModel> dataList) {
        this.dataList = dataList;
    }
}
