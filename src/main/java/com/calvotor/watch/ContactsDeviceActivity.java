/*
 * Shows one contact of the current watch (avatar, nickname, remark, relation icon, phone and
 * family phone) from a ContactsModel passed in the intent, and lets a device manager edit the
 * remark, relation and family phone or delete the contact. onCreate loads the model, findView
 * binds each row's content text and initView fills the rows and starts the avatar download. Row
 * clicks open child screens, and onActivityResult writes the returned value into mContactsModel,
 * refreshes that row and pushes an update. The avatar is replaced through the photo dialog. The
 * in-flight download is tracked in cancelable. If anything changed, onDestroy sends one last
 * update marked as finished.
 */
package com.calvotor.watch;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.calvotor.dialog.TakePhotoDialog;
import com.calvotor.dialog.TaskDialog;
import com.calvotor.dialog.TwoBtnDialog;
import com.calvotor.minapush.PushApi;
import com.calvotor.minapush.PushInterface;
import com.calvotor.model.ContactsModel;
import com.calvotor.model.ModelUtil;
import com.calvotor.net.util.XImageLoader;
import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;
import com.calvotor.util.Constant;
import com.calvotor.util.MyResUtil;
import com.calvotor.util.MyToast;
import com.calvotor.util.ReplaceImageByCrop;
import com.calvotor.util.StringUtil;
import com.calvotor.widget.CircleImageView;
import com.calvotor.widget.MyReboundScrollView;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 设备通讯录、手表通讯录、好友信息页面
 */
public class ContactsDeviceActivity extends SwipeBackAppCompatActivity {

    private static final String TAG = ContactsDeviceActivity.class.getSimpleName();

    @ViewInject(R.id.title_text) private TextView titleView;

    @ViewInject(R.id.avatar_img) private CircleImageView avatarView;
    @ViewInject(R.id.contacts_type) private ImageView typeView;

    @ViewInject(R.id.scrollView) private MyReboundScrollView scrollView;

    @ViewInject(R.id.btn_delete) private View deleteBtn;

    private Toolbar mToolbar;
    /**
     * Bitmap returned by ContactsPhoneActivity.avatarResult after a crop; onSuccess shows it
     * instead of the downloaded file, and onDestroy recycles it.
     */
    private Bitmap headBitmap;
    private String headPath;

    private TakePhotoDialog mTakePhotoDialog;

    private ContactsModel mContactsModel;
    private TwoBtnDialog mTwoBtnDialog;

    private TextView nicknameText, remarkText;
    private TextView relationText;
    private TextView phoneText, familyPhoneText;

    /**
     * Set to 118 in onCreate and sent to ModifyInfoActivity as "comeFrom".
     */
    private int sceneId = 0;
    private String deviceId;
    /**
     * Key for the avatar download and cache; when it equals deviceId the contact is the watch
     * itself and the nickname comes from the device model.
     */
    private String contactsId = "";
    private String nickname;
    /**
     * Relation labels from resources; only the last entry is used, as fallback text when the
     * relation icon cannot be set.
     */
    private String[] relationName;

    private boolean isManager = false;  //是否是设备管理员
    /**
     * Set by each accepted edit in onActivityResult; onDestroy then calls updateContactsInfo(true)
     * once more.
     */
    private boolean isModifyContacts = false;   //是否修改过联系人
    /**
     * Set just before re-downloading an uploaded avatar, so that the next onSuccess or onError
     * shows a success or failure dialog once and clears it.
     */
    private boolean isUpdateAvatar = false;

    /**
     * Handle of the pending avatar download; downloadAvatar cancels it before starting another and
     * onDestroy cancels it.
     */
    private Callback.Cancelable cancelable;

//========================================================== 生命周期 ================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_device);
        x.view().inject(this);
        mToolbar = (Toolbar) findViewById(R.id.titleLayout1);
        setSupportActionBar(mToolbar);

        // The intent extra is read first; a saved state then overrides it, so edits made before
        // the activity was recreated are kept, since onSaveInstanceState stores the edited model.
        mContactsModel = getIntent().getParcelableExtra("contactsModel");
        if(savedInstanceState != null) {
            mContactsModel = savedInstanceState.getParcelable("contactsModel");
        }

        // Without a model no row can be filled, so the screen closes and returns before any view
        // is touched.
        if(mContactsModel == null) {
            MyToast.showLongToast(activity, R.string.get_contacts_info_fail, null);
            finish();
            return;
        }

        sceneId = 118;
        deviceId = app.getDeviceModel().deviceId;
        contactsId = mContactsModel.getContactsId();

        View view = findViewById(R.id.iv_gap);
        scrollView.setTopView(view);

        relationName = getResources().getStringArray(R.array.relation_name);

        findView();
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the current, possibly edited, model so onCreate can restore it instead of the
        // original intent extra.
        outState.putParcelable("contactsModel", mContactsModel);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        if(headBitmap != null && !headBitmap.isRecycled()) {
            headBitmap.recycle();
            headBitmap = null;
        }

        if(cancelable != null) {
            cancelable.cancel();
            cancelable = null;
        }

        // Each edit already pushed an update with isFinished false; this last push uses true to
        // mark that the screen has closed.
        if(isModifyContacts) {
            updateContactsInfo(true);
        }
    }

//========================================================== onCreate() ==============================================

    private void findView() {

        ((TextView) findViewById(R.id.nickname).findViewById(R.id.item_name)).setText(R.string.nickname);
        // Each row is an included layout with an item_name label and a content text; only the
        // content gets the length cap.
        nicknameText = (TextView) findViewById(R.id.nickname).findViewById(R.id.content);
        nicknameText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(Constant.NICKNAME_MAX) });

        ((TextView) findViewById(R.id.remark).findViewById(R.id.item_name)).setText(R.string.watchRemark);
        remarkText = (TextView) findViewById(R.id.remark).findViewById(R.id.content);
        remarkText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(Constant.REMARK_MAX) });

        ((TextView) findViewById(R.id.relationName).findViewById(R.id.item_name)).setText(R.string.watchAvatar);
        // The relation row shows no text; setRelationView gives this view a fixed square size and
        // an image background.
        relationText = (TextView) findViewById(R.id.relationName).findViewById(R.id.content);

        ((TextView) findViewById(R.id.phone).findViewById(R.id.item_name)).setText(R.string.phoneInfo);
        phoneText = (TextView) findViewById(R.id.phone).findViewById(R.id.content);

        ((TextView) findViewById(R.id.familyPhone).findViewById(R.id.item_name)).setText(R.string.familyPhone);
        familyPhoneText = (TextView) findViewById(R.id.familyPhone).findViewById(R.id.content);

        // 效果--呼唤效果
        findViewById(R.id.avatar_effect).setEnabled(false);
    }

    private void initView() {

        // Shows the cached avatar at once; downloadAvatar then fetches the file and replaces it.
        XImageLoader.displayUserAvatar(avatarView, contactsId);
        downloadAvatar();

        judgeManagerAndSetScene();
        setNicknameView();
        setRemarkView();
        setRelationView();
        setPhoneView();
        setFamilyPhoneView();
    }

    /**
     * Only a manager gets clickable remark, relation and family phone rows and a visible delete
     * button. INVISIBLE keeps the button's space in the layout. Nickname and phone are read-only
     * for everyone.
     */
    private void judgeManagerAndSetScene() {

        if(app.isManager) {
            isManager = true;
            setItemEnable(R.id.remark, true);
            setItemEnable(R.id.relationName, true);
            setItemEnable(R.id.familyPhone, true);

            deleteBtn.setVisibility(View.VISIBLE);
        }
        else {
            setItemEnable(R.id.remark, false);
            setItemEnable(R.id.relationName, false);
            setItemEnable(R.id.familyPhone, false);

            deleteBtn.setVisibility(View.INVISIBLE);
        }

        setItemEnable(R.id.nickname, false);
        setItemEnable(R.id.phone, false);
        findViewById(R.id.phone).findViewById(R.id.arrow).setVisibility(View.GONE);
        phoneText = (TextView) findViewById(R.id.phone).findViewById(R.id.content);

        // 效果--呼唤效果
        findViewById(R.id.avatar_effect).setEnabled(false);
    }

//========================================================== 各种点击 ================================================

    @Event(R.id.tvback)
    private void tvbackOnClick(View view) {
        finish();
    }

    @Event(R.id.btn_delete)
    private void unbindOnClick(View view) {
        // Any earlier confirm dialog is dismissed first, so repeated taps never stack two dialogs.
        if(mTwoBtnDialog != null) {
            mTwoBtnDialog.dismiss();
            mTwoBtnDialog = null;
        }
        mTwoBtnDialog = new TwoBtnDialog(activity, R.layout.widget_dialog_twobtn_reverse, new MyDialogCallback() {
            @Override
            public void confirm() {
                TaskDialog.getInstance(activity).startProgress(R.string.delete_friend_wait);
                // Unbinds this contact from the device. On success the device contact list is
                // fetched again, and the screen finishes when the tip is dismissed. On failure
                // only a tip is shown and the screen stays open.
                PushApi.unbindDevice(pushService.getPushManager(), deviceId, mContactsModel.getContactsId(), new PushInterface() {
                    @Override
                    public void pushSuc(String uid, String order, int taskid, String serial, String msgcontent) {
                        pushService.getDeviceContacts(deviceId, true, null);
                        TaskDialog.getInstance(activity).successGapTips(R.string.delete_friend_suc, new TaskDialog.TaskDialogCallback() {
                            @Override
                            public void dismiss() {
                                ContactsDeviceActivity.this.finish();
                            }
                        });
                    }
                    @Override
                    public void pushFail(String uid, String order, int taskid, String serial) {
                        TaskDialog.getInstance(activity).successGapTips(R.string.delete_friend_fail);
                    }
                });
            }
        });

        mTwoBtnDialog.setContent(R.string.areYouSureToDeleteFriend);
        mTwoBtnDialog.setTitle(R.string.deleteFriend);
        mTwoBtnDialog.show();
    }

    @Event(R.id.avatar_img)
    private void avatarOnClick(View view) {

        // Replaces any open photo dialog with a new one.
        if(mTakePhotoDialog != null) {
            mTakePhotoDialog.dismiss();
        }
        mTakePhotoDialog = new TakePhotoDialog(activity, new MyDialogCallback() {
            @Override
            public void takePhoto() {
                // The camera writes to a "temp" avatar URI; camera and album results come back
                // through the RESULT_OK branch of onActivityResult.
                ReplaceImageByCrop.CallCamera.startForResult(activity, ReplaceImageByCrop.getAvatarUri(activity, "temp"));
            }
            @Override
            public void takeAlbum() {
                ReplaceImageByCrop.CallAlbum.startForResult(activity);
            }
        });
        mTakePhotoDialog.show();
    }

    @Event(R.id.familyPhone)
    private void familyPhoneOnClick(View view) {

        Intent intent = new Intent(activity, ModifyInfoActivity.class);
        // The child screen must return 119 as its result code and put the new number in
        // "familyPhone", because onActivityResult switches on the result code.
        intent.putExtra("sceneId", 119);
        intent.putExtra("comeFrom", sceneId);
        intent.putExtra("familyPhone", mContactsModel.gettSPhone());

        startActivityForResult(intent, 119);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    @Event(R.id.relationName)
    private void relationOnClick(View view) {

        Intent intent = new Intent(activity, ChoseRelationActivity.class);
        // Passes the current relation as "rel"; ChoseRelationActivity must return 117 with the
        // chosen value under the same key.
        intent.putExtra("sceneId", 117);
        intent.putExtra("rel", mContactsModel.getRelation());

        startActivityForResult(intent, 117);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    @Event(R.id.remark)
    private void remarkOnClick(View view) {

        Intent intent = new Intent(activity, ModifyInfoActivity.class);
        intent.putExtra("sceneId", 125);
        intent.putExtra("comeFrom", sceneId);
        intent.putExtra("remark", mContactsModel.gettRemarkName());

        startActivityForResult(intent, 125);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

//========================================================== OnActivityResult ========================================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "--------------------resultCode = " + resultCode);
        // Branches are picked by resultCode, not requestCode, so each child screen must return its
        // scene number (117, 119 or 125) as the result code; the photo picker returns RESULT_OK.
        switch (resultCode) {

            // 更换头像: uploaded and shown as ContactsPhoneActivity does for a phone contact
            case RESULT_OK:
                // The lambda sets isUpdateAvatar and downloads the avatar again, so the download
                // callbacks report the result of the upload.
                headBitmap = ContactsPhoneActivity.avatarResult(activity, requestCode, data, contactsId, () -> {
                    isUpdateAvatar = true;
                    downloadAvatar();
                });
                break;

            // 更换关系
            case 117:

                if(data == null)
                    return;

                int rel = data.getIntExtra("rel", -1);
                // -1 means the extra is missing. A relation equal to the current one, for example
                // 2 returned when 2 is stored, is skipped, so nothing is pushed.
                if(rel == -1 || rel == mContactsModel.getRelation())
                    break;

                isModifyContacts = true;
                mContactsModel.setRelation(rel);
                setRelationView();
                updateContactsInfo(false);
                break;

            // 更换监护人手机
            case 119:
                Log.i(TAG, "--------------------MODIFY_FAMILYPHONE_SCENE");
                if (null == data)
                    return;

                String familyPhone = data.getStringExtra("familyPhone");
                // A number that is already in the app's contact list is refused with a toast, and
                // the model is left unchanged.
                if (ModelUtil.isPhoneNumberExist(app.getContactsList(), familyPhone, 0)) {
                    MyToast.showLongToast(activity, R.string.thisPhoneIsExist, null);
                    return;
                }

                isModifyContacts = true;
                mContactsModel.settSPhone(familyPhone);
                setFamilyPhoneView();
                updateContactsInfo(false);

                break;

            // 更换文字备注名
            case 125:
                Log.i(TAG, "--------------------MODIFY_WATCHREMARK_SCENE");
                if (null != data){
                    String remark = data.getStringExtra("remark");
                    // An empty remark is ignored, so the remark cannot be cleared from this
                    // screen.
                    if (!StringUtil.isEmpty(remark)){
                        isModifyContacts = true;
                        mContactsModel.settRemarkName(remark);
                        setRemarkView();
                        updateContactsInfo(false);
                    }
                }
                break;

        }
    }

//========================================================== 各种方法 ================================================

    private void setNicknameView() {
        if(contactsId.equals(deviceId)) {
            nicknameText.setText(app.getDeviceModel().nickname);
        } else {
            nicknameText.setText(mContactsModel.getNickname());
        }
    }

    private void setRemarkView() {
        remarkText.setText(mContactsModel.gettRemarkName());
        // The title bar shows the remark name as well.
        titleView.setText(mContactsModel.gettRemarkName());
    }

    private void setPhoneView() {
        phoneText.setText(mContactsModel.showtPhone());
    }

    private void setFamilyPhoneView() {
        familyPhoneText.setText(mContactsModel.gettSPhone());
    }

    private void setRelationView() {

        try {

            // The text is cleared so that only the background image shows.
            relationText.setText("");

            // 40dp is converted to pixels and rounded, e.g. 80 px at density 2.0. The drawable
            // name is "relation_head" plus the relation number, e.g. "relation_head3" for relation
            // 3. If any step throws, the row falls back to the last relation name as text.
            int relationBgSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(relationBgSize, relationBgSize);
            relationText.setLayoutParams(params);
            int relationBgId = MyResUtil.getPicId(this, "relation_head" + mContactsModel.getRelation());
            relationText.setBackgroundResource(relationBgId);
        } catch (Exception e) {
            e.printStackTrace();
            relationText.setText(relationName[relationName.length - 1]);
        }
    }

    /**
     * Enabled rows receive clicks and show their arrow; disabled rows hide the arrow with GONE, so
     * it takes no space.
     */
    private void setItemEnable(int id, boolean enable) {

        if(enable) {
            findViewById(id).setEnabled(enable);
            findViewById(id).findViewById(R.id.arrow).setVisibility(View.VISIBLE);
        } else {
            findViewById(id).setEnabled(enable);
            findViewById(id).findViewById(R.id.arrow).setVisibility(View.GONE);
        }
    }

    private void updateContactsInfo(boolean isFinished) {
        // isFinished is true only for the call from onDestroy; edits made while the screen is open
        // pass false.
        pushService.updateContacts("update", mContactsModel, isFinished);
    }

//========================================================= 下载头像 ==================================================

    private void downloadAvatar() {

        // Cancelling the previous request means only the latest download updates the avatar view.
        if(cancelable != null) {
            cancelable.cancel();
            cancelable = null;
        }

        cancelable = XImageLoader.loadAvatarFile(contactsId, new Callback.CacheCallback<File>() {

            @Override
            public boolean onCache(File drawable) {

                Log.i(TAG, "-------------onCache drawable = " + drawable);
                // Returning false tells xUtils not to accept the cached file, so the request goes
                // on and onSuccess gets a fresh one.
                return false;
            }

            @Override
            public void onSuccess(File file) {

                Log.i(TAG, "-------------onSuccess--file = " + file.getAbsolutePath());
                try {
                    // Clears xUtils' in-memory image cache, so later loads through x.image() do
                    // not reuse an old avatar bitmap.
                    x.image().clearMemCache();
                    // A freshly cropped bitmap is shown before the downloaded file.
                    if(headBitmap != null) {
                        avatarView.setImageBitmap(headBitmap);
                    } else {
                        avatarView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                    }
                    if(isUpdateAvatar) {
                        isUpdateAvatar = false;
                        TaskDialog.getInstance(activity).success();
                    }
                    // Sends the "bcRefreshAvatar" broadcast for any listener after the avatar view
                    // is updated.
                    app.sendBroadcastMsg("bcRefreshAvatar");
                } catch (Exception e) {

                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {

                Log.i(TAG, "-------------onError = " + throwable.getMessage());
                // The failure tip appears only when this download followed an upload; a plain load
                // failure on open is only logged.
                if(isUpdateAvatar) {
                    isUpdateAvatar = false;
                    TaskDialog.getInstance(activity).successGapTips(R.string.avatar_update_fail);
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {

            }

            @Override
            public void onFinished() {

            }
        });
    }
}
