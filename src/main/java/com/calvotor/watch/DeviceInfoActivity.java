/*
 * Shows and edits one watch device's profile (nickname, remark, phone, family phone, sex,
 * birthday, grade and avatar), taken from app.getDeviceModel(). The entry scene code decides which
 * sections show, how the screen closes and whether edits are sent at once. Each field row opens
 * ModifyInfoActivity, whose result code names the edited field. onActivityResult then writes the
 * new value into mDeviceModel and the row through the set*View methods and calls updateInfo. A new
 * avatar flows from headBitmap/headPath through updateAvatar to downloadAvatar, with
 * isUpdateAvatar linking the upload to the download that confirms it. Calling the device and
 * unbinding it each go through a confirm dialog and, for calls, a runtime permission.
 */
package com.calvotor.watch;

import static com.calvotor.util.Constant.*;
import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.calvotor.dialog.ChoosePhoneToCallDialog;
import com.calvotor.dialog.MyDialogCallback;
import com.calvotor.dialog.OneBtnDialog;
import com.calvotor.dialog.TakePhotoDialog;
import com.calvotor.dialog.TaskDialog;
import com.calvotor.dialog.TwoBtnDialog;
import com.calvotor.minapush.PushApi;
import com.calvotor.minapush.PushInterface;
import com.calvotor.model.ContactsModel;
import com.calvotor.model.DeviceModel;
import com.calvotor.model.ModelUtil;
import com.calvotor.net.util.FileRequestCallback;
import com.calvotor.net.util.XHttpApi;
import com.calvotor.net.util.XImageLoader;
import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;
import com.calvotor.task.TaskInterface;
import com.calvotor.util.AppManager;
import com.calvotor.util.MyToast;
import com.calvotor.util.ReplaceImageByCrop;
import com.calvotor.util.SPUtil;
import com.calvotor.util.StringUtil;
import com.calvotor.widget.CircleImageView;
import com.calvotor.widget.MyReboundScrollView;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * The preference listener is registered in onCreate and removed in onDestroy.
 */
public class DeviceInfoActivity extends SwipeBackAppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    static final String TAG = DeviceInfoActivity.class.getSimpleName();

    /**
     * Taken from the intent extra "sceneId" (default 111), or from saved state when recreated. It
     * is compared with 110, 111, 116 and 120 to pick visible sections, the title, the finish
     * behaviour and the sending rule in updateInfo. It is also passed to ModifyInfoActivity as
     * "comeFrom".
     */
    private int lastSceneId = 0;

    @ViewInject(R.id.title_text)
    private TextView titleView;

    @ViewInject(R.id.contacts_type)
    private ImageView typeView;

    /**
     * The set*View methods write each edit into this object before updateInfo runs.
     */
    DeviceModel mDeviceModel;

    private TextView nicknameText;
    private TextView phoneText;
    private TextView familyPhoneText;
    private TextView sexText;
    private TextView birthdayText;
    private TextView remarkText;
    private TextView chargeText;
    private TextView gradeText;

    /**
     * Starts from app.getDevRemarkName(false) and is replaced by setRemarkView. updateContacts
     * sends this field as "sname".
     */
    private String remark = "";

    @ViewInject(R.id.scrollView)
    private MyReboundScrollView scrollView;

    @ViewInject(R.id.layout_more_info)
    private View moreInfoLayout;

    @ViewInject(R.id.layout_three_btn)
    private View threeBtnLayout;

    @ViewInject(R.id.avatar_img)
    private CircleImageView avatarView;

    /**
     * Set once any device field is edited. Once set, a late getDeviceInfo result in onCreate no
     * longer overwrites the rows, and updateInfo may send in scenes 110, 116 and 120. Kept across
     * recreation.
     */
    private boolean isModifyDeviceInfo = false;
    private boolean isModifyRemark = false;
    /**
     * True while an unbind request is in flight. While it is set, updateInfo sends nothing in
     * scenes 116 and 120.
     */
    boolean isUnbind = false;

    @ViewInject(R.id.layout_one)
    private View unbindBtn;

    @ViewInject(R.id.layout_two)
    private View callUpBtn;

    @ViewInject(R.id.layout_three)
    private View sendVoiceBtn;

    /**
     * Closes any open photo dialog and goes straight to the album; the picked image comes back
     * through onActivityResult.
     */
    @Event(R.id.avatar_img)
    private void avatarOnClick(View view) {
        if (mTakePhotoDialog != null)
            mTakePhotoDialog.dismiss();

        ReplaceImageByCrop.CallAlbum.startForResult(activity);
    }

    @Event(R.id.title_back)
    private void tvbackOnClick(View view) {
        finishSelf();
    }

    @Event(R.id.nickname)
    private void nicknameOnClick(View view) {
        // Each field row below follows this pattern: the request code is the field's scene code,
        // the current value travels as an extra, and ModifyInfoActivity answers with that scene
        // code as the result code. onActivityResult switches on that result code.
        Intent intent = new Intent(activity, ModifyInfoActivity.class);
        intent.putExtra("sceneId", MODIFY_NICKNAME_SCENE);
        intent.putExtra("comeFrom", lastSceneId);
        intent.putExtra("nickname", mDeviceModel.nickname);
        startActivityForResult(intent, MODIFY_NICKNAME_SCENE);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    @Event(R.id.remark)
    private void remarkOnClick(View view) {
        Intent intent = new Intent(activity, ModifyInfoActivity.class);
        intent.putExtra("sceneId", MODIFY_REMARK_SCENE);
        intent.putExtra("comeFrom", lastSceneId);
        intent.putExtra("remark", remark);
        startActivityForResult(intent, MODIFY_REMARK_SCENE);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    @Event(R.id.phone)
    private void phoneOnClick(View view) {
        Intent intent = new Intent(activity, ModifyInfoActivity.class);
        intent.putExtra("sceneId", MODIFY_PHONE_SCENE);
        intent.putExtra("comeFrom", lastSceneId);
        intent.putExtra("sphone", mDeviceModel.phone);
        startActivityForResult(intent, MODIFY_PHONE_SCENE);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    @Event(R.id.familyPhone)
    private void familyPhoneOnClick(View view) {
        Intent intent = new Intent(activity, ModifyInfoActivity.class);
        intent.putExtra("sceneId", MODIFY_FAMILYPHONE_SCENE);
        intent.putExtra("comeFrom", lastSceneId);
        intent.putExtra("familyPhone", mDeviceModel.familyPhone);
        startActivityForResult(intent, MODIFY_FAMILYPHONE_SCENE);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    @Event(R.id.sex)
    private void sexOnClick(View view) {
        Intent intent = new Intent(activity, ModifyInfoActivity.class);
        // The sex, birthday and grade rows use the literal codes 107, 108 and 109, both here and
        // as result codes in onActivityResult; the two places must stay in step.
        intent.putExtra("sceneId", 107);
        intent.putExtra("comeFrom", lastSceneId);
        intent.putExtra("sex", mDeviceModel.sex);
        startActivityForResult(intent, 107);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    @Event(R.id.birthday)
    private void birthdayOnClick(View view) {
        Intent intent = new Intent(activity, ModifyInfoActivity.class);
        intent.putExtra("sceneId", 108);
        intent.putExtra("comeFrom", lastSceneId);
        intent.putExtra("birthday", mDeviceModel.birthday);
        startActivityForResult(intent, 108);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    @Event(R.id.grade)
    private void gradeOnClick(View view) {
        Intent intent = new Intent(activity, ModifyInfoActivity.class);
        intent.putExtra("sceneId", 109);
        intent.putExtra("comeFrom", lastSceneId);
        intent.putExtra("grade", mDeviceModel.grade);
        startActivityForResult(intent, 109);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    @Event(R.id.check_charge)
    private void checkChargeOnClick(View view) {
        // Started without a result, so nothing comes back to onActivityResult.
        Intent intent = new Intent(activity, PhoneChargeActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    @Event(R.id.btn_start_use)
    private void startOnClick(View view) {
        // Same exit as the back button; in scene 111 that closes every activity except
        // MainActivity.
        finishSelf();
    }

    @Event(2131296662)
    private void down2OnClick(View view) {
        // Redisplays the avatar through the image loader for this device id without starting a new
        // download.
        XImageLoader.displayBabyAvatar(avatarView, mDeviceModel.deviceId);
    }

    @Event(2131296661)
    private void downloadAvatar(View view) {
        downloadAvatar();
    }

    @Event(2131297870)
    private void updateAvatar(View view) {
        updateAvatar();
    }

    /**
     * Holds the last decoded avatar image. downloadAvatar shows it in place of decoding the
     * downloaded file, and onDestroy recycles it.
     */
    private TakePhotoDialog mTakePhotoDialog;
    private Bitmap headBitmap;
    /**
     * Local file path that updateAvatar uploads. It is set only after the picked or captured image
     * has been read successfully.
     */
    private String headPath;
    /**
     * True from a successful upload until the next download callback. While set, that callback
     * reports the upload's success or failure to the user. Kept across recreation.
     */
    private boolean isUpdateAvatar = false;

    /**
     * The pending avatar download. It is cancelled before a new one starts and in onDestroy, so at
     * most one download is in flight.
     */
    private Callback.Cancelable cancelable;

    public static final int PERMISSION_CALL = 1401;
    /**
     * Also used by AvatarPhotoCallback when it asks for camera permission, so its result lands in
     * this activity's onRequestPermissionsResult.
     */
    public static final int PERMISSION_CAMERA = 1402;

    /**
     * Absolute path of the most recent file from createImageFile.
     */
    String cameraImagePath;
    private TwoBtnDialog mTwoBtnDialog;
    private OneBtnDialog mOneBtnDialog;
    private ChoosePhoneToCallDialog mChoosePhoneToCallDialog;

    /**
     * Number held while CALL_PHONE permission is requested, so the call can continue after the
     * user grants it.
     */
    private String mPhoneNumber;

    /**
     * File.createTempFile puts a unique run of digits between prefix and suffix, so each call
     * makes a new file such as "temp12345.jpg" rather than reusing one. If getExternalFilesDir
     * returns null, Java falls back to the default temp directory. Failure to create the file
     * surfaces as IOException.
     */
    final File createImageFile(String fileName) throws IOException {
        File image = File.createTempFile(
                fileName,  /* prefix */
                ".jpg",         /* suffix */
                getExternalFilesDir(Environment.DIRECTORY_PICTURES)      /* directory */
        );

        cameraImagePath = image.getAbsolutePath();
        return image;
    }

    /**
     * Each call returns the same fixed path, IMG_.jpg under the public Pictures/CameraDemo folder.
     * The folder is created first if missing, and the method returns null if that creation fails.
     */
    private static File getOutputMediaFile() {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CameraDemo");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        File mediaFile;
        mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_.jpg");

        return mediaFile;
    }

    @Event(R.id.layout_one)
    private void unbindOnClick(View view) {
        unbindDevice();
    }

    @Event(R.id.layout_two)
    private void callUpOnClick(View view) {
        // Without a model or phone, any showing one-button dialog is replaced by a fresh one
        // reporting that no number is known.
        if (mDeviceModel == null || StringUtil.isEmpty(mDeviceModel.phone)) {
            if (mOneBtnDialog != null && mOneBtnDialog.isShowing()) {
                mOneBtnDialog.dismiss();
                mOneBtnDialog = null;
            }
            mOneBtnDialog = new OneBtnDialog(this, null);
            mOneBtnDialog.setContent(R.string.getPhoneNumberFail);
            mOneBtnDialog.show();
            return;
        }

        // Removes dashes and outer spaces, so "12-34-56 " becomes "123456".
        String phoneNumber = mDeviceModel.phone.replace("-", "").trim().trim();

        if (mTwoBtnDialog != null) {
            mTwoBtnDialog.dismiss();
            mTwoBtnDialog = null;
        }

        // Without permission the number is parked in mPhoneNumber and the call resumes from
        // onRequestPermissionsResult; if the user denies, nothing further happens.
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PermissionChecker.PERMISSION_GRANTED) {
            mPhoneNumber = phoneNumber;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, PERMISSION_CALL);
        } else {
            call(phoneNumber);
        }
    }

    /**
     * Nothing is dialled until the user confirms. The dialog text shows mDeviceModel.showtPhone(),
     * not the stripped number that is actually dialled.
     */
    private void call(final String phoneNumber) {
        mTwoBtnDialog = new TwoBtnDialog(activity, new MyDialogCallback() {
            @Override
            public void confirm() {
                try {
                    // An empty number silently skips the call. Any exception from starting
                    // ACTION_CALL is logged and turned into a toast.
                    if (!phoneNumber.equals("")) {
                        Intent myCallIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
                        DeviceInfoActivity.this.startActivity(myCallIntent);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    MyToast.showLongToast(DeviceInfoActivity.this.activity, R.string.callPhoneNumberFail, null);
                }
            }
        });
        String content = String.format(getString(R.string.areYouSureToCallThePhoneNumber), mDeviceModel.showtPhone());
        mTwoBtnDialog.setContent(content);
        mTwoBtnDialog.setTitle(R.string.callPhone);
        mTwoBtnDialog.show();
    }

    @Event(R.id.layout_three)
    private void sendVoiceOnClick(View view) {
        // In scene 120 the back stack is cleared down to MainActivity before the chat opens.
        if (lastSceneId == 120)
            AppManager.getAppManager().finishAllActivityExceptCls(MainActivity.class);
        Intent intent = new Intent(activity, ChatActivity.class);
        // Reads the target from app.getDeviceModel() rather than mDeviceModel; the chat is typed 1
        // and addressed by deviceId, with remarkName as its title.
        intent.putExtra("chatType", 1);
        intent.putExtra("nickname", app.getDeviceModel().remarkName);
        intent.putExtra("targetId", app.getDeviceModel().deviceId);
        startActivity(intent);

        overridePendingTransition(R.anim.push_left_in, 0);
    }

    /**
     * Requires setupView to have run, since it fills the content views assigned there. setSexView
     * and setGradeView also write the same values back into mDeviceModel. The remark comes from
     * the app, not from the model.
     */
    private void initContent() {
        nicknameText.setText(mDeviceModel.nickname);
        phoneText.setText(mDeviceModel.showtPhone());
        familyPhoneText.setText(mDeviceModel.familyPhone);
        setSexView(mDeviceModel.sex);
        birthdayText.setText(mDeviceModel.birthday);
        setGradeView(mDeviceModel.grade);
        remark = app.getDevRemarkName(false);
        setRemarkView(remark);
        if (lastSceneId == 116
                || lastSceneId == 120)
            titleView.setText(remark);
    }

    /**
     * Managers lose only the phone row. Non-managers get every device field row disabled and its
     * arrow hidden. The avatar_effect view is disabled too, and the remark row stays editable for
     * both.
     */
    private void isManagerScene() {
        if (app.isManager) {
            findViewById(R.id.phone).setEnabled(false);
        } else {
            findViewById(R.id.avatar_effect).setEnabled(false);
            findViewById(R.id.nickname).setEnabled(false);
            findViewById(R.id.phone).setEnabled(false);
            findViewById(R.id.familyPhone).setEnabled(false);
            findViewById(R.id.sex).setEnabled(false);
            findViewById(R.id.birthday).setEnabled(false);
            findViewById(R.id.grade).setEnabled(false);
            findViewById(R.id.nickname).findViewById(R.id.arrow).setVisibility(View.GONE);
            findViewById(R.id.phone).findViewById(R.id.arrow).setVisibility(View.GONE);
            findViewById(R.id.familyPhone).findViewById(R.id.arrow).setVisibility(View.GONE);
            findViewById(R.id.sex).findViewById(R.id.arrow).setVisibility(View.GONE);
            findViewById(R.id.birthday).findViewById(R.id.arrow).setVisibility(View.GONE);
            findViewById(R.id.grade).findViewById(R.id.arrow).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);
        x.view().inject(this);
        mToolbar = (Toolbar) findViewById(R.id.titleLayout1);
        setSupportActionBar(mToolbar);

        // Saved state, when present, overrides this value below, so a recreated screen keeps its
        // original scene.
        lastSceneId = getIntent().getIntExtra("sceneId", 111);

        if (savedInstanceState != null) {
            lastSceneId = savedInstanceState.getInt("sceneId");
            isModifyDeviceInfo = savedInstanceState.getBoolean("isModifyDevInfo");
            isModifyRemark = savedInstanceState.getBoolean("isModifyRemark");
            isUpdateAvatar = savedInstanceState.getBoolean("isAvatarUpdate");
        }

        titleView.setText(R.string.babyInfo);

        View gapView = findViewById(R.id.iv_gap);
        scrollView.setTopView(gapView);

        mDeviceModel = app.getDeviceModel();
        // With no device model there is nothing to show, so the screen closes before any view is
        // filled.
        if (mDeviceModel == null) {
            MyToast.showLongToast(activity, R.string.getDeviceInfoFail, null);
            finish();
            return;
        }

        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.fota_check_update_ing));
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);

        // Order matters: setupView assigns the text views, initContent fills them, and
        // isManagerScene then locks rows by role.
        setupView();
        initContent();
        isManagerScene();

        // Scene 110 shows the extra info section and the button row. Scene 111 hides the phone row
        // and shows the start button. Scenes 116 and 120 show the button row and hide lv_some_sex.
        if (lastSceneId == 110) {
            moreInfoLayout.setVisibility(View.VISIBLE);

            findViewById(R.id.layout_more_info).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_three_btn).setVisibility(View.VISIBLE);

        } else if (lastSceneId == 111) {
            findViewById(R.id.phone).setVisibility(View.GONE);
            findViewById(R.id.btn_start_use).setVisibility(View.VISIBLE);
        } else if (lastSceneId == 116
                || lastSceneId == 120) {
            findViewById(R.id.layout_three_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.lv_some_sex).setVisibility(View.GONE);
        }

        Log.i(TAG, "---------deviceId = " + mDeviceModel.deviceId + "----userId = " + app.getUserModel().userId);
        Log.i(TAG, "---------deviceId = " + mDeviceModel.deviceId + "----userId = " + app.getUserModel().userId);

        // The cached avatar is shown at once, and downloadAvatar then fetches a fresh copy.
        XImageLoader.displayBabyAvatar(avatarView, mDeviceModel.deviceId);
        downloadAvatar();

        // Only scenes 110 and 116 refresh from the server, and only when pushService exists.
        if (lastSceneId == 110
                || lastSceneId == 116) {
            if (pushService != null)
                pushService.getDeviceInfo(app.getDeviceModel().deviceId, true, new TaskInterface() {

                    @Override
                    public void taskSuc(String function, int id, boolean result) {
                        // The result is dropped if the screen is closing. It is also dropped once
                        // the user has edited a field, so server data does not overwrite the edits
                        // shown on screen.
                        if (activity.isFinishing())
                            return;

                        if (!isModifyDeviceInfo) {
                            mDeviceModel = app.getDeviceModel();
                            if (mDeviceModel == null) {
                                MyToast.showLongToast(activity, R.string.getDeviceInfoFail, null);
                                finish();
                                return;
                            }
                            initContent();
                            isManagerScene();
                        }
                    }

                    // On failure the already loaded model stays on screen.
                    @Override
                    public void taskFail(String function, int id, String msg) {
                    }
                });
        }

        SPUtil.getUserInfoSP(this).
                registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Each row is a layout holding icon, item_name and content children; only the content views
     * are kept in fields. Nickname and remark are capped with LengthFilter at NICKNAME_MAX and
     * REMARK_MAX. The charge row's content is hidden.
     */
    private void setupView() {
        ((ImageView) findViewById(R.id.nickname).findViewById(R.id.icon))
                .setBackgroundResource(R.drawable.icon_info_nickname);
        ((TextView) findViewById(R.id.nickname).findViewById(R.id.item_name))
                .setText(R.string.babyNickname);
        nicknameText = (TextView) findViewById(R.id.nickname).findViewById(R.id.content);
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(NICKNAME_MAX);
        nicknameText.setFilters(filters);

        ((ImageView) findViewById(R.id.remark).findViewById(R.id.icon))
                .setBackgroundResource(R.drawable.icon_info_remark);
        ((TextView) findViewById(R.id.remark).findViewById(R.id.item_name))
                .setText(R.string.remark);
        remarkText = (TextView) findViewById(R.id.remark).findViewById(R.id.content);
        filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(REMARK_MAX);
        remarkText.setFilters(filters);

        ((ImageView) findViewById(R.id.phone).findViewById(R.id.icon))
                .setBackgroundResource(R.drawable.icon_info_phone);
        ((TextView) findViewById(R.id.phone).findViewById(R.id.item_name))
                .setText(R.string.phoneNumber);
        phoneText = (TextView) findViewById(R.id.phone).findViewById(R.id.content);

        ((ImageView) findViewById(R.id.familyPhone).findViewById(R.id.icon))
                .setBackgroundResource(R.drawable.icon_info_familyphone);
        ((TextView) findViewById(R.id.familyPhone).findViewById(R.id.item_name))
                .setText(R.string.familyPhone);
        familyPhoneText = (TextView) findViewById(R.id.familyPhone).findViewById(R.id.content);

        ((ImageView) findViewById(R.id.sex).findViewById(R.id.icon))
                .setBackgroundResource(R.drawable.icon_info_sex);
        ((TextView) findViewById(R.id.sex).findViewById(R.id.item_name))
                .setText(R.string.sex);
        sexText = (TextView) findViewById(R.id.sex).findViewById(R.id.content);

        ((ImageView) findViewById(R.id.birthday).findViewById(R.id.icon))
                .setBackgroundResource(R.drawable.icon_info_birthday);
        ((TextView) findViewById(R.id.birthday).findViewById(R.id.item_name))
                .setText(R.string.birthday);
        birthdayText = (TextView) findViewById(R.id.birthday).findViewById(R.id.content);

        ((ImageView) findViewById(R.id.grade).findViewById(R.id.icon))
                .setBackgroundResource(R.drawable.icon_info_grade);
        ((TextView) findViewById(R.id.grade).findViewById(R.id.item_name))
                .setText(R.string.grade);
        gradeText = (TextView) findViewById(R.id.grade).findViewById(R.id.content);

        ((TextView) findViewById(R.id.check_charge).findViewById(R.id.item_name))
                .setText(R.string.checkCharge);
        chargeText = (TextView) findViewById(R.id.check_charge).findViewById(R.id.content);
        chargeText.setVisibility(View.GONE);
    }

    private void unbindDevice() {
        if (mTwoBtnDialog != null) {
            mTwoBtnDialog.dismiss();
            mTwoBtnDialog = null;
        }
        // The id is captured before the dialog so clearDeviceAllData uses the device that was on
        // screen when unbinding began.
        final String deviceId = mDeviceModel.deviceId;
        mTwoBtnDialog = new TwoBtnDialog(activity, R.layout.widget_dialog_twobtn_reverse, new MyDialogCallback() {
            @Override
            public void confirm() {
                TaskDialog.getInstance(activity).startTips(R.string.unbind_dev_wait);

                // isUnbind stays true until the request answers; success keeps it set while the
                // app moves to login.
                isUnbind = true;
                PushApi.unbindDevice(pushService.getPushManager(), mDeviceModel.deviceId, "", new PushInterface() {

                    @Override
                    public void pushSuc(String url, String function, int type, String msg, String result) {
                        Log.i(TAG, "----unbindDev----result = " + result);
                        // Type 103 is handled as a refusal. The flag is cleared, a tip shows for
                        // 4000 ms, and no local data is removed.
                        if (type == 103) {
                            isUnbind = false;
                            TaskDialog.getInstance(activity).successGapTips(R.string.pleaseChangeManagerFirst, 4000L, null);
                            return;
                        }

                        String userId = app.getUserModel().userId;
                        // Local data for this user and device is cleared before the success tip.
                        app.clearDeviceAllData(userId, deviceId);

                        TaskDialog.getInstance(activity).successGapTips(R.string.unbind_dev_suc
                                , new TaskDialog.TaskDialogCallback() {
                                    @Override
                                    public void dismiss() {
                                        // Only after the tip is dismissed does the code reset
                                        // connectStatus to -1, close all activities and open
                                        // LoginActivity.
                                        app.connectStatus = -1;
                                        AppManager.getAppManager().finishAllActivity();

                                        Intent intent = new Intent(activity, LoginActivity.class);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.push_up_in, R.anim.keep);
                                    }
                                });
                    }

                    @Override
                    public void pushFail(String url, String function, int type, String msg) {
                        Log.i(TAG, "----unbindDev----errorMsg = " + msg);
                        // The server's message is shown for 3000 ms, and the screen stays open.
                        isUnbind = false;
                        TaskDialog.getInstance(activity).successGapTips(msg, 3000L, null);
                    }
                });
            }
        });
        mTwoBtnDialog.setContent(R.string.areYouSureToUnbindDevice);
        mTwoBtnDialog.setTitle(R.string.unbind);
        mTwoBtnDialog.show();
    }

    @Override
    public void finish() {
        // The exit animation applies to every close of this screen, including closes through
        // finishSelf.
        super.finish();
        overridePendingTransition(0, R.anim.push_right_out);
    }


    private void finishSelf() {
        // Scene 111 unwinds everything back to MainActivity; other scenes close only this screen.
        if (lastSceneId == 111) {
            AppManager.getAppManager().finishAllActivityExceptCls(MainActivity.class);
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i(TAG, "--------------------resultCode = " + resultCode);
        // Result codes other than RESULT_OK carry the scene of the edited field
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case 1001:
                        Log.i("onActivityResult", "data=" + data);
                        // A null result intent means no image came back, so an error tip is shown.
                        if (data == null) {
                            TaskDialog.getInstance(activity).startGapTips(R.string.avatar_create_error);
                            return;
                        }
                        // The picked URI is kept in ReplaceImageByCrop's static field.
                        ReplaceImageByCrop.out_uri = data.getData();
                        Log.i("onActivityResult", "out_uri=" + ReplaceImageByCrop.out_uri);

                        Cursor cursor = null;
                        try {
                            TaskDialog.getInstance(activity).startProgress(R.string.avatar_updating);

                            // The MediaStore DATA column gives a file path. If the column is
                            // absent, the index is -1, the path stays empty and an error tip
                            // follows.
                            String[] filePathColumn = {MediaStore.Images.Media.DATA};
                            cursor = getContentResolver().query(ReplaceImageByCrop.out_uri,
                                    filePathColumn, null, null, null);
                            // ContentResolver.query can return null; the resulting exception lands
                            // in the catch below and shows the error tip.
                            cursor.moveToFirst();
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            String picturePath = "";
                            if (columnIndex >= 0)
                                picturePath = cursor.getString(columnIndex);
                            if (StringUtil.isEmpty(picturePath)) {
                                TaskDialog.getInstance(activity).startGapTips(R.string.avatar_create_error);
                                return;
                            }
                            // decodeFile returns null for an unreadable or non-image file, which
                            // is caught by the check below.
                            headBitmap = BitmapFactory.decodeFile(picturePath);

                            if (headBitmap == null) {
                                TaskDialog.getInstance(activity).startGapTips(R.string.avatar_create_error);
                                return;
                            }

                            headPath = picturePath;

                            // The upload runs only after the path decoded to a bitmap. The finally
                            // block still closes the cursor on the early returns.
                            updateAvatar();
                        } catch (Exception e) {
                            TaskDialog.getInstance(activity).startGapTips(R.string.avatar_create_error);
                        } finally {
                            if (cursor != null)
                                cursor.close();
                        }
                        break;
                    case 1002:
                        try {
                            // This branch reads ReplaceImageByCrop.in_uri rather than the result
                            // intent.
                            Uri uri = ReplaceImageByCrop.in_uri;
                            Log.i("onActivityResult", "in_uri=" + uri);

                            this.getContentResolver().notifyChange(uri, null);
                            ContentResolver cr = this.getContentResolver();
                            headBitmap = MediaStore.Images.Media.getBitmap(cr, uri);
                            // uri.getPath() is the URI's path part, and updateAvatar uploads from
                            // it.
                            headPath = uri.getPath();
                            updateAvatar();
                        } catch (Exception e) {
                            Log.i(TAG, String.valueOf(e.getMessage()));
                            TaskDialog.getInstance(activity).startGapTips(R.string.avatar_create_error);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case MODIFY_NICKNAME_SCENE:
                Log.i(TAG, "--------------------MODIFY_NICKNAME_SCENE");
                if (data != null) {
                    String nickname = data.getStringExtra("nickname");
                    Log.i(TAG, "--------------------NICKNAME = " + nickname);
                    // An empty nickname is ignored, so the row cannot be cleared.
                    if (!StringUtil.isEmpty(nickname)) {
                        isModifyDeviceInfo = true;
                        setNicknameView(nickname);
                        updateInfo();
                    }
                }
                break;
            case MODIFY_REMARK_SCENE:
                Log.i(TAG, "--------------------MODIFY_REMARK_SCENE");
                if (data != null) {
                    // The local variable hides the field. setRemarkView must update the field
                    // before updateContacts reads it. Remark edits are sent through
                    // updateContacts, not updateInfo.
                    String remark = data.getStringExtra("remark");
                    if (!StringUtil.isEmpty(remark)) {
                        isModifyRemark = true;
                        setRemarkView(remark);
                        app.modifyDevRemarkName(remark);
                        updateContacts(true);
                        app.sendBroadcastMsg("bcGetDevContactsSuc");
                    }
                }
                break;
            case MODIFY_FAMILYPHONE_SCENE:
                Log.i(TAG, "--------------------MODIFY_FAMILYPHONE_SCENE");
                if (data != null) {
                    String familyPhone = data.getStringExtra("familyPhone");
                    Log.i(TAG, "--------------------FAMILYPHONE = " + familyPhone);
                    // Only null is rejected here, so an empty string clears the family phone.
                    if (familyPhone != null) {
                        isModifyDeviceInfo = true;
                        setFamilyPhoneView(familyPhone);
                        updateInfo();
                    }
                }
                break;
            case MODIFY_PHONE_SCENE:
                Log.i(TAG, "--------------------MODIFY_PHONE_SCENE");
                if (data != null) {
                    String sphone = data.getStringExtra("sphone");
                    if (!StringUtil.isEmpty(sphone)) {
                        isModifyDeviceInfo = true;
                        setPhoneView(sphone);
                        // The app-level phone is updated too, and a contacts-refresh broadcast
                        // goes out before the device info is sent.
                        app.modifyPhone(sphone);
                        app.sendBroadcastMsg("bcGetDevContactsSuc");
                        updateInfo();
                    }
                }
                break;
            case 107:
                if (data != null) {
                    // If the extra is missing, the current sex is kept, but the edit still counts
                    // as a change and is sent.
                    int sex = data.getIntExtra("sex", mDeviceModel.sex);
                    isModifyDeviceInfo = true;
                    setSexView(sex);
                    updateInfo();
                }
                break;
            case 108:
                if (data != null) {
                    String birthday = data.getStringExtra("birthday");
                    if (!StringUtil.isEmpty(birthday)) {
                        setBirthdayView(birthday);
                        isModifyDeviceInfo = true;
                        updateInfo();
                    }
                }
                break;
            case 109:
                if (data != null) {
                    // If the extra is missing, the current grade is kept, but the edit still
                    // counts as a change and is sent.
                    int grade = data.getIntExtra("grade", mDeviceModel.grade);
                    isModifyDeviceInfo = true;
                    setGradeView(grade);
                    updateInfo();
                }
                break;
            default:
                break;
        }
    }

    /**
     * In scene 110 an edit is sent only after isModifyDeviceInfo is set. Scene 111 always sends.
     * Scenes 116 and 120 send only when an edit exists and no unbind is in flight, so an edit
     * during unbind is not sent. Any other scene sends nothing.
     */
    private void updateInfo() {
        switch (lastSceneId) {
            case 110:
                if (isModifyDeviceInfo)
                    app.startActionService("setDeviceInfo");
                break;
            case 111:
                app.startActionService("setDeviceInfo");
                break;
            case 116:
            case 120:
                if (isModifyDeviceInfo && !isUnbind) {
                    app.startActionService("setDeviceInfo");
                }
                break;
        }
    }

    private void updateContacts(boolean needEmit) {
        // Builds {"sname": remark} as the change payload.
        JSONObject jo = new JSONObject();
        try {
            jo.put("sname", remark);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Looks up the contact entry whose id is the current user. If there is no such entry or no
        // pushService, nothing is sent, although the app-level remark has already changed.
        ContactsModel cm = ModelUtil.getContactsModelWithId(app.getContactsList(),
                app.getUserModel().userId);
        if (pushService != null && cm != null) {
            cm.setsRemarkName(remark);
            pushService.updateContacts("update", cm, jo, needEmit);
        }
    }

    private void saveCheckUpdateDate() {
        if (mDeviceModel != null) {
            // Writes through SPUtil.setActionDay under a key made of FOTA_CHECK_TIME plus the
            // device id.
            SPUtil.setActionDay(this, SPUtil.FOTA_CHECK_TIME + mDeviceModel.deviceId);
        }
    }

    private void setNicknameView(String nickname) {
        mDeviceModel.nickname = nickname;
        nicknameText.setText(nickname);
    }

    private void setRemarkView(String remark) {
        this.remark = remark;
        remarkText.setText(remark);
        if (lastSceneId == 116
                || lastSceneId == 120)
            titleView.setText(remark);
    }

    private void setPhoneView(String phone) {
        mDeviceModel.phone = phone;
        phoneText.setText(phone);
    }

    private void setFamilyPhoneView(String familyPhone) {
        mDeviceModel.familyPhone = familyPhone;
        familyPhoneText.setText(familyPhone);
    }

    private void setSexView(int sex) {
        mDeviceModel.sex = sex;
        // A value of 0 shows male; any other value shows female.
        if (sex == 0) sexText.setText(R.string.male);
        else sexText.setText(R.string.female);
    }

    private void setBirthdayView(String birthday) {
        mDeviceModel.birthday = birthday;
        birthdayText.setText(birthday);
    }

    private void setGradeView(int grade) {
        mDeviceModel.grade = grade;
        String[] grades = getResources().getStringArray(R.array.grade);
        // A grade below 0 or at least the array length shows grades[0], while mDeviceModel.grade
        // keeps the raw value. For example, -1 displays the first entry but stays -1 in the model.
        if (grade >= 0 && grade < grades.length)
            gradeText.setText(grades[grade]);
        else
            gradeText.setText(grades[0]);
    }

    private ProgressDialog dialog;
    private Toolbar mToolbar;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SPUtil.getUserInfoSP(this).
                unregisterOnSharedPreferenceChangeListener(this);
        // Cancelling the download keeps its callbacks from touching this destroyed screen's views.
        if (cancelable != null) {
            cancelable.cancel();
            cancelable = null;
        }
        if (headBitmap != null && !headBitmap.isRecycled()) {
            headBitmap.recycle();
            headBitmap = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones onCreate reads back.
        outState.putInt("sceneId", lastSceneId);
        outState.putBoolean("isModifyDevInfo", isModifyDeviceInfo);
        outState.putBoolean("isModifyRemark", isModifyRemark);
        outState.putBoolean("isAvatarUpdate", isUpdateAvatar);
        super.onSaveInstanceState(outState);
    }

    private void downloadAvatar() {
        // A running download is cancelled first, so only the newest request reports back.
        if (cancelable != null) {
            cancelable.cancel();
            cancelable = null;
        }
        cancelable = XImageLoader.loadAvatarFile(mDeviceModel.deviceId, new Callback.CacheCallback<File>() {
            @Override
            public void onCancelled(Callback.CancelledException arg0) {
            }

            @Override
            public void onError(Throwable arg0, boolean arg1) {
                Log.i(TAG, "-------------onError = " + arg0.getMessage());
                // Failure is reported only when this download follows an upload; plain refreshes
                // fail silently.
                if (isUpdateAvatar) {
                    isUpdateAvatar = false;
                    TaskDialog.getInstance(activity).successGapTips(R.string.avatar_update_fail);
                }
            }

            @Override
            public void onFinished() {
            }

            @Override
            public void onSuccess(File drawable) {
                Log.i(TAG, "-------------onSuccess--file = " + drawable.getAbsolutePath());
                try {
                    // Clearing the image memory cache keeps other screens from reusing the old
                    // avatar.
                    x.image().clearMemCache();
                    // After an upload headBitmap already holds the new image, so the downloaded
                    // file is decoded only when no bitmap is held. Errors here are swallowed.
                    if (headBitmap == null)
                        headBitmap = BitmapFactory.decodeFile(drawable.getAbsolutePath());
                    avatarView.setImageBitmap(headBitmap);
                    if (isUpdateAvatar) {
                        isUpdateAvatar = false;
                        TaskDialog.getInstance(activity).success();
                    }

                    app.sendBroadcastMsg("bcRefreshAvatar");
                } catch (Exception e) {
                }
            }

            @Override
            public boolean onCache(File drawable) {
                Log.i(TAG, "-------------onCache drawable = " + drawable);
                // When an upload is pending, the cached hit shows the uploaded bitmap and reports
                // success at once. Clearing the flag keeps the later onSuccess from reporting
                // again.
                if (isUpdateAvatar) {
                    isUpdateAvatar = false;
                    avatarView.setImageBitmap(headBitmap);
                    TaskDialog.getInstance(activity).success();
                }
                // Returning false tells xUtils not to trust the cache, so the network load still
                // runs.
                return false;
            }
        });
    }

    private void updateAvatar() {
        // Uploads the file at headPath for this device. Success does not refresh the view
        // directly; it starts downloadAvatar, which shows the image and ends the progress tip.
        XHttpApi.uploadAvatar(mDeviceModel.deviceId, headPath, new FileRequestCallback() {

            @Override
            public void onCancelled(Callback.CancelledException arg0) {
                Log.i(TAG, "------onCancelled");
            }

            @Override
            public void onError(Throwable arg0, boolean arg1) {
                Log.i(TAG, "------error = " + arg0.getMessage());
                if (arg0 instanceof HttpException) {
                    HttpException ex = (HttpException) arg0;
                    ex.getCode();
                    ex.getMessage();
                    ex.getResult();
                }
                TaskDialog.getInstance(activity).successGapTips(R.string.avatar_update_fail);
            }

            @Override
            public void onFinished() {
                Log.i(TAG, "------onFinished");
            }

            @Override
            public void onLoading(long arg0, long arg1, boolean arg2) {
                Log.i(TAG, "------onLoading arg0 = " + arg0
                        + "---arg1 = " + arg1 + "---arg2 = " + arg2);
            }

            @Override
            public void onStarted() {
                Log.i(TAG, "------onStarted");
            }

            @Override
            public void onWaiting() {
                Log.i(TAG, "------onWaiting");
            }

            @Override
            public void onSuccess(String arg0) {
                Log.i(TAG, "------suc = " + arg0);
                // The flag must be set before downloadAvatar so that its callbacks report the
                // result.
                isUpdateAvatar = true;
                downloadAvatar();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_CAMERA:
                // The camera case needs both results granted, in the order AvatarPhotoCallback
                // asked for them. The camera then starts with ReplaceImageByCrop.getAvatarUri, not
                // a createImageFile file.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    ReplaceImageByCrop.CallCamera.startForResult(activity, ReplaceImageByCrop.getAvatarUri(activity, "temp"));
                }
                break;
            case PERMISSION_CALL:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // mPhoneNumber is set in callUpOnClick just before the request, so a grant
                    // resumes the call that asked for it.
                    if (mPhoneNumber != null)
                        call(mPhoneNumber);
                }
                break;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes are ignored while the screen is closing or has no device.
        if (mDeviceModel == null || this.isFinishing())
            return;
        // Reacts only to the update-result key for this device, reading its int value with -1 as
        // the default.
        if ((SPUtil.FOTA_WATCH_UPDATE_RESULT + mDeviceModel.deviceId).equals(key)) {
            sharedPreferences.getInt(key, -1);
        }
    }
}
