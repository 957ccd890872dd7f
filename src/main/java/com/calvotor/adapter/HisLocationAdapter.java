/*
 * Binds HisPointModel points to rows in the reused system-message layout, caching views in a
 * ViewHolder. Each row shows an icon for the location type, a time and a place. The time is the
 * point's gap text when that is non-empty, otherwise its formatted time. The place is the address,
 * or the coordinates when there is no address. The list is shared with the caller, who refreshes
 * the list after setUpdateData.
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

import com.calvotor.model.HisPointModel;
import com.calvotor.util.MyTimeUtils;
import com.calvotor.util.StringUtil;
import com.calvotor.watch.R;

import java.util.List;
import java.util.Locale;

/**
 * One row per history point: how it was located (same icons as WatchLocationActivity), when the
 * watch stayed there, and its address or coordinates.
 */
@SuppressLint("InflateParams")
public class HisLocationAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<HisPointModel> models;

    public HisLocationAdapter(Context context, List<HisPointModel> models) {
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
        // The id is the row position, so it is not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_system_msg, null);
            holder = new ViewHolder();
            holder.typeIcon = (ImageView) convertView.findViewById(R.id.iv_before);
            holder.timeText = (TextView) convertView.findViewById(R.id.tv_time);
            holder.placeText = (TextView) convertView.findViewById(R.id.tv_content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        HisPointModel model = models.get(position);
        // getType must not be null, because a switch on a null String throws. "3" and "2" have
        // their own icons; any other value gets location_type0.
        switch (model.getType()) {
            case "3":
                holder.typeIcon.setImageResource(R.drawable.location_type2);
                break;
            case "2":
                holder.typeIcon.setImageResource(R.drawable.location_type1);
                break;
            default:
                holder.typeIcon.setImageResource(R.drawable.location_type0);
                break;
        }
        // Set visible on every bind, whatever the type.
        holder.typeIcon.setVisibility(View.VISIBLE);
        // For example, a non-empty gap text is shown as is; an empty or null one falls back to the
        // point's time.
        holder.timeText.setText(StringUtil.isEmpty(model.getTimeGap()) ? MyTimeUtils.getTime(model.getTime()) : model.getTimeGap());
        if (!StringUtil.isEmpty(model.getAddress())) {
            holder.placeText.setText(model.getAddress());
        } else {
            // Locale.US keeps a dot as the decimal separator, so 22.5, 114 shows as "22.500000,
            // 114.000000" in any device locale.
            holder.placeText.setText(String.format(Locale.US, "%.6f, %.6f", model.getLat(), model.getLng()));
        }
        return convertView;
    }

    /**
     * Only swaps the reference; the caller refreshes the list.
     */
    public void setUpdateData(List<HisPointModel> models) {
        this.models = models;
    }

    class ViewHolder {
        ImageView typeIcon;
        TextView timeText;
        TextView placeText;
    }
}
