/*
 * Shows one incoming bind request, passed in through the intent as a message model, and lets the
 * user accept or refuse it. setupView fills the name, remark and avatar from the message's JSON
 * attr. Each button sends a push request carrying the message id, and a reply leads to
 * changeStatus, which writes the new status into the stored message, closes the progress dialog,
 * returns result code 6 and finishes. A failed push only shows its error text and keeps the screen
 * open. The contact limit is checked first: a full list blocks accepting and turns refusing into a
 * local "outmoded" mark with no request.
 */
package com.calvotor.watch;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.calvotor.dialog.TaskDialog;
import com.calvotor.minapush.PushApi;
import com.calvotor.minapush.PushInterface;
import com.calvotor.model.AllMessageModel;
import com.calvotor.model.ModelUtil;
import com.calvotor.net.util.XImageLoader;
import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;
import com.calvotor.util.MyToast;
import com.calvotor.util.SPUtil;
import com.calvotor.widget.CircleImageView;
import com.calvotor.widget.MyReboundScrollView;

import org.json.JSONObject;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class AddFriendsActivity extends SwipeBackAppCompatActivity {

	private static final String TAG = AddFriendsActivity.class.getSimpleName();

	private Toolbar mToolbar;

	@ViewInject(R.id.title_text)
	private TextView titleView;

	@ViewInject(R.id.layout_one)
	private View unbindBtn;
	@ViewInject(R.id.layout_two)
	private View callUpBtn;
	@ViewInject(R.id.layout_three)
	private View sendVoiceBtn;
	@ViewInject(R.id.ib_change_manager)
	private View changeManagerBtn;

	@ViewInject(R.id.remark)
	private TextView remarkText;
	@ViewInject(R.id.avatar_img)
	private CircleImageView avatarView;
	@ViewInject(R.id.nickname)
	private TextView nicknameText;
	@ViewInject(R.id.device_type)
	private ImageView typeView;

	@ViewInject(R.id.layout_three_btn)
	private View threeBtnLayout;

	@ViewInject(R.id.scrollView)
	private MyReboundScrollView scrollView;

	private AllMessageModel mAllMessageModel;
	private String deviceId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_add_friends);

		x.view().inject(this);// 注入view和事件

		mToolbar = (Toolbar) findViewById(R.id.titleLayout1);
		setSupportActionBar(mToolbar);

		// The model must be present under this key, because setupView and both buttons dereference
		// it without a null check.
		mAllMessageModel = getIntent().getParcelableExtra("allMessageModel");
		deviceId = app.getDeviceModel().deviceId;

		titleView.setText(R.string.newFriend);
		View gapView = findViewById(R.id.iv_gap);
		scrollView.setTopView(gapView);

		setupView();

	}

	@Event(R.id.tv_back)
	private void tvbackOnClick(View view) {
		finish();
	}

	@Event(R.id.refuse_btn)
	private void refuseOnClick(View view) {

		// With a full contact list no request is sent at all; the message is marked outmoded
		// locally and the screen closes as on success.
		if (ModelUtil.isContactsFull(app.getContactsList())) {
			changeStatus("outmoded");

		} else {

			// The progress dialog opened here is ended by whichever callback arrives, either
			// through changeStatus or the error tip.
			TaskDialog.getInstance(activity).startProgress(getString(R.string.deal_ing));
			PushApi.dealBindDeviceRequest(pushService.getPushManager(), "refuse", mAllMessageModel.getMessageId(), new PushInterface() {

				@Override
				public void pushFail(String cmd, String serial, int errcode, String msg) {
					Log.i(TAG, "-------errorMsg = " + msg);
					TaskDialog.getInstance(activity).successGapTips(msg);
				}

				// Every reply code except 104 is stored as refused, not only 103.
				@Override
				public void pushSuc(String cmd, String serial, int code, String msg, String result) {
					Log.i(TAG, "-------result = " + result);
					// For a refusal, code 103 is handled like success and 104 as outmoded.
					changeStatus(code == 104 ? "outmoded" : "refused");
				}
			});
		}
	}

	@Event(R.id.agree_btn)
	private void agreeOnClick(View view) {

		// Unlike refusing, accepting with a full list does nothing but show a long toast, so the
		// message keeps its current status.
		if (ModelUtil.isContactsFull(app.getContactsList())) {
			MyToast.showLongToast(activity, R.string.contactsIsFull_noagree, null);
			return;
		}

		TaskDialog.getInstance(activity).startProgress(getString(R.string.deal_ing));
		PushApi.dealBindDeviceRequest(pushService.getPushManager(), "accept", mAllMessageModel.getMessageId(), new PushInterface() {

			@Override
			public void pushFail(String cmd, String serial, int errcode, String msg) {
				Log.i(TAG, "-------errorMsg = " + msg);
				TaskDialog.getInstance(activity).successGapTips(msg);
			}

			// Every reply code except 104 is stored as accepted.
			@Override
			public void pushSuc(String cmd, String serial, int code, String msg, String result) {
				Log.i(TAG, "-------result = " + result);
				// For an acceptance, code 102 is handled like success and 104 as outmoded.
				changeStatus(code == 104 ? "outmoded" : "accepted");
			}
		});
	}

	/**
	 * Rewrites the message's attr JSON with the new status and saves it into the attr column of
	 * the stored message, matched by its message id, so the list of messages sees the change.
	 */
	private void changeStatus(String status) {
		try {
			JSONObject jsonObj = mAllMessageModel.getJsonObjectWithAttr();
			jsonObj.put("status", status);
			String attrStr = jsonObj.toString();
			SWApplication.getMyDbUtils().updateAllMessageWithKey(mAllMessageModel.getMessageId(), "attr", attrStr);

			// == compares references, and it matches here because the callers pass string
			// literals, which Java interns; so only the accept path reloads the contacts of the
			// user's focused device.
			if ("accepted" == status) {
				pushService.getDeviceContacts(SPUtil.getFocusDev(activity, app.getUserModel().userId), true, null);
			}

			TaskDialog.getInstance(activity).success();

			// Result code 6 with an empty Intent is returned for every completed status change,
			// including outmoded and refused.
			setResult(6, new Intent());
			finish();

		} catch (Exception e) {
			e.printStackTrace();
			TaskDialog.getInstance(activity).success();
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, R.anim.push_right_out);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The model is stored under the same key as the intent extra before super saves the rest
		// of the state.
		outState.putParcelable("allMessageModel", mAllMessageModel);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void setupView() {

		try {
			// optString does not throw on missing keys, so the catch only guards building the JSON
			// object; if that fails, the views stay unfilled.
			JSONObject jsonObj = mAllMessageModel.getJsonObjectWithAttr();

			String nickname = jsonObj.optString("name");
			nicknameText.setText(nickname);

			remarkText.setText(mAllMessageModel.getContent());

			String uuid = jsonObj.optString("uuid");
			jsonObj.optString("status");

			// The avatar is looked up by the request sender's uuid from the attr, not by the
			// device id.
			XImageLoader.displayUserAvatar(avatarView, uuid);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
