/*
 * Class-time restriction settings: an enabled flag, a seven-character repeat pattern, and a 7-by-8
 * grid of "HH:mm" strings holding four start/end pairs per day. The grid is read from JSON where
 * each day is one "|"-joined string, written back in the same form by toJson, and parceled as 56
 * strings in row order. isInSchedule tests the current time against today's pairs. isScheduleValid
 * checks that cells are filled and ordered, with "00:00" marking an unused slot.
 */
package com.calvotor.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotor.util.MyTimeUtils;
import com.calvotor.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassForbid implements Parcelable {
    private boolean enabled;
    private String repeat; // "1111100"
    private String[][] schedule;

    /**
     * Overloads rather than overrides Object.equals and ignores enabled. Two settings match when
     * repeat and every grid cell are equal.
     */
    public boolean equals(ClassForbid forbid) {
        return StringUtil.isTwoStringSame(repeat, forbid.getRepeat()) && Arrays.deepEquals(forbid.getSchedule(), getSchedule());
    }

    public String getRepeat() {
        return repeat;
    }

    public String[][] getSchedule() {
        return schedule;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isInSchedule() {
        boolean result = false;
        // Maps getNowWeek to a row index. A result of 1 gives -1, which wraps to row 6, and values
        // from 2 upward map to rows 0 onward.
        int index = MyTimeUtils.getNowWeek() - 2;
        if (index < 0) {
            index = 6;
        }
        String[] array = schedule[index];

        Calendar calendar = Calendar.getInstance();
        // Zero-padded "HH:mm" strings sort correctly as plain text, for example "09:30" before
        // "10:00".
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        String nowTime = sdf.format(calendar.getTime());
        for (int i = 0; i < array.length; i = i + 2) {
            if (result) {
                break;
            }
            // Both bounds are strict, so exactly at a start or end time the result is false. A
            // "00:00" pair never matches, since no time sorts before "00:00".
            result = array[i].compareTo(nowTime) < 0 && array[i + 1].compareTo(nowTime) > 0;
        }

        return result;
    }

    public boolean isScheduleValid() {
        boolean result = false;

        if (schedule != null) {
            result = true;
        }

        for (int i = 0; i <= 6 && result; i++) {

            if (schedule[i] != null) {
                result = true;
            }else {
                result = false;
            }

            // j runs from 0 to 6 and compares each cell with the next, so order is also checked
            // across pairs. For example, "08:00","09:30","09:00" fails at j=1.
            for (int j = 0; j <= 6 && result; j++) {
                if (schedule[i][j] != null) {
                    // A "00:00" on either side skips the order check, so unused slots may sit
                    // anywhere in the row.
                    if (schedule[i][j].equals("00:00") || schedule[i][j + 1].equals("00:00")) {
                        result = true;
                    }else{
                        result = schedule[i][j].compareTo(schedule[i][j + 1]) <= 0;
                    }

                } else {
                    result = false;
                }

                // At each pair start, both ends must be "00:00" or neither, so a half-filled pair
                // such as "08:00","00:00" fails.
                if (j % 2 == 0 && j <= 6) {
                    if (schedule[i][j] != null && schedule[i][j+1] != null) {
                        result &= schedule[i][j].equals("00:00") == schedule[i][j + 1].equals("00:00");
                    }

                }
            }
        }
        return result;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setRepeat(String repeat) {
        this.repeat = repeat;
    }

    /**
     * Copies cell by cell into the existing rows rather than keeping the given array. The argument
     * needs at least as many rows and columns as this.schedule.
     */
    public void setSchedule(String[][] schedule) {
        for (int i = 0; i < this.schedule.length; i++) {
            for (int j = 0; j < this.schedule[i].length; j++) {
                this.schedule[i][j] = schedule[i][j];
            }
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("enabled", enabled);
            json.put("repeat", repeat);
            JSONArray array = new JSONArray();
            // Each day becomes its 8 cells joined by "|", for example "08:00|09:30|00:00|...".
            // This is the form the String constructor splits again.
            for (int i = 0; i <= 6; i++) {
                String string = schedule[i][0];
                for (int j = 1; j <= 7; j++) {
                    string = string + "|" + schedule[i][j];
                }
                array.put(string);
            }

            json.put("time", array);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.enabled ? (byte) 1 : (byte) 0);
        dest.writeString(this.repeat);

        // Always writes 7 × 8 = 56 strings, so every row must hold at least 8 entries.
        for (int i = 0; i <= 6; i++) {
            for (int j = 0; j <= 7; j++) {
                dest.writeString(schedule[i][j]);
            }
        }
    }

    public ClassForbid() {
        enabled = false;
        repeat = "1111100";
        schedule = new String[7][8];
        for (int i = 0; i <= 6; i++) {
            // Every slot starts as "00:00", meaning no restricted period on any day.
            schedule[i] = Collections.nCopies(8, "00:00").toArray(new String[0]);
        }
    }

    /**
     * day selects the row (0–6) and index the cell (0–7). Only the array's own bounds checking
     * applies.
     */
    public void setSchedule(String time, int day, int index) {
        this.schedule[day][index] = time;
    }


    public ClassForbid(String param) {
        enabled = false;
        repeat = "1111100";
        schedule = new String[7][8];

        if(param != null && !param.isEmpty()){
            try {
                JSONObject json = new JSONObject(param);
                enabled = json.optBoolean("enabled");
                repeat = json.optString("repeat");
                JSONArray array = json.optJSONArray("time");
                // Without a time array all seven rows stay null, which isScheduleValid reports as
                // invalid.
                if(array == null){
                    return;
                }

                for (int i = 0; i <= 6; i++) {
                    try {
                        // Each row takes whatever length the split gives. If one day fails to
                        // parse, construction stops and that row and the later ones stay null.
                        schedule[i] = array.get(i).toString().split("\\|");
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    private ClassForbid(Parcel in) {
        enabled = false;
        repeat = "1111100";
        schedule = new String[7][8];

        // The defaults above are replaced by parcel values, read in the order writeToParcel wrote
        // them.
        this.enabled = in.readByte() != 0;
        this.repeat = in.readString();

        for (int i = 0; i <= 6; i++) {
            for (int j = 0; j <= 7; j++) {
                schedule[i][j] = in.readString();
            }
        }
        if(schedule == null){
            for (int i = 0; i <= 6; i++) {
                schedule[i] = new String[]{"08:00","09:30","10:00","12:00","14:00","15:30","16:00","18:00"};
            }
        }
    }

    public static final Creator<ClassForbid> CREATOR = new Creator<ClassForbid>() {
        @Override
        public ClassForbid createFromParcel(Parcel source) {
            return new ClassForbid(source);
        }

        @Override
        public ClassForbid[] newArray(int size) {
            return new ClassForbid[size];
        }
    };
}
