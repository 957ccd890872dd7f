/*
 * Slide-out main menu view that routes taps to the app's screens. When MainActivity passes itself
 * to setupLayout, the layout looks up its child views and registers itself as the click listener
 * for each tappable item. onClick then sends each tap to the matching screen with a left push-in
 * animation. updateManagerView enables or locks the five feature buttons from the application's
 * isManager flag, and MainActivity can refresh the nickname, avatar and setting badge through the
 * public setters. setupLayout must run before any other method, because mainActivity and every
 * view field stay null until it does.
 */
package com.calvotor.watch;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvotor.dialog.TaskDialog;
import com.calvotor.net.util.XImageLoader;
import com.calvotor.util.ColorHelper;
import com.calvotor.widget.CircleImageView;
import com.calvotor.widget.MyReboundScrollView;

public class MainMenuLayout extends RelativeLayout implements View.OnClickListener {

    private static final String TAG = MainMenuLayout.class.getSimpleName();
    private MyReboundScrollView scrollView;
    private MainActivity mainActivity;
    private CircleImageView avatarView;
    private TextView nicknameView;
    private LinearLayout fenceBtn, alarmBtn, forbidBtn, interactionBtn, watchSettingBtn;
    private ImageView fenceImg, alarmImg, forbidImg, interactionImg, watchSettingImg, tdcImg, settingSignView;
    private Context mContext;

    /**
     * The view is inflated from XML, and these constructors only pass through to RelativeLayout,
     * so no child view is resolved until setupLayout runs.
     */
    public MainMenuLayout(Context context) {
        super(context);
    }

    public MainMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainMenuLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MainMenuLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.avatar_layout:
            case R.id.menu_nickname:
                // The avatar row and the nickname text share this branch: a loading tip is shown
                // before DeviceInfoActivity opens, and sceneId 110 goes into the Intent extras.
                TaskDialog.getInstance(mainActivity).startGapTips(R.string.data_load_ing);
                intent = new Intent(mainActivity, DeviceInfoActivity.class);
                intent.putExtra("sceneId", 110);
                // Every startActivityForResult call in this switch uses request code 10000, so the
                // returning results can't be told apart by request code.
                mainActivity.startActivityForResult(intent, 10000);
                mainActivity.overridePendingTransition(R.anim.push_left_in, 0);
                break;
            case R.id.change_dev_layout:
                intent = new Intent(mainActivity, DeviceListActivity.class);
                mainActivity.startActivity(intent);
                mainActivity.overridePendingTransition(R.anim.push_left_in, 0);
                break;

            case R.id.fence_btn:
                intent = new Intent(mainActivity, FenceListActivity.class);
                // Passes MainActivity's current location info under the LocInfoModel key.
                intent.putExtra("LocInfoModel", mainActivity.getLocationInfo());
                mainActivity.startActivityForResult(intent, 10000);
                mainActivity.overridePendingTransition(R.anim.push_left_in, 0);
                break;
            case R.id.forbid_btn:
                intent = new Intent(mainActivity, ClassForbidActivity.class);
                mainActivity.startActivityForResult(intent, 10000);
                mainActivity.overridePendingTransition(R.anim.push_left_in, 0);
                break;
            case R.id.interaction_btn:
                intent = new Intent(mainActivity, InteractionActivity.class);
                mainActivity.startActivity(intent);
                mainActivity.overridePendingTransition(R.anim.push_left_in, 0);
                break;
            case R.id.alarm_btn:
                intent = new Intent(mainActivity, AlarmListActivity.class);
                mainActivity.startActivityForResult(intent, 10000);
                mainActivity.overridePendingTransition(R.anim.push_left_in, 0);
                break;
            case R.id.watch_setting_btn:
                intent = new Intent(mainActivity, WatchSettingActivity.class);
                mainActivity.startActivityForResult(intent, 10000);
                mainActivity.overridePendingTransition(R.anim.push_left_in, 0);
                break;
            case R.id.menu_setting_layout:
                intent = new Intent(mainActivity, UserSettingActivity.class);
                mainActivity.startActivity(intent);
                mainActivity.overridePendingTransition(R.anim.push_left_in, 0);
                break;

            // Opens the same WatchSettingActivity as the watch setting button, but setupLayout
            // hides this button with GONE.
            case R.id.wifi_btn:
                intent = new Intent(mainActivity, WatchSettingActivity.class);
                mainActivity.startActivityForResult(intent, 10000);
                mainActivity.overridePendingTransition(R.anim.push_left_in, 0);
                break;
            default:
                break;
        }
    }

    public void setAvatarView(String photo) {
        // XImageLoader draws the given photo string into the round avatar view.
        XImageLoader.displayBabyAvatar(avatarView, photo);
    }

    public void setNickname(String nickname) {
        nicknameView.setText(nickname);
    }

    /**
     * INVISIBLE keeps the badge's space, so the surrounding layout does not shift when the badge
     * toggles.
     */
    public void setSettingSignShow(boolean isShow) {
        if (isShow) {
            settingSignView.setVisibility(View.VISIBLE);
        } else {
            settingSignView.setVisibility(View.INVISIBLE);
        }
    }

    public void setupLayout(MainActivity activity) {
        mContext=activity;
        mainActivity = activity;
        fenceBtn = (LinearLayout) findViewById(R.id.fence_btn);
        alarmBtn = (LinearLayout) findViewById(R.id.alarm_btn);
        forbidBtn = (LinearLayout) findViewById(R.id.forbid_btn);
        interactionBtn = (LinearLayout) findViewById(R.id.interaction_btn);
        watchSettingBtn = (LinearLayout) findViewById(R.id.watch_setting_btn);
        fenceImg = (ImageView) findViewById(R.id.fence_img);
        alarmImg = (ImageView) findViewById(R.id.alarm_img);
        forbidImg = (ImageView) findViewById(R.id.forbid_img);
        interactionImg = (ImageView) findViewById(R.id.interaction_img);
        watchSettingImg = (ImageView) findViewById(R.id.watch_setting_img);
        tdcImg = (ImageView) findViewById(R.id.tdc);
        avatarView = (CircleImageView) findViewById(R.id.avatar_img);
        nicknameView = (TextView) findViewById(R.id.menu_nickname);
        settingSignView = (ImageView) findViewById(R.id.setting_corner_sign);
        findViewById(R.id.avatar_layout).setOnClickListener(this);
        findViewById(R.id.menu_nickname).setOnClickListener(this);
        findViewById(R.id.change_dev_layout).setOnClickListener(this);
        findViewById(R.id.bluetooth_btn).setOnClickListener(this);
        findViewById(R.id.wifi_btn).setOnClickListener(this);

        findViewById(R.id.menu_setting_layout).setOnClickListener(this);

        tdcImg.setOnClickListener(this);
        fenceBtn.setOnClickListener(this);
        alarmBtn.setOnClickListener(this);
        forbidBtn.setOnClickListener(this);
        interactionBtn.setOnClickListener(this);
        watchSettingBtn.setOnClickListener(this);

        // Applies the manager lock state before the menu is shown; the nickname comes from the
        // application's device remark name.
        updateManagerView();

        setNickname(mainActivity.app.getDevRemarkName(false));
        // The bluetooth and wifi entries get listeners above, but GONE removes them from the
        // layout, so they take no space and can't be tapped.
        findViewById(R.id.bluetooth_btn).setVisibility(View.GONE);
        findViewById(R.id.wifi_btn).setVisibility(View.GONE);
    }

    public void updateManagerView() {
        // For non-managers, all five feature buttons are disabled and their icons locked, and the
        // tdc image is hidden with INVISIBLE, which keeps its space. Call this again whenever
        // isManager changes, because nothing here watches that flag.
        boolean isManager = mainActivity.getSWApplication().isManager;
        boolean isEnabled = isManager;
        if (isEnabled) {
            tdcImg.setVisibility(View.VISIBLE);
        } else {
            tdcImg.setVisibility(View.INVISIBLE);
        }
        fenceBtn.setEnabled(isEnabled);
        alarmBtn.setEnabled(isEnabled);
        forbidBtn.setEnabled(isEnabled);
        interactionBtn.setEnabled(isEnabled);
        watchSettingBtn.setEnabled(isEnabled);

        // setLocked takes the inverse flag, so isManager false gives setLocked(true, img) for each
        // icon.
        ColorHelper.setLocked(!isEnabled, fenceImg);
        ColorHelper.setLocked(!isEnabled, alarmImg);
        ColorHelper.setLocked(!isEnabled, forbidImg);
        ColorHelper.setLocked(!isEnabled, interactionImg);
        ColorHelper.setLocked(!isEnabled, watchSettingImg);
    }
}
