/*
 * Runs the screen for adding a contact number to the device whose id comes from the app's device
 * model. The screen takes a remark name, a required phone, an optional second phone, a relation
 * avatar, an importance switch and an optional custom photo. Text watchers keep the confirm button
 * in step with the input and copy the field values into fields that submitPhoneInfo later sends.
 * Results from the contact picker, the relation screen and the photo pick-and-crop steps all come
 * back through onActivityResult and fill the form. Submitting checks the local contact list, sends
 * an add request through PushApi and stores the returned contact locally, then may upload and
 * re-download the avatar before a success tip closes the screen.
 */
package com.calvotor.watch;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.calvotor.dialog.ChoosePhoneDialog;
import com.calvotor.dialog.MyDialogCallback;
import com.calvotor.dialog.TakePhotoDialog;
import com.calvotor.dialog.TaskDialog;
import com.calvotor.minapush.PushApi;
import com.calvotor.minapush.PushInterface;
import com.calvotor.model.ContactsModel;
import com.calvotor.model.ModelUtil;
import com.calvotor.net.util.FileRequestCallback;
import com.calvotor.net.util.XHttpApi;
import com.calvotor.net.util.XImageLoader;
import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;
import com.calvotor.util.Constant;
import com.calvotor.util.InputMethodUtil;
import com.calvotor.util.MyResUtil;
import com.calvotor.util.MyTelephonyManager;
import com.calvotor.util.MyToast;
import com.calvotor.util.ReplaceImageByCrop;
import com.calvotor.util.StringUtil;
import com.calvotor.widget.CircleImageView;
import com.calvotor.widget.MyReboundScrollView;
import com.calvotor.widget.ShSwitchView;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Handles clicks for the five row buttons itself, telling them apart by the Integer tag set in
 * setupView rather than by view id, because every row reuses the same child ids.
 */
public class AddPhoneActivity extends SwipeBackAppCompatActivity implements View.OnClickListener{
	private static final String TAG = AddPhoneActivity.class.getSimpleName();
	/**
	 * Used both as the request code and as the sceneId extra for the relation screen;
	 * onActivityResult matches it against the result code, not the request code.
	 */
	private static final int CHOSE_RELATION = 117;
	private static final int CONTACTS_CODE = 104;

	private Toolbar mToolbar;

	@ViewInject(R.id.title_text)
	private TextView titleView;

	@ViewInject(R.id.scrollView)
	private MyReboundScrollView scrollView;
	@ViewInject(R.id.avatar_img)
	private CircleImageView avatarView;
	private TextView relationText;
	private EditText remarkNameEt;
	private EditText phoneEt;
	private EditText familyPhoneEt;
	private View deleteRemarkName;
	private View deletePhone;
	private View deleteFamilyPhone;
	private View chosePhoneBtn;
	private View choseFamilyPhoneBtn;

	@ViewInject(R.id.btn_confirm)
	private Button confirmBtn;

	private ShSwitchView importantSwitch;

	private String[] relationName;
	/**
	 * Snapshots of the three inputs, refreshed by judgeConfirmEnable on text changes;
	 * submitPhoneInfo reads these rather than the EditTexts.
	 */
	private String remarkName;
	private String phone;
	private String familyPhone;
	private String deviceId;
	private String contactsId;
	private String avatarId;

	private int relation;
	/**
	 * 1 when the important switch is on, else 0; it starts at 0, so an untouched switch submits as
	 * not important.
	 */
	private int isImportant;
	private ContactsModel mContactsModel;

	/**
	 * Which field a picked contact number fills: 0 the phone field, 1 the family phone field; set
	 * in onClick before the picker opens and read by setPhoneToEdit.
	 */
	private int chosePhone = 0;

	private TakePhotoDialog mTakePhotoDialog;
	/**
	 * Path of the cropped avatar file, set only after it decodes to a bitmap; while it is empty,
	 * submitting skips the avatar upload.
	 */
	private String headPath;
	private Bitmap headBitmap;

	private ChoosePhoneDialog mChoosePhoneDialog;

	/**
	 * Pending avatar download; downloadAvatar cancels it before starting another.
	 */
	private Callback.Cancelable cancelable;

	EditText spareEditText;

	@Override
	public void finish() {
		super.finish();
		// Applied on every finish, including the one after the success tip, so the screen leaves
		// with the slide-right animation.
		overridePendingTransition( 0, R.anim.push_right_out );
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Branches on the result code first: -1 is Activity.RESULT_OK and covers the picker and
		// photo results, while CHOSE_RELATION is a custom result code from the relation screen.
		switch (resultCode) {
			case -1:
				switch (requestCode) {
					case CONTACTS_CODE:
						if (resultCode == RESULT_OK && intent != null) {
							ContentResolver contentResolver = getContentResolver();
							Uri uri = intent.getData();
							// managedQuery ties the cursor to this activity's lifecycle, so it is
							// not closed here.
							Cursor cursor = managedQuery(uri, null, null, null, null);
							if (cursor != null) {
								List<String> phones = MyTelephonyManager.getContactPhone(contentResolver, cursor);
								// A null list is treated as missing contacts permission; an empty
								// list adds nothing and leaves the fields as they are.
								if (phones == null) {
									MyToast.showShortToast(activity, R.string.no_permission_contacts, null);
									return;
								}
								int size = phones.size();
								Log.i(TAG, "---------phoneNum size =" + size);
								// With two or more numbers the user picks one in a dialog, and any
								// earlier dialog is dismissed first so only one is open; a single
								// number goes straight into the field chosen by chosePhone.
								if (size >= 2) {
									if (mChoosePhoneDialog != null) {
										mChoosePhoneDialog.dismiss();
										mChoosePhoneDialog = null;
									}
									mChoosePhoneDialog = new ChoosePhoneDialog(activity, new MyDialogCallback() {
										@Override
										public void confirm(String data) {
											setPhoneToEdit(data);
										}
									});
									mChoosePhoneDialog.setPhone(phones);
									mChoosePhoneDialog.show();
								} else if (size == 1) {
									setPhoneToEdit(phones.get(0));
								}
							}
						}
						break;
					case 1003:
						// Reads the cropped image from the shared output URI; a decoded bitmap
						// becomes the preview and sets headPath, and the early return skips the
						// error tip below. A null bitmap or any exception falls through to that
						// tip.
						Log.i("onActivityResult", "out_uri=" + ReplaceImageByCrop.out_uri);
						try {
							String url = ReplaceImageByCrop.out_uri.getPath();
							headBitmap = BitmapFactory.decodeFile(url);
							if (headBitmap != null) {
								headPath = url;
								avatarView.setImageBitmap(headBitmap);
								return;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						TaskDialog.getInstance(activity).startGapTips(R.string.avatar_create_error);
						break;
					case 1002:
						Log.i("onActivityResult", "in_uri=" + ReplaceImageByCrop.in_uri);
						// Crops the image at the shared input URI to a 256 by 256 square, writing
						// to an avatar URI built from avatarId.
						ReplaceImageByCrop.startCrop(activity, ReplaceImageByCrop.in_uri,
								256, 256,
								ReplaceImageByCrop.getAvatarUri(activity, avatarId));
						break;
					case 1001:
						Log.i("onActivityResult", "data=" + intent);
						// Without an intent there is no image URI to crop, so only the error tip
						// is shown; otherwise the returned data URI is cropped to the same 256 by
						// 256 size.
						if (intent == null) {
							TaskDialog.getInstance(activity).startGapTips(R.string.avatar_create_error);
							return;
						}
						Uri uri = intent.getData();
						ReplaceImageByCrop.startCrop(activity, uri, 256,
								256,
								ReplaceImageByCrop.getAvatarUri(activity, avatarId));
						break;
				}
				break;
			case CHOSE_RELATION:
				// the relation screen reports its choice with its scene id as result code
				if (intent != null) {
					int rel = intent.getIntExtra("rel", -1);
					// -1 is the default when no rel extra came back; the view is redrawn only when
					// the relation actually changed.
					if (rel != -1 && rel != mContactsModel.getRelation()) {
						mContactsModel.setRelation(rel);
						setRelationView();
					}
				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.activity_add_phone );
		// Fills the @ViewInject fields and binds the @Event methods, so it must run after
		// setContentView and before titleView or scrollView are used.
		x.view().inject(this);
		mToolbar = (Toolbar) findViewById(R.id.titleLayout1);
		setSupportActionBar(mToolbar);
		titleView.setText(R.string.addPhone);
		// Read once here and sent with the add request in submitPhoneInfo.
		deviceId = app.getDeviceModel().deviceId;
		View topView = findViewById(R.id.iv_gap);
		scrollView.setTopView(topView);
		mContactsModel = new ContactsModel();
		relationName = getResources().getStringArray(R.array.relation_name);
		// The relation must be set before setupView, whose setRelationView call builds the avatar
		// image name from it.
		mContactsModel.setRelation(0);
		setupView();
	}

	private void setRelationView() {
		try {
			// Shows the relation as a 40dp square background image with no text; the drawable name
			// is built from the relation, so relation 3 looks up relation_head3.
			relationText.setText("");
			// At a screen density of 2.0, 40dp becomes 80 pixels.
			int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
					getResources().getDisplayMetrics()));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(px, px);
			relationText.setLayoutParams(params);
			int id = MyResUtil.getPicId(this, "relation_head" + mContactsModel.getRelation());
			relationText.setBackgroundResource(id);
		} catch (Exception e) {
			// Any exception falls back to the relation_head0 image.
			e.printStackTrace();
			int id = MyResUtil.getPicId(this, "relation_head" + 0);
			relationText.setBackgroundResource(id);
		}
	}

	private void setupView() {
		// Starts disabled; the text watchers enable it once the remark and phone are valid.
		confirmBtn.setEnabled(false);
		((TextView)findViewById(R.id.relationName).findViewById(R.id.item_name)).setText( R.string.watchAvatar );
		// Each row is an included layout that reuses the same child ids, so every lookup goes
		// through the row's own view first.
		relationText = findViewById(R.id.relationName).findViewById(R.id.content);
		findViewById(R.id.remark).setBackgroundResource(R.drawable.lr_rectangle_frame_edit);
		findViewById(R.id.phone).setBackgroundResource(R.drawable.lr_rectangle_frame_edit);
		remarkNameEt = findViewById(R.id.remark).findViewById(R.id.edittext);
		phoneEt = findViewById(R.id.phone).findViewById(R.id.edittext);
		familyPhoneEt = findViewById(R.id.familyPhone).findViewById(R.id.edittext);
		remarkNameEt.setHint(R.string.watchRemark);
		remarkNameEt.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		remarkNameEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Constant.REMARK_MAX)});
		phoneEt.setHint( R.string.mobilePhoneNumber );
		phoneEt.setInputType(InputType.TYPE_CLASS_PHONE);
		// LengthFilter caps both typed and pasted text, so judgeConfirmEnable never sees a phone
		// longer than PHONE_LENGTH_MAX.
		phoneEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Constant.PHONE_LENGTH_MAX)});
		phoneEt.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		familyPhoneEt.setHint( R.string.familyPhone );
		familyPhoneEt.setInputType(InputType.TYPE_CLASS_NUMBER);
		familyPhoneEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Constant.PHONE_LENGTH_MAX)});
		// GO on the last field lets the editor action listener below submit from the keyboard.
		familyPhoneEt.setImeOptions(EditorInfo.IME_ACTION_GO);
		deleteRemarkName = findViewById(R.id.remark).findViewById(R.id.delete_view);
		deletePhone = findViewById(R.id.phone).findViewById(R.id.delete_view);
		chosePhoneBtn = findViewById(R.id.phone).findViewById(R.id.ib_chose_local_phone);
		deleteFamilyPhone = findViewById(R.id.familyPhone).findViewById(R.id.delete_view);
		choseFamilyPhoneBtn = findViewById(R.id.familyPhone).findViewById(R.id.ib_chose_local_phone);
		// These tags are the indexes onClick switches on: 0 to 2 clear a field, while 3 and 4 open
		// the contact picker for the phone or the family phone.
		deleteRemarkName.setTag(0);
		deletePhone.setTag(1);
		deleteFamilyPhone.setTag(2);
		chosePhoneBtn.setTag(3);
		choseFamilyPhoneBtn.setTag(4);
		deleteRemarkName.setOnClickListener(this);
		deletePhone.setOnClickListener(this);
		deleteFamilyPhone.setOnClickListener(this);
		chosePhoneBtn.setOnClickListener(this);
		choseFamilyPhoneBtn.setOnClickListener(this);
		((TextView)findViewById(R.id.important).findViewById(R.id.textview)).setText( R.string.importantContacts );
		importantSwitch = findViewById(R.id.important).findViewById(R.id.switchview);
		// Draws the initial relation 0 image.
		setRelationView();
		remarkNameEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				String str = editable.toString();
				// Emptying the remark disables confirm at once without checking the other fields;
				// any non-empty text rechecks all of them.
				if (str.isEmpty()) {
					deleteRemarkName.setVisibility(View.INVISIBLE);
					confirmBtn.setEnabled(false);
				} else {
					deleteRemarkName.setVisibility(View.VISIBLE);
					judgeConfirmEnable();
				}
			}
		});
		phoneEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				String str = editable.toString();
				// Same rule as the remark: an empty phone disables confirm directly.
				if (str.isEmpty()) {
					deletePhone.setVisibility(View.INVISIBLE);
					confirmBtn.setEnabled(false);
				} else {
					deletePhone.setVisibility(View.VISIBLE);
					judgeConfirmEnable();
				}
			}
		});
		familyPhoneEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				String str = editable.toString();
				// The family phone is optional, so both branches just recheck, and only the clear
				// button's visibility depends on emptiness.
				if (str.isEmpty()) {
					deleteFamilyPhone.setVisibility(View.INVISIBLE);
					judgeConfirmEnable();
				} else {
					deleteFamilyPhone.setVisibility(View.VISIBLE);
					judgeConfirmEnable();
				}
			}
		});
		familyPhoneEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The soft keyboard reports GO with a null event, while a hardware Enter arrives
				// as a down and then an up event. Only a null event or the down event submits, and
				// only while confirm is enabled, so one press sends once; returning true consumes
				// both events either way.
				if (actionId == EditorInfo.IME_ACTION_GO ||
						(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					if (confirmBtn.isEnabled() && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
						submitPhoneInfo();
					}
					return true;
				}
				return false;
			}
		});
		importantSwitch.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
			@Override
			public void onSwitchStateChange(boolean on) {
				if (on) {
					isImportant = 1;
				} else {
					isImportant = 0;
				}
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
	public void onClick(View v) {
		// The tag is unboxed from an Integer; a missing or non-integer tag throws and the click is
		// ignored.
		int index = -1;
		try {
			index = (int)v.getTag();
		} catch (Exception e) {
			return;
		}
		if (index == -1) {
			return;
		}
		if (index == 0) {
			remarkNameEt.setText("");
		} else if (index == 1) {
			phoneEt.setText("");
		} else if (index == 2) {
			familyPhoneEt.setText("");
		} else if (index == 3) {
			// chosePhone is set before the picker opens so that the returned number lands in the
			// right field.
			chosePhone = 0;
			MyTelephonyManager.choseLocalPhone(activity);
		} else if (index == 4) {
			chosePhone = 1;
			MyTelephonyManager.choseLocalPhone(activity);
		}
	}

	private void judgeConfirmEnable() {
		remarkName = remarkNameEt.getText().toString();
		phone = "";
		phone = phoneEt.getText().toString();
		familyPhone = familyPhoneEt.getText().toString();
		// Confirm needs a non-empty remark and a phone whose length lies within PHONE_LENGTH_MIN
		// and PHONE_LENGTH_MAX inclusive; the family phone is read here but not checked.
		if (!StringUtil.isEmpty(remarkName) &&
				!StringUtil.isEmpty(phone) &&
				phone.length() >= Constant.PHONE_LENGTH_MIN && phone.length() <= Constant.PHONE_LENGTH_MAX) {
			confirmBtn.setEnabled(true);
		} else {
			confirmBtn.setEnabled(false);
		}
	}

	@Event( R.id.avatar_img )
	private void avatarOnClick(View v){
		// Hides the keyboard, then replaces any open photo dialog with a new one.
		InputMethodUtil.hideInputMethod( activity );
		if (mTakePhotoDialog != null) {
			mTakePhotoDialog.dismiss();
		}
		mTakePhotoDialog = new TakePhotoDialog(activity, new MyDialogCallback() {
			@Override
			public void takeAlbum() {
				ReplaceImageByCrop.CallAlbum.startForResult(activity);
			}

			@Override
			public void takePhoto() {
				// The camera writes to an avatar URI built from the name temp.
				ReplaceImageByCrop.CallCamera.startForResult(activity, ReplaceImageByCrop.getAvatarUri(activity, "temp"));
			}
		});
		mTakePhotoDialog.setTitle(R.string.chose_avatar);
		mTakePhotoDialog.show();
	}

	@Event( R.id.tv_back )
	private void tvbackOnClick(View v){
		finish();
	}

	@Event( R.id.btn_confirm )
	private void confirmOnClick(View v){
		submitPhoneInfo();
	}

	@Event( R.id.relationName )
	private void relationOnClick(View v) {
		Intent intent = new Intent(activity, ChoseRelationActivity.class);
		// The current relation goes along so the chooser can start from it; the choice comes back
		// with CHOSE_RELATION as its result code.
		intent.putExtra("sceneId", CHOSE_RELATION);
		intent.putExtra("rel", mContactsModel.getRelation());
		startActivityForResult(intent, CHOSE_RELATION);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}

	private void setPhoneToEdit(String number) {
		// The number goes to the field chosen by chosePhone, which then gets focus with the cursor
		// at the end; any other chosePhone value does nothing.
		if (chosePhone == 0) {
			if (phoneEt != null) {
				phoneEt.setText(number);
				phoneEt.requestFocus();
				phoneEt.setSelection(phoneEt.getText().length());
			}
		} else if (chosePhone == 1) {
			if (familyPhoneEt != null) {
				familyPhoneEt.setText(number);
				familyPhoneEt.requestFocus();
				familyPhoneEt.setSelection(familyPhoneEt.getText().length());
			}
		}
	}

	private void addPhoneSuc() {
		// The screen closes only when the success tip is dismissed, through the callback's finish
		// call.
		TaskDialog.getInstance(activity).successGapTips(R.string.add_phone_suc, new TaskDialog.TaskDialogCallback() {
			@Override
			public void dismiss() {
				finish();
			}
		});
	}

	private void downloadAvatar() {
		if (cancelable != null) {
			cancelable.cancel();
			cancelable = null;
		}
		cancelable = XImageLoader.loadAvatarFile(contactsId, new Callback.CacheCallback<File>() {
			@Override
			public void onError(Throwable throwable, boolean b) {
				Log.i(TAG, "-------------onError = " + throwable.getMessage());
			}

			@Override
			public void onCancelled(Callback.CancelledException e) {
			}

			// Called after the request ends, whether it succeeded or failed, so the success tip
			// shows even if the download fails.
			@Override
			public void onFinished() {
				Log.i(TAG, "-------------onFinished");
				addPhoneSuc();
			}

			@Override
			public boolean onCache(File file) {
				Log.i(TAG, "-------------onCache drawable = " + file);
				return false;
			}

			@Override
			public void onSuccess(File file) {
				Log.i(TAG, "-------------onSuccess--file = " + file.getAbsolutePath());
			}
		});
	}

	private void updateAvatar(String contactsId) {
		// Uploads the cropped file at headPath for the new contact id. Success goes on to the
		// download, and an error still ends with the success tip because the contact itself was
		// already added.
		XHttpApi.uploadAvatar(contactsId, headPath, new FileRequestCallback() {
			@Override
			public void onSuccess(String result) {
				Log.i(TAG, "------suc = " + result);
				downloadAvatar();
			}

			@Override
			public void onError(Throwable arg0, boolean arg1) {
				Log.i(TAG, "------error = " + arg0.getMessage());
				addPhoneSuc();
			}
		});
	}

	private void submitPhoneInfo() {
		// Checks run in order, and the first failure shows a toast and returns before the progress
		// dialog opens: a full list, full important slots when the switch is on, then a phone or
		// family phone already present.
		List<ContactsModel> list = app.getContactsList();
		if (ModelUtil.isContactsFull(list)) {
			MyToast.showLongToast(activity, R.string.contactsIsFull, null);
			return;
		}

		if (isImportant == 1) {
			if (ModelUtil.isImportContactsFull(list, mContactsModel.getContactsId())) {
				MyToast.showLongToast(activity, R.string.importantContactsIsFull, null);
				return;
			}
		}
		if (ModelUtil.isPhoneNumberExist(list, phone, 0)) {
			MyToast.showLongToast(activity, R.string.thisPhoneIsExist, null);
			return;
		}
		if (ModelUtil.isPhoneNumberExist(list, familyPhone, 0)) {
			MyToast.showLongToast(activity, R.string.thisPhoneIsExist, null);
			return;
		}
		TaskDialog.getInstance(activity).startProgress(R.string.add_phone_wait);
		try {
			// The model carries the relation chosen earlier plus the snapshots taken by
			// judgeConfirmEnable.
			mContactsModel.setDeviceId(deviceId);
			mContactsModel.setImportant(isImportant);
			mContactsModel.settPhone(phone);
			mContactsModel.settSPhone(familyPhone);
			mContactsModel.settRemarkName(remarkName);
			// Sends the add request for this device; the callbacks below run when the reply
			// arrives.
			PushApi.operateDeviceContacts(pushService.getPushManager(), "add", deviceId, null, mContactsModel,
					new PushInterface() {
				@Override
				public void pushSuc(String requestName, String requestId, int code, String result, String array) {
					Log.i(TAG, "--------------result = " + array);
					try {
						// The result is parsed as JSON and its id becomes the contact id;
						// optString gives an empty string when id is missing.
						JSONObject object = new JSONObject(result);
						contactsId = object.optString("id");
						Log.i(TAG, "--------contactsId = " + contactsId);
						mContactsModel.setContactsId(contactsId);

						// Saving to the database, adding to the app's list and broadcasting
						// bcGetDevContactsSuc run on a separate thread, so they may finish after
						// the steps below begin.
						new Thread(new Runnable() {
							public void run() {
								SWApplication.getMyDbUtils().saveEntity(mContactsModel);
								app.addContactsToList(mContactsModel);
								app.sendBroadcastMsg("bcGetDevContactsSuc");
							}
						}).start();

						// Without a cropped avatar the flow ends here with the success tip;
						// otherwise the upload and download run first.
						if (StringUtil.isEmpty(headPath)) {
							addPhoneSuc();
						} else {
							updateAvatar(contactsId);
						}
					} catch (Exception e) {
						// A failure while parsing the reply shows the add failure tip.
						e.printStackTrace();
						TaskDialog.getInstance(activity).successGapTips(R.string.add_phone_fail);
					}
				}

				@Override
				public void pushFail(String requestName, String requestId, int code, String result) {
					Log.i(TAG, "----------add phone error = "+result);
					// The server's own result text is shown as the tip.
					TaskDialog.getInstance(activity).successGapTips(result);
				}
			});
		} catch (Exception e) {
			// An exception while building or sending the request shows the generic failure tip.
			TaskDialog.getInstance(activity).successGapTips(R.string.add_phone_fail);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Recycles the preview bitmap decoded in onActivityResult once the activity is destroyed.
		if (headBitmap != null && !headBitmap.isRecycled()) {
			headBitmap.recycle();
			headBitmap = null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
