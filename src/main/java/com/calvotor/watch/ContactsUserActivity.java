/*
 * Shows and edits one contact of the current watch device. onCreate takes a ContactsModel from
 * saved state or the launching intent. findView wires the rows and switches, and initView fills
 * them and sets which rows, switches and bottom buttons work, based on whether the viewer is this
 * contact and whether the app user is the device manager. Row taps open edit screens whose results
 * come back through onActivityResult, which changes the model, refreshes the row and pushes the
 * change through pushService, while the isModify flags make onDestroy push again with a database
 * save. Avatar changes go pick or crop, then updateAvatar, then downloadAvatar, with
 * isUpdateAvatar linking the upload to the download callbacks.
 */
package com.calvotor.watch;

import android.app.Activity;
import android.content.Intent;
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
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.calvotor.dialog.MyDialogCallback;
import com.calvotor.dialog.OneBtnDialog;
import com.calvotor.dialog.TakePhotoDialog;
import com.calvotor.dialog.TaskDialog;
import com.calvotor.dialog.TwoBtnDialog;
import com.calvotor.minapush.PushApi;
import com.calvotor.minapush.PushInterface;
import com.calvotor.minapush.ServerConfig;
import com.calvotor.model.ContactsModel;
import com.calvotor.model.ModelUtil;
import com.calvotor.net.util.FileRequestCallback;
import com.calvotor.net.util.XHttpApi;
import com.calvotor.net.util.XImageLoader;
import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;
import com.calvotor.task.TaskInterface;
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

public class ContactsUserActivity extends SwipeBackAppCompatActivity {

	private static final String TAG = ContactsUserActivity.class.getSimpleName();

	@ViewInject(R.id.scrollView)
	private MyReboundScrollView scrollView;
	@ViewInject(R.id.title_text)
	private TextView titleView;
	@ViewInject(R.id.avatar_img)
	private CircleImageView avatarView;

	@ViewInject(R.id.iv_manager)
	private ImageView managerView;
	@ViewInject(R.id.contacts_type)
	private ImageView typeView;
	/**
	 * The rows from here down are looked up in findView, not injected, because each row reuses a
	 * shared item layout whose inner ids such as content, item_name, textview and switchview
	 * repeat, so the inner view must be found inside its own row.
	 */
	private View nicknameLayout;
	private TextView nicknameText;
	private TextView remarkText;
	private TextView relationText;
	private TextView phoneText;
	private TextView familyPhoneText;

	private View importantLayout;
	private ShSwitchView importantSwitch;

	private View allowMapLayout;
	private ShSwitchView allowMapSwitch;

	private View alertFenceLayout;
	private ShSwitchView alertFenceSwitch;
	private ImageButton alertInfo;


	@ViewInject(R.id.layout_three_btn)
	private View threeBtnLayout;
	@ViewInject(R.id.layout_one)
	private View unbindBtn;
	@ViewInject(R.id.layout_two)
	private View callUpBtn;
	@ViewInject(R.id.layout_three)
	private View sendVoiceBtn;
	@ViewInject(R.id.ib_change_manager)
	private View changeManagerBtn;

	/**
	 * Labels from R.array.relation_name; setRelationView shows only the last entry, and only when
	 * the relation picture cannot be set.
	 */
	private String[] relationName;

	/**
	 * Set to 118 in onCreate and sent as the comeFrom extra to ModifyInfoActivity.
	 */
	private int sceneId = 0;
	/**
	 * Id of the shown contact. It is compared with userId and the device adminId to choose the
	 * role, and avatar loads, uploads, unbinding and manager transfer all use it.
	 */
	private String contactsId = "";
	/**
	 * True when the viewer is this contact, or when a manager views the device admin entry; it
	 * enables the nickname and family phone rows and picks the unbind wording.
	 */
	private boolean isMe = false;
	private boolean isManager = false;
	/**
	 * True when the shown contact is the device admin, or is the viewer while app.isManager holds;
	 * it decides whether managerView is visible.
	 */
	private boolean isContactsManager = false;
	/**
	 * Set when the app user model changed, so onDestroy calls updateUserInfo(true).
	 */
	private boolean isModifyInfo = false;
	/**
	 * Set when mContactsModel changed, so onDestroy calls updateContactsInfo(true, true).
	 */
	private boolean isModifyContacts = false;
	/**
	 * Set by a successful upload so the next downloadAvatar callback closes the progress dialog,
	 * and cleared there so later downloads do not.
	 */
	private boolean isUpdateAvatar = false;
	/**
	 * True when the contact's shown phone equals a fixed string; such a contact hides most rows,
	 * and a manager viewing it skips the transfer button and bottom button setup.
	 */
	private boolean isTheKeys = false;
	private String userId;
	private String deviceId;
	/**
	 * Last decoded avatar bitmap, recycled in onDestroy.
	 */
	private Bitmap headBitmap;
	/**
	 * File path that updateAvatar uploads; set only after the file decodes as a bitmap.
	 */
	private String headPath;
	/**
	 * Read first in the unbind and transfer prompts; when empty, both fall back to the remark
	 * name.
	 */
	private String nickname;


	/**
	 * Only one dialog of each kind is kept; each opener dismisses the previous one before creating
	 * a new one.
	 */
	private TwoBtnDialog mTwoBtnDialog;
	private OneBtnDialog mOneBtnDialog;

	private Toolbar mToolbar;
	/**
	 * Handle of the running avatar download, so a new download or onDestroy can cancel it.
	 */
	private Callback.Cancelable cancelable;

	private ContactsModel mContactsModel;
	private TakePhotoDialog mTakePhotoDialog;


	private void findView() {
		nicknameLayout = findViewById(R.id.lv_nickname);
		nicknameText = findViewById(R.id.nickname).findViewById(R.id.content);
		// Caps the nickname text at Constant.NICKNAME_MAX characters; the remark row below uses
		// Constant.REMARK_MAX.
		nicknameText.setFilters( new InputFilter[]{new InputFilter.LengthFilter(Constant.NICKNAME_MAX)} );
		remarkText = findViewById(R.id.remark).findViewById(R.id.content);
		remarkText.setFilters( new InputFilter[]{new InputFilter.LengthFilter(Constant.REMARK_MAX)} );
		relationText = findViewById(R.id.relationName).findViewById(R.id.content);
		phoneText= findViewById(R.id.phone).findViewById(R.id.content);
		familyPhoneText= findViewById(R.id.familyPhone).findViewById(R.id.content);

		((TextView)findViewById(R.id.nickname).findViewById(R.id.item_name)).setText(R.string.nickname);
		((TextView)findViewById(R.id.remark).findViewById(R.id.item_name)).setText(R.string.watchRemark);
		((TextView)findViewById(R.id.relationName).findViewById(R.id.item_name)).setText(R.string.watchAvatar);
		((TextView)findViewById(R.id.phone).findViewById(R.id.item_name)).setText(R.string.mobilePhoneNumber);
		((TextView)findViewById(R.id.familyPhone).findViewById(R.id.item_name)).setText(R.string.familyPhone);


		importantLayout = findViewById(R.id.lv_important);
		((TextView)findViewById(R.id.important).findViewById(R.id.textview)).setText(R.string.importantContacts);
		importantSwitch = (ShSwitchView)findViewById(R.id.important).findViewById(R.id.switchview);
		// Turning the switch on is refused when ModelUtil.isImportContactsFull reports the list
		// full for this contact. Otherwise the model's important value becomes 1 or 0 and is
		// pushed at once without a database save.
		importantSwitch.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
			@Override
			public void onSwitchStateChange(boolean isOn) {
				if (isOn) {
					if (ModelUtil.isImportContactsFull(app.getContactsList(), contactsId)) {
						MyToast.showLongToast(activity, R.string.importantContactsIsFull, null);
						// Flips the switch back so it matches the unchanged model; the return
						// skips the flag and the push.
						importantSwitch.setOn(false,true, false);
						return;
					} else {
						mContactsModel.setImportant(1);
					}
				} else {
					mContactsModel.setImportant(0);
				}
				// Marks the model so onDestroy repeats the update with a database save.
				isModifyContacts = true;
				updateContactsInfo(false, false);
			}
		});

		allowMapLayout = findViewById(R.id.lv_allow_map);
		((TextView)allowMapLayout.findViewById(R.id.textview)).setText(R.string.allowMapContacts);
		allowMapSwitch = (ShSwitchView)findViewById(R.id.allow_map).findViewById(R.id.switchview);
		allowMapSwitch.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
			@Override
			public void onSwitchStateChange(boolean isOn) {
				// Each toggle is pushed at once with saveDbFlag false, like every other edit on
				// this screen.
				mContactsModel.setAllowMap(isOn);
				isModifyContacts = true;
				updateContactsInfo(false, false);
			}
		});

		alertFenceLayout = findViewById(R.id.lv_alert_fence);
		((TextView)alertFenceLayout.findViewById(R.id.textview)).setText(R.string.alertFenceContact);
		alertFenceSwitch = (ShSwitchView)findViewById(R.id.alert_fence).findViewById(R.id.switchview);
		alertInfo = findViewById(R.id.alert_fence).findViewById(R.id.infobuton);
		alertFenceSwitch.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
			@Override
			public void onSwitchStateChange(boolean isOn) {
					mContactsModel.setAlertFence(isOn);
					isModifyContacts = true;
					updateContactsInfo(false, false);
			}
		});

	}

	/**
	 * Shows the cached avatar right away, then starts a fresh download that replaces it.
	 * judgeManagerAndSetScene must run before setNicknameView and setRemarkView, because both read
	 * isMe.
	 */
	private void initView() {
		XImageLoader.displayUserAvatar(avatarView, contactsId);
		downloadAvatar();

		judgeManagerAndSetScene();
		setNicknameView();
		setRemarkView();
		setRelationView();
		setPhoneView();
		setFamilyPhoneView();
		setImportantView();
		setAllowMapView();
		setAlertFenceView();

	}


	/**
	 * Resets the three role flags and computes them again, so it can be called again after a
	 * manager transfer. There are three cases: the viewer is this contact, the viewer is the
	 * manager looking at another entry, or the viewer is not the manager. For example, a manager
	 * opening a non-admin contact gets the transfer button, enabled unbind and call, and disabled
	 * send voice, while a non-manager gets the bar with only call enabled.
	 */
	private void judgeManagerAndSetScene() {
		isManager = false;
		isContactsManager = false;
		isMe = false;
		// Compares the shown phone with a fixed string; the result hides rows at the end of this
		// method.
		isTheKeys = mContactsModel.showtPhone().equals("+3300000000000");
		if (userId.equals(contactsId)) {
			isMe = true;
			// Only a manager viewing himself may toggle the important switch; otherwise it is
			// shown disabled and the fence switch is disabled too.
			if (app.isManager) {
				isManager = true;
				isContactsManager = true;
				setImportantAble(true, true);
			} else {
				setImportantAble(true, false);
				alertFenceSwitch.setEnabled(false);
			}
			setItemEnable(R.id.remark, true);
			setItemEnable(R.id.relationName, true);
			setAllowMapShow(false);
			changeManagerBtn.setVisibility(View.GONE);
			setThreeBtn(false, false, false, false);
		} else {
			if (app.isManager) {
				isManager = true;
				// A manager viewing the device admin entry is handled like the isMe case: no
				// transfer button and no bottom bar.
				if (app.getDeviceModel().adminId.equals(contactsId)) {
					isMe = true;
					isContactsManager = true;
					changeManagerBtn.setVisibility(View.GONE);
					setThreeBtn(false, false, false, false);
				} else {
					if(!isTheKeys) {
						changeManagerBtn.setVisibility(View.VISIBLE);
						setThreeBtn(true, true, true, false);
					}
				}

				setItemEnable(R.id.remark, true);
				setItemEnable(R.id.relationName, true);
				setImportantAble(true, true);
				setAllowMapShow(true);
			} else {
				// A non-manager can still see the manager badge on the admin entry, but cannot
				// edit remark, relation or fence.
				if (app.getDeviceModel().adminId.equals(contactsId)) {
					isContactsManager = true;
				}

				setImportantAble(true, false);
				setAllowMapShow(false);
				setItemEnable(R.id.remark, false);
				setItemEnable(R.id.relationName, false);
				setItemEnable(R.id.alert_fence, false);
				changeManagerBtn.setVisibility(View.GONE);
				setThreeBtn(true, false, true, false);
			}
		}

		// The first bottom button reads unbind when isMe holds and relieve otherwise; both run
		// unbindOnClick.
		TextView unbindText = (TextView)unbindBtn.findViewById(R.id.tv_one);
		if (isMe) {
			findViewById(R.id.avatar_effect).setEnabled(true);
			setItemEnable(R.id.lv_nickname, true);
			setItemEnable(R.id.familyPhone, true);
			unbindText.setText(R.string.unbind);
		} else {
			findViewById(R.id.avatar_effect).setEnabled(true);
			setItemEnable(R.id.lv_nickname, false);
			setItemEnable(R.id.familyPhone, false);
			unbindText.setText(R.string.relieve);
		}

		// INVISIBLE rather than GONE keeps the badge's space, so the header layout does not shift
		// between contacts.
		if (isContactsManager) {
			managerView.setVisibility(View.VISIBLE);
		} else {
			managerView.setVisibility(View.INVISIBLE);
		}

		// The phone row is always disabled here, whatever the role, and its arrow is hidden.
		setItemEnable(R.id.phone, false);
		// For the fixed-phone contact, the remark, relation, phone, important, fence and map rows
		// and the type icon are all hidden.
		if(isTheKeys){
			findViewById(R.id.remark).setVisibility(View.GONE);
			findViewById(R.id.relationName).setVisibility(View.GONE);
			findViewById(R.id.phone).setVisibility(View.GONE);
			importantLayout.setVisibility(View.GONE);
			alertFenceLayout.setVisibility(View.GONE);
			allowMapLayout.setVisibility(View.GONE);
			typeView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Changes only the local user model and the row; the caller pushes the change with
	 * updateUserInfo.
	 */
	private void modifyNickname(String nickname) {
		app.getUserModel().nickname = (nickname);
		nicknameText.setText(nickname);
	}


	/**
	 * The info button opens a one-button notice describing the fence option, replacing any notice
	 * already open.
	 */
	private void setAlertFenceView() {
		alertFenceSwitch.setOn(mContactsModel.getAlertFence(),false, false);
		alertInfo.setVisibility(View.VISIBLE);
		alertInfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View param) {
				if (mOneBtnDialog != null) {
					mOneBtnDialog.dismiss();
					mOneBtnDialog = null;
				}

				mOneBtnDialog = new OneBtnDialog(activity,null);
				mOneBtnDialog.setTitle(R.string.information);
				mOneBtnDialog.setContent(R.string.alertInfo);
				mOneBtnDialog.setCanceledOnTouchOutside(false);
				mOneBtnDialog.show();
			}
		});
	}

	private void setAllowMapShow(boolean flag) {
		if (flag) {
			allowMapLayout.setVisibility(View.VISIBLE);
		} else {
			allowMapLayout.setVisibility(View.GONE);
		}
	}

	private void setAllowMapView() {
		if(mContactsModel.getAllowMap()){
			allowMapSwitch.setOn(true,false, false);
		} else {
			allowMapSwitch.setOn(false,false, false);
		}
	}

	private void setFamilyPhoneView() {
		familyPhoneText.setText(mContactsModel.gettSPhone());
	}

	/**
	 * enable shows or hides the row, and flag decides whether the switch accepts taps. All callers
	 * pass enable as true.
	 */
	private void setImportantAble(boolean enable, boolean flag) {
		if (enable) {
			importantLayout.setVisibility(View.VISIBLE);
			if (flag) {
				importantSwitch.setEnabled(true);
			} else {
				importantSwitch.setEnabled(false);
			}
		} else {
			importantLayout.setVisibility(View.GONE);
		}
	}

	private void setImportantView() {
		if(mContactsModel.getImportant() == 1) {
			importantSwitch.setOn(true,false, false);
		} else {
			importantSwitch.setOn(false,false, false);
		}
	}

	/**
	 * Enables or disables a row and shows its arrow only when enabled; rows with no arrow child
	 * are only enabled or disabled. resId must exist in the layout, since the result of
	 * findViewById(resId) is used without a check.
	 */
	private void setItemEnable(int resId, boolean flag) {
		View arrowView = findViewById(resId).findViewById(R.id.arrow);
		if (flag) {
			findViewById(resId).setEnabled(flag);
			if(arrowView != null)
				arrowView.setVisibility(View.VISIBLE);
		} else {
			findViewById(resId).setEnabled(flag);
			if(arrowView != null)
				arrowView.setVisibility(View.GONE);
		}
	}

	/**
	 * When isMe holds, the app user's own nickname is shown instead of the contact's stored one,
	 * so edits made through modifyNickname appear here.
	 */
	private void setNicknameView() {
		if(isMe) {
			nicknameText.setText(app.getUserModel().nickname);
		} else {
			nicknameText.setText(mContactsModel.getNickname());
		}
	}

	private void setPhoneView() {
		phoneText.setText(mContactsModel.showtPhone());
	}

	/**
	 * Shows the relation as a 40dp square background picture named relation_head followed by the
	 * relation number, so relation 3 looks up relation_head3. The text is cleared first so only
	 * the picture shows; if any step throws, the last relationName label is shown as text instead.
	 */
	private void setRelationView() {
		try {
			relationText.setText("");

			// Converts 40dp to pixels using the screen density, so density 3.0 gives 120 pixels.
			int imagePixel = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
			LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(imagePixel, imagePixel);
			relationText.setLayoutParams(para);

			int id = MyResUtil.getPicId(this, "relation_head" + mContactsModel.getRelation());
			relationText.setBackgroundResource(id);
		} catch (Exception e) {
			e.printStackTrace();
			relationText.setText(relationName[relationName.length - 1]);
		}
	}

	/**
	 * The title shows the remark name, or the me string when the viewer is this contact.
	 */
	private void setRemarkView() {
		remarkText.setText(mContactsModel.gettRemarkName());
		if (isMe) {
			titleView.setText(R.string.me);
		} else {
			titleView.setText(mContactsModel.gettRemarkName());
		}
	}

	/**
	 * When show is false, the whole bar is hidden and the buttons keep their previous enabled
	 * states.
	 */
	private void setThreeBtn(boolean show, boolean unbindFlag, boolean callFlag, boolean sendFlag) {
		if (show) {
			threeBtnLayout.setVisibility(View.VISIBLE);
			unbindBtn.setEnabled(unbindFlag);
			callUpBtn.setEnabled(callFlag);
			sendVoiceBtn.setEnabled(sendFlag);
		} else {
			threeBtnLayout.setVisibility(View.GONE);
		}
	}


	/**
	 * Opens the album picker; the picked image comes back through onActivityResult.
	 */
	@Event(R.id.avatar_img)
	private void avatarOnClick(View view){
		ReplaceImageByCrop.CallAlbum.startForResult(activity);
	}

	/**
	 * Each row tap starts an edit screen using its sceneId as the request code. onActivityResult
	 * matches these same numbers against the result code that the child returns.
	 */
	@Event(R.id.lv_nickname)
	private void nicknameOnClick(View view) {
		Intent intent = new Intent(activity, ModifyInfoActivity.class);
		intent.putExtra("sceneId", 105);
		intent.putExtra("comeFrom", sceneId);
		// Passes the app user's nickname, not the contact's.
		intent.putExtra("nickname", app.getUserModel().nickname);
		startActivityForResult(intent, 105);
		overridePendingTransition(R.anim.slide_left_in,R.anim.slide_left_out);
	}

	@Event(R.id.remark)
	private void remarkOnClick(View view) {
		Intent intent = new Intent(activity, ModifyInfoActivity.class);
		intent.putExtra("sceneId", 125);
		intent.putExtra("comeFrom", sceneId);
		intent.putExtra("remark", mContactsModel.gettRemarkName());
		startActivityForResult(intent,125);
		overridePendingTransition(R.anim.slide_left_in,R.anim.slide_left_out);
	}

	@Event(R.id.relationName)
	private void relationOnClick(View view) {
		Intent intent = new Intent(activity, ChoseRelationActivity.class);
		intent.putExtra("sceneId", 117);
		intent.putExtra("rel", mContactsModel.getRelation());
		startActivityForResult(intent, 117);
		overridePendingTransition(R.anim.slide_left_in,R.anim.slide_left_out);
	}

	@Event(R.id.phone)
	private void phoneOnClick(View view) {
		Intent intent = new Intent(activity, ModifyInfoActivity.class);
		intent.putExtra("sceneId", 106);
		intent.putExtra("comeFrom", sceneId);
		intent.putExtra("sphone", mContactsModel.gettPhone());
		startActivityForResult(intent, 106);
		overridePendingTransition(R.anim.slide_left_in,R.anim.slide_left_out);
	}

	@Event(R.id.familyPhone)
	private void familyPhoneOnClick(View view) {
		Intent intent = new Intent(activity, ModifyInfoActivity.class);
		intent.putExtra("sceneId", 119);
		intent.putExtra("comeFrom", sceneId);
		intent.putExtra("familyPhone", mContactsModel.gettSPhone());
		startActivityForResult(intent, 119);
		overridePendingTransition(R.anim.slide_left_in,R.anim.slide_left_out);
	}

	@Event(R.id.layout_three)
	private void sendVoiceOnClick(View view) {
		Intent intent = new Intent(activity, ChatActivity.class);
		intent.putExtra("chatType", 1);
		intent.putExtra("nickname", mContactsModel.gettRemarkName());
		// contactsId is taken from the model again before it is sent as the chat target.
		contactsId = mContactsModel.getContactsId();
		intent.putExtra("targetId", contactsId);
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in,0);
	}

	@Event(R.id.layout_two)
	private void callUpOnClick(View view) {
		// Confirm dials the number after StringUtil.filterUnNumber, while the prompt shows the
		// model's display phone; an empty filtered number dials nothing.
		final String phone = StringUtil.filterUnNumber(mContactsModel.gettPhone());
		if (mTwoBtnDialog != null) {
			mTwoBtnDialog.dismiss();
			mTwoBtnDialog = null;
		}

		mTwoBtnDialog = new TwoBtnDialog(activity, new MyDialogCallback() {
			@Override
			public void confirm() {
				try {
					if(phone != null && !phone.equals("")) {
						// ACTION_CALL dials at once and needs call permission. Any exception, such
						// as a refused permission, shows the failure toast instead.
						Intent telIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
						startActivity(telIntent);
					}
				} catch (Exception e) {
					MyToast.showLongToast(activity, R.string.callPhoneNumberFail, null);
				}
			}
		});
		String content = String.format(getString(R.string.areYouSureToCallThePhoneNumber),mContactsModel.showtPhone());
		mTwoBtnDialog.setContent(content);
		mTwoBtnDialog.setTitle(R.string.callPhone);
		mTwoBtnDialog.show();
	}

	/**
	 * After confirmation, shows a waiting tip and asks the push server to unbind contactsId from
	 * deviceId. On push failure, the server message is shown and the screen stays open. On
	 * success, the device contacts are fetched again; if that fetch fails, the contact is deleted
	 * from the local database and the app list is refreshed. Either way, a success tip is shown
	 * and the screen finishes when it closes.
	 */
	@Event(R.id.layout_one)
	private void unbindOnClick(View view) {

		if (mTwoBtnDialog != null) {
			mTwoBtnDialog.dismiss();
			mTwoBtnDialog = null;
		}

		mTwoBtnDialog = new TwoBtnDialog(activity, R.layout.widget_dialog_twobtn_reverse, new MyDialogCallback() {
			@Override
			public void confirm() {
				TaskDialog.getInstance(activity).startTips(R.string.relieve_dev_wait);
				PushApi.unbindDevice(pushService.getPushManager(), deviceId, contactsId, new PushInterface() {
					@Override
					public void pushFail(String taskId, String phone, int errorCode, String errorMsg) {
						TaskDialog.getInstance(activity).successGapTips(errorMsg);
					}

					@Override
					public void pushSuc(String taskId, String phone, int errorCode, String errorMsg, String payload) {
						pushService.getDeviceContacts(deviceId, true, new TaskInterface() {

							@Override
							public void taskFail(String tag, int errorCode, String errorMsg) {
								Log.i(TAG, "====================解绑用户，获取联系人失败，强制更新本地数据库");
								SWApplication.getMyDbUtils().deleteOneContacts(deviceId, contactsId);
								app.refreshContactsList();
								TaskDialog.getInstance(activity).successGapTips(R.string.relieve_dev_suc,
										new TaskDialog.TaskDialogCallback() {
											@Override
											public void dismiss() {
												finish();
											}
										});
							}

							@Override
							public void taskSuc(String tag, int errorCode, boolean result) {
								TaskDialog.getInstance(activity).successGapTips(R.string.relieve_dev_suc,
										new TaskDialog.TaskDialogCallback() {
											@Override
											public void dismiss() {
												finish();
											}
										});
							}
						});
					}
				});
			}
		});

		String content = getString(R.string.areYouSureToRelieveDevice);
		// The prompt string takes one argument: the nickname field if it is set, otherwise the
		// remark name.
		if (!StringUtil.isEmpty(nickname)) {
			content = String.format(content, nickname);
		} else {
			content = String.format(content, mContactsModel.gettRemarkName());
		}

		mTwoBtnDialog.setContent(content);
		mTwoBtnDialog.setTitle(R.string.relieve);
		mTwoBtnDialog.show();
	}

	/**
	 * Transfers the manager role to this contact. On push success, local state is updated without
	 * fetching again: the app user is no longer the manager, the device admin becomes contactsId,
	 * judgeManagerAndSetScene redraws the roles, the admin id is saved for the device, and
	 * bcGetDevInfoSuc tells other receivers that device info changed.
	 */
	@Event(R.id.ib_change_manager)
	private void changeManagerOnClick(View view) {
		if (mTwoBtnDialog != null) {
			mTwoBtnDialog.dismiss();
			mTwoBtnDialog = null;
		}
		mTwoBtnDialog = new TwoBtnDialog(activity, R.layout.widget_dialog_twobtn_reverse, new MyDialogCallback() {
			@Override
			public void confirm() {
				TaskDialog.getInstance(activity).startProgress(R.string.changemanager_wait);
				PushApi.operateContacts(pushService.getPushManager(), "transfer", deviceId, contactsId, null, new PushInterface() {
					@Override
					public void pushFail(String taskId, String action, int errorCode, String errorMsg) {
						TaskDialog.getInstance(activity).successGapTips(errorMsg);
					}

					@Override
					public void pushSuc(String taskId, String action, int errorCode, String errorMsg, String payload) {
						TaskDialog.getInstance(activity).successGapTips(R.string.changemanager_suc);
						app.isManager = (false);
						app.getDeviceModel().adminId = (contactsId);
						judgeManagerAndSetScene();
						pushService.saveDevInfo(deviceId, "adminId", contactsId);
						app.sendBroadcastMsg("bcGetDevInfoSuc");
					}
				});
			}
		});

		String content = getString(R.string.areYouSureToChangeManager);
		String name = nickname;
		if (StringUtil.isEmpty(name)) {
			name = mContactsModel.gettRemarkName();
		}

		// With no nickname and no remark, a fixed default prompt is used instead of the formatted
		// one.
		if (StringUtil.isEmpty(name)) {
			mTwoBtnDialog.setContent(R.string.areYouSureToChangeManager_default);
		} else {
			content = String.format(content, name);
			mTwoBtnDialog.setContent(content);
		}
		mTwoBtnDialog.show();
	}

	@Event(R.id.tv_back)
	private void tvbackOnClick(View view) {
		finish();
	}

	/**
	 * Cancels any running download, then loads the avatar file of contactsId. On success, it
	 * clears the xUtils image memory cache, so later loads through x.image() do not reuse the old
	 * bitmap, sets the decoded file on the view, and broadcasts bcRefreshAvatar.
	 */
	private void downloadAvatar() {
		Log.i(TAG, "-------------downloadAvatar");
		if (cancelable != null) {
			cancelable.cancel();
			cancelable = null;
		}

		Log.i(TAG,ServerConfig.getAvatarMiddleUrl(contactsId));

		cancelable = XImageLoader.loadAvatarFile(contactsId, new Callback.CacheCallback<File>() {

			@Override
			public void onSuccess(File file) {
				Log.i(TAG, "-------------onSuccess--file = " + file.getAbsolutePath());
				try {
					x.image().clearMemCache();
					avatarView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
					// Only a download started by updateAvatar closes the progress dialog; the
					// first download from initView has the flag false.
					if (isUpdateAvatar) {
						isUpdateAvatar = false;
						TaskDialog.getInstance(activity).success();
					}
					app.sendBroadcastMsg("bcRefreshAvatar");
				} catch (Exception e) {

				}
			}

			@Override
			public void onError(Throwable throwable, boolean b) {
				Log.i(TAG, "-------------onError = " + throwable.getMessage());
				Log.i(TAG, "-------------isUpdateAvatar ? " + isUpdateAvatar);
				if (isUpdateAvatar) {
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

			@Override
			public boolean onCache(File file) {
				Log.i(TAG, "-------------onCache drawable = " + file);
				return false;
			}


		});
	}

	/**
	 * The outer switch is on resultCode. RESULT_OK covers the three avatar steps, chosen by
	 * request code; the other cases are result codes returned by the edit screens, equal to their
	 * sceneId. Each edit case updates the model and the row and pushes without a database save,
	 * leaving the save to onDestroy.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "--------------------resultCode = " + resultCode);
		switch (resultCode) {
			case Activity.RESULT_OK: {
				switch (requestCode) {
					// Album pick: the content URI is turned into a file path through the
					// MediaStore DATA column. A null intent, missing column, empty path or file
					// that does not decode each shows the create error tip.
					case 1001:// only when resultCode=Activity.RESULT_OK
						Log.i("onActivityResult", "data=" + data);

						try {
							if (data == null) {
								TaskDialog.getInstance(activity).startGapTips(R.string.avatar_create_error);
							} else {
								Uri uri = data.getData();
								Log.d(TAG, "A");
								Log.d(TAG, uri.toString());
								Log.d(TAG, "B");
								Log.d(TAG, ReplaceImageByCrop.getAvatarUri(activity, contactsId).toString());

								Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
								String newFilePath;
								try {
									cursor.moveToFirst();
									int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
									// A missing DATA column gives an empty path, which the empty
									// check below turns into the error tip.
									newFilePath = (index >= 0) ? cursor.getString(index) : "";
								} finally {
									if (cursor != null) {
										cursor.close();
									}
								}

								Log.d(TAG, "C");
								Log.d(TAG, newFilePath);
								if (StringUtil.isEmpty(newFilePath)) {
									TaskDialog.getInstance(activity).startGapTips(R.string.avatar_create_error);
								} else {
									headBitmap = BitmapFactory.decodeFile(newFilePath);
									if (headBitmap == null) {
										TaskDialog.getInstance(activity).startGapTips(R.string.avatar_create_error);
									} else {
										headPath = newFilePath;
										updateAvatar();
									}
								}
							}
						} catch (Exception e) {
							TaskDialog.getInstance(activity).startGapTips(R.string.avatar_create_error);
						}
						break;

					case 1002:// only when resultCode=Activity.RESULT_OK
						Log.i("onActivityResult", "in_uri=" + ReplaceImageByCrop.in_uri);
						// Camera capture: updateUserPhoto looks for the image in the app's
						// pictures directory under the last segment of ReplaceImageByCrop.in_uri.
						updateUserPhoto(ReplaceImageByCrop.in_uri);
						break;

					// Crop result: the file at ReplaceImageByCrop.out_uri must decode as a bitmap
					// before it is uploaded.
					case 1003:// only when resultCode=Activity.RESULT_OK
						Log.i("onActivityResult", "out_uri=" + ReplaceImageByCrop.out_uri);
						try {
							Log.i(TAG,"onActivityResult. cache="+getCacheDir().toString());
							// Progress shows before the checks; on failure, an error tip replaces
							// it.
							TaskDialog.getInstance(activity).startProgress(R.string.avatar_updating);
							String newFilePath = ReplaceImageByCrop.out_uri.getPath();
							if (StringUtil.isEmpty(newFilePath)) {
								TaskDialog.getInstance(activity).startGapTips(R.string.avatar_create_error);
							} else {
								String dataPath = (data != null && data.getData() != null) ? data.getData().getPath() : null;
								if(null == dataPath)
									Log.i(TAG,"dataPath is null");
								else
									Log.i(TAG,"dataPath : "+dataPath);
								headBitmap = BitmapFactory.decodeFile(dataPath);
								headBitmap = BitmapFactory.decodeFile(newFilePath);
								if (headBitmap == null) {
									TaskDialog.getInstance(activity).startGapTips(R.string.avatar_create_error);
								} else {
									headPath = newFilePath;
									updateAvatar();
								}
							}
						} catch (Exception e) {
							TaskDialog.getInstance(activity).startGapTips(R.string.avatar_create_error);
						}
						break;

				}
				break;
			}

			/*------------------------- Here are onActivityResult for CHOSE RELATION and MODIFY USER INFO----------------*/
			case 117:
				if (data != null) {
					// -1 means the rel extra was missing, so nothing changes.
					int relation = data.getIntExtra("rel", -1);
					if (relation != -1) {
						isModifyContacts = true;
						mContactsModel.setRelation(relation);
						setRelationView();
						updateContactsInfo(false, false);
					}
				}
				break;
			case 119:
				Log.i(TAG, "--------------------MODIFY_FAMILYPHONE_SCENE");
				if (data != null) {
					String sphone = data.getStringExtra("familyPhone");
						// A family phone that ModelUtil.isPhoneNumberExist finds in the contacts
						// list is refused with a toast; the return leaves the model unchanged.
						if (ModelUtil.isPhoneNumberExist(app.getContactsList(), sphone, 0)) {
							MyToast.showLongToast(activity, R.string.thisPhoneIsExist, null);
							return;
						} else {
							isModifyContacts = true;
							mContactsModel.settSPhone(sphone);
							setFamilyPhoneView();
							updateContactsInfo(false, false);
						}
				}
				break;
			case 106:
				if (data != null) {
					String sphone = data.getStringExtra("sphone");
					if (!StringUtil.isEmpty(sphone)) {
						isModifyInfo = true;
						isModifyContacts = true;
						// A phone edit changes both the user model and the contact, so both flags
						// are set; only the contact update is pushed now, and the user update
						// waits for onDestroy.
						app.getUserModel().phone = (sphone);
						mContactsModel.settPhone(sphone);
						setPhoneView();
						updateContactsInfo(false, false);
					}
				}
				break;
			case 105:
				Log.i(TAG, "--------------------MODIFY_NICKNAME_SCENE");
				if (data != null) {
					String newNickname = data.getStringExtra("nickname");
					if (!StringUtil.isEmpty(newNickname)) {
						isModifyInfo = true;
						modifyNickname(newNickname);
						// Pushed now without a database save; because isModifyInfo is set,
						// onDestroy pushes again with a save.
						updateUserInfo(false);
					}
				}
				break;
			case 125:
				Log.i(TAG, "--------------------MODIFY_WATCHREMARK_SCENE");
				if (data != null) {
					String newRemark = data.getStringExtra("remark");
					if (!StringUtil.isEmpty(newRemark)) {
						isModifyContacts = true;
						mContactsModel.settRemarkName(newRemark);
						setRemarkView();
						updateContactsInfo(false, false);
					}
				}
				break;



		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Saved state takes priority over the intent extra, so an edited model survives
		// recreation. Without a model, the screen toasts and finishes before any view setup.
		// x.view().inject must run before the injected fields or Event handlers are used.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts_user);
		x.view().inject(this);
		mToolbar = (Toolbar) findViewById(R.id.titleLayout1);
		this.setSupportActionBar(mToolbar);
		Intent intent = getIntent();
		mContactsModel = intent.getParcelableExtra("contactsModel");

		// 恢复异常销毁的Activity的状态
		if(savedInstanceState != null){
			mContactsModel = savedInstanceState.getParcelable("contactsModel");
		}

		if(mContactsModel == null){
			MyToast.showLongToast(activity, R.string.get_contacts_info_fail, null);
			finish();
			return;
		}

		// sceneId, userId, deviceId and contactsId must be set before initView, which compares
		// contactsId with userId and the device admin id.
		sceneId = 118;
		userId = app.getUserModel().userId;
		deviceId =app.getDeviceModel().deviceId;
		contactsId = mContactsModel.getContactsId();


		View iv_gap = findViewById(R.id.iv_gap);
		scrollView.setTopView(iv_gap);
		// Loaded before findView and initView, because setRelationView falls back to this array.
		relationName = this.getResources().getStringArray(R.array.relation_name);

		findView();
		initView();
		Log.i("","--------------id = "+mContactsModel.getId());
	}

	@Override
	protected void onDestroy() {
		// Recycles the avatar bitmap and cancels the download, then pushes any pending contact and
		// user changes again, this time with a database save.
		super.onDestroy();
		if (headBitmap != null && !headBitmap.isRecycled()) {
			headBitmap.recycle();
			headBitmap = null;
		}

		if (cancelable != null) {
			cancelable.cancel();
			cancelable = null;
		}

		if (isModifyContacts) {
			updateContactsInfo(true, true);
		}

		if (isModifyInfo) {
			updateUserInfo(true);
		}
	}


	@Override
	public void finish() {
		// Every finish, including those from dialog callbacks, plays the push_right_out exit
		// animation.
		super.finish();
		overridePendingTransition(0,R.anim.push_right_out);
	}

	/**
	 * activity跳转时保存状态
	 * @param outState
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the possibly edited model under the key that onCreate restores from.
		outState.putParcelable("contactsModel", mContactsModel);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// For request 1002, the camera starts with a temp avatar URI once the first two requested
		// permissions are granted.
		switch (requestCode) {
			case 1002:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
					ReplaceImageByCrop.CallCamera.startForResult(activity, ReplaceImageByCrop.getAvatarUri(activity, "temp"));
				}
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void updateAvatar() {
		// Uploads headPath as the avatar of contactsId. On success, it sets isUpdateAvatar and
		// downloads again, so downloadAvatar's callbacks close the dialog; on failure, it shows
		// the update fail tip directly.
		XHttpApi.uploadAvatar(contactsId, headPath, new FileRequestCallback() {
			@Override
			public void onSuccess(String result) {
				Log.i(TAG, "------suc = " + result);
				isUpdateAvatar = true;
				downloadAvatar();
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				Log.i(TAG, "------error = " + ex.getMessage());
				if (ex instanceof HttpException) {
					HttpException httpEx = (HttpException) ex;
					httpEx.getCode();
					httpEx.getMessage();
					httpEx.getResult();
				}
				TaskDialog.getInstance(activity).successGapTips(R.string.avatar_update_fail);
			}
		});
	}

	private void updateContactsInfo(boolean saveDbFlag, boolean isSyncFlag) {
		// Pushes an update action with the current model; saveDbFlag decides whether pushService
		// also stores it.
		pushService.updateContacts("update", mContactsModel, saveDbFlag);
	}

	private void updateUserInfo(boolean saveDbFlag) {
		// Pushes the whole app user model; saveDbFlag decides whether pushService also stores it.
		pushService.updateUserInfo(app.getUserModel(), saveDbFlag);
	}

	private void updateUserPhoto(Uri uri) {
		Log.d(TAG, "A");
		Log.d(TAG, uri.toString());
		Log.d(TAG, "B");
		Log.d(TAG, ReplaceImageByCrop.getAvatarUri(activity, contactsId).toString());

		// use the uri's last segment as the filename
		String filename = uri.getLastPathSegment();
		Log.d(TAG, "C");

		File filesDir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		Log.d(TAG, "D");
		Log.d(TAG, filesDir.getAbsolutePath());
		File newFile = new File(filesDir.getAbsolutePath() + "/" + filename);
		Log.d(TAG, newFile.exists() ? "file exists" : "file does not exist");
		Log.d(TAG, "was saved in " + newFile.getAbsolutePath());

		String newFilePath = newFile.getAbsolutePath();
		Log.d(TAG, newFilePath);
		if (StringUtil.isEmpty(newFilePath)) {
			TaskDialog.getInstance(activity).startGapTips(R.string.avatar_create_error);
		} else {
			// Decoding confirms that an image exists at the built path; if it does not, the error
			// tip is shown and nothing is uploaded.
			headBitmap = BitmapFactory.decodeFile(newFilePath);
			if (headBitmap == null) {
				Log.e(TAG, getString(R.string.avatar_create_error));
				TaskDialog.getInstance(activity).startGapTips(R.string.avatar_create_error);
			} else {
				headPath = newFilePath;
				updateAvatar();
			}
		}
	}

}
