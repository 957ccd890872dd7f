/*
 * Backs a chat-style list of captured-image messages: each row shows a time label, and image
 * messages also show a sender avatar, a rounded thumbnail with a download progress overlay and a
 * send-status marker. Rows are bound in getView from AllMessageModel objects, reading width,
 * height, image path, source URL and send status from each model's attribute JSON. A long press on
 * an image asks for confirmation, then deletes the message: messages whose id is empty or starts
 * with "send" are deleted only locally, while others are first deleted through PushApi. Local
 * deletion removes the database row on a worker thread, then updates the list and, when the last
 * entry was removed, the activity's conversation summary on the handler's thread. The context must
 * be a CheckCaptureActivity for deletion and an Activity for opening the image viewer.
 */
package com.calvotor.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import com.calvotor.dialog.MyDialogCallback;
import com.calvotor.dialog.TaskDialog;
import com.calvotor.dialog.TwoBtnDialog;
import com.calvotor.minapush.PushApi;
import com.calvotor.minapush.PushInterface;
import com.calvotor.model.AllMessageModel;
import com.calvotor.net.util.XImageLoader;
import com.calvotor.util.Constant;
import com.calvotor.util.FileUtil;
import com.calvotor.util.MyImageUtil;
import com.calvotor.util.MyTimeUtils;
import com.calvotor.util.StringUtil;
import com.calvotor.watch.CheckCaptureActivity;
import com.calvotor.watch.R;
import com.calvotor.watch.SWApplication;
import com.calvotor.watch.ShowListImageActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.ProgressCallback;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class CheckCaptureAdapter extends BaseAdapter {
	private final static String TAG = CheckCaptureAdapter.class.getSimpleName();
	private Context mContext;
    /**
     * Backing list shared by reference with callers of getData and setData; setData does not call
     * notifyDataSetChanged, so callers must refresh the list themselves after replacing it.
     */
    private List<AllMessageModel> messageModels = new ArrayList<AllMessageModel>();
    private LayoutInflater mInflater;
    private boolean showName = false;
    private TwoBtnDialog mTwoBtnDialog;
    /**
     * Rounds thumbnail corners with a radius of 10 and shows the same transparent drawable while
     * loading and on failure, so a missing image leaves an empty rounded area.
     */
    private ImageOptions imageOptions = new ImageOptions.Builder()
			.setRadius(10).setLoadingDrawableId(R.drawable.image_default_transparent)
			.setFailureDrawableId(R.drawable.image_default_transparent).build();

    /**
     * Created without an explicit Looper, so it runs on the thread that built the adapter;
     * deleteLocalMsg posts here so the list is only changed and refreshed on that thread.
     */
    @SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // message list changed
                case Constant.REFRESH_MESSAGE_LIST:
                    notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        };
    };

    /**
     * Caches the row's child views so recycled rows skip findViewById; it is stored under its own
     * tag key rather than the default tag.
     */
    private class ViewHolder {
    	TextView  timeText;
    	
        View leftItem;
    	ImageView userHead;
        TextView usernameText;
    	RelativeLayout imageLayout;
    	ImageView imageContent;
    	TextView  imageProgressText;
    	View imageMask;
    	ImageButton sendFailButton;
    	ProgressBar loadingBar;
    }

    private ViewHolder buildHolder(View convertView){
    	ViewHolder holder = new ViewHolder();
        holder.timeText = (TextView) convertView.findViewById(R.id.time_item);
    	
    	holder.leftItem = convertView.findViewById(R.id.left_item);
        holder.userHead = (ImageView)convertView.findViewById(R.id.left_userhead);
        holder.usernameText = (TextView)convertView.findViewById(R.id.left_username);
        
    	holder.imageLayout = (RelativeLayout) convertView.findViewById(R.id.left_image_layout);
        holder.imageContent=(ImageView)convertView.findViewById(R.id.left_image_content);
        holder.imageProgressText = (TextView) convertView.findViewById(R.id.left_image_progress);
        holder.imageMask = convertView.findViewById(R.id.left_image_mask);
    	
    	holder.sendFailButton = (ImageButton)convertView.findViewById(R.id.left_sendFail);
        holder.loadingBar = (ProgressBar)convertView.findViewById(R.id.left_loading);
        return holder;
    }
	
    public CheckCaptureAdapter(Context context){
        init(context);
    }

    private void init(Context context) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
    }

    public List<AllMessageModel> getData(){
        return messageModels;
    }

    public void setData(List<AllMessageModel> data){
    	messageModels = data;
    }

    /**
     * Looks up the model by index and delegates; an out-of-range index or any other exception is
     * caught and only its stack trace is printed, so nothing is deleted.
     */
    public void deleteMessage(int location, String imagePath){
        try {
            final AllMessageModel deleteModel = messageModels.get(location);
            deleteMessage(deleteModel, location, imagePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a new thread. It removes the database row, then posts the list entry removal and
     * refresh to the adapter's thread, then deletes the local image file if a path was given.
     */
    private void deleteLocalMsg(final AllMessageModel deleteModel, final String imagePath, final boolean needUpdateConversation){
        new Thread(new Runnable() {
            @Override
            public void run() {
                SWApplication.getMyDbUtils().deleteEntity(deleteModel);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        messageModels.remove(deleteModel);
                        notifyDataSetChanged();
                        if (needUpdateConversation){
                            AllMessageModel updateModel = null;
                            if (messageModels.size() == 0){
                                // With no messages left, the deleted model itself is blanked to
                                // empty text content and passed as the conversation's latest
                                // message.
                                deleteModel.setContent("");
                                deleteModel.setContentType("text");
                                updateModel = deleteModel;
                            }else {
                                updateModel = messageModels.get(messageModels.size() - 1);
                            }
                            ((CheckCaptureActivity)mContext).updateConversation(updateModel);
                        }
                    }
                });
                // The file is deleted on the worker thread right after posting, so deletion may
                // finish before or after the list refresh runs.
                if (!StringUtil.isEmpty(imagePath)){
                    FileUtil.deleteFile(imagePath);
                }
            }
        }).start();
    }

    private void deleteMessage(final AllMessageModel deleteModel, final int location, final String imagePath){
        // Computed before any removal: it is true only when the index is the final one, e.g.
        // deleting index 4 of a 5-item list, so the conversation summary needs the new last
        // message.
        final boolean needUpdateConversation = (location == messageModels.size() - 1) ? true : false;
        String messageId = deleteModel.getMessageId();
        Log.i(TAG, "-----delete----messageId = " + messageId);
        // Ids that are empty or start with "send" go straight to local deletion; any other id
        // needs the server deletion to succeed first.
        if (StringUtil.isEmpty(messageId) || (!StringUtil.isEmpty(messageId) && messageId.startsWith("send"))){
            deleteLocalMsg(deleteModel, imagePath, needUpdateConversation);
        }else {
            TaskDialog.getInstance(mContext).startProgress(R.string.delete_msg_ing);
            Log.i(TAG, "-----delete----messageId = " + messageId);
            // On success the progress dialog is closed and the local copy is removed; on failure
            // only a failure tip is shown and the message stays in the list and database.
            PushApi.delAllMessage(((CheckCaptureActivity)mContext).getPushService().getPushManager(), messageId, new PushInterface() {
                @Override
                public void pushSuc(String msgID, String type, int index, String accountID, String result) {
                    Log.i(TAG, "-----delete----result = " + result);
                    TaskDialog.getInstance(mContext).success();

                    deleteLocalMsg(deleteModel, imagePath, needUpdateConversation);
                }

                @Override
                public void pushFail(String msgID, String type, int statusCode, String errorMsg) {
                    Log.i(TAG, "-----delete----errorMsg = " + errorMsg);
                    TaskDialog.getInstance(mContext).successGapTips(R.string.delete_msg_fail);
                }
            });
        }
    }

	/**
	 * Captures the model, the position at bind time and an optional image path, so the delete
	 * request uses the values from when the row was bound.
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
			return true;
		}
	}
	
	/**
	 * Dismisses any dialog still open before creating a new one, so at most one delete
	 * confirmation is shown; only the confirm callback starts the deletion.
	 */
	private void showDeleteDialog(final AllMessageModel model, final int position, final String imagePath){
    	if (mTwoBtnDialog != null){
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
     * Drives the thumbnail overlay: the mask is shown while loading, and on success the percentage
     * text and mask are hidden; cancel, error, finish and wait leave the overlay unchanged.
     */
    private class CustomBitmapLoadCallBack implements ProgressCallback<Drawable>{
    	private final TextView progressText;
        private View maskView;

        public CustomBitmapLoadCallBack(TextView progress, View mask) {
            progressText = progress;
            maskView = mask;
        }
        
		@Override
		public void onCancelled(CancelledException e) {
			
		}

		@Override
		public void onError(Throwable e, boolean isOnCallback) {
			
		}

		@Override
		public void onFinished() {
	        
		}

		@Override
		public void onLoading(long total, long current, boolean isDownloading) {
			if (progressText != null){
				// The multiplication is done in long before the cast, e.g. 512 of 2048 bytes gives
				// 51200 / 2048 = 25 and shows "25%".
				int progress = (int) (current*100/total);
				progressText.setText(progress + "%");
			}

            if (maskView != null){
                maskView.setVisibility(View.VISIBLE);
            }
        }

		@Override
		public void onStarted() {
            if (progressText != null){
                progressText.setText("0%");
            }

            if (maskView != null){
                maskView.setVisibility(View.VISIBLE);
            }
		}

		@Override
		public void onSuccess(Drawable result) {
            if (progressText != null){
                progressText.setText("100%");
                progressText.setVisibility(View.INVISIBLE);
            }

            if (maskView != null){
                maskView.setVisibility(View.INVISIBLE);
            }
		}

		@Override
		public void onWaiting() {
			
		}
		
    }
	
	@Override
	public int getCount() {
		int count = 0;
		count = messageModels.size();
		return count;
	}

	@Override
	public Object getItem(int position) {
		return messageModels.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an id is not stable once earlier messages are removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A recycled view without a holder under this key is treated as foreign and a fresh row is
        // inflated.
        if (convertView == null || convertView.getTag(R.drawable.ic_launcher) == null){
            convertView = mInflater.inflate(R.layout.item_check_capture, parent, false);
        	holder = buildHolder(convertView);
        	convertView.setTag(R.drawable.ic_launcher, holder);
        }else{
        	holder = (ViewHolder)convertView.getTag(R.drawable.ic_launcher);
        }
        
        AllMessageModel tempModel = messageModels.get(position);
        String sendId = tempModel.getSendId();
        String cacheMsgId = tempModel.getLocalMsgId();

		JSONObject myJsonObject = tempModel.getJsonObjectWithAttr();

        // Defaults to 1 when the attribute is missing; the catch also keeps 1 if reading the JSON
        // throws. Status 0 shows the loading spinner, 2 shows the fail button, any other value
        // shows neither.
        int chatMsgStatus = 1;
        try {
        	chatMsgStatus = myJsonObject.optInt("chatMsgStatus", 1);
        } catch (Exception e) {
			e.printStackTrace();
		}
        
        // Resets every part a previous binding may have changed, because rows are recycled across
        // positions; non-image messages keep the sender area hidden and show only the time.
        holder.leftItem.setVisibility(View.GONE);
        holder.usernameText.setText("");
        holder.imageLayout.setVisibility(View.GONE);
        holder.sendFailButton.setVisibility(View.INVISIBLE);
        holder.loadingBar.setVisibility(View.INVISIBLE);


        String showtime = MyTimeUtils.getChatTime(tempModel.getTime(), mContext);
        holder.timeText.setText(showtime);
        
        if ("image".equals(tempModel.getContentType())) {
        	View leftItemView = holder.leftItem;
        	RelativeLayout imageLayout = holder.imageLayout;
        	ImageView imageView=holder.imageContent;
        	TextView imageProgress = holder.imageProgressText;
        	View imageMaskView = holder.imageMask;
        	ImageButton sendFailBtn = holder.sendFailButton;
            ProgressBar pb = holder.loadingBar;
        	
        	leftItemView.setVisibility(View.VISIBLE);
            imageLayout.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.VISIBLE);
            imageProgress.setVisibility(View.VISIBLE);
            imageProgress.setText("");
            imageMaskView.setVisibility(View.INVISIBLE);

			// Missing dimensions default to 120 by 120; the helper is given a maximum width of 180
			// and its two results become the ImageView's width and height.
			int normalW = myJsonObject.optInt("w", 120);
			int normalH = myJsonObject.optInt("h", 120);
			String imgPath = myJsonObject.optString("imagePath");
            String smallUrl = tempModel.getContent();
			String url = myJsonObject.optString("src");

            RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams) imageView.getLayoutParams();
			int maxW = 180;

			int[] wh = MyImageUtil.generateChatListWH(mContext, normalW, normalH, maxW);
			Log.i(TAG, "--------normal-----w = " + normalW + "-----h = " + normalH + "----change-----w = " + wh[0] + "-----h = " + wh[1]);
			Log.i(TAG, "----smallUrl = " + smallUrl + "---url = " + url);
            params.width = wh[0];
			params.height = wh[1];
			imageView.setLayoutParams(params);
			// A local image path is preferred; otherwise the model's content, used as the small
			// thumbnail URL, is loaded.
			if (!StringUtil.isEmpty(imgPath)){
				x.image().bind(imageView, imgPath, imageOptions, new CustomBitmapLoadCallBack(imageProgress, imageMaskView));
			}else {
				x.image().bind(imageView, smallUrl, imageOptions, new CustomBitmapLoadCallBack(imageProgress, imageMaskView));
			}
            
            if (chatMsgStatus == 0){
            	pb.setVisibility(View.VISIBLE);
            }else if (chatMsgStatus == 2){
            	sendFailBtn.setVisibility(View.VISIBLE);
                sendFailBtn.setTag(R.drawable.head_default_yellow, tempModel);
            	sendFailBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AllMessageModel model = (AllMessageModel)v.getTag(R.drawable.head_default_yellow);
					}
				});
            }

            // The model, ImageView and position travel as view tags, so the click handler reads
            // whatever the row was last bound to.
            imageLayout.setTag(R.drawable.head_default_yellow, tempModel);
			imageLayout.setTag(R.drawable.ic_launcher, imageView);
			imageLayout.setTag(R.drawable.head_default_user, position);
            imageLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AllMessageModel model = (AllMessageModel) v.getTag(R.drawable.head_default_yellow);
					int clickPosition = (Integer) v.getTag(R.drawable.head_default_user);
					int id = model.getId();
					JSONObject myJsonObject = model.getJsonObjectWithAttr();
					int[] prop = {0, 0};
					int w = 0;
					int h = 0;
					try {
						ImageView imageView = (ImageView) v.getTag(R.drawable.ic_launcher);
						// Screen position and size are sent so the viewer can start from the
						// thumbnail's place; if reading them throws, zeros are sent instead.
						imageView.getLocationOnScreen(prop);
						w = imageView.getWidth();
						h = imageView.getHeight();
					} catch (Exception e) {
					}
					Intent showImageIntent = new Intent(mContext, ShowListImageActivity.class);
					showImageIntent.putExtra("imagePath", "");
					showImageIntent.putExtra("src", myJsonObject.optString("src"));
					showImageIntent.putExtra("imageSmallUrl", model.getContent());
					showImageIntent.putExtra("id", id);
					showImageIntent.putExtra("isComMsg",false);
					
					showImageIntent.putExtra("imageX", prop[0]);
					showImageIntent.putExtra("imageY", prop[1]);
					showImageIntent.putExtra("w", w);
					showImageIntent.putExtra("h", h);
					showImageIntent.putExtra("position", clickPosition);

					((Activity)mContext).startActivityForResult(showImageIntent, 122);
					((Activity)mContext).overridePendingTransition(0,0);
				}
			});

			// No image path is passed, so deleting from this row never removes a local image file.
			imageLayout.setOnLongClickListener(new MsgLongClickListener(tempModel, position, null));
        }

        ImageView userImageView=holder.userHead;
        TextView nameTextView=holder.usernameText;
        
        XImageLoader.displayUserAvatar(userImageView, sendId);
        // showName starts false, so the sender name stays hidden unless it is changed.
        if (showName){
        	nameTextView.setVisibility(View.VISIBLE);
        	nameTextView.setText(tempModel.getSendName());
        }else{
        	nameTextView.setVisibility(View.GONE);
        }
        return convertView;
	}

}
