/*
 * Shows call records, each held as an AllMessageModel whose attribute JSON carries nickname,
 * direction, duration and time. The list starts empty and is replaced only through setData, which
 * does not redraw. getView reads the JSON keys and turns them into display strings, and rows are
 * made non-clickable.
 */
package com.calvotor.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvotor.model.AllMessageModel;
import com.calvotor.util.MyTimeUtils;
import com.calvotor.watch.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CallRecordAdapter extends BaseAdapter {
    /**
     * Starts empty so getCount returns 0 before setData is called.
     */
    private List<AllMessageModel> data = new ArrayList<>();
    Context context;
    private LayoutInflater mInflater;

    public CallRecordAdapter(Context context) {
        super();
        mInflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int arg0) {
        return data.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_call_records, null);
            holder = new ViewHolder();
            holder.nicknameView = convertView.findViewById(R.id.tv_nickname);
            holder.modeView = convertView.findViewById(R.id.tv_mode);
            holder.timeView = convertView.findViewById(R.id.tv_time);
            holder.dateView = convertView.findViewById(R.id.tv_date);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final AllMessageModel model = data.get(position);
        JSONObject jsonObject = model.getJsonObjectWithAttr();
        // Key "s" holds the nickname, "d" the direction (0 shows the call_in text, any other value
        // call_out), "l" the length passed on as seconds, and "t" the timestamp; missing keys give
        // "" or 0 through the opt getters.
        String nickname = jsonObject.optString("s");
        int type = jsonObject.optInt("d");
        int s = jsonObject.optInt("l");
        long timestamp = jsonObject.optLong("t");
        String mode = "";
        if (type == 0) {
            mode = context.getString(R.string.call_in);
        } else {
            mode = context.getString(R.string.call_out);
        }
        String timeStr;
        // A negative length, e.g. -1, shows the call_block text instead of a duration; 0 still
        // goes through the duration formatter.
        if (s <= -1) {
            timeStr = context.getString(R.string.call_block);
        } else {
            timeStr = MyTimeUtils.secondToOtherUnit(context, s);
        }
        String dateStr = MyTimeUtils.getDateAndTime(timestamp);

        holder.nicknameView.setText(nickname);
        holder.modeView.setText(mode);
        holder.timeView.setText(timeStr);
        holder.dateView.setText(dateStr);

        convertView.setClickable(false);

        return convertView;
    }

    /**
     * 列表控件
     */
    class ViewHolder {
        RelativeLayout rootLayout;
        TextView nicknameView;
        TextView modeView;
        TextView timeView;
        TextView dateView;
    }

    /**
     * Replaces the list reference without redrawing; the caller must call notifyDataSetChanged.
     */
    public void setData(List<AllMessageModel> data) {
        this.data = data;
    }
}
