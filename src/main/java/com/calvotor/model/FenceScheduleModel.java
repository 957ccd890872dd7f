/*
 * Holds a weekly fence schedule: seven day rows of eight "HH:MM" strings read as four start/end
 * pairs, where "00:00" to "00:00" marks an unused pair, plus a name and a seven-character repeat
 * mask. Each day is serialised as its used times joined by "|". In JSON this goes through toJSON
 * and the JSONObject constructor. In a Parcel it goes as one JSON array string built by
 * scheduleString and read back by getScheduleString.
 */
package com.calvotor.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FenceScheduleModel implements Parcelable {
    public static String NAME = "name";
    public static String REPEAT = "repeat";
    public static String TIME = "time";
    /**
     * All zeros makes isCorrect return NO_DAY_SELECTED; addSchedule sets all ones.
     */
    private String repeat = "0000000";//一週七天
    private String name;//安排狀態名稱
    /**
     * Indexed [day 0-6][slot 0-7]: even slots are starts, and the next odd slot holds the matching
     * end.
     */
    private String[][] schedule;

    /**
     * Parses the scheduleString format: "08:00|12:00" fills a row as 08:00, 12:00 and six "00:00".
     * If the JSON cannot be read, rows not yet reached stay null.
     */
    private String[][] getScheduleString(String time) {
        String[][] schedule = new String[7][8];
        try {
            JSONArray array = new JSONArray(time);
            for (int i = 0; i < 7; i++) {
                schedule[i] = Collections.nCopies(8, "00:00").toArray(new String[0]);
                String[] times = array.getString(i).split("\\|");
                for (int j = 0; j < times.length; j++) {
                    // An empty day splits into one empty piece, which is skipped so the row keeps
                    // its defaults.
                    if (!times[j].isEmpty()) schedule[i][j] = times[j];
                }
            }
        } catch (JSONException e) {
        }
        return schedule;
    }

    private String scheduleString() {
        JSONArray array = new JSONArray();
        for (int i = 0; i < 7; i++) {
            String str = "";
            for (int j = 0; j < 8; j += 2) {
                String s1 = schedule[i][j];
                String s2 = schedule[i][j + 1];
                // Only a pair of two "00:00" is dropped; "00:00" to "08:00" is kept.
                boolean isHaveData = !s1.equals("00:00") || !s2.equals(s1);
                if (isHaveData) str += s1 + "|" + s2 + "|";
            }
            // Trims the trailing "|", e.g. "08:00|12:00|" becomes "08:00|12:00".
            if (str.length() > 0) {
                str = str.substring(0, str.length() - 1);
            }
            array.put(str);
        }
        return array.toString();
    }

    public FenceScheduleModel() {
        schedule = new String[7][8];
        for (int i = 0; i < 7; i++) {
            schedule[i] = Collections.nCopies(8, "00:00").toArray(new String[0]);
        }
    }

    /**
     * Fills the first free pair of every day and selects all seven days; a day with four used
     * pairs is left as is. The order of the two times is checked only by isCorrect.
     */
    public void addSchedule(String time1, String time2) {
        repeat = "1111111";
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 8; j += 2) {
                String s1 = schedule[i][j];
                String s2 = schedule[i][j + 1];
                // True here when the slot is free; break limits the fill to one slot per day.
                boolean isHaveData = s1.equals("00:00") && s2.equals("00:00");
                if (isHaveData) {
                    schedule[i][j] = time1;
                    schedule[i][j + 1] = time2;
                    break;
                }
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getRepeat() {
        return repeat;
    }

    /**
     * Returns the model's own array, so edits by the caller change this model.
     */
    public String[][] getSchedule() {
        return schedule;
    }

    /**
     * Times compare as numbers without the colon: "08:30" to "17:00" is 830 < 1700 and passes,
     * while "12:00" to "08:00" gives TIME_MUST_BIG. Any exception, such as a non-numeric time or a
     * null row, gives UNKNOWN.
     */
    public STATUS isCorrect() {
        try {
            boolean isEmpty = true;
            if (repeat.equals("0000000"))
                return STATUS.NO_DAY_SELECTED;
            for (int i = 0; i < 7; i++) {
                for (int j = 0; j < 8; j += 2) {
                    String s1 = this.schedule[i][j];
                    String s2 = this.schedule[i][j + 1];
                    int i1 = Integer.parseInt(s1.replace(":", ""));
                    int i2 = Integer.parseInt(s2.replace(":", ""));
                    boolean isCorrect = !(i1 == 0 && i1 == i2);
                    if (isCorrect) {
                        if (i1 >= i2) return STATUS.TIME_MUST_BIG;
                        isEmpty = false;
                    }
                }
            }
            if (isEmpty)
                return STATUS.EMPTY_SCHEDULE;
            return STATUS.OK;
        } catch (Exception e) {
        }
        return STATUS.UNKNOWN;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRepeat(String repeat) {
        this.repeat = repeat;
    }

    /**
     * Copies cell by cell into the existing rows; the argument needs at least 7 rows of 8.
     */
    public void setSchedule(String[][] schedule) {
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 8; j++) {
                this.schedule[i][j] = schedule[i][j];
            }
        }
    }

    public JSONObject toJSON() {
        JSONObject object = new JSONObject();
        try {
            object.put(NAME, name);
            object.put(REPEAT, repeat);
            JSONArray array = new JSONArray();
            for (int i = 0; i < 7; i++) {
                String str = "";
                for (int j = 0; j < 8; j += 2) {
                    String s1 = schedule[i][j];
                    String s2 = schedule[i][j + 1];
                    // Unused pairs are omitted, so used pairs move left on reload: a day with only
                    // its second pair set reloads with it in the first.
                    boolean isHaveData = !s1.equals("00:00") || !s2.equals("00:00");
                    if (isHaveData) str += s1 + "|" + s2 + "|";
                }
                if (str.length() > 0) {
                    str = str.substring(0, str.length() - 1);
                }
                array.put(str);
            }
            object.put(TIME, array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }

    public FenceScheduleModel(JSONObject object) {
        schedule = new String[7][8];
        this.name = object.optString(NAME);
        this.repeat = object.optString(REPEAT);
        JSONArray array = object.optJSONArray(TIME);
        for (int i = 0; i < 7; i++) {
            try {
                // Defaults come first, so a day whose entry fails keeps all "00:00".
                schedule[i] = Collections.nCopies(8, "00:00").toArray(new String[0]);
                String[] Arrays = array.get(i).toString().split("\\|");
                if (!Arrays[0].equals("")) {
                    for (int j = 0; j < Arrays.length; j++) {
                        schedule[i][j] = Arrays[j];
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the reads in the Parcel constructor.
        dest.writeString(this.name);
        dest.writeString(this.repeat);
        dest.writeString(scheduleString());
    }

    protected FenceScheduleModel(Parcel in) {
        this.name = in.readString();
        this.repeat = in.readString();
        this.schedule = getScheduleString(in.readString());
    }

    public static final Creator<FenceScheduleModel> CREATOR = new Creator<FenceScheduleModel>() {
        @Override
        public FenceScheduleModel createFromParcel(Parcel source) {
            return new FenceScheduleModel(source);
        }

        @Override
        public FenceScheduleModel[] newArray(int size) {
            return new FenceScheduleModel[size];
        }
    };

    /**
     * Sets one cell; an even scheduleID is a start time, an odd one an end time.
     */
    public void setSchedule(String time, int dayOfWeek, int scheduleID) {
        this.schedule[dayOfWeek][scheduleID] = time;
    }

    public enum STATUS {TIME_MUST_BIG, NO_DAY_SELECTED, EMPTY_SCHEDULE, UNKNOWN, OK}
}
