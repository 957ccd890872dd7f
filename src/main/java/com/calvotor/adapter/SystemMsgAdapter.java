/*
 * Shows system messages as rows with their content and a formatted time. The time is stored as a
 * string and parsed to a long before it is formatted with the pattern yyyy-MM-dd HH:mm:ss. SOS
 * messages get a location icon on the right and an enabled row; every other type hides that icon
 * and disables the row.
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

import com.calvotor.model.AllMessageModel;
import com.calvotor.util.Constant;
import com.calvotor.util.MyTimeUtils;
import com.calvotor.watch.R;

import java.util.List;

@SuppressLint("InflateParams")
public class SystemMsgAdapter extends BaseAdapter {

    private List<AllMessageModel> models;
    private LayoutInflater mInflater;

    public SystemMsgAdapter(Context mContext, List<AllMessageModel> models) {
        this.mInflater = LayoutInflater.from(mContext);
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_system_msg, null);
            holder = new ViewHolder();
            holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
            holder.iv_before = (ImageView) convertView.findViewById(R.id.iv_before);
            holder.iv_behind = (ImageView) convertView.findViewById(R.id.iv_behind);
            // The holder goes in the plain untagged slot, which the recycled branch below reads
            // back.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        AllMessageModel allm = models.get(position);
        holder.tv_content.setText(allm.getContent());
        // Long.valueOf throws NumberFormatException for a time that is not a decimal number, and
        // nothing here catches it.
        holder.tv_time.setText(MyTimeUtils.timestampToDateString(Long.valueOf(allm.getTime()), "yyyy-MM-dd HH:mm:ss"));
        // Both branches set the icon's visibility and the row's enabled state, so a recycled row
        // never carries over the SOS icon from an earlier item.
        if (allm.getMessageType()==Constant.MessageType.SOS.getCode()) {
            holder.iv_behind.setImageResource(R.drawable.icon_sos_location);
            holder.iv_behind.setVisibility(View.VISIBLE);
            convertView.setEnabled(true);
        }else{
            holder.iv_behind.setVisibility(View.GONE);
            convertView.setEnabled(false);
        }
        return convertView;
    }

    /**
     * Swaps the list reference only; the caller must call notifyDataSetChanged for the rows to
     * redraw.
     */
    public void setData(List<AllMessageModel> models) {
        this.models = models;
    }

    @Override
    public int getViewTypeCount() {
        return 10;
    }

    class ViewHolder {
        TextView tv_time;
        TextView tv_content;
        ImageView iv_before;
        ImageView iv_behind;
    }
}
