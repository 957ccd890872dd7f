/*
 * Binds the user's bound watches to contact rows and caches a ViewHolder in each row's tag.
 * focusId is the one piece of shared state. getView shows a check on the row whose deviceId equals
 * it, and getFocusPosition returns that row's index. setFocusId and setUpdateData only change
 * state, so the caller must refresh the list for rows to update.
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

import com.calvotor.model.BindDeviceModel;
import com.calvotor.net.util.XImageLoader;
import com.calvotor.watch.R;

import java.util.List;

/**
 * The user's bound watches, one contact-style row each: avatar, name, IMEI, and a check mark on
 * the focused watch.
 */
@SuppressLint("InflateParams")
public class DeviceAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<BindDeviceModel> models;
    /**
     * May be null, in which case no row is checked and getFocusPosition returns -1.
     */
    private String focusId;

    public DeviceAdapter(Context context, List<BindDeviceModel> models, String focusId) {
        this.mInflater = LayoutInflater.from(context);
        this.models = models;
        this.focusId = focusId;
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
            convertView = mInflater.inflate(R.layout.item_contacts, null);
            holder = new ViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.cv_avatar);
            holder.nicknameText = (TextView) convertView.findViewById(R.id.tv_nickname);
            holder.imeiText = (TextView) convertView.findViewById(R.id.tv_mobile);
            holder.focusIcon = (ImageView) convertView.findViewById(R.id.iv_type);
            // The phone icon is hidden once at inflate time. No bind step shows it again, so
            // recycled rows keep it hidden.
            convertView.findViewById(R.id.iv_phone).setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        BindDeviceModel model = models.get(position);
        XImageLoader.displayBabyAvatar(holder.avatar, model.deviceId);
        holder.nicknameText.setText(model.nickname);
        holder.imeiText.setText(model.imei);
        // The check drawable is set on every bind, and the next line decides if it shows.
        // INVISIBLE keeps the icon's space, so rows stay aligned.
        holder.focusIcon.setBackgroundResource(android.R.drawable.checkbox_on_background);
        holder.focusIcon.setVisibility(model.deviceId.equals(focusId) ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    /**
     * Row of the focused watch, or -1 when it is not in the list.
     */
    public int getFocusPosition() {
        // A linear scan that returns the first match. If the focused watch is the third row, the
        // result is 2.
        for (int i = 0; i < models.size(); i++) {
            if (models.get(i).deviceId.equals(focusId)) {
                return i;
            }
        }
        return -1;
    }

    public void setFocusId(String focusId) {
        // This does not redraw rows; the caller must refresh the list.
        this.focusId = focusId;
    }

    /**
     * Only swaps the reference; the caller refreshes the list.
     */
    public void setUpdateData(List<BindDeviceModel> models) {
        this.models = models;
    }

    class ViewHolder {
        ImageView avatar;
        TextView nicknameText;
        TextView imeiText;
        ImageView focusIcon;
    }
}
