/*
 * Settings screen for one chat, which is either a group (chatType 0) or a single user (chatType
 * 1), identified by targetId and adapterId from the intent or saved state. onCreate injects views,
 * looks up the logged-in user's own contact record, and finishes at once when targetId, the user
 * id or that record is missing. Otherwise setupView builds the group or user section, the
 * no-disturb switch and the clear-messages row. Toggling no-disturb sends an update through
 * PushApi and saves the model only on success. Clearing deletes the messages on a worker thread
 * and broadcasts refreshes. finish reports a changed "show remark" setting to the caller.
 */
package com.calvotor.watch;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.calvotor.dialog.MyDialogCallback;
import com.calvotor.dialog.TaskDialog;
import com.calvotor.dialog.TwoBtnDialog;
import com.calvotor.minapush.PushApi;
import com.calvotor.minapush.PushInterface;
import com.calvotor.model.AllMessageModel;
import com.calvotor.model.ContactsModel;
import com.calvotor.model.ModelUtil;
import com.calvotor.net.util.XImageLoader;
import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;
import com.calvotor.util.Constant;
import com.calvotor.util.MyTimeUtils;
import com.calvotor.util.MyToast;
import com.calvotor.util.SPUtil;
import com.calvotor.util.StringUtil;
import com.calvotor.widget.CircleImageView;
import com.calvotor.widget.MyReboundScrollView;
import com.calvotor.widget.ShSwitchView;

import java.util.List;

import org.json.JSONObject;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class ChatSettingActivity extends SwipeBackAppCompatActivity {

    private static final String TAG = ChatSettingActivity.class.getSimpleName();

    /**
     * showRemarkSwitch is only created in group mode and stays null for user chats.
     */
    private ShSwitchView noDisturbSwitch, showRemarkSwitch;

    @ViewInject(R.id.title_text)
    private TextView titleView;

    @ViewInject(R.id.avatar)
    private CircleImageView avatarImageView;

    @ViewInject(R.id.user_item)
    private View userView;

    @ViewInject(R.id.group_item)
    private View groupView;

    /**
     * Both are assigned only in the group branch of setupView.
     */
    private TextView groupNameTv, groupMemberTv;//群名,群人数
    /**
     * Created on the first clear click and reused for later ones.
     */
    private TwoBtnDialog clearMsgDialog; //清空消息
    private Toolbar mToolbar;
    @ViewInject(R.id.nickname)
    private TextView nicknameView;

    @ViewInject(R.id.scrollView)
    private MyReboundScrollView scrollView;

    private ContactsModel mContactsModel;
    private List<ContactsModel> contactsModels;
    /**
     * The four slot arrays are parallel: slot i holds the views for contactsModels.get(i + 1).
     */
    private View[] contactViews = new View[4];
    private CircleImageView[] avatarViews = new CircleImageView[4];
    private ImageView[] effectViews = new ImageView[4];
    private TextView[] nicknameTvs = new TextView[4];

    private String targetId = "";//联系人ID
    /**
     * Used as the group key both when deleting messages and on the empty placeholder message.
     */
    private String adapterId = "";
    private String userId = ""; //当前登录用户ID
    private int chatType = 0;//聊天对象类型：0表示群组；1表示用户
    private String remarkName = ""; //联系人昵称
    /**
     * Computed in setupView as 1 plus the count of "U" contacts from index 2 on.
     */
    private int groupSum = 0; //群组内的联系人个数
    private boolean openNoDisturb = false;//true:打开 false 关闭
    private boolean showRemark = true;//true 群组中显示昵称 false 不显示
    /**
     * Value loaded from preferences in setupView; finish compares it with showRemark to decide
     * whether to return a result.
     */
    private boolean oldShowRemark = true;

    private  Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_setting);
        // Must run before any @ViewInject field is used, since it fills those fields.
        x.view().inject(this);
        setSupportActionBar(mToolbar = (Toolbar) findViewById(R.id.titleLayout1));

        Intent intent = getIntent();
        chatType = intent.getIntExtra("chatType", 0);
        targetId = intent.getStringExtra("targetId");
        remarkName = intent.getStringExtra("nickname");
        adapterId = intent.getStringExtra("msgAdapterId");

        // Saved values replace the intent extras; keys match onSaveInstanceState.
        if (savedInstanceState != null) {
            chatType = savedInstanceState.getInt("chatType", 0); //0表示群组
            targetId = savedInstanceState.getString("targetId");
            remarkName = savedInstanceState.getString("nickname");
            adapterId = savedInstanceState.getString("msgAdapterId");
        }

        // The return stops setup, which would otherwise run with an empty target.
        if (StringUtil.isEmpty(targetId)) {
            finish();
            return;
        }
        titleView.setText(R.string.chat_setting);

        View view = findViewById(R.id.iv_gap);
        scrollView.setTopView(view);

        userId = app.getUserModel().userId;
        contactsModels = app.getContactsList();
        // The record whose contact id equals the logged-in userId; the no-disturb flags are read
        // from and written to this model.
        mContactsModel = ModelUtil.getContactsModelWithId(contactsModels, userId);
        if (StringUtil.isEmpty(userId) || (mContactsModel == null)) {
            finish();
        } else {
            setupView();
        }
    }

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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("chatType", chatType);
        outState.putString("targetId", targetId);
        outState.putString("nickname", remarkName);
        outState.putString("msgAdapterId", adapterId);
        super.onSaveInstanceState(outState);
    }

    @Event(R.id.title_left_btn)
    private void tvbackOnClick(View view) {
        finish();
    }

    /**
     * 清除聊天内容
     *
     * @param view
     */
    @Event(R.id.layout_clear_msg)
    private void clearMsgOnClick(View view) {

        if (clearMsgDialog == null) {
            // The callback captures targetId and adapterId, which are fixed after onCreate, so
            // reusing the dialog is consistent.
            clearMsgDialog = new TwoBtnDialog(activity, R.layout.widget_dialog_twobtn_reverse, R.style.mdialog, new MyDialogCallback() {
                @Override
                public void confirm() {
                    // The progress dialog shows while the worker thread deletes this chat's
                    // messages and broadcasts "bcCleanChatList".
                    TaskDialog.getInstance(activity).startProgress(R.string.clear_message_wait);
                    new Thread(new Runnable() {
                        public void run() {
                            SWApplication.getMyDbUtils().clearMessageWithGroup(targetId, adapterId);
                            app.sendBroadcastMsg("bcCleanChatList");
                            // 插入一条空数据
                            AllMessageModel allMessageModel = new AllMessageModel();
                            allMessageModel.setTime(MyTimeUtils.getTimestamp());
                            allMessageModel.setContent("");
                            allMessageModel.setContentType("text");
                            allMessageModel.setGroup(adapterId);
                            allMessageModel.setOwnerId(targetId);
                            SWApplication.getMyDbUtils().updateConverWithAllMessage(allMessageModel, false);

                            // Refreshes the conversation list with the extra "notifyUi" set to
                            // false.
                            app.sendBroadcastMsg("bcRefreshConversation", "notifyUi", false);
                            // The success tip goes through mHandler because this code runs on the
                            // worker thread; it appears 1500 ms after posting.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    TaskDialog.getInstance(activity).successGapTips(R.string.clear_chargemessage_suc);
                                }
                            }, 1500);
                        }
                    }).start();
                }
            });
        }

        // The content is set on every click, not only when the dialog is created.
        clearMsgDialog.setContent(R.string.areYouSureToDeleteAllMsg);
        clearMsgDialog.show();
    }

    @Event(R.id.group_member)
    private void groupMemberOnClick(View view) {
        Intent intent = new Intent(this, GroupMemberActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, 0);
    }

    @Event(R.id.group_name)
    private void groupNameOnClick(View view) {
        Intent intent = new Intent(this, ModifyGroupNameActivity.class);
        intent.putExtra("groupName", remarkName);
        // onActivityResult switches on the result code, so the name screen must answer with 114
        // for the new name to be applied.
        startActivityForResult(intent, 114);
        overridePendingTransition(R.anim.push_left_in, 0);
    }

    /**
     * Updates remarkName too, so the new name survives a saved-state restore.
     */
    private void setGroupNameView(String groupName) {
        remarkName = groupName;
        groupNameTv.setText(groupName);
    }

    /**
     * false 表示没有免打扰
     *
     * @param checked
     */
    private void setNoDisturb(final boolean checked) {
        // Group chats write gXxmr under the key "gxxmr", user chats write xxmr under "xxmr"; 1
        // means on and 0 means off. The model is changed before the server replies.
        try {
            JSONObject jsonObject = new JSONObject();
            if (chatType == 0) {
                mContactsModel.setgXxmr(checked ? 1 : 0);
                jsonObject.put("gxxmr", mContactsModel.getgXxmr());
            } else {
                mContactsModel.setXxmr(checked ? 1 : 0);
                jsonObject.put("xxmr", mContactsModel.getXxmr());
            }
            PushApi.operateContacts(pushService.getPushManager(), "update", targetId, null, jsonObject, new PushInterface() {
                @Override
                public void pushFail(String defsuc, String defid, int errCode, String errMsg) {
                    Log.i(TAG, "----------------errorMsg = " + errMsg);
                    MyToast.showLongToast(activity, errMsg, null);
                    // Only the switch is turned back to its previous state here; the model field
                    // set above is not reset.
                    noDisturbSwitch.setOn(!checked, true, false);

                }

                @Override
                public void pushSuc(String defsuc, String defid, int errCode, String errMsg, String result) {
                    // Only after server success is the changed model stored in the database and in
                    // the app's contact list.
                    SWApplication.getMyDbUtils().updateContacts(mContactsModel);
                    app.updateContactsModel(mContactsModel);
                    Log.i(TAG, "----------------result = " + result);

                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * 隐藏免打扰菜单
     */
    private void setNoDisturbGone() {
        // Hides the no-disturb row and its divider.
        findViewById(R.id.layout_nodisturb).setVisibility(View.GONE);
        findViewById(R.id.ll_showremark_line).setVisibility(View.GONE);
    }


    /**
     * 初始化View
     */
    private void setupView() {
        if (chatType == 0) { // 群组界面
            userView.setVisibility(View.GONE);
            groupView.setVisibility(View.VISIBLE);
            if (StringUtil.isEmpty(remarkName)) {
                remarkName = getString(R.string.homechatting);
            }
            if (mContactsModel.getgXxmr() == 1) {
                openNoDisturb = true;
            } else {
                openNoDisturb = false;
            }

            // The key joins SHOW_CHAT_REMARK, userId and targetId, so the setting is kept per user
            // per chat, with a default of true.
            oldShowRemark = showRemark = SPUtil.getBoolean(activity, SPUtil.SHOW_CHAT_REMARK + userId + targetId, true);//是否显示群昵称

            //群名称，群内成员个数
            groupSum = 0;
            // Counting starts at 1. For example, if indices 2 to 4 of the contact list hold ids
            // "U1", "D2" and "U3", the loop adds 2 and groupSum becomes 3.
            groupSum = groupSum + 1;

            int nTotal = contactsModels.size();
            // Index 2 is the first entry counted; the loop bound comes from contactsModels while
            // the items are read from app.getContactsList().
            for (int i = 2; i < nTotal; i++) {
                String contactId = app.getContactsList().get(i).getContactsId();
                if (contactId.startsWith("U")) {
                    groupSum = groupSum + 1;
                }
            }
            if (groupSum < 0) {
                groupSum = 0;
            }

            ((TextView) findViewById(R.id.layout_group_name).findViewById(R.id.item_name)).setText(R.string.group_name);
            findViewById(R.id.layout_group_name).findViewById(R.id.arrow).setVisibility(View.GONE);//隐藏右箭头
            findViewById(R.id.layout_group_name).setEnabled(false);//不能点击群名称
            groupNameTv = (TextView) findViewById(R.id.layout_group_name).findViewById(R.id.content);
            groupNameTv.setText(remarkName);

            ((TextView) findViewById(R.id.layout_group_member).findViewById(R.id.item_name)).setText(R.string.group_member);
            groupMemberTv = (TextView) findViewById(R.id.layout_group_member).findViewById(R.id.content);
            // Fills the member_count format string with groupSum.
            groupMemberTv.setText(String.format(getString(R.string.member_count), groupSum));


            // Each slot layout shares the same child ids, so every lookup goes through its own
            // parent layout.
            contactViews[0] = findViewById(R.id.layout_avatar0);
            contactViews[1] = findViewById(R.id.layout_avatar1);
            contactViews[2] = findViewById(R.id.layout_avatar2);
            contactViews[3] = findViewById(R.id.layout_avatar3);

            nicknameTvs[0] = (TextView) findViewById(R.id.layout_avatar0).findViewById(R.id.name);
            nicknameTvs[1] = (TextView) findViewById(R.id.layout_avatar1).findViewById(R.id.name);
            nicknameTvs[2] = (TextView) findViewById(R.id.layout_avatar2).findViewById(R.id.name);
            nicknameTvs[3] = (TextView) findViewById(R.id.layout_avatar3).findViewById(R.id.name);

            avatarViews[0] = (CircleImageView) findViewById(R.id.layout_avatar0).findViewById(R.id.avatar_img);
            avatarViews[1] = (CircleImageView) findViewById(R.id.layout_avatar1).findViewById(R.id.avatar_img);
            avatarViews[2] = (CircleImageView) findViewById(R.id.layout_avatar2).findViewById(R.id.avatar_img);
            avatarViews[3] = (CircleImageView) findViewById(R.id.layout_avatar3).findViewById(R.id.avatar_img);

            effectViews[0] = (ImageView) findViewById(R.id.layout_avatar0).findViewById(R.id.avatar_effect);
            effectViews[1] = (ImageView) findViewById(R.id.layout_avatar1).findViewById(R.id.avatar_effect);
            effectViews[2] = (ImageView) findViewById(R.id.layout_avatar2).findViewById(R.id.avatar_effect);
            effectViews[3] = (ImageView) findViewById(R.id.layout_avatar3).findViewById(R.id.avatar_effect);

            if (groupSum <= 0) {
                findViewById(R.id.ll_member).setVisibility(View.GONE);
            } else {
                findViewById(R.id.ll_member).setVisibility(View.VISIBLE);
                // Slot i shows contactsModels.get(i + 1) when i < groupSum and that index exists;
                // other slots turn INVISIBLE but keep their space. With groupSum 3 and five
                // contacts, slots 0 to 2 show contacts 1 to 3 and slot 3 is hidden.
                for (int i = 0; i < effectViews.length; i++) {
                    ContactsModel cModel;
                    if (i < groupSum && i + 1 < contactsModels.size()) {

                        cModel = contactsModels.get(i + 1);
                        XImageLoader.displayUserAvatar(avatarViews[i], cModel.getContactsId());  //显示头像
                        contactViews[i].setVisibility(View.VISIBLE);
                        nicknameTvs[i].setText(cModel.gettRemarkName());

                    } else {
                        contactViews[i].setVisibility(View.INVISIBLE);
                    }
                    // The tag carries the slot index to avatarOnClickListener; hidden slots also
                    // get a listener.
                    effectViews[i].setTag(i);
                    effectViews[i].setOnClickListener(new avatarOnClickListener());
                }
            }


            ImageView show_remark_View = (ImageView) findViewById(R.id.layout_showremark).findViewById(R.id.icon);
            show_remark_View.setBackgroundResource(R.drawable.icon_show_remark);
            show_remark_View.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.layout_showremark).findViewById(R.id.textview)).setText(R.string.show_remark);
            showRemarkSwitch = (ShSwitchView) findViewById(R.id.layout_showremark).findViewById(R.id.switchview);
            if (showRemark) {
                showRemarkSwitch.setOn(true, false, false);
            } else {
                showRemarkSwitch.setOn(false, false, false);
            }
            showRemarkSwitch.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
                @Override
                public void onSwitchStateChange(boolean isOn) {
                    // The preference is written at once; finish only reports the change to the
                    // caller.
                    showRemark = isOn;
                    SPUtil.setBoolean(activity, SPUtil.SHOW_CHAT_REMARK + userId + targetId, isOn);
                }
            });
        } else if (chatType == 1) { //用户界面
            userView.setVisibility(View.VISIBLE);
            groupView.setVisibility(View.GONE);
            // openNoDisturb comes from xxmr here and from gXxmr in group mode.
            if (mContactsModel.getXxmr() == 1) {
                openNoDisturb = true;
            } else {
                openNoDisturb = false;
            }
            findViewById(R.id.ll_showremark).setVisibility(View.GONE);//隐藏群组昵称开关
            if (StringUtil.isEmpty(remarkName)) {
                remarkName = "";
            }
            //显示用户名称
            nicknameView.setText(remarkName);

            // The user section shows targetId's avatar and the remark name, or an empty text when
            // none was passed.
            XImageLoader.displayBabyAvatar(avatarImageView, targetId);
        }

        // 免打扰
        ImageView icon = (ImageView) findViewById(R.id.layout_nodisturb).findViewById(R.id.icon);
        icon.setBackgroundResource(R.drawable.icon_nodisturb);
        icon.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.layout_nodisturb).findViewById(R.id.textview)).setText(R.string.nodisturb_msg);
        noDisturbSwitch = (ShSwitchView) findViewById(R.id.layout_nodisturb).findViewById(R.id.switchview);
        //清空聊天记录
        ((ImageView) findViewById(R.id.layout_clear_msg).findViewById(R.id.icon)).setBackgroundResource(R.drawable.icon_clear_msg);
        ((TextView) findViewById(R.id.layout_clear_msg).findViewById(R.id.item_name)).setText(R.string.clear_msg);
        findViewById(R.id.layout_clear_msg).findViewById(R.id.arrow).setVisibility(View.INVISIBLE);//隐藏右箭头

        if (openNoDisturb) {
            noDisturbSwitch.setOn(true, false, false);
        } else {
            noDisturbSwitch.setOn(false, false, false);
        }
        noDisturbSwitch.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChange(boolean isOn) {
                setNoDisturb(isOn);
            }
        });

        // Runs for both chat types, so the no-disturb row is configured above and then hidden.
        setNoDisturbGone();
    }

    @Override
    public void finish() {
        // A result is set only when showRemark differs from the loaded value: code 121 with the
        // extra "showRemark". Otherwise no result is set.
        if (oldShowRemark != showRemark) {
            Intent bundleData = new Intent();
            Bundle bundle = new Bundle();
            bundle.putBoolean("showRemark", showRemark);
            bundleData.putExtras(bundle);
            setResult(121, bundleData);
        }
        super.finish();
        this.overridePendingTransition(0, R.anim.push_right_out);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 114 is handled; a missing intent or an empty name leaves the current
        // name unchanged.
        switch (resultCode) {
            case 114:
                Log.i(TAG, "--------------------MODIFY_GROUPNAME_SCENE");
                if (data != null) {
                    String groupName = data.getStringExtra("groupName");
                    if (!StringUtil.isEmpty(groupName)) {
                        setGroupNameView(groupName);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 点击群组中头像
     */
    private class avatarOnClickListener implements View.OnClickListener {
        /**
         * The tag is a slot index from 0 to 3 mapped to contactsModels.get(tag + 1). Slot 0 opens
         * DeviceInfoActivity with sceneId 120. Other slots open the phone, user or device contact
         * screen, chosen from the contact id's type, and pass the model.
         */
        @Override
        public void onClick(View v) {
            Intent intent;
            ContactsModel contactsModel;
            try {
                // A missing tag or an index past the end of the list throws here, and the catch
                // below ends the click silently.
                int tag = (int) v.getTag();
                if (tag < 0 || tag >= effectViews.length) {
                    return;
                }
                contactsModel = contactsModels.get(tag + 1);
                if (tag == 0) {
                    intent = new Intent(activity, DeviceInfoActivity.class);
                    intent.putExtra("sceneId", 120);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_left_in, 0);
                    return;
                }
            } catch (Exception e) {
                return;
            }
            try {
                intent = new Intent();
                int type = StringUtil.getContactsType(contactsModel.getContactsId());
                Log.i(TAG, "-------------type = " + type);
                if (type == Constant.ContactsType.MOBILE.getCode()) {
                    Log.i(TAG, "-------------type1 = " + type);
                    intent.setClass(activity, ContactsPhoneActivity.class);
                } else if (type == Constant.ContactsType.USER.getCode()) {
                    intent.setClass(activity, ContactsUserActivity.class);
                } else {
                    // Any type other than MOBILE or USER opens the device contact screen.
                    intent.setClass(activity, ContactsDeviceActivity.class);
                }

                intent.putExtra("sceneId", 120);
                intent.putExtra("contactsModel", contactsModel);
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in, 0);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
