package com.calvotor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvotor.model.AllMessageModel;
import com.calvotor.net.util.XImageLoader;
import com.calvotor.util.MyTimeUtils;
import com.calvotor.watch.R;
import com.calvotor.watch.SWApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The balance/data queries sent to the watch and the SMS replies it passed on, as chat rows: the
 * user's own queries on the right, everything else on the left. Only text is shown.
 */
public class PhoneChargeAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private List<AllMessageModel> messageModels = new ArrayList<AllMessageModel>();
    /**
     * The rows shown: a copy of the data taken at each refresh on the main thread, because the
     * screen's worker threads add to the data first and post the refresh after.
     */
    private List<AllMessageModel> shown = new ArrayList<AllMessageModel>();

    public PhoneChargeAdapter(Context context) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public Object getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_chat, parent, false);
            // Only the text bubbles are used; everything else in the chat row stays hidden.
            int[] unused = {R.id.system_msg_item, R.id.left_username, R.id.left_voice_layout, R.id.left_image_layout,
                    R.id.right_username, R.id.right_voice_layout, R.id.right_image_layout};
            for (int id : unused) {
                convertView.findViewById(id).setVisibility(View.GONE);
            }
            int[] idle = {R.id.left_sendFail, R.id.left_loading, R.id.left_unread, R.id.right_sendFail, R.id.right_loading,
                    R.id.right_unread, R.id.right_read_content};
            for (int id : idle) {
                convertView.findViewById(id).setVisibility(View.INVISIBLE);
            }
        }
        AllMessageModel model = shown.get(position);
        boolean isMine = SWApplication.getInstance().getUserModel().userId.equals(model.getSendId());
        View item = convertView.findViewById(isMine ? R.id.right_item : R.id.left_item);
        TextView content = (TextView) convertView.findViewById(isMine ? R.id.right_text_content : R.id.left_text_content);
        ImageView head = (ImageView) convertView.findViewById(isMine ? R.id.right_userhead : R.id.left_userhead);
        convertView.findViewById(isMine ? R.id.left_item : R.id.right_item).setVisibility(View.GONE);
        item.setVisibility(View.VISIBLE);
        content.setVisibility(View.VISIBLE);
        content.setText(model.getContent());
        XImageLoader.displayUserAvatar(head, model.getSendId());
        ((TextView) convertView.findViewById(R.id.time_item)).setText(MyTimeUtils.getChatTime(model.getTime(), mContext));
        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        shown = new ArrayList<AllMessageModel>(messageModels);
        super.notifyDataSetChanged();
    }

    /**
     * Only swaps the reference; the caller refreshes the list.
     */
    public void setData(List<AllMessageModel> data) {
        this.messageModels = data;
    }
}
