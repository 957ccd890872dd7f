/*
 * Shows one phone contact of the current device and lets a manager edit it: avatar, remark name,
 * relation icon, phone, family phone and the important flag. onCreate takes the ContactsModel from
 * saved state or the intent, findView binds the row widgets and the switch listener, and initView
 * fills them and enables editing when app.isManager is set. Row taps open editor activities;
 * onActivityResult writes the returned value into mContactsModel, redraws that row and pushes an
 * update through pushService. Avatar changes run pick or capture, then crop, upload and
 * downloadAvatar, sharing headBitmap and isUpdateAvatar between those steps.
 */
package com.calvotor.watch;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.calvotor.dialog.MyDialogCallback;
import com.calvotor.dialog.TaskDialog;
import com.calvotor.dialog.TwoBtnDialog;
import com.calvotor.minapush.PushApi;
import com.calvotor.minapush.PushInterface;
import com.calvotor.model.ContactsModel;
import com.calvotor.model.ModelUtil;
import com.calvotor.net.util.FileRequestCallback;
import com.calvotor.net.util.XHttpApi;
import com.calvotor.net.util.XImageLoader;
import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;
import com.calvotor.util.Constant;
import com.calvotor.util.MyResUtil;
import com.calvotor.util.MyToast;
import com.calvotor.util.ReplaceImageByCrop;
import com.calvotor.util.StringUtil;
import com.calvotor.widget.CircleImageView;
import com.calvotor.widget.MyReboundScrollView;
import com.calvotor.widget.ShSwitchView;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class ContactsPhoneActivity extends SwipeBackAppCompatActivity {

    private final static String TAG = ContactsPhoneActivity.class.getSimpleName();
    @ViewInject(R.id.title_text)
    private TextView titleView;
    private TextView remarkText;
    private TextView relationText;
    private TextView phoneText;
    private TextView familyPhoneText;
    private ShSwitchView importantSwitch;
    @ViewInject(R.id.contacts_type)
    private ImageView typeView;
    @ViewInject(R.id.layout_one)
    private View deleteBtn;
    @ViewInject(R.id.layout_two)
    private View callUpBtn;
    @ViewInject(R.id.layout_three)
    private View sendVoiceBtn;
    @ViewInject(R.id.layout_three_btn)
    private View threeBtnLayout;
    @ViewInject(R.id.avatar_img)
    private CircleImageView avatarView;
    @ViewInject(R.id.scrollView)
    private MyReboundScrollView scrollView;
    private ContactsModel mContactsModel;
    private Toolbar mToolbar;
    private String[] relationName;
    private TwoBtnDialog mTwoBtnDialog;

    /**
     * Copied from the model in onCreate; it keys the avatar load, the crop output URI and the
     * upload.
     */
    private String contactsId = "";
    private String deviceId;
    /**
     * Set to 118 in onCreate and sent as "comeFrom" to each ModifyInfoActivity launch.
     */
    private int sceneId = 0;
    private boolean isManager = false;
    /**
     * Decoded cropped picture from avatarResult; it is drawn when the next avatar download
     * succeeds and is recycled in onDestroy.
     */
    private Bitmap headBitmap;
    /**
     * Handle of the in-flight avatar download, so a newer download or onDestroy can cancel the
     * older one before its callbacks touch the view.
     */
    private Callback.Cancelable cancelable;

    /**
     * Set by every accepted edit; onDestroy then pushes the model once more in the background.
     */
    private boolean isModifyContacts = false;
    /**
     * True from a successful upload until the download it starts succeeds or fails.
     */
    private boolean isUpdateAvatar = false;

    @Event(value = R.id.tvback)
    private void tvbackOnClick(View view) {
        finish();
    }

    @Event(value = R.id.avatar)
    private void avatarOnClick(View view) {
        // The picked image comes back through onActivityResult, which hands it to avatarResult's
        // crop and upload chain.
        ReplaceImageByCrop.CallAlbum.startForResult(activity);
    }

    @Event(value = R.id.relationName)
    private void relationOnClick(View view) {
        // The number 117 is both the request code and the "sceneId" extra; the current relation
        // goes out as "rel" and is read back under the same key in the 117 branch.
        Intent intent = new Intent(activity, ChoseRelationActivity.class);
        intent.putExtra("sceneId", 117);
        intent.putExtra("rel", mContactsModel.getRelation());
        startActivityForResult(intent, 117);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    @Event(value = R.id.remark)
    private void remarkOnClick(View view) {
        // Request code and "sceneId" are both 125; the reply's "remark" extra is handled in
        // onActivityResult's 125 branch.
        Intent intent = new Intent(activity, ModifyInfoActivity.class);
        intent.putExtra("sceneId", 125);
        intent.putExtra("comeFrom", sceneId);
        intent.putExtra("remark", mContactsModel.gettRemarkName());
        startActivityForResult(intent, 125);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    @Event(value = R.id.familyPhone)
    private void familyPhoneOnClick(View view) {
        // Request code 119; the reply's "familyPhone" extra is handled in the 119 branch.
        Intent intent = new Intent(activity, ModifyInfoActivity.class);
        intent.putExtra("sceneId", 119);
        intent.putExtra("comeFrom", sceneId);
        intent.putExtra("familyPhone", mContactsModel.gettSPhone());
        startActivityForResult(intent, 119);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    @Event(value = R.id.phone)
    private void phoneOnClick(View view) {
        // Request code 106; the reply's "sphone" extra is handled in the 106 branch.
        Intent intent = new Intent(activity, ModifyInfoActivity.class);
        intent.putExtra("sceneId", 106);
        intent.putExtra("comeFrom", sceneId);
        intent.putExtra("sphone", mContactsModel.gettPhone());
        startActivityForResult(intent, 106);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    @Event(value = R.id.layout_two)
    private void callUpOnClick(View view) {
        // The filtered number is what gets dialled, while the dialog text shows showtPhone, so the
        // two can differ in form.
        final String phone = StringUtil.filterUnNumber(mContactsModel.gettPhone());
        // Dismissing and dropping the old dialog first keeps at most one TwoBtnDialog open and
        // referenced; the other handlers do the same.
        if (mTwoBtnDialog != null) {
            mTwoBtnDialog.dismiss();
            mTwoBtnDialog = null;
        }
        mTwoBtnDialog = new TwoBtnDialog(activity, new MyDialogCallback() {
            @Override
            public void confirm() {
                try {
                    // A null or empty number makes confirm do nothing. ACTION_CALL needs the
                    // CALL_PHONE permission; a SecurityException or missing dialer lands in the
                    // catch and shows a toast.
                    if (phone != null && !phone.equals("")) {
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    MyToast.showLongToast(activity, R.string.callPhoneNumberFail, null);
                }
            }
        });
        String content = String.format(getString(R.string.areYouSureToCallThePhoneNumber), mContactsModel.showtPhone());
        mTwoBtnDialog.setContent(content);
        mTwoBtnDialog.setTitle(R.string.callPhone);
        mTwoBtnDialog.show();
    }

    @Event(value = R.id.layout_one)
    private void unbindOnClick(View view) {
        if (mTwoBtnDialog != null) {
            mTwoBtnDialog.dismiss();
            mTwoBtnDialog = null;
        }
        mTwoBtnDialog = new TwoBtnDialog(activity, R.layout.widget_dialog_twobtn_reverse, new MyDialogCallback() {
            @Override
            public void confirm() {
                // The waiting tip stays up until one of the push callbacks below replaces it.
                TaskDialog.getInstance(activity).startTips(R.string.delete_phone_wait);
                // Deletion is keyed by the device and the model's contactsId, not the field copy.
                PushApi.deletePhoneContacts(pushService.getPushManager(), deviceId, mContactsModel.getContactsId(), new PushInterface() {
                    @Override
                    public void pushSuc(String requestId, String cmd, int error_code, String data, String contactsId) {
                        // refresh the device's contact list
                        pushService.getDeviceContacts(deviceId, true, null);
                        // finish runs only after the success tip is dismissed, so the user sees
                        // the result before the screen closes.
                        TaskDialog.getInstance(activity).successGapTips(R.string.delete_phone_suc, new TaskDialog.TaskDialogCallback() {
                            @Override
                            public void dismiss() {
                                finish();
                            }
                        });
                    }

                    @Override
                    public void pushFail(String requestId, String cmd, int error_code, String content) {
                        // On failure the server's text is shown and the screen stays open.
                        TaskDialog.getInstance(activity).successGapTips(content);
                    }
                });
            }
        });
        mTwoBtnDialog.setContent(R.string.areYouSureToDeletePhone);
        mTwoBtnDialog.setTitle(R.string.deletePhone);
        mTwoBtnDialog.show();
    }

    @Event(value = R.id.layout_three)
    private void sendVoiceOnClick(View view) {
        if (mTwoBtnDialog != null) {
            mTwoBtnDialog.dismiss();
            mTwoBtnDialog = null;
        }
        // confirm is empty; judgeManagerAndSetScene disables sendVoiceBtn, so this handler is
        // reached only if that button is re-enabled.
        mTwoBtnDialog = new TwoBtnDialog(activity, new MyDialogCallback() {
            @Override
            public void confirm() {
            }
        });
        mTwoBtnDialog.setContent(R.string.areYouSureToDeletePhone);
        mTwoBtnDialog.show();
    }

    /**
     * This uploads the cropped file at headPath as contactsId's avatar; uploaded then downloads it
     * again so the displayed avatar matches what the server stored.
     */
    private static void updateAvatar(final Activity activity, String contactsId, String headPath, final Runnable uploaded) {
        // Static, taking the activity as a parameter, so avatarResult can call it without an
        // instance of this class.
        XHttpApi.uploadAvatar(contactsId, headPath, new FileRequestCallback() {
            @Override
            public void onSuccess(String result) {
                Log.i(TAG, "------suc = " + result);
                uploaded.run();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.i(TAG, "------error = " + ex.getMessage());
                if (ex instanceof HttpException) { // 网络错误
                    HttpException httpEx = (HttpException) ex;
                    int responseCode = httpEx.getCode();
                    String responseMsg = httpEx.getMessage();
                    String errorResult = httpEx.getResult();
                }
                // Every error, HTTP or not, ends here with a failure tip on the same TaskDialog
                // that showed progress; uploaded is not run.
                TaskDialog.getInstance(activity).successGapTips(R.string.avatar_update_fail);
            }
        });
    }

    private void initView() {
        // Shows the avatar the loader already knows; downloadAvatar then fetches the file, and
        // since isUpdateAvatar is still false no dialog is touched.
        XImageLoader.displayUserAvatar(avatarView, contactsId);
        downloadAvatar();
        judgeManagerAndSetScene();
        setRemarkNameView();
        setRelationView();
        setPhoneView();
        setFamilyPhoneView();
        setImportantView();
    }

    /**
     * A hidden arrow marks a row as read-only along with the disabled click.
     */
    private void setItemEnable(int itemId, boolean enable) {
        if (enable) {
            findViewById(itemId).setEnabled(enable);
            findViewById(itemId).findViewById(R.id.arrow).setVisibility(View.VISIBLE);
        } else {
            findViewById(itemId).setEnabled(enable);
            findViewById(itemId).findViewById(R.id.arrow).setVisibility(View.GONE);
        }
    }

    private void judgeManagerAndSetScene() {
        // The three-button bar and calling are the same for every user; only the edit rows,
        // switch, delete and avatar depend on the manager flag.
        threeBtnLayout.setVisibility(View.VISIBLE);
        callUpBtn.setEnabled(true);
        sendVoiceBtn.setEnabled(false);
        if (app.isManager) {
            isManager = true;
            setItemEnable(R.id.remark, true);
            setItemEnable(R.id.relationName, true);
            setItemEnable(R.id.phone, true);
            setItemEnable(R.id.familyPhone, true);
            importantSwitch.setEnabled(true);
            deleteBtn.setEnabled(true);
            findViewById(R.id.avatar_effect).setEnabled(true);
        } else {
            setItemEnable(R.id.remark, false);
            setItemEnable(R.id.relationName, false);
            setItemEnable(R.id.phone, false);
            setItemEnable(R.id.familyPhone, false);
            importantSwitch.setEnabled(false);
            deleteBtn.setEnabled(false);
            findViewById(R.id.avatar_effect).setEnabled(false);
        }
    }

    private void setImportantView() {
        // Only the value 1 shows the switch on; 0 or any other value shows it off.
        if (mContactsModel.getImportant() == 1) {
            importantSwitch.setOn(true, false, false);
        } else {
            importantSwitch.setOn(false, false, false);
        }
    }

    private void setRemarkNameView() {
        // The remark also becomes the toolbar title.
        remarkText.setText(mContactsModel.gettRemarkName());
        titleView.setText(mContactsModel.gettRemarkName());
    }

    private void setRelationView() {
        try {
            // The row shows no text, only a 40dp square background picture.
            relationText.setText("");
            // dp are scaled by screen density and rounded, for example 40 at density 3.0 gives 120
            // px, used for both width and height.
            int imgLH = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(imgLH, imgLH);
            relationText.setLayoutParams(ll);
            // The picture is looked up by name, for example relation 2 gives "relation_head2"; if
            // anything in this block throws, "relation_head0" is used instead.
            int resourceId = MyResUtil.getPicId(this, "relation_head" + mContactsModel.getRelation());
            relationText.setBackgroundResource(resourceId);
        } catch (Exception e) {
            e.printStackTrace();
            int resourceId = MyResUtil.getPicId(this, "relation_head0");
            relationText.setBackgroundResource(resourceId);
        }
    }

    private void setPhoneView() {
        phoneText.setText(mContactsModel.showtPhone());
    }

    private void setFamilyPhoneView() {
        familyPhoneText.setText(mContactsModel.gettSPhone());
    }

    /**
     * Each row is an include sharing child ids, so the row is found first and then its item_name
     * or content child.
     */
    private void findView() {
        ((TextView) findViewById(R.id.remark).findViewById(R.id.item_name)).setText(R.string.watchRemark);
        remarkText = (TextView) findViewById(R.id.remark).findViewById(R.id.content);
        // TextView also runs its filters on setText, so a longer remark is shown cut to
        // Constant.REMARK_MAX characters.
        remarkText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Constant.REMARK_MAX)});
        ((TextView) findViewById(R.id.relationName).findViewById(R.id.item_name)).setText(R.string.watchAvatar);
        relationText = (TextView) findViewById(R.id.relationName).findViewById(R.id.content);
        ((TextView) findViewById(R.id.phone).findViewById(R.id.item_name)).setText(R.string.phoneInfo);
        phoneText = (TextView) findViewById(R.id.phone).findViewById(R.id.content);
        ((TextView) findViewById(R.id.familyPhone).findViewById(R.id.item_name)).setText(R.string.familyPhone);
        familyPhoneText = (TextView) findViewById(R.id.familyPhone).findViewById(R.id.content);
        ((TextView) findViewById(R.id.important).findViewById(R.id.textview)).setText(R.string.importantContacts);
        importantSwitch = (ShSwitchView) findViewById(R.id.important).findViewById(R.id.switchview);
        ((TextView) deleteBtn.findViewById(R.id.tv_one)).setText(R.string.deletePhone);

        importantSwitch.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChange(boolean isOn) {
                if (isOn) {
                    // When the important list is already full, the switch is turned back off and
                    // the method returns without marking the contact modified or pushing.
                    if (ModelUtil.isImportContactsFull(app.getContactsList(), contactsId)) {
                        MyToast.showLongToast(activity, R.string.importantContactsIsFull, null);
                        importantSwitch.setOn(false, true, false);
                        return;
                    } else {
                        mContactsModel.setImportant(1);
                    }
                } else {
                    mContactsModel.setImportant(0);
                }
                // Any accepted change is pushed at once in the foreground as well as flagged for
                // onDestroy.
                isModifyContacts = true;
                updateContactsInfo(false);
            }
        });
    }

    /**
     * The avatar picture's results (RESULT_OK) for contact contactsId, here and in
     * ContactsDeviceActivity. Returns the cropped picture once its upload has started, else null;
     * uploaded runs when the upload has succeeded.
     */
    static Bitmap avatarResult(Activity activity, int requestCode, Intent data, String contactsId, Runnable uploaded) {
        Bitmap headBitmap = null;
        // 1001 crops the picked image URI from data, 1002 crops ReplaceImageByCrop.in_uri; both
        // ask for a 256×256 crop written to this contact's avatar URI. 1003 reads the crop back
        // from out_uri. Any other code leaves headBitmap null.
        switch (requestCode) {
            case 1001:
                Log.i("onActivityResult", "data=" + data);
                if (data != null) {
                    Uri uri = data.getData();
                    ReplaceImageByCrop.startCrop(activity, uri, 256, 256, ReplaceImageByCrop.getAvatarUri(activity, contactsId));
                } else {
                    TaskDialog.getInstance(activity).startGapTips(R.string.avatar_create_error);
                }
                break;
            case 1002:
                Log.i("onActivityResult", "in_uri=" + ReplaceImageByCrop.in_uri);
                ReplaceImageByCrop.startCrop(activity, ReplaceImageByCrop.in_uri, 256, 256, ReplaceImageByCrop.getAvatarUri(activity, contactsId));
                break;
            case 1003:
                Log.i("onActivityResult", "out_uri=" + ReplaceImageByCrop.out_uri);
                try {
                    // Progress is shown before validation; each failure path below replaces it
                    // with the error tip.
                    TaskDialog.getInstance(activity).startProgress(R.string.avatar_updating);
                    String pathStr = ReplaceImageByCrop.out_uri.getPath();
                    if (StringUtil.isEmpty(pathStr)) {
                        TaskDialog.getInstance(activity).startGapTips(R.string.avatar_create_error);
                        return null;
                    }
                    // decodeFile returns null for a missing or undecodable file, which is caught
                    // on the next line.
                    headBitmap = BitmapFactory.decodeFile(pathStr);
                    if (headBitmap == null) {
                        TaskDialog.getInstance(activity).startGapTips(R.string.avatar_create_error);
                        return null;
                    }
                    // Only a decoded picture is uploaded. headBitmap is shown later, in the
                    // caller's downloadAvatar.onSuccess.
                    updateAvatar(activity, contactsId, pathStr, uploaded);
                } catch (Exception e) {
                    TaskDialog.getInstance(activity).startGapTips(R.string.avatar_create_error);
                    return null;
                }
                break;
        }
        return headBitmap;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "--------------------resultCode = " + resultCode);
        // Branches match on resultCode; RESULT_OK is -1, so it cannot clash with 117, 125, 119 or
        // 106. The editor branches run only when the child returns exactly that number.
        switch (resultCode) {
            case Activity.RESULT_OK:
                // The flag tells the download that follows the upload to close the progress
                // dialog with success or failure.
                headBitmap = avatarResult(activity, requestCode, data, contactsId, () -> {
                    isUpdateAvatar = true;
                    downloadAvatar();
                });
                break;

            case 117:
                if (data != null) {
                    // -1 is the missing-extra default; a missing or unchanged relation leaves the
                    // model untouched and nothing is pushed.
                    int relation = data.getIntExtra("rel", -1);
                    if (relation != -1 && relation != mContactsModel.getRelation()) {
                        isModifyContacts = true;
                        mContactsModel.setRelation(relation);
                        setRelationView();
                        updateContactsInfo(false);
                    }
                }
                break;
            case 125:
                Log.i(TAG, "--------------------MODIFY_WATCHREMARK_SCENE");
                if (data != null) {
                    String remark = data.getStringExtra("remark");
                    // An empty remark is ignored, so the stored name is never cleared from here.
                    if (!StringUtil.isEmpty(remark)) {
                        isModifyContacts = true;
                        mContactsModel.settRemarkName(remark);
                        setRemarkNameView();
                        updateContactsInfo(false);
                    }
                }
                break;
            case 119:
                Log.i(TAG, "--------------------MODIFY_FAMILYPHONE_SCENE");
                if (data != null) {
                    String familyPhone = data.getStringExtra("familyPhone");
                    // A number already in the app's contact list is rejected with a toast. Unlike
                    // the 106 branch, an empty value is not screened out first and is stored.
                    if (ModelUtil.isPhoneNumberExist(app.getContactsList(), familyPhone, 0)) {
                        MyToast.showLongToast(activity, R.string.thisPhoneIsExist, null);
                        return;
                    }

                    isModifyContacts = true;
                    mContactsModel.settSPhone(familyPhone);
                    setFamilyPhoneView();
                    updateContactsInfo(false);
                }
                break;
            case 106:
                Log.i(TAG, "--------------------MODIFY_PHONE_SCENE");
                if (data != null) {
                    String sphone = data.getStringExtra("sphone");
                    if (!StringUtil.isEmpty(sphone)) {
                        // Empty values are skipped and duplicates rejected before the model
                        // changes, so isModifyContacts is set only for a real change.
                        if (ModelUtil.isPhoneNumberExist(app.getContactsList(), sphone, 0)) {
                            MyToast.showLongToast(activity, R.string.thisPhoneIsExist, null);
                            return;
                        }
                        isModifyContacts = true;
                        mContactsModel.settPhone(sphone);
                        setPhoneView();
                        updateContactsInfo(false);
                    }
                }
                break;
        }
    }

    /**
     * The whole model is sent with the "update" action: edits pass false, onDestroy passes true.
     * With no pushService nothing is sent.
     */
    private void updateContactsInfo(boolean background) {
        if (pushService != null)
            pushService.updateContacts("update", mContactsModel, background);
    }

    @Override
    public void finish() {
        super.finish();
        // Replaces the default exit animation; this also runs when onCreate finishes early on a
        // missing model.
        overridePendingTransition(0, R.anim.push_right_out);
    }

    private void downloadAvatar() {
        // Cancelling the earlier request keeps a stale callback from drawing an old picture or
        // clearing isUpdateAvatar.
        if (cancelable != null) {
            cancelable.cancel();
            cancelable = null;
        }
        cancelable = XImageLoader.loadAvatarFile(contactsId, new Callback.CacheCallback<File>() {
            @Override
            public boolean onCache(File drawable) {
                Log.i(TAG, "-------------onCache drawable = " + drawable);
                // Returning false declines the cached file, so the request goes on to fetch a
                // fresh copy.
                return false;
            }

            @Override
            public void onSuccess(File file) {
                Log.i(TAG, "-------------onSuccess--file = " + file.getAbsolutePath());
                try {
                    // Clearing the image memory cache makes later loads of this avatar, here or on
                    // other screens, re-read the new file.
                    x.image().clearMemCache();
                    // headBitmap is null on first open, so the image from displayUserAvatar stays;
                    // after an upload the local crop is drawn.
                    if (headBitmap != null) {
                        avatarView.setImageBitmap(headBitmap);
                    }
                    if (isUpdateAvatar) {
                        isUpdateAvatar = false;
                        TaskDialog.getInstance(activity).success();
                    }
                    // Broadcast so other screens reload their avatars.
                    app.sendBroadcastMsg("bcRefreshAvatar");
                } catch (Exception e) {
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                Log.i(TAG, "-------------onError = " + throwable.getMessage());
                // Only a download started by an upload reports failure; a failed first load is
                // just logged.
                if (isUpdateAvatar) {
                    isUpdateAvatar = false;
                    TaskDialog.getInstance(activity).successGapTips(R.string.avatar_update_fail);
                }
            }

            @Override
            public void onCancelled(CancelledException e) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_phone);
        x.view().inject(this);
        mToolbar = (Toolbar) findViewById(R.id.titleLayout1);
        setSupportActionBar(mToolbar);

        mContactsModel = getIntent().getParcelableExtra("contactsModel");
        // Saved state overrides the intent extra, so edits made before the activity was recreated
        // survive (see onSaveInstanceState).
        if (savedInstanceState != null) {
            mContactsModel = savedInstanceState.getParcelable("contactsModel");
        }
        // Without a model nothing below can work, so the screen toasts, finishes and returns
        // before any view is set up.
        if (mContactsModel == null) {
            MyToast.showLongToast(activity, R.string.get_contacts_info_fail, null);
            finish();
            return;
        }
        // Fixed scene id sent to editors as "comeFrom".
        sceneId = 118;
        deviceId = app.getDeviceModel().deviceId;
        contactsId = mContactsModel.getContactsId();

        // Gives the rebound scroll view its top view.
        View view = findViewById(R.id.iv_gap);
        scrollView.setTopView(view);
        relationName = getResources().getStringArray(R.array.relation_name);
        findView();
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The bitmap is owned only by this activity, so it is recycled here once the screen is
        // gone.
        if (headBitmap != null && !headBitmap.isRecycled()) {
            headBitmap.recycle();
            headBitmap = null;
        }
        if (cancelable != null) {
            cancelable.cancel();
            cancelable = null;
        }
        // Edits already pushed in the foreground are sent once more in the background when the
        // screen closes.
        if (isModifyContacts) {
            updateContactsInfo(true);
        }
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
    public void onSaveInstanceState(Bundle outState) {
        // The model is stored before super so the bundle holds the current edits on recreation.
        outState.putParcelable("contactsModel", mContactsModel);
        super.onSaveInstanceState(outState);
    }

}
