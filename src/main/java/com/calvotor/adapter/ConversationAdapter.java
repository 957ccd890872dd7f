/*
 * Binds a list of ConversationModel to ListView rows and reuses each inflated row through a
 * ViewHolder kept in the view's tag. getView fills in the avatar by owner id and the name from
 * getName. It writes a content line in which image and audio messages become fixed strings, then
 * the chat time and an unread badge. The list reference is shared with the caller. setData
 * replaces it, and the caller must then call notifyDataSetChanged before any row changes.
 */
package com.calvotor.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvotor.model.ConversationModel;
import com.calvotor.net.util.XImageLoader;
import com.calvotor.util.Constant;
import com.calvotor.util.MyTimeUtils;
import com.calvotor.util.StringUtil;
import com.calvotor.watch.R;
import com.calvotor.watch.SWApplication;

import java.util.List;

/**
 * One row per conversation: the watch's avatar, the conversation name, its last message, the time
 * and the unread count.
 */
@SuppressLint("InflateParams")
public class ConversationAdapter extends BaseAdapter {
    /**
     * Gives getName the current device, that device's remark name and the user id.
     */
    private SWApplication app;
    private Context mContext;
    private LayoutInflater mInflater;
    private List<ConversationModel> models;

    public ConversationAdapter(SWApplication app, Context context, List<ConversationModel> models) {
        this.app = app;
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.models = models;
    }

    @Override
    public int getCount() {
        return models.size();
    }

    @Override
    public Object getItem(int position) {
        return models.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // With a null parent, the layout_* attributes on the layout's root are not applied.
            convertView = mInflater.inflate(R.layout.item_conversation, null);
            holder = new ViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.cv_avatar);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_nickname);
            holder.contentText = (TextView) convertView.findViewById(R.id.tv_content);
            holder.timeText = (TextView) convertView.findViewById(R.id.tv_time);
            holder.unreadText = (TextView) convertView.findViewById(R.id.tv_unread);
            // The tag holds the holder, so a recycled row skips the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ConversationModel model = models.get(position);
        XImageLoader.displayBabyAvatar(holder.avatar, model.getOwnerId());
        holder.nameText.setText(getName(model));
        String contentType = model.getContentType();
        // Because the literal is compared first, a null content type falls through to the plain
        // content.
        if ("image".equals(contentType)) {
            holder.contentText.setText(R.string.adapter_msg_image);
        } else if ("audio".equals(contentType)) {
            holder.contentText.setText(R.string.adapter_msg_audio);
        } else {
            holder.contentText.setText(model.getContent());
        }
        holder.timeText.setText(MyTimeUtils.getChatTime(model.getTime(), mContext));
        // Both branches set the visibility, since a recycled row may still show the last row's
        // badge. For example, 3 unread shows "3", while 0 or less hides the badge.
        if (model.getUnRead() > 0) {
            holder.unreadText.setText("" + model.getUnRead());
            holder.unreadText.setVisibility(View.VISIBLE);
        } else {
            holder.unreadText.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Chats are named as the chat screen names them (see MainConversationFragment); every other
     * type by its message type.
     */
    private String getName(ConversationModel model) {
        int msgType = model.getMessageType();
        if (msgType == Constant.MessageType.GROUP_CHAT.getCode()) {
            return mContext.getString(R.string.homechatting);
        } else if (msgType == Constant.MessageType.USER_CHAT.getCode() || msgType == Constant.MessageType.DEVICE_CHAT.getCode()) {
            // The focused device's conversation takes the application's remark name. Any other
            // device is looked up in the database by owner id and the current user's id.
            if (app.getDeviceModel().deviceId.equals(model.getOwnerId())) {
                return app.getDevRemarkName(false);
            }
            return SWApplication.getMyDbUtils().getDeviceRemark(model.getOwnerId(), app.getUserModel().userId);
        }
        // Every other message type is named from its type and the sender name.
        return StringUtil.getSendNameWithType(mContext, msgType, model.getSendName());
    }

    /**
     * Only swaps the reference; the caller refreshes the list.
     */
    public void setData(List<ConversationModel> models) {
        this.models = models;
    }

    class ViewHolder {
        ImageView avatar;
        TextView nameText;
        TextView contentText;
        TextView timeText;
        TextView unreadText;
    }
}
