package com.calvotor.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvotor.model.FenceModel;
import com.calvotor.util.StringUtil;
import com.calvotor.watch.R;

import java.util.List;

/**
 * One row per fence: its name (a route's "start|end" name shown as "start - end") and its address,
 * or its radius when it has no address. Rows are disabled for users who are not the manager.
 */
@SuppressLint("InflateParams")
public class FenceListAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private List<FenceModel> models;
    private boolean isManager;

    public FenceListAdapter(Context context, List<FenceModel> models, boolean isManager) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.models = models;
        this.isManager = isManager;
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
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_fence, null);
            holder = new ViewHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
            holder.detailText = (TextView) convertView.findViewById(R.id.tv_address);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        FenceModel model = models.get(position);
        String name = model.getFenceName() == null ? "" : model.getFenceName();
        holder.nameText.setText(name.replace("|", " - "));
        if (!StringUtil.isEmpty(model.getAddress())) {
            holder.detailText.setText(model.getAddress());
        } else {
            holder.detailText.setText(model.getRadius() + " " + mContext.getString(R.string.meter));
        }
        convertView.setEnabled(isManager);
        return convertView;
    }

    /**
     * Swaps the reference and refreshes the list, since the fragments call nothing after it.
     */
    public void setFenceData(List<FenceModel> models) {
        this.models = models;
        notifyDataSetChanged();
    }

    class ViewHolder {
        TextView nameText;
        TextView detailText;
    }
}
