/*
 * Shows a list of Wi-Fi networks, each row pairing a signal-strength icon with the network's SSID.
 * Signal levels 0 to 3 pick the matching icon, which is applied as the icon view's background
 * rather than its image.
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

import com.calvotor.model.WifiModel;
import com.calvotor.watch.R;

import java.util.List;

@SuppressLint("InflateParams")
public class WifiAdapter extends BaseAdapter {

    private List<WifiModel> data;
    private LayoutInflater mInflater;
    private Context mContext;
    private boolean isManager=false;

    public WifiAdapter(Context context, List<WifiModel> data,boolean isManager) {
        this.mContext = context;
        this.data = data;
        this.mInflater = LayoutInflater.from(context);
        this.isManager = isManager;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_icon_text, null);
            holder = new ViewHolder();
            // The icon is looked up with an id from the androidx.media library's R class, so
            // item_icon_text needs a view with that id or iv is null and the switch below throws.
            holder.iv = (ImageView) convertView.findViewById(androidx.media.R.id.icon);
            holder.tv = (TextView) convertView.findViewById(R.id.item_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        WifiModel wm = data.get(position);
        // Levels outside 0 to 3, such as -1 or 4, fall to the default and show the same icon as
        // level 0.
        switch (wm.signal){
            case 0:
                holder.iv.setBackgroundResource(R.drawable.icon_wifi_signal0);
                break;
            case 1:
                holder.iv.setBackgroundResource(R.drawable.icon_wifi_signal1);
                break;
            case 2:
                holder.iv.setBackgroundResource(R.drawable.icon_wifi_signal2);
                break;
            case 3:
                holder.iv.setBackgroundResource(R.drawable.icon_wifi_signal3);
                break;
            default:
                holder.iv.setBackgroundResource(R.drawable.icon_wifi_signal0);
                break;
        }
        holder.tv.setText(wm.ssid);
        return convertView;
    }

    class ViewHolder {
        ImageView iv;
        TextView tv;
    }
}
