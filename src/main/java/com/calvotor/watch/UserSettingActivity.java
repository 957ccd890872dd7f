/*
 * Settings screen for the logged-in user: it shows their avatar and a list of settings rows, and
 * each row opens another screen, a web page or a confirmation dialog. The xUtils injector binds
 * the views and click handlers in onCreate, so that call must come after setContentView. The
 * avatar is shown at once by the image loader and then refreshed by a download; a successful
 * download broadcasts "bcRefreshAvatar", and the inner receiver answers by showing the avatar
 * again. Logout goes through a confirmation dialog, then the push service logout, then local
 * cleanup and a restart at the login screen. onDestroy undoes what onCreate starts: it cancels the
 * download, unregisters the receiver, recycles the bitmap and deletes the saved icon file.
 */
package com.calvotor.watch;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.FirebaseApp;
import com.calvotor.dialog.MyDialogCallback;
import com.calvotor.dialog.OneBtnDialog;
import com.calvotor.dialog.TaskDialog;
import com.calvotor.dialog.TwoBtnDialog;
import com.calvotor.minapush.PushApi;
import com.calvotor.minapush.PushInterface;
import com.calvotor.model.ContactsModel;
import com.calvotor.model.ModelUtil;
import com.calvotor.net.util.XImageLoader;
import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;
import com.calvotor.util.AppManager;
import com.calvotor.util.FileUtil;
import com.calvotor.util.MyResUtil;
import com.calvotor.util.StringUtil;
import com.calvotor.util.VersionUtil;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class UserSettingActivity extends SwipeBackAppCompatActivity {
    private static final String TAG = UserSettingActivity.class.getSimpleName();
    private OneBtnDialog mOneBtnDialog;
    /**
     * Holds the two-button dialog this screen currently owns. Each handler dismisses the previous
     * dialog before building a new one, so two dialogs never stack.
     */
    private TwoBtnDialog mTwoBtnDialog;
    /**
     * Decoded from the downloaded avatar file and recycled in onDestroy.
     */
    private Bitmap headBitmap;
    /**
     * Filled by x.view().inject in onCreate; it is null before that call.
     */
    @ViewInject(R.id.avatar)
    private ImageView avatarView;
    @ViewInject(R.id.nickname)
    private TextView nicknameText;
    @ViewInject(R.id.title_text)
    private TextView titleView;
    private Toolbar mToolbar;
    private  NativeReceiver mReceiver;
    private ImageView updateCsView;
    private ProgressDialog dialog;
    /**
     * Id of the logged-in user, read in onCreate and empty until then; it is the key for avatar
     * loading and for the contact lookup.
     */
    private String uId = "";
    /**
     * When true, the next avatar download result also shows a success or failure tip. Each result
     * clears the flag, so the tip appears only once.
     */
    private boolean isUpdate = false;
    /**
     * Handle of the avatar download in flight, kept so it can be cancelled before a new download
     * starts or when the screen is destroyed.
     */
    private Callback.Cancelable cancelable;
    /**
     * Local file holding a copy of the app icon. A worker thread in onCreate writes it, and
     * onDestroy deletes it.
     */
    private String appIconPath = "";

    /**
     * The injector binds this to the row with id about. Like the other rows, it opens its screen
     * with the left-push animation.
     */
    @Event(R.id.about)
    private void btnAboutOnClick(View view) {
        startActivity(new Intent(activity, AboutSoftwareActivity.class));
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    @Event(R.id.assistance)
    private void btnAssistanceOnClick(View view) {
        if (mTwoBtnDialog != null) {
            mTwoBtnDialog.dismiss();
            mTwoBtnDialog = null;
        }
        // Confirm opens the assistance link from the string resources with ACTION_VIEW, so
        // whichever app handles that link shows it; cancel only closes the dialog.
        mTwoBtnDialog = new TwoBtnDialog(activity, R.layout.widget_dialog_twobtn, new MyDialogCallback() {
            @Override
            public void confirm() {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getBaseContext().getString(R.string.settingAssistanceLink)));
                startActivity(intent);
            }
        });
        mTwoBtnDialog.setBtnText(R.string.settingAssistanceButton, R.string.cancel);
        mTwoBtnDialog.setContent(R.string.settingAssistanceContent);
        mTwoBtnDialog.setTitle(R.string.settingAssistanceTitle);
        mTwoBtnDialog.show();

    }

    @Event(R.id.feedback)
    private void btnFeedbackOnClick(View view) {
        startActivity(new Intent(activity, FeedbackActivity.class));
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    @Event(R.id.languages)
    private void btnLanguageOnClicl(View view) {
        startActivity(new Intent(activity, LanguagesActivity.class));
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

    }

    @Event(R.id.logout)
    private void btnLogoutOnClick(View view) {
        if (mTwoBtnDialog != null) {
            mTwoBtnDialog.dismiss();
            mTwoBtnDialog = null;
        }
        mTwoBtnDialog = new TwoBtnDialog(activity, R.layout.widget_dialog_twobtn_reverse, new MyDialogCallback() {
            @Override
            public void confirm() {
                // Confirm shows a progress tip, then asks the push service to log out. The failure
                // and success callbacks both delete the default Firebase app and run the local
                // logout, so the user is logged out locally even when the server call fails.
                TaskDialog.getInstance(activity).startProgress(R.string.logout_ing);
                PushApi.logout(pushService.getPushManager(), new PushInterface() {
                    @Override
                    public void pushFail(String syscode, String typeCode, int reqCode, String errorMsg) {
                        Log.i(TAG, "------------------------logout pushFail--errorMsg = "+errorMsg);
                        // Only the failure path marks the push connection as down and disconnects
                        // the push manager here.
                        app.connectStatus = -1;
                        app.getPushService().getPushManager().disConnect();
                        try{
                            // An exception from deleting the Firebase app, for example when no
                            // default app exists, is logged and ignored so that logout still
                            // completes.
                            FirebaseApp.getInstance().delete();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        dealLogoutSuc();
                    }

                    @Override
                    public void pushSuc(String syscode, String typeCode, int reqCode, String userName, String otherName) {
                        Log.i(TAG, "------------------------logout pushSuc");
                        try{
                            FirebaseApp.getInstance().delete();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        dealLogoutSuc();
                    }
                });
            }
        });
        mTwoBtnDialog.setContent(R.string.areYouSureToLogout);
        mTwoBtnDialog.setTitle(R.string.confirmTitle);
        mTwoBtnDialog.show();
    }

    @Event(R.id.nodisturb)
    private void btnNoDisturbOnClick(View view) {
        startActivity(new Intent(activity, NoDisturbSettingActivity.class));
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }


    @Event(R.id.privacyclause)
    private void btnPrivacyClauseOnClick(View view) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra(WebViewActivity.TITLE, getResources().getString(R.string.settingPrivacyClause));
        intent.putExtra(WebViewActivity.URL, getResources().getString(R.string.settingPrivacyClauseLink));
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    @Event(R.id.user)
    private void btnUserOnClick(View view) {
        // Looks up the current user among the app's contacts by id; if no contact matches, the tap
        // does nothing.
        ContactsModel contactsModel = ModelUtil.getContactsModelWithId(app.getContactsList(), uId);
        if(contactsModel != null) {
            Intent intent = new Intent();
            intent.setClass(activity, ContactsUserActivity.class);
            intent.putExtra("sceneId", 116);
            intent.putExtra("contactsModel", contactsModel);
            startActivity(intent);
            overridePendingTransition(R.anim.push_left_in,0);
        }
    }

    @Event(R.id.warmprompt)
    private void btnWarmPromptOnClick(View view) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra(WebViewActivity.TITLE, getResources().getString(R.string.settingTermsOfService));
        intent.putExtra(WebViewActivity.URL, getResources().getString(R.string.settingTermsOfServiceUrl));
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Clears the connection state, the saved account data and the scenes before showing the tip.
     * When the tip closes, the app manager finishes every activity and the login screen opens with
     * an upward animation.
     */
    private void dealLogoutSuc(){
        app.connectStatus = -1;
        app.clearAccountSp(activity);
        app.clearAllScene();
        TaskDialog.getInstance(activity).successGapTips(R.string.logout_suc, new TaskDialog.TaskDialogCallback() {
            @Override
            public void dismiss() {
                AppManager.getAppManager().finishAllActivity();

                Intent intent = new Intent(activity, LoginActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.push_up_in, R.anim.keep);
            }
        });
    }

    private void downloadAvatar() {
        // Cancels any earlier download so that only the newest result updates the view.
        if(cancelable != null){
            cancelable.cancel();
            cancelable = null;
        }
        cancelable = XImageLoader.loadAvatarFile(uId, new Callback.CacheCallback<File>() {
            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.i(TAG, "-------------onError = "+ex.getMessage());
                if(isUpdate) {
                    isUpdate = false;
                    TaskDialog.getInstance(activity).successGapTips(R.string.avatar_update_fail);
                }
            }

            @Override
            public void onFinished() {
            }

            // Returning false does not accept the cached file, so the loader goes on to fetch the
            // file and reports through onSuccess or onError.
            @Override
            public boolean onCache(File file) {
                Log.i(TAG, "-------------onCache drawable = "+file);
                return false;
            }

            @Override
            public void onSuccess(File file) {
                Log.i(TAG, "-------------onSuccess--file = "+file.getAbsolutePath());
                try {
                    // Clears the loader's memory cache first so that later displays of this avatar
                    // read the new file instead of an older cached image.
                    x.image().clearMemCache();
                    headBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    avatarView.setImageBitmap(headBitmap);
                    if(isUpdate) {
                        isUpdate = false;
                        TaskDialog.getInstance(activity).success();
                    }
                    // Announces the changed avatar to other screens and to this screen's receiver.
                    // An exception anywhere in this block is swallowed and leaves the old image in
                    // place.
                    app.sendBroadcastMsg("bcRefreshAvatar");
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Compares the given version with the installed version name as plain strings and shows the
     * update row's corner sign only when the given one sorts higher. For example, "1.2.0" against
     * "1.1.5" first differs at '2' versus '1', so compareTo is positive and the sign shows. An
     * empty or null string leaves the sign as it was.
     */
    private void judgeSoftwareVersion(String versionStr){
        if (!StringUtil.isEmpty(versionStr)) {
            int result = versionStr.compareTo(VersionUtil.getVerName(this));
            if (result > 0) {
                updateCsView.setVisibility(View.VISIBLE);
            } else {
                updateCsView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Every settings row includes the same item layout, so the icon and item_name views are looked
     * up inside each row's container and filled with that row's drawable and label.
     */
    private void setupView(){

        ((ImageView) findViewById(R.id.update).findViewById(R.id.icon))
                .setBackgroundResource(R.drawable.icon_setting_updata);
        ((TextView) findViewById(R.id.update).findViewById(R.id.item_name))
                .setText(R.string.settingUpdate);

        ((ImageView) findViewById(R.id.share).findViewById(R.id.icon))
                .setBackgroundResource(R.drawable.icon_setting_share);
        ((TextView) findViewById(R.id.share).findViewById(R.id.item_name))
                .setText(R.string.settingShare);

        ((ImageView) findViewById(R.id.nodisturb).findViewById(R.id.icon))
                .setBackgroundResource(R.drawable.icon_setting_nodisturb);
        ((TextView) findViewById(R.id.nodisturb).findViewById(R.id.item_name))
                .setText(R.string.settingNoDisturb);

        ((ImageView) findViewById(R.id.feedback).findViewById(R.id.icon))
                .setBackgroundResource(R.drawable.icon_setting_feedback);
        ((TextView) findViewById(R.id.feedback).findViewById(R.id.item_name))
                .setText(R.string.settingFeedback);

        ((ImageView) findViewById(R.id.privacyclause).findViewById(R.id.icon))
                .setBackgroundResource(R.drawable.icon_setting_privacyclause);
        ((TextView) findViewById(R.id.privacyclause).findViewById(R.id.item_name))
                .setText(R.string.settingPrivacyClause);

        ((ImageView) findViewById(R.id.assistance).findViewById(R.id.icon))
                .setBackgroundResource(R.drawable.forget_password_nor);
        ((TextView) findViewById(R.id.assistance).findViewById(R.id.item_name))
                .setText(R.string.settingAssistance);

        ((ImageView) findViewById(R.id.warmprompt).findViewById(R.id.icon))
                .setBackgroundResource(R.drawable.icon_setting_warmprompt);
        ((TextView) findViewById(R.id.warmprompt).findViewById(R.id.item_name))
                .setText(R.string.settingTermsOfService);

        ((ImageView) findViewById(R.id.languages).findViewById(R.id.icon))
                .setBackgroundResource(R.drawable.icon_setting_world);
        ((TextView) findViewById(R.id.languages).findViewById(R.id.item_name))
                .setText(R.string.settingLanguage);

        ((ImageView) findViewById(R.id.about).findViewById(R.id.icon))
                .setBackgroundResource(R.drawable.icon_setting_about);
        ((TextView) findViewById(R.id.about).findViewById(R.id.item_name))
                .setText(R.string.settingAbout);

        // Keeps the update row's corner sign so that judgeSoftwareVersion can show or hide it.
        updateCsView = findViewById(R.id.update).findViewById(R.id.corner_sign);
        ((TextView)findViewById(R.id.lbl_version)).setText(getVersionLabel());
    }

    /**
     * Builds the label from the package info; for example, versionName "2.3" with versionCode 15
     * gives "v2.3 (15)". If the package cannot be found, the label is empty.
     */
    private String getVersionLabel() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return "v" + info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    @Event(R.id.title_left_btn)
    private void tvbackOnClick(View view) {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.push_right_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Logs only results that are not OK; no request code is handled here.
        if (resultCode != RESULT_OK) {
            Log.e("User_Set_Activity", "-------------------resultCode = " + resultCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_set);
        // Must follow setContentView, because it binds the @ViewInject fields and @Event handlers
        // to views of the inflated layout, and titleView is used on the next lines.
        x.view().inject(this);
        mToolbar = findViewById(R.id.titleLayout1);
        setSupportActionBar(mToolbar);
        titleView.setText(R.string.systemSetting);

        setupView();

        uId = app.getUserModel().userId;
        // Shows the avatar at once through the image loader, then downloadAvatar fetches the file
        // to replace it with a fresh copy.
        XImageLoader.displayBabyAvatar(avatarView, uId);
        downloadAvatar();

        //广播管理
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("bcRefreshAvatar");
        mReceiver = new NativeReceiver();
        app.lbm.registerReceiver(mReceiver, intentFilter);

        // The icon copy goes in the "chatImage" folder. The worker below decodes the app icon
        // drawable and writes it there, off the main thread.
        appIconPath = FileUtil.getFolderWithName(activity, "chatImage")+"appIcon..jpg";
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = MyResUtil.getBitmapFromId(activity, R.drawable.ic_app);
                FileUtil.saveBitmapToLocal(activity, bitmap, appIconPath, false, false);
            }
        }).start();

        // A spinner with the checking-for-update message; it is not cancelable, so back cannot
        // dismiss it while it shows.
        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.check_update_ing));
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycles the avatar bitmap only if it exists and has not already been recycled.
        if(headBitmap != null && !headBitmap.isRecycled()){
            headBitmap.recycle();
            headBitmap = null;
        }

        // Cancels a download that is still in flight and clears the handle so the cancel happens
        // only once.
        if(cancelable != null) {
            cancelable.cancel();
            cancelable = null;
        }
        try{
            if(mReceiver != null) {
                app.lbm.unregisterReceiver(mReceiver);
                mReceiver = null;
            }
        }catch (Exception e){
        }
        // Deletes the icon copy written in onCreate; this is skipped when the path is empty.
        if (!StringUtil.isEmpty(appIconPath)) {
            FileUtil.deleteFile(appIconPath);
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

    /**
     * On "bcRefreshAvatar", which this screen itself sends after a successful download, shows the
     * avatar again through the image loader; other actions are ignored.
     */
    private class NativeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null){
                return;
            }
            String action = intent.getAction();
            switch (action) {
                case "bcRefreshAvatar": {
                    XImageLoader.displayBabyAvatar(avatarView, uId);
                }
                break;
                default:
                    break;
            }
        }
    }
}
