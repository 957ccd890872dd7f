/*
 * Lets the user add, change or delete one alarm of the current device, then sends the device's
 * whole alarm list to it and hands that list back to the calling screen. onCreate reads the mode,
 * the list and, when editing, the alarm and its index from the launching intent, then fills the
 * day boxes, name field and hour and minute wheels. Save and delete change the shared list first
 * and push the serialized list with PushApi.setDeviceAlarm. On failure the callback undoes the
 * change to the list; on success it stores the new alarm string, shows a tip and finishes with the
 * list as result.
 */
package com.calvotor.watch;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.calvotor.dialog.MyDialogCallback;
import com.calvotor.dialog.TaskDialog;
import com.calvotor.dialog.TwoBtnDialog;
import com.calvotor.minapush.PushApi;
import com.calvotor.minapush.PushInterface;
import com.calvotor.model.AlarmModel;
import com.calvotor.model.DeviceModel;
import com.calvotor.model.ModelUtil;
import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;
import com.calvotor.util.InputMethodUtil;
import com.calvotor.util.MyTimeUtils;
import com.calvotor.util.SPUtil;
import com.calvotor.util.StringUtil;
import com.calvotor.widget.wheelview.NumericWheelAdapter;
import com.calvotor.widget.wheelview.OnWheelScrollListener;
import com.calvotor.widget.wheelview.WheelView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * The alarm being edited is identified only by its position, itemCount, in alarmModels. Every save
 * or delete rewrites the entire list on the device rather than sending a single entry.
 */
public class AlarmEditActivity extends SwipeBackAppCompatActivity {

    @ViewInject(R.id.txtName)
    private EditText alarmName;

    @ViewInject(R.id.cb_mon)
    private CheckBox monCheckBox;
    @ViewInject(R.id.cb_tues)
    private CheckBox tuesCheckBox;
    @ViewInject(R.id.cb_wed)
    private CheckBox wedCheckBox;
    @ViewInject(R.id.cb_thur)
    private CheckBox thurCheckBox;
    @ViewInject(R.id.cb_fri)
    private CheckBox friCheckBox;
    @ViewInject(R.id.cb_sat)
    private CheckBox satCheckBox;
    @ViewInject(R.id.cb_sun)
    private CheckBox sunCheckBox;
    /**
     * Day boxes in week-string order, Monday at index 0 through Sunday at 6. They are filled in
     * onCreate after injection, so they are null before then.
     */
    private CheckBox[] checkBoxs = new CheckBox[7];

    @ViewInject(R.id.pv_hour)
    private WheelView hourPView;
    @ViewInject(R.id.pv_minute)
    private WheelView minutePView;
    /**
     * Hour and minute parts of the chosen time, first set by setTime from "HH:mm" and then updated
     * by the wheel listeners.
     */
    private String hh;
    private String mm;
    private AlarmModel alarmModel;
    /**
     * Copy of the entry replaced by a modify, kept so that pushFail can put it back at itemCount.
     */
    private AlarmModel oldAlarmModel;

    private DeviceModel mDeviceModel;
    private List<AlarmModel> alarmModels = new ArrayList<>();

    @ViewInject(R.id.btn_save)
    private View saveBtn;

    @ViewInject(R.id.title_text)
    private TextView titleView;

    @ViewInject(R.id.btn_trash)
    private View trashBtn;

    // mode 1为添加闹钟界面，mode 2为修改闹钟界面
    private int mode = 0;
    /**
     * Position of the alarm in alarmModels. In modify mode it comes from the intent; in add mode
     * it is set to the new last index. It is also the key under which once-alarm times are stored.
     */
    private int itemCount = -1;

    /**
     * Recomputed by getWeekFromCB and read by saveCloseOnceAlarmTime, so a week string must be
     * built before the success callback runs.
     */
    private boolean isOnceAlarm = true;


    @Event(R.id.tv_back)
    private void tvbackOnClick(View view) {
        finish();
    }

    @Event(R.id.btn_save)
    private void btnSaveFenceOnClick(View view) {
        try {
            // In modify mode the entry is swapped in place: the old one is removed, and the edited
            // model is inserted at the same index. The list order, and with it the stored
            // once-alarm indices, stays the same.
            if (mode == 2) {
                // If the index is not below the list size, nothing happens, and no progress dialog
                // or push is started.
                if ((alarmModels != null) && (alarmModels.size() > itemCount)) {
                    TaskDialog.getInstance(activity).startProgress(R.string.modify_alarm_wait);
                    mode = 2;
                    oldAlarmModel = alarmModels.remove(itemCount);
                    String week = getWeekFromCB();
                    alarmModel.week = week;
                    alarmModel.name = alarmName.getText().toString();
                    alarmModels.add(itemCount, alarmModel);

                    final String alarmStr = ModelUtil.alarmToString(alarmModels);
                    Log.i("", "==============修改闹钟");
                    PushApi.setDeviceAlarm(app.getPushService().getPushManager(), mDeviceModel.deviceId, alarmStr, new PushInterface() {
                        @Override
                        public void pushFail(String devId, String order, int resultCode, String error) {
                            Log.i("", "==============修改失败---errorMsg = " + error);
                            String errorMsg = getString(R.string.watch_not_reachable);
                            errorMsg += " (" + error + ")";
                            TaskDialog.getInstance(activity).successGapTips(errorMsg);
                            // Rollback removes the edited model from the same index and reinserts
                            // the saved original, so the list matches what the device still holds.
                            alarmModels.remove(itemCount);
                            alarmModels.add(itemCount, oldAlarmModel);
                        }

                        @Override
                        public void pushSuc(String devId, String order, int resultCode, String data, String error) {
                            Log.i("", "==============修改成功---data = " + data);
                            // On success, the in-memory device model, the saved device info and
                            // any once-alarm time are all brought up to date with the string just
                            // sent.
                            app.getDeviceModel().alarm = alarmStr;
                            pushService.saveDevInfo(mDeviceModel.deviceId, "alarm", alarmStr);
                            saveCloseOnceAlarmTime();
                            TaskDialog.getInstance(activity).successGapTips(R.string.modify_alarm_suc, new TaskDialog.TaskDialogCallback() {
                                @Override
                                public void dismiss() {
                                    Intent intent = new Intent();
                                    intent.putExtra("list", (Serializable) alarmModels);
                                    // The result code is the mode, 2 here, so the caller can tell
                                    // a modify from an add (1) or a delete (3).
                                    setResult(mode, intent);
                                    finish();
                                }
                            });
                        }
                    });
                }
            } else {
                TaskDialog.getInstance(activity).startProgress(R.string.add_alarm_wait);
                // The list extra may be absent, for example when the device has no alarms yet. In
                // that case a new list is created so the first alarm can be added.
                if (alarmModels == null) {
                    alarmModels = new ArrayList<AlarmModel>();
                }
                String week = getWeekFromCB();
                alarmModel.week = week;
                alarmModel.name = alarmName.getText().toString();
                alarmModels.add(alarmModel);
                // The new alarm is appended, so its index is the last one: with three existing
                // alarms it lands at index 3.
                itemCount = alarmModels.size() - 1;
                final String alarmStr = ModelUtil.alarmToString(alarmModels);
                Log.i("", "==============添加闹钟");
                PushApi.setDeviceAlarm(app.getPushService().getPushManager(), mDeviceModel.deviceId, alarmStr, new PushInterface() {
                    @Override
                    public void pushFail(String devId, String order, int resultCode, String error) {
                        Log.i("", "==============关闭失败---errorMsg = " + error);
                        TaskDialog.getInstance(activity).successGapTips(error);
                        // Removal is by object, not by index, so the rollback takes out exactly
                        // the model appended above.
                        alarmModels.remove(alarmModel);
                    }

                    @Override
                    public void pushSuc(String devId, String order, int resultCode, String data, String error) {
                        Log.i("", "==============添加成功---data = " + data);
                        app.getDeviceModel().alarm = alarmStr;
                        pushService.saveDevInfo(mDeviceModel.deviceId, "alarm", alarmStr);
                        saveCloseOnceAlarmTime();
                        TaskDialog.getInstance(activity).successGapTips(R.string.add_alarm_suc, new TaskDialog.TaskDialogCallback() {
                            @Override
                            public void dismiss() {
                                Intent intent = new Intent();
                                intent.putExtra("list", (Serializable) alarmModels);
                                setResult(mode, intent);
                                finish();
                            }
                        });
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            TaskDialog.getInstance(activity).success();
        }
    }

    @Event(value = R.id.btn_trash, type = View.OnClickListener.class)
    private void btnTrashOnClick(View view) {
        // Deletion waits for confirmation in a two-button dialog, and the actual work is in
        // confirm().
        TwoBtnDialog dialog = new TwoBtnDialog(activity, R.layout.widget_dialog_twobtn_reverse, new MyDialogCallback() {
            @Override
            public void confirm() {
                try {
                    if (mode == 2) {
                        if ((alarmModels != null) && (alarmModels.size() > itemCount)) {
                            TaskDialog.getInstance(activity).startProgress(R.string.delete_alarm_wait);
                            // The mode becomes 3 before the push so the success path returns
                            // result code 3. pushFail sets it back to 2 because the screen still
                            // shows the same alarm.
                            mode = 3;
                            final AlarmModel removedAlarmModel = alarmModels.remove(itemCount);
                            final String alarmStr = ModelUtil.alarmToString(alarmModels);
                            Log.i("", "==============删除闹钟 ");
                            PushApi.setDeviceAlarm(app.getPushService().getPushManager(), mDeviceModel.deviceId, alarmStr, new PushInterface() {
                                @Override
                                public void pushFail(String devId, String order, int resultCode, String error) {
                                    Log.i("", "==============删除失败---errorMsg = " + error);
                                    TaskDialog.getInstance(activity).successGapTips(error);
                                    // The removed entry goes back to its old index, restoring the
                                    // list to what the device still has.
                                    alarmModels.add(itemCount, removedAlarmModel);
                                    mode = 2;
                                }

                                @Override
                                public void pushSuc(String devId, String order, int resultCode, String data, String error) {
                                    Log.i("", "==============删除成功---data = " + data);
                                    app.getDeviceModel().alarm = alarmStr;
                                    pushService.saveDevInfo(mDeviceModel.deviceId, "alarm", alarmStr);
                                    // The stored once-alarm times after the deleted index move
                                    // down by one together with the alarms.
                                    SPUtil.deleteOnceAlarmTime(activity, mDeviceModel.deviceId, itemCount, alarmModels.size());
                                    TaskDialog.getInstance(activity).successGapTips(R.string.delete_alarm_suc, new TaskDialog.TaskDialogCallback() {
                                        @Override
                                        public void dismiss() {
                                            Intent intent = new Intent();
                                            intent.putExtra("list", (Serializable) alarmModels);
                                            setResult(mode, intent);
                                            finish();
                                        }
                                    });
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    TaskDialog.getInstance(activity).success();
                }
            }
        });
        dialog.setContent(R.string.areYouSureToDeleteAlarm);
        dialog.show();
    }

    /**
     * Builds a seven-character string with '1' for each checked day and '0' otherwise, Monday
     * first. For example, Monday and Friday checked gives "1000100". When no box is checked, the
     * result is "0000000" and the alarm counts as a one-time alarm.
     */
    private String getWeekFromCB() {
        isOnceAlarm = true;
        StringBuilder strBuder = new StringBuilder();
        for (int i = 0; i < checkBoxs.length; i++) {
            if (checkBoxs[i].isChecked()) {
                strBuder.append('1');
                isOnceAlarm = false;
            } else {
                strBuder.append('0');
            }
        }
        return strBuder.toString();
    }

    /**
     * Both wheels are cyclic, and each adapter starts at 0, so the wheel index equals the hour (0
     * to 23) or minute (0 to 59) it shows. When a wheel stops scrolling, its listener rebuilds
     * alarmModel.time from both stored parts. That way, changing only the minute still keeps the
     * previously chosen hour.
     */
    private void initTimePicker(String time) {
        hourPView.setCyclic(true);
        hourPView.setAdapter(new NumericWheelAdapter(0, 23, "%02d"));
        minutePView.setCyclic(true);
        minutePView.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
        OnWheelScrollListener hourListener = new OnWheelScrollListener() {
            public void onScrollingStarted(WheelView wheel) {
            }

            public void onScrollingFinished(WheelView wheel) {
                int hour = wheel.getCurrentItem();
                hh = StringUtil.getDoubleIntString(hour);
                alarmModel.time = hh + ":" + mm;
            }
        };
        OnWheelScrollListener minuteListener = new OnWheelScrollListener() {
            public void onScrollingStarted(WheelView wheel) {
            }

            public void onScrollingFinished(WheelView wheel) {
                int minute = wheel.getCurrentItem();
                mm = StringUtil.getDoubleIntString(minute);
                alarmModel.time = hh + ":" + mm;
            }
        };
        hourPView.addScrollingListener(hourListener);
        minutePView.addScrollingListener(minuteListener);
        // setTime runs after the adapters are set, so that setCurrentItem has items to select, and
        // it seeds hh and mm before any listener can read them.
        setTime(time);
    }

    /**
     * Only alarms with no weekday get a stored timestamp. MyTimeUtils turns the "HH:mm" time into
     * one, and it is saved under the device id and itemCount. Repeating alarms store nothing here.
     */
    private void saveCloseOnceAlarmTime() {
        if (isOnceAlarm) {
            long alarmDate = MyTimeUtils.getOnceAlarmTimestamp(alarmModel.time);
            SPUtil.saveOnceAlarmTime(activity, mDeviceModel.deviceId, itemCount, alarmDate);
        }
    }

    /**
     * 设置checkbox的显示
     */
    private void setCBWhitWeek(String week) {
        // Character i of the week string controls box i. If the string has fewer than seven
        // characters, the index exception is swallowed, and the remaining boxes keep their current
        // state.
        char[] w = week.toCharArray();
        try {
            for (int i = 0; i < checkBoxs.length; i++) {
                if (w[i] == '1') {
                    checkBoxs[i].setChecked(true);
                } else {
                    checkBoxs[i].setChecked(false);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Expects "HH:mm" with two-digit parts. For example, "07:30" gives hh "07" and mm "30", and
     * the wheels are set to items 7 and 30. Any other layout makes substring or parseInt throw.
     */
    private void setTime(String time) {
        hh = time.substring(0, 2);
        mm = time.substring(3, 5);
        int ihh = Integer.parseInt(hh);
        int imm = Integer.parseInt(mm);
        hourPView.setCurrentItem(ihh);
        minutePView.setCurrentItem(imm);
    }

    /**
     * Every exit, including the ones after a successful push, uses no enter animation and slides
     * this screen out to the right.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.push_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_edit);
        // Injection fills the annotated views and binds the @Event click handlers. The checkbox
        // array below reads the injected fields, so this call must come first.
        x.view().inject(this);

        titleView.setText(R.string.alarm_edit);

        checkBoxs[0] = monCheckBox;
        checkBoxs[1] = tuesCheckBox;
        checkBoxs[2] = wedCheckBox;
        checkBoxs[3] = thurCheckBox;
        checkBoxs[4] = friCheckBox;
        checkBoxs[5] = satCheckBox;
        checkBoxs[6] = sunCheckBox;

        Intent intent = getIntent();
        mode = 1;
        // Mode defaults to 1, adding, when the intent carries none. Modes other than 1 and 2 close
        // the screen.
        mode = intent.getIntExtra("mode", 1);
        alarmModels = (List<AlarmModel>) intent.getSerializableExtra("list");
        if (alarmModels != null) {
            for (int i = 0; i < alarmModels.size(); i++) {
                Log.i(TAG, "--------time = " + alarmModels.get(i).time);
            }
        }
        if (mode == 1) {
            trashBtn.setVisibility(View.GONE);
            // A new alarm starts switched on. An edited alarm is also forced on, so saving always
            // sends it as open.
            alarmModel = new AlarmModel();
            alarmModel.isOpen = true;
        } else if (mode == 2) {
            trashBtn.setVisibility(View.VISIBLE);
            itemCount = intent.getIntExtra("itemCount", -1);
            // In edit mode the alarm itself comes as a Parcelable extra, and its week, name and
            // time fill the form.
            alarmModel = intent.getParcelableExtra("alarmModel");
            alarmModel.isOpen = true;
            setCBWhitWeek(alarmModel.week);
            alarmName.setText(alarmModel.name);
            alarmName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Consumes both the Next action and the Enter key. The keyboard is hidden
                    // once: on the key-down event, or when no key event is given.
                    if ((actionId == EditorInfo.IME_ACTION_NEXT) || ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                        if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                            InputMethodUtil.hideInputMethod(activity);
                        }
                        return true;
                    }
                    return false;
                }
            });
        } else {
            finish();
        }

        // The device model is read here and used for the device id in every push and stored
        // setting.
        mDeviceModel = app.getDeviceModel();
        // The wheels start at the alarm's stored time, so alarmModel must be set before this call.
        initTimePicker(alarmModel.time);
    }

    /**
     * The lifecycle overrides below only call the superclass.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
