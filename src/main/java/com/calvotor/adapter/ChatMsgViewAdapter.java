/*
 * Binds a list of chat messages of type text, audio or image into rows of one layout, where each
 * row has a left half for messages received from others and a right half for messages sent by
 * userId. getView first resets both halves and then fills in only the half and the content block
 * that match the message. Audio is fetched into the cache directory on demand and played through
 * VoiceUtil, which reports back on mHandler. msgVoiceId records which message is playing, so the
 * next rebind can animate its horn icon. Long clicks open a delete dialog, which deletes on the
 * server through PushApi before deleting locally, and failed sends open a resend dialog that calls
 * back into ChatActivity.
 */
package com.calvotor.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvotor.dialog.MyDialogCallback;
import com.calvotor.dialog.TaskDialog;
import com.calvotor.dialog.TwoBtnDialog;
import com.calvotor.minapush.PushApi;
import com.calvotor.minapush.PushInterface;
import com.calvotor.model.AllMessageModel;
import com.calvotor.model.ContactsModel;
import com.calvotor.model.ModelUtil;
import com.calvotor.net.util.XHttpApi;
import com.calvotor.net.util.XImageLoader;
import com.calvotor.util.Constant;
import com.calvotor.util.FileUtil;
import com.calvotor.util.MyImageUtil;
import com.calvotor.util.MyTimeUtils;
import com.calvotor.util.MyToast;
import com.calvotor.util.StringUtil;
import com.calvotor.util.VoiceUtil;
import com.calvotor.watch.ChatActivity;
import com.calvotor.watch.ContactsDeviceActivity;
import com.calvotor.watch.ContactsPhoneActivity;
import com.calvotor.watch.ContactsUserActivity;
import com.calvotor.watch.DeviceInfoActivity;
import com.calvotor.watch.R;
import com.calvotor.watch.SWApplication;
import com.calvotor.watch.ShowListImageActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.xutils.image.ImageOptions;
import org.xutils.sample.download.DownloadViewHolder;
import org.xutils.x;

/**
 * The context passed to the constructor is cast to ChatActivity, so the adapter only works inside
 * that activity. The activity receives the resend, conversation-update and image-viewer calls.
 */
public class ChatMsgViewAdapter extends BaseAdapter {

	private static final String TAG = ChatMsgViewAdapter.class.getSimpleName();
	/**
	 * The list backing the rows. setData swaps in the caller's list object and getData returns
	 * that same object, so changes made on either side are shown once notifyDataSetChanged runs.
	 */
	private List<AllMessageModel> messageModels = new ArrayList<AllMessageModel>();
	private LayoutInflater mInflater;
	private Context mContext;
	private SWApplication mSWApplication;
	/**
	 * Holds the database id of the audio message now playing, or -1 when none is playing. getView
	 * compares each row's id against it to choose the animated or the static horn icon.
	 */
	private int msgVoiceId = -1;
	/**
	 * When true, the rows are drawn without the sending spinner, the failure button and the unread
	 * dot, whatever the status saved in each message's attributes.
	 */
	private boolean mIsHisMessage = false;
	private ChatActivity mActivity;
	/**
	 * A row whose sendId differs from this id is drawn on the left as a received message; an equal
	 * sendId puts it on the right.
	 */
	private String userId;
	private boolean showRemark = false;

	/**
	 * Only one confirmation dialog is kept at a time; each show method dismisses the previous
	 * dialog before creating a new one.
	 */
	private TwoBtnDialog mTwoBtnDialog;

	/**
	 * Images get corners rounded with radius 10 and show a transparent placeholder both while
	 * loading and after a failure.
	 */
	private ImageOptions imageOptions = new ImageOptions.Builder()
			.setRadius(10)
			.setLoadingDrawableId(R.drawable.image_default_transparent)
			.setFailureDrawableId(R.drawable.image_default_transparent).build();

	public ChatMsgViewAdapter(SWApplication mSWApplication, Context context,
			String userId, boolean isHisMessage, boolean showRemark) {
		this.mSWApplication = mSWApplication;
		this.mContext = context;
		// Throws ClassCastException here if the context is not a ChatActivity.
		this.mActivity = (ChatActivity) context;
		this.userId = userId;
		this.mInflater = LayoutInflater.from(context);
		this.mIsHisMessage = isHisMessage;
		this.showRemark = showRemark;
	}

	public int getCount() {
		return messageModels.size();
	}

	public List<AllMessageModel> getData() {
		return messageModels;
	}

	public Object getItem(int position) {
		return messageModels.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Returns the same value as msgVoiceId, so callers can tell which audio message is playing.
	 */
	public int getMsgId(){
		return msgVoiceId;
	}
	
	public int getViewTypeCount (){
            return 2;
	}

	/**
	 * Does not refresh the list itself; the caller must call notifyDataSetChanged afterwards.
	 */
	public void setData(List<AllMessageModel> data) {
		this.messageModels = data;
	}

	public void setMsgVoiceId(int id) {
		this.msgVoiceId = id;
	}

	public void setShowRemark(boolean isShow) {
		this.showRemark = isShow;
	}
	
	/**
	 * Deletes at once with no confirmation dialog. An invalid position, or any failure inside the
	 * delete, is caught and only printed.
	 */
	public void deleteMessage(int position, String voicePath) {
		try {
			AllMessageModel model = messageModels.get(position);
			deleteMessage(model, position, voicePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A recycled row keeps its ViewHolder under a tag keyed by a resource id. getView therefore
	 * resets every child view before binding, because the row may have shown another message type
	 * or side before.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder hold = null;
		// A recycled view that has no holder under this key is not reused; a fresh row is inflated
		// instead.
		if (convertView == null
				|| convertView.getTag(R.drawable.ic_launcher) == null) {
			convertView = mInflater.inflate(R.layout.item_chat, parent, false);
			hold = buildHolder(convertView);
			convertView.setTag(R.drawable.ic_launcher, hold);
		} else {
			hold = (ViewHolder) convertView.getTag(R.drawable.ic_launcher);
		}

		final AllMessageModel mAllMessageModel = messageModels.get(position);
		final String sendId = mAllMessageModel.getSendId();
		final String localMsgId = mAllMessageModel.getLocalMsgId();
		
		// userId must be non-null, because equals is called on it.
		boolean isComMsg = !userId.equals(sendId);
		// chatMsgStatus: 0 sending, 1 sent, 2 failed
		int time = 0, chatMsgStatus = 1;
		boolean isAudioMsgRead = false;
		JSONObject jsonObject = mAllMessageModel.getJsonObjectWithAttr();
		// Reads the read flag, the audio length in seconds and the send status from the attribute
		// JSON. If reading fails, the defaults stay in place: unread, length 0 and status 1
		// (sent).
		try {
            isAudioMsgRead = jsonObject.optBoolean("isRead");
            time = jsonObject.optInt("length");
            chatMsgStatus = jsonObject.optInt("chatMsgStatus", 1);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Own messages always count as read, so the unread dot never shows on the right side.
		if (!isComMsg) {
			isAudioMsgRead = true;
		}
		// Clears both halves completely so that nothing from the row's previous binding stays
		// visible.
		hold.systemMsgText.setVisibility(View.GONE);
		hold.leftItem.setVisibility(View.GONE);
		hold.leftUsername.setText("");
		hold.leftTextContent.setText("");
		hold.leftTextContent.setVisibility(View.GONE);
		hold.leftVoiceLayout.setVisibility(View.GONE);
		hold.leftImageLayout.setVisibility(View.GONE);
		hold.leftSendFail.setVisibility(View.INVISIBLE);
		hold.leftLoading.setVisibility(View.INVISIBLE);
		hold.leftUnread.setVisibility(View.INVISIBLE);
		hold.rightItem.setVisibility(View.GONE);
		hold.rightUsername.setText("");
		hold.rightTextContent.setText("");
		hold.rightTextContent.setVisibility(View.GONE);
		hold.rightVoiceLayout.setVisibility(View.GONE);
		hold.rightImageLayout.setVisibility(View.GONE);
		hold.rightSendFail.setVisibility(View.INVISIBLE);
		hold.rightLoading.setVisibility(View.INVISIBLE);
		hold.rightUnread.setVisibility(View.INVISIBLE);
		// The time header is set for every row, whatever the content type.
		hold.timeText.setText(MyTimeUtils.getChatTime(mAllMessageModel.getTime(), mContext));
		String contentType = mAllMessageModel.getContentType();
		if ("text".equals(contentType)) {
			View item = isComMsg ? hold.leftItem : hold.rightItem;
			TextView textContent = isComMsg ? hold.leftTextContent : hold.rightTextContent;
			ImageButton sendFail = isComMsg ? hold.leftSendFail : hold.rightSendFail;
			ProgressBar sendLoading = isComMsg ? hold.leftLoading : hold.rightLoading;
			item.setVisibility(View.VISIBLE);
			textContent.setText(mAllMessageModel.getContent());
			textContent.setVisibility(View.VISIBLE);
			
			// Send status only matters for own messages outside history mode. Status 0 shows the
			// spinner, status 2 shows the failure button, and any other value shows neither.
			if (chatMsgStatus == 0
					&& !isComMsg && !mIsHisMessage) {
				sendLoading.setVisibility(View.VISIBLE);
			} else if (chatMsgStatus == 2 
					&& !isComMsg && !mIsHisMessage) {
				sendFail.setVisibility(View.VISIBLE);
				// The model is stored on the button itself, and the click handler reads it back
				// from the tag rather than from the enclosing variables.
				sendFail.setTag(R.drawable.head_default_yellow, mAllMessageModel);
				sendFail.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						AllMessageModel model = (AllMessageModel) v.getTag(R.drawable.head_default_yellow);
						if (model != null) {
							showResendDialog(model);
						}
					}
				});
			}
			// A null path means a later delete removes only the message and no local file.
			textContent.setOnLongClickListener(new MsgLongClickListener(mAllMessageModel, position, null));
		} else if ("audio"
				.equals(contentType)) {
			View item, gapItem;
			RelativeLayout audioLayout;
			TextView audioTime;
			ImageView audioHorn, audioUnread;
			ImageButton sendFail;
			ProgressBar sendLoading;
			if (isComMsg) {
				item = hold.leftItem;
				audioLayout = hold.leftVoiceLayout;
				audioHorn = hold.leftVoiceHorn;
				audioTime = hold.leftVoiceTime;
				gapItem = hold.leftVoiceGap;
				sendFail = hold.leftSendFail;
				sendLoading = hold.leftLoading;
				audioUnread = hold.leftUnread;
			} else {
				item = hold.rightItem;
				audioLayout = hold.rightVoiceLayout;
				audioHorn = hold.rightVoiceHorn;
				audioTime = hold.rightVoiceTime;
				gapItem = hold.rightVoiceGap;
				sendFail = hold.rightSendFail;
				sendLoading = hold.rightLoading;
				audioUnread = hold.rightUnread;
			}
			//下载audio 
			if (StringUtil.isEmpty(localMsgId)||localMsgId.contains("+")) {
				downloadVoiceAndPlay(mAllMessageModel, isAudioMsgRead, false);
			}
			item.setVisibility(View.VISIBLE);
			audioLayout.setVisibility(View.VISIBLE);
			
			// Caps the length used for the label and the bubble width at 20, so a 35-second clip
			// is shown as 20 and sized like one.
			time = time > 20 ? 20 : time;
			audioTime.setText(time+ mContext.getString(R.string.audio_time_unit));
			Log.i(TAG, "------s----length = " + time);
			// The bubble spacer grows with the length. For example, at density 2 and a length of 5
			// it is 2 × (40 + 30) = 140 px, and the cap of 20 limits it to 2 × 160 = 320 px.
			int gap = getVoiceGapWith(time);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(gap, RelativeLayout.LayoutParams.WRAP_CONTENT);
			gapItem.setLayoutParams(params);
			
			// The animation is started again on every bind of the playing row, because the
			// drawable is replaced each time. All other rows get the static last frame.
			if (msgVoiceId != -1
					&& msgVoiceId == mAllMessageModel.getId()) {
				if (isComMsg) {
					audioHorn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.voice_playing_left));
					((Animatable) audioHorn.getDrawable()).start();
				} else {
					audioHorn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.voice_playing_right));
					((Animatable) audioHorn.getDrawable()).start();
				}
			} else {
				if (isComMsg) {
					audioHorn.setImageDrawable(mContext.getResources()
							.getDrawable(R.drawable.chatto_voice_playing_l3));
				} else {
					audioHorn.setImageDrawable(mContext.getResources()
							.getDrawable(R.drawable.chatto_voice_playing_r3));
				}
			}
			// The unread dot is shown only for received audio that has not been played, and never
			// in history mode.
			if (!isAudioMsgRead && !mIsHisMessage) {
				audioUnread.setVisibility(View.VISIBLE);
			} else {
				audioUnread.setVisibility(View.INVISIBLE);
			}
			
			if (chatMsgStatus == 0
					&& !isComMsg && !mIsHisMessage) {
				sendLoading.setVisibility(View.VISIBLE);
			} else if (chatMsgStatus == 2 
					&& !isComMsg && !mIsHisMessage) {
				sendFail.setVisibility(View.VISIBLE);
				sendFail.setTag(R.drawable.head_default_yellow, mAllMessageModel);
				sendFail.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						AllMessageModel model = (AllMessageModel) v.getTag(R.drawable.head_default_yellow);
						if (model != null) {
							showResendDialog(model);
						}
					}
				});
			} else if (chatMsgStatus == 1 && isComMsg && !mIsHisMessage) {
				Log.i(TAG, "Audio Message send");
			}
			
			// Stores the model and the read flag on the bubble so the shared click handler can
			// work on this row's message.
			audioLayout.setTag(R.drawable.head_default_yellow, mAllMessageModel);
			audioLayout.setTag(R.drawable.head_default_user, isAudioMsgRead);
			audioLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AllMessageModel model = (AllMessageModel) v.getTag(R.drawable.head_default_yellow);
					Boolean isMsgRead = (Boolean) v.getTag(R.drawable.head_default_user);
					int msgId = model.getId();
					VoiceUtil.stopVoice();
					if (msgVoiceId == msgId) {
						msgVoiceId = -1;
						mHandler.sendEmptyMessage(Constant.REFRESH_MESSAGE_LIST);
					} else {
						downloadVoiceAndPlay(model, isMsgRead, true);
					}
				}
			});
			// The stored voicePath, or an empty string, is passed as the file to delete along with
			// the message.
			audioLayout.setOnLongClickListener(new MsgLongClickListener(mAllMessageModel, position, (String) mAllMessageModel.getValueInAttr("voicePath", "")));
		} else if ("image"
				.equals(contentType)) {
			View item, maskView;
			ImageView imageView;
			RelativeLayout imageLayout;
			TextView imageProgress;
			ImageButton sendFail;
			ProgressBar sendLoading;
			if (isComMsg) {
				item = hold.leftItem;
				imageLayout = hold.leftImageLayout;
				imageView = hold.leftImageContent;
				imageProgress = hold.leftImageProgress;
				maskView = hold.leftImageMask;
				sendFail = hold.leftSendFail;
				sendLoading = hold.leftLoading;
			} else {
				item = hold.rightItem;
				imageLayout = hold.rightImageLayout;
				imageView = hold.rightImageContent;
				imageProgress = hold.rightImageProgress;
				maskView = hold.rightImageMask;
				sendFail = hold.rightSendFail;
				sendLoading = hold.rightLoading;
			}

			item.setVisibility(View.VISIBLE);
			imageLayout.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.VISIBLE);
			imageProgress.setVisibility(View.VISIBLE);
			imageProgress.setText("");
			maskView.setVisibility(View.INVISIBLE);

            // Missing original dimensions fall back to 120 × 120 before scaling.
            int imageW = jsonObject.optInt("w", 120);
            int imageH = jsonObject.optInt("h", 120);
			String imagePath = jsonObject.optString("imagePath");
			
			String smallUrl = mAllMessageModel.getContent();
			String url = jsonObject.optString("src");
			
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
			
			// MyImageUtil scales the original size for the chat list using 180 as its bound.
			// Element 0 is the display width and element 1 the height, and both are written into
			// the image view's layout params.
			int changeWandH[] = MyImageUtil.generateChatListWH(mContext, imageW, imageH, 180);
			
			Log.i(TAG, "--------normal-----w = " + imageW + "-----h = " + imageH + "----change-----w = " + changeWandH[0] + "-----h = " + changeWandH[1]);
			Log.i(TAG, "----smallUrl = " + smallUrl + "---url = " + url);
			params.width = changeWandH[0];
			params.height = changeWandH[1];
			imageView.setLayoutParams(params);
			
			// A local image path, present for images sent from this device, is loaded in
			// preference to the thumbnail URL held in the message content. The callback drives the
			// percentage text and the mask overlay.
			if (!StringUtil.isEmpty(imagePath)) {
				x.image().bind(imageView, imagePath, imageOptions, new CustomBitmapLoadCallBack(imageProgress, maskView));
			} else {
				x.image().bind(imageView, smallUrl, imageOptions, new CustomBitmapLoadCallBack(imageProgress, maskView));
			}
			if (chatMsgStatus == 0
					&& !isComMsg && !mIsHisMessage) { //正在发送
				sendLoading.setVisibility(View.VISIBLE);
			} else if (chatMsgStatus == 2 
					&& !isComMsg && !mIsHisMessage) { //发送失败
				sendFail.setVisibility(View.VISIBLE);
				sendFail.setTag(R.drawable.head_default_yellow, mAllMessageModel);
				sendFail.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						AllMessageModel model = (AllMessageModel) v.getTag(R.drawable.head_default_yellow);
						if (model != null) {
							showResendDialog(model);
						}
					}
				});
			} else if (chatMsgStatus == 1 && isComMsg && !mIsHisMessage) {
				Log.i(TAG, "Image Message sent");
			}

			// Stores the model, the image view and the row position on the layout so the click
			// handler can read the view's on-screen size and location.
			imageLayout.setTag(R.drawable.head_default_yellow, mAllMessageModel);
			imageLayout.setTag(R.drawable.ic_launcher, imageView);
			imageLayout.setTag(R.drawable.head_default_user, position);
			imageLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AllMessageModel model = (AllMessageModel) v.getTag(R.drawable.head_default_yellow);
					int tag = (Integer) v.getTag(R.drawable.head_default_user);
					int msgId = model.getId();
					int[] coorXY = new int[2];
					JSONObject jsonObject = model.getJsonObjectWithAttr();
					int w = 0, h = 0;
					try {
						ImageView imageView = (ImageView) v.getTag(R.drawable.ic_launcher);
						imageView.getLocationOnScreen(coorXY);
						w = imageView.getWidth();
						h = imageView.getHeight();
					} catch (Exception e) {
					}
					Intent intent = new Intent(mContext, ShowListImageActivity.class); 
                    intent.putExtra("imagePath", "");
		            intent.putExtra("src", jsonObject.optString("src"));
                    intent.putExtra("imageSmallUrl", model.getContent());
		            intent.putExtra("id", msgId);
		            intent.putExtra("isComMsg", false);
		            intent.putExtra("imageX", coorXY[0]);
		            intent.putExtra("imageY", coorXY[1]);
		            intent.putExtra("w", w);
		            intent.putExtra("h", h);
		            intent.putExtra("position", tag);
		            ((ChatActivity) mContext).startActivityForResult(intent, 122);
					((ChatActivity) mContext).overridePendingTransition(0, 0);
				}
			});
			// Passes the local image path so that deleting the message also deletes the file.
			imageLayout.setOnLongClickListener(new MsgLongClickListener(mAllMessageModel, position, imagePath));
		}

		ImageView userHeadView;
		TextView userNameView;
		ImageView userHeadEffect;
		if (isComMsg) {
			userHeadView = hold.leftUserHead;
			userNameView = hold.leftUsername;
			userHeadEffect = hold.leftAvatarEffect;
		} else {
			userHeadView = hold.rightUserHead;
			userNameView = hold.rightUsername;
			userHeadEffect = hold.rightAvatarEffect;
			// The read time appears only on own messages. A value of 0 or less hides it; any other
			// value is formatted as yyyy-MM-dd HH:mm:ss in the device's default time zone.
			if (mAllMessageModel.getReadTime() <= 0) {
				hold.rightReadContent.setVisibility(View.INVISIBLE);
			} else {
				hold.rightReadContent.setVisibility(View.VISIBLE);
				long times = mAllMessageModel.getReadTime();
				Date date = new Date(times);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String dateString = sdf.format(date);
				hold.rightReadText.setText(dateString);
			}
		}
		
		// The avatar and its click target are bound on whichever side was chosen above, keyed by
		// the sender id.
		XImageLoader.displayUserAvatar(userHeadView, sendId);
		userHeadEffect.setTag(R.drawable.head_default_yellow, sendId);
		userHeadEffect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String sendId = (String) v.getTag(R.drawable.head_default_yellow);
					if (StringUtil.isEmpty(sendId)) {
						return;
					}
					if (sendId.equals(mSWApplication.getDeviceModel().deviceId)) {
						//本机
						Intent intent = new Intent(mContext, DeviceInfoActivity.class);
						intent.putExtra("sceneId", 120);
						((ChatActivity)mContext).startActivity(intent);
						((ChatActivity)mContext).overridePendingTransition(R.anim.push_left_in, 0);
					} else {
						Intent intent = new Intent();
						int contactsType = StringUtil.getContactsType(sendId);
						ContactsModel model = ModelUtil.getContactsModelWithId(mSWApplication.getContactsList(), sendId);
						Log.i(TAG, "-------------type = " + contactsType);
						if (contactsType == Constant.ContactsType.MOBILE.getCode()) {
							Log.i(TAG, "-------------type1 = " + contactsType);
							intent.setClass(mContext, ContactsPhoneActivity.class);
						} else if (contactsType == Constant.ContactsType.USER.getCode()) {
							intent.setClass(mContext, ContactsUserActivity.class);
						} else {
							intent.setClass(mContext, ContactsDeviceActivity.class);
						}
						intent.putExtra("sceneId", 120);
						intent.putExtra("contactsModel", model);
						((ChatActivity)mContext).startActivity(intent);
						((ChatActivity)mContext).overridePendingTransition(R.anim.push_left_in, 0);
					}
				} catch (Exception e) {
				}
			}
		});
		// The sender's remark name is looked up from the application only when remarks are
		// switched on; otherwise the name view is removed from the layout.
		if (showRemark) {
			userNameView.setVisibility(View.VISIBLE);
			userNameView.setText(mSWApplication.getRemarkWithContactsId(sendId));
		} else {
			userNameView.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Looks up every child view once per inflated row so that later binds skip the findViewById
	 * calls.
	 */
	private ViewHolder buildHolder(View view) {
		ViewHolder hold = new ViewHolder();
		hold.timeText = (TextView) view.findViewById(R.id.time_item);
		hold.systemMsgText = (TextView) view.findViewById(R.id.system_msg_item);
		hold.leftItem = view.findViewById(R.id.left_item);
		hold.leftUserHead = (ImageView) view.findViewById(R.id.left_userhead);
		hold.leftAvatarEffect = (ImageView) view.findViewById(R.id.left_avatar_effect);
		hold.leftUsername = (TextView) view.findViewById(R.id.left_username);
		hold.leftTextContent = (TextView) view
				.findViewById(R.id.left_text_content);
		hold.leftVoiceLayout = (RelativeLayout) view
				.findViewById(R.id.left_voice_layout);
		hold.leftVoiceHorn = (ImageView) view.findViewById(R.id.left_voice_horn);
		hold.leftVoiceTime = (TextView) view
				.findViewById(R.id.left_voice_time);
		hold.leftVoiceGap = view.findViewById(R.id.left_voice_gap);
		hold.leftImageLayout = (RelativeLayout) view
				.findViewById(R.id.left_image_layout);
		hold.leftImageContent = (ImageView) view
				.findViewById(R.id.left_image_content);
		hold.leftImageProgress = (TextView) view.findViewById(R.id.left_image_progress);
		hold.leftImageMask = view.findViewById(R.id.left_image_mask);
		hold.leftSendFail = (ImageButton) view.findViewById(R.id.left_sendFail);
		hold.leftLoading = (ProgressBar) view.findViewById(R.id.left_loading);
		hold.leftUnread = (ImageView) view.findViewById(R.id.left_unread);
		hold.rightItem = view.findViewById(R.id.right_item);
		hold.rightUserHead = (ImageView) view.findViewById(R.id.right_userhead);
		hold.rightAvatarEffect = (ImageView) view.findViewById(R.id.right_avatar_effect);
		hold.rightUsername = (TextView) view.findViewById(R.id.right_username);
		hold.rightTextContent = (TextView) view
				.findViewById(R.id.right_text_content);
		hold.rightVoiceLayout = (RelativeLayout) view
				.findViewById(R.id.right_voice_layout);
		hold.rightVoiceHorn = (ImageView) view
				.findViewById(R.id.right_voice_horn);
		hold.rightVoiceTime = (TextView) view
				.findViewById(R.id.right_voice_time);
		hold.rightVoiceGap = view.findViewById(R.id.right_voice_gap);
		hold.rightImageLayout = (RelativeLayout) view
				.findViewById(R.id.right_image_layout);
		hold.rightImageContent = (ImageView) view
				.findViewById(R.id.right_image_content);
		hold.rightImageProgress = (TextView) view.findViewById(R.id.right_image_progress);
		hold.rightImageMask = view.findViewById(R.id.right_image_mask);
		hold.rightSendFail = (ImageButton) view.findViewById(R.id.right_sendFail);
		hold.rightLoading = (ProgressBar) view.findViewById(R.id.right_loading);
		hold.rightUnread = (ImageView) view.findViewById(R.id.right_unread);
		hold.rightReadContent = view.findViewById(R.id.right_read_content);
		hold.rightReadText = (TextView) view.findViewById(R.id.right_read_text);
		
		return hold;
	}

	/**
	 * Caches the views of one row. Fields named left belong to received messages and fields named
	 * right to own messages; only the right side has the read-receipt views.
	 */
	private class ViewHolder {
		TextView timeText, systemMsgText;
		View leftItem;
		ImageView leftUserHead, leftAvatarEffect;
		TextView leftUsername;
		TextView leftTextContent;
		RelativeLayout leftVoiceLayout;
		ImageView leftVoiceHorn;
		TextView leftVoiceTime;
		View leftVoiceGap;
		RelativeLayout leftImageLayout;
		ImageView leftImageContent;
		TextView leftImageProgress;
		View leftImageMask;
		ImageButton leftSendFail;
		ProgressBar leftLoading;
		ImageView leftUnread;
		View rightItem;
		ImageView rightUserHead, rightAvatarEffect;
		TextView rightUsername;
		TextView rightTextContent;
		RelativeLayout rightVoiceLayout;
		ImageView rightVoiceHorn;
		TextView rightVoiceTime;
		View rightVoiceGap;
		RelativeLayout rightImageLayout;
		ImageView rightImageContent;
		TextView rightImageProgress;
		View rightImageMask;
		ImageButton rightSendFail;
		ProgressBar rightLoading;
		ImageView rightUnread;
		
		View rightReadContent;
		TextView rightReadText;
	}

	// 20010: refresh the list, 20011: voice playback finished
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The handler is created on the thread that builds the adapter. VoiceUtil and
			// deleteLocalMsg use it to bring list refreshes back onto that thread.
			switch (msg.what) {
			case Constant.REFRESH_MESSAGE_LIST:
				notifyDataSetChanged();
				break;
			case Constant.REFRESH_MESSAGE_PLAY_END:
				// Clears the playing id before the refresh, so every row rebinds with the static
				// horn.
				setMsgVoiceId(-1);
				notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Chooses an action from the stored voicePath and the URL in the content. With no path and a
	 * URL, it downloads into the cache. If the file at the path exists, it plays only when
	 * isNeedPlay is set. If the file at the path is missing, it downloads again to that same path.
	 * With no URL, it shows a failure toast when the user asked to play.
	 */
	private void downloadVoiceAndPlay(final AllMessageModel model,
			final boolean msgIsRead, boolean isNeedPlay) {
		String voicePath = (String) model.getValueInAttr("voicePath", "");
		String url = model.getContent();
		if (StringUtil.isEmpty(voicePath)) {
			if (StringUtil.isEmpty(url)) {
				if (isNeedPlay) {
					MyToast.showLongToast(mActivity, R.string.play_audio_fail, null);
				}
			} else {
				downLoadVoice(model, url, voicePath, isNeedPlay, msgIsRead);
			}
		} else {
			File file = new File(voicePath);
			if (file.exists()) {
				if (isNeedPlay) {
					playVoice(model, voicePath, msgIsRead);
				}
			} else {
				if (StringUtil.isEmpty(url)) {
					if (isNeedPlay) {
						MyToast.showLongToast(mActivity, R.string.play_audio_fail, null);
					}
				} else {
					downLoadVoice(model, url, voicePath, isNeedPlay, msgIsRead);
				}
			}
		}
	}
	
	/**
	 * When no path is stored, the target becomes the cache directory plus the last URL segment, so
	 * a URL ending in abc.amr is saved as cacheDir/abc.amr. The new path must then be written into
	 * the message attributes.
	 */
	private void downLoadVoice(final AllMessageModel model, String url, String voicePath, final boolean isNeedPlay, final boolean msgIsRead) {
		boolean needEdit = false;
		if (StringUtil.isEmpty(voicePath)) {
			needEdit = true;
			voicePath = mContext.getCacheDir() + "/" + StringUtil.getLastStringWithSplit("/", url);
		}
		final boolean voiceNeedEdit = needEdit;
		final String voicePa = voicePath;
		Log.v(TAG, "-----voicePath = " + voicePa + "---url = " + url);
		XHttpApi.downloadVoice(model.getId(), url, voicePa, new DownloadViewHolder(null, null) {
			
			@Override
			public void onSuccess(File daFile) {
				boolean must = false, flag = false;
				// Writes the path into the attributes. If playVoice already saved the attributes
				// while marking the message read, it returns true and the second database write is
				// skipped. For example, a new unread file that is played is saved by playVoice; a
				// new file that is not played is saved here.
				if (voiceNeedEdit) {
					model.updateAttrWithKey("voicePath", voicePa);
					must = true;
				}
				if (isNeedPlay) {
					flag = playVoice(model, voicePa, msgIsRead);
				}
				Log.i(TAG, "-----flag = " + flag + "---must = " + must);
				if (!flag && must) {
					SWApplication.getMyDbUtils().updateAllMessageWithAnyKey("id", model.getId(), "attr", model.getAttr());
				}
			}
			
			@Override
			public void onWaiting() {
				Toast.makeText(mActivity, "En attente", Toast.LENGTH_LONG);
				Log.d(TAG, "En attente");
			}
			
			@Override
			public void onStarted() {
				Toast.makeText(mActivity, "En cours de lecture", Toast.LENGTH_LONG);
				Log.d(TAG, "En cours de lecture");
			}
			
			@Override
			public void onLoading(long total, long current) {
				Toast.makeText(mActivity, "En cours de telechargement du message", Toast.LENGTH_LONG);
				Log.d(TAG, "En cours de telechargement du message");
			}
			
			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				// The failure toast is shown only when the download was started by a tap, not by
				// the prefetch in getView.
				Log.e(TAG, "----------error = " + ex.getCause());
				Log.e(TAG, String.valueOf(ex.getMessage()));
				if (isNeedPlay) {
					Toast.makeText(mActivity, R.string.play_audio_fail, Toast.LENGTH_LONG).show();
					Log.d(TAG, mContext.getString(R.string.play_audio_fail));
				}
			}
			
			@Override
			public void onCancelled(org.xutils.common.Callback.CancelledException cex) {
				Log.d(TAG, "Canceled");
			}
		});
	}

	/**
	 * Starts playback with mHandler, so the player can post the play-end message to it. It records
	 * the playing id and asks for a refresh. An unread message is marked read and saved, and the
	 * return value is true only in that case. If playback throws, a toast is shown and false is
	 * returned.
	 */
	private boolean playVoice(final AllMessageModel model, String voicePath, boolean msgIsRead) {
		boolean flag = false;
		try {
			VoiceUtil.playMusic(voicePath, mHandler);
			msgVoiceId = model.getId();
			mHandler.sendEmptyMessage(Constant.REFRESH_MESSAGE_LIST);
			if (!msgIsRead) {
				model.updateAttrWithKey("isRead", Boolean.TRUE);
				SWApplication.getMyDbUtils().updateAllMessageWithAnyKey("id", model.getId(), "attr", model.getAttr());
				flag = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			MyToast.showShortToast(mActivity, R.string.play_audio_fail, null);
		}
		return flag;
	}

	/**
	 * Converts the spacer width from density-independent units, 40 plus 6 per second, into pixels,
	 * dropping the fraction.
	 */
	private int getVoiceGapWith(int time) {
		float gap = mContext.getResources().getDisplayMetrics().density * (40 + time * 6);
		return (int) gap;
	}
	
	/**
	 * Confirming calls the private delete with the model and the file path captured when the
	 * long-press listener was created.
	 */
	private void showDeleteDialog(final AllMessageModel model, final int position, final String imagePath) {
		if (mTwoBtnDialog != null) {
			mTwoBtnDialog.dismiss();
			mTwoBtnDialog = null;
		}
		mTwoBtnDialog = new TwoBtnDialog(mContext, R.layout.widget_dialog_twobtn_reverse, new MyDialogCallback() {

			@Override
			public void confirm() {
				deleteMessage(model, position, imagePath);
			}
		});
		mTwoBtnDialog.setContent(R.string.areYouSureToDeleteMsg);
		mTwoBtnDialog.setBtnText(R.string.delete, R.string.cancel);
		mTwoBtnDialog.show();
	}
	
	/**
	 * Confirming hands the model and its content type to ChatActivity, which performs the resend.
	 */
	private void showResendDialog(final AllMessageModel model) {
		if (mTwoBtnDialog != null) {
			mTwoBtnDialog.dismiss();
			mTwoBtnDialog = null;
		}
		mTwoBtnDialog = new TwoBtnDialog(mContext, new MyDialogCallback() {

			@Override
			public void confirm() {
				ChatActivity activity = (ChatActivity) mContext;
				activity.resendMessage(model, model.getContentType());
			}
		});
		mTwoBtnDialog.setContent(R.string.areYouSureToResendMsg);
		mTwoBtnDialog.setBtnText(R.string.resend, R.string.cancel);
		mTwoBtnDialog.show();
	}

	/**
	 * Checks whether the message is the last one before anything is removed, so the conversation
	 * summary can be updated afterwards.
	 */
	private void deleteMessage(final AllMessageModel model, final int position, final String imagePath) {
		final boolean isLast;
		if (position == messageModels.size() - 1) {
			isLast = true;
		} else {
			isLast = false;
		}
		String messageId = model.getMessageId();
		Log.i(TAG, "-----delete----messageId = " + messageId);
		// only messages with a server id are deleted remotely
		if (StringUtil.isEmpty(messageId) || (!StringUtil.isEmpty(messageId) && messageId.startsWith("send"))) {
			deleteLocalMsg(model, imagePath, isLast);
		} else {
			// A progress dialog covers the server request. On success, the local delete follows.
			// On failure, only a tip is shown and the message stays in the list and the database.
			TaskDialog.getInstance(mContext).startProgress(R.string.delete_msg_ing);
			Log.i(TAG, "-----delete----messageId = " + messageId);
			PushApi.delAllMessage(((ChatActivity) mContext).getPushService().getPushManager(), messageId, new PushInterface() {
				
				@Override
				public void pushSuc(String flag, String requestId, int retCode, String result, String attr) {
					Log.i(TAG, "-----delete----result = " + result);
					TaskDialog.getInstance(mContext).success();
					deleteLocalMsg(model, imagePath, isLast);
				}

				@Override
				public void pushFail(String flag, String requestId, int errorCode, String errorMsg) {
					Log.i(TAG, "-----delete----errorMsg = " + errorMsg);
					TaskDialog.getInstance(mContext).successGapTips(R.string.delete_msg_fail);
				}
			});
		}
	}
	
	/**
	 * Database and file deletes run on a new thread; the list change and the conversation update
	 * run on the UI thread. If the removed message was the last one, the conversation is updated
	 * with the new last message. When the list is now empty, the deleted model itself is reused as
	 * an empty text entry.
	 */
	private void deleteLocalMsg(final AllMessageModel model, final String imagePath, final boolean isLast) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The database delete runs on the background thread. The list removal is posted to
				// mHandler so the adapter's data changes only on the handler's thread.
				SWApplication.getMyDbUtils().deleteEntity(model);
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						messageModels.remove(model);
						mHandler.sendEmptyMessage(Constant.REFRESH_MESSAGE_LIST);
						if (isLast) {
							AllMessageModel entity;
							if (messageModels.size() == 0) {
								model.setContent("");
								model.setContentType("text");
								entity = model;
							} else {
								entity = messageModels.get(messageModels.size() - 1);
							}
							((ChatActivity) mContext).updateConversation(entity);
						}
					}
				});
				// The file is deleted on the background thread, so this may run before the posted
				// list update does.
				if (!StringUtil.isEmpty(imagePath)) {
					FileUtil.deleteFile(imagePath);
				}
			}
		}).start();
	}
	
	/**
	 * Shows download progress on an image. The percentage text counts up and the mask covers the
	 * image until success, when both are hidden. Cancel, error and finish leave the views exactly
	 * as they were.
	 */
	private class CustomBitmapLoadCallBack implements org.xutils.common.Callback.ProgressCallback<Drawable> {
		
		private final TextView progressText;
		private View maskView;
		
		public CustomBitmapLoadCallBack(TextView progressText, View maskView) {
			this.progressText = progressText;
			this.maskView = maskView;
		}

		@Override
		public void onCancelled(org.xutils.common.Callback.CancelledException cex) {
		}

		@Override
		public void onError(Throwable ex, boolean isOnCallback) {
		}

		@Override
		public void onFinished() {
		}

		@Override
		public void onSuccess(Drawable result) {
			if (progressText != null) {
				progressText.setText("100%");
				progressText.setVisibility(View.INVISIBLE);
			}
			if (maskView != null) {
				maskView.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onLoading(long total, long current, boolean isDownloading) {
			if (progressText != null) {
				// The percentage is computed in long arithmetic and then truncated, so 30 of 120
				// bytes shows 25%. A total of 0 would make the division throw.
				progressText.setText((int) (current * 100 / total) + "%");
			}
			if (maskView != null) {
				maskView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onWaiting() {}

		@Override
		public void onStarted() {
			if (progressText != null) {
				progressText.setText("0%");
			}
			if (maskView != null) {
				maskView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Captures the model, position and file path when the row is bound, so the dialog acts on the
	 * message that was long-pressed.
	 */
	private class MsgLongClickListener implements View.OnLongClickListener {
		private AllMessageModel model;
		private int position = -1;
		private String imagePath = null;
		
		public MsgLongClickListener(AllMessageModel model, int position, String imagePath) {
			this.model = model;
			this.position = position;
			this.imagePath = imagePath;
		}

		@Override
		public boolean onLongClick(View v) {
			showDeleteDialog(model, position, imagePath);
			// Returning true consumes the long press, so no click fires after it.
			return true;
		}
	}
}
