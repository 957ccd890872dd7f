/*
 * Abstract service that turns incoming messages into system notifications. Each entry path builds
 * or updates the shared mNotification, plays a sound, pushes a badge total, and posts the
 * notification under an id looked up by a key. mNotificationCount counts messages per key so that
 * repeats get a count prefix, and mNotificationId gives each key a stable id starting at 3.
 * onCreate must run before any entry path, because it creates the wake lock and notification
 * manager they use. The key differs by path: msgType, groupId, or msg+name.
 */
package com.calvotor.minapush;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.calvotor.util.SPUtil;
import com.calvotor.util.StringUtil;
import com.calvotor.watch.ChatActivity;
import com.calvotor.watch.MainActivity;
import com.calvotor.watch.R;
import com.calvotor.watch.SWApplication;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public abstract class BaseService extends Service {

    private final static String TAG = BaseService.class.getSimpleName();
    protected static int defaultNotificationId = 0x1;
    /**
     * Texts longer than this are cut to 49 characters plus "[...]", so a 60-character message
     * becomes 54 characters.
     */
    private final static int MAX_TICKER_MSG_LEN = 50;
    /**
     * Last built notification; notifyIfEnabled edits this object in place rather than building a
     * new one.
     */
    private Notification mNotification;
    private NotificationManager mNotificationManager;
    private Vibrator mVibrator;
    protected SWApplication application;
    protected PowerManager.WakeLock wakeLock;

    /**
     * Per-key message counts; the badge total is the sum of all values.
     */
    private Map<String, Integer> mNotificationCount = new HashMap<String, Integer>();
    /**
     * Per-key notification ids, so repeat messages with the same key replace one notification
     * instead of adding another.
     */
    private Map<String, Integer> mNotificationId = new HashMap<String, Integer>();
    /**
     * Last id handed out; the first new key gets 3, and clearAllNotification resets this to 2.
     */
    private int mLastNotificationId = 2;

    /**
     * Acts only on devices whose model name contains "nexus". It sums every count (2 for "msg" and
     * 1 for a group gives 3) and inserts the total into a launcher tips provider. Nothing is sent
     * when the total is 0, and any exception is swallowed.
     */
    private void setBadgeViewCount() {
        try {
            if (Build.MODEL.toLowerCase().contains("nexus")) {
                int count = 0;
                if (mNotificationCount != null) {
                    Iterator it = mNotificationCount.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pairs = (Map.Entry) it.next();
                        count += (Integer) pairs.getValue();
                    }
                }
                if (count > 0) {
                    Uri mUri = Uri.parse("content://com.dream.launcher_provider/tips");
                    ContentValues values = new ContentValues();
                    values.put("packageName", getPackageName());
                    values.put("tipCount", count);
                    getContentResolver().insert(mUri, values);
                }
            }
        }catch (Exception e){}
    }

    private void setLEDNotification(String msg) {
        mNotification.ledARGB = 0xFFFF00FF;
        mNotification.ledOnMS = 300; // 灯光开启时间
        mNotification.ledOffMS = 1000; // 灯光关闭的时间
        mNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
    }

    /**
     * Counts one more message under msgType and builds a fresh mNotification. For example, a third
     * 60-character message of type "msg" gets count 3, text cut to 49 characters plus "[...]", no
     * ticker space since 3 is odd, the formatted count prefix on the content text, and number 3.
     */
    private void setNotification(String name, String msg, String msgType) {
        int countProc2 = 0;
        if(mNotificationCount.containsKey(msgType)){
            countProc2 = mNotificationCount.get(msgType);
        }
        countProc2++;
        mNotificationCount.put(msgType, countProc2);

        if (msg.length() > MAX_TICKER_MSG_LEN) {
            msg = msg.substring(0, MAX_TICKER_MSG_LEN - 1) + "[...]";
        }
        String processedMsgTicker = msg;
        // countProc2 is at least 1 here; the trailing space on even counts alternates the ticker
        // between two strings for repeats of the same text.
        if(countProc2 == 0 || (countProc2 % 2)==0){
            processedMsgTicker += " ";
        }
        if(countProc2 > 1)
            msg = String.format(getString(R.string.notification_msg_count), Integer.toString(countProc2)) + msg;

        PendingIntent contentIntent = getPendingIntentFromType(name, msg, msgType);
        String CHANNEL_ID = getResources().getString(R.string.notification_channel_id);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        mBuilder.setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_launcher)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(name)
                .setContentText(msg)
                .setTicker(processedMsgTicker);


        // On Android O and later the channel is created on every call; the platform treats an
        // existing channel id as an update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String channelName = getResources().getString(R.string.notification_channel_name);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.setLightColor(Color.YELLOW);
            channel.enableVibration(true);
            mNotificationManager.createNotificationChannel(channel);
            mBuilder.setChannelId(CHANNEL_ID);
        }

        mNotification = mBuilder.build();
        if(countProc2 > 1) {
            mNotification.number = countProc2;
        }
        // Assigning rather than OR-ing replaces every flag the builder set with FLAG_AUTO_CANCEL
        // alone.
        mNotification.flags = Notification.FLAG_AUTO_CANCEL;
    }

    /**
     * Applies the same LED colour and blink timing as setLEDNotification; it does not touch
     * mVibrator.
     */
    private void setVibratorNotification(String msgType) {
        mNotification.ledARGB = 0xFFFF00FF;
        mNotification.ledOnMS = 300; // 灯光开启时间
        mNotification.ledOffMS = 1000; // 灯光关闭的时间
        mNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
    }

    private void setVoiceNotification(String msgType) {
        // A new player is created for every notification and frees itself in the completion
        // listener; msgType does not affect the sound.
        MediaPlayer player = MediaPlayer.create(this, R.raw.notification2);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }

    /**
     * Returns null for an empty msgType. Types starting with "GD" name a group. If the group's
     * device is the current user's focused device, the intent stack is MainActivity then
     * ChatActivity with chatType 0, nickname and targetId. Otherwise, as for every non-group type,
     * it opens MainActivity alone. Request code 0 with FLAG_UPDATE_CURRENT lets a later
     * PendingIntent for an equal Intent overwrite the extras of an earlier one.
     */
    public PendingIntent getPendingIntentFromType(String name, String msg, String msgType){
        PendingIntent contentIntent = null;

        if(StringUtil.isEmpty(msgType))
            return contentIntent;

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if(msgType.startsWith("GD")) {//msg group
            Intent notifyIntent = new Intent(this, ChatActivity.class);
            String devId = StringUtil.groupToDeviceId(msgType);
            String currentId = SPUtil.getFocusDev(this, SPUtil.getUserId(this));
            Log.i(TAG,"----------------group = "+msgType + "------deviceId = "+devId + "---currentId = "+ currentId);
            if(StringUtil.isEmpty(currentId) || !currentId.equals(devId)) {
                contentIntent = PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
            }
            else {
                notifyIntent.putExtra("chatType", 0);
                notifyIntent.putExtra("nickname", name);
                notifyIntent.putExtra("targetId", devId);
                notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Intent[] intents = {intent, notifyIntent};
                contentIntent = PendingIntent.getActivities(this, 0, intents, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
            }
        }else{
            contentIntent = PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        }

        return contentIntent;
    }

    /**
     * Cancels only the shown notification; the key keeps its count and id, so the next message
     * under it reuses the id and continues the count.
     */
    public void clearNotification(String name) {
        if(mNotificationId.containsKey(name)) {
            int notifiId = mNotificationId.get(name);
            mNotificationManager.cancel(notifiId);
        }
    }

    /**
     * Resets all state, so the next new key gets id 3 and counts start again from 1.
     */
    public void clearAllNotification() {
        mNotificationManager.cancelAll();
        mNotificationCount.clear();
        mNotificationId.clear();
        mLastNotificationId = 2;
    }

    /**
     * Returns unless isMine is true. The six-argument setNotification edits mNotification, so one is
     * built first when none has been yet. Ids are keyed by msg+name.
     */
    protected void notifyIfEnabled(String name, String msg, String msgId, String msgType, String msgDate, boolean isMine, String deviceId) {
        if(!isMine){
            return;
        }
        // The wake lock keeps the CPU on while the notification is updated and posted, and is
        // released at the end.
        wakeLock.acquire();
        if (mNotification == null) {
            // Builds it without counting a message under msgId.
            setNotification(name, msg, msgId);
            mNotificationCount.remove(msgId);
        }
        // The arguments shift here: msgId goes into the groupId slot, and the shown text becomes
        // msgType + ":" + msgDate.
        setNotification(name, msg, msgId, msgType, msgDate,deviceId);
        // The sound is the same whatever argument is passed.
        setVoiceNotification(name);
        setBadgeViewCount();
        int currentNotificationId;
        // Keys by msg+name, the same key the six-argument setNotification counts under; for name
        // "Tom" and msg "hi" the key is "hiTom".
        if(mNotificationId.containsKey(msg+name))
            currentNotificationId = mNotificationId.get(msg+name);
        else {
            currentNotificationId = mLastNotificationId + 1;
            mLastNotificationId = currentNotificationId;
            mNotificationId.put(msg+name, mLastNotificationId);
        }
        mNotificationManager.notify(currentNotificationId, mNotification);
        wakeLock.release();
    }

    public void resetNotificationCounter(String msgType) {
        mNotificationCount.remove(msgType);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Creates the partial wake lock and the notification manager that every notify path relies
        // on; none of those paths work before this runs.
        application = (SWApplication) getApplication();
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SmartWatch:WakeLock");
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * msgType keys both the count and the id, so the first "msg" notification gets a fresh id such
     * as 3 and later ones reuse it with a rising count.
     */
    public void notify(String alarmName, String msgTitle, String msgType) {
        setNotification(alarmName, msgTitle, msgType);
        setVoiceNotification(msgType);
        setBadgeViewCount();
        int currentNotificationId;
        if(mNotificationId.containsKey(msgType))
            currentNotificationId = mNotificationId.get(msgType);
        else {
            currentNotificationId = mLastNotificationId + 1;
            mLastNotificationId = currentNotificationId;
            mNotificationId.put(msgType, mLastNotificationId);
        }
        mNotificationManager.notify(currentNotificationId, mNotification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent.
        return START_STICKY;
    }
    public void showNotification(String json) {
        JSONObject object = null;
        try {
            object = new JSONObject(json);
        } catch (Exception e) {

        }
        // Unparseable JSON is dropped without any notification.
        if (null == object) return;

        wakeLock.acquire();
        // Reads the name and m fields, where a missing field becomes an empty string, and uses the
        // fixed key "msg", so all such messages share one notification and one count.
        notify(object.optString("name"), object.optString("m"), "msg");
        wakeLock.release();
    }

    public void showNotificationFromNotification(RemoteMessage.Notification notification,String groupId) {
        wakeLock.acquire();
        setNotification(notification.getTitle(), notification.getBody(), groupId);
        setVoiceNotification(groupId);
        setBadgeViewCount();
        int currentNotificationId;
        // groupId keys both the count and the id, as msgType does in notify.
        if(mNotificationId.containsKey(groupId))
            currentNotificationId = mNotificationId.get(groupId);
        else {
            currentNotificationId = mLastNotificationId + 1;
            mLastNotificationId = currentNotificationId;
            mNotificationId.put(groupId, mLastNotificationId);
        }
        mNotificationManager.notify(currentNotificationId, mNotification);
        wakeLock.release();
    }

    public void showNotification(Map<String,String> root) {
        wakeLock.acquire();
        String title = root.get("title");
        String body = root.get("body");
        String group = root.get("group");
        // A missing title or body becomes an empty string, since setNotification calls
        // msg.length(); a missing group falls back to the key "aa".
        notify(title == null?"":title, body == null?"":body, group == null?"aa":group);
        wakeLock.release();
    }

    // Updates the count, text and flags of the current notification without building a new one
    private void setNotification(String name, String msg, String groupId,String notificationTitle,String time,String deviceId) {
        int countProc2 = 0;
        if(mNotificationCount.containsKey(msg+name)){
            countProc2 = mNotificationCount.get(msg+name);
        }
        countProc2++;
        mNotificationCount.put(msg+name, countProc2);
        // The text shown is notificationTitle:time, not msg; msg and name only form the count key.
        String notificationMsg = notificationTitle+":"+time;
        if (notificationMsg.length() > MAX_TICKER_MSG_LEN) {
            notificationMsg = notificationMsg.substring(0, MAX_TICKER_MSG_LEN - 1) + "[...]";
        }
        String processedMsgTicker = notificationMsg;
        if(countProc2 == 0 || (countProc2 % 2)==0){
            processedMsgTicker += " ";
        }
        if(countProc2 > 1)
            notificationMsg = String.format(getString(R.string.notification_msg_count), Integer.toString(countProc2)) + notificationMsg;

        // Writes straight into the existing Notification, so its content intent, icon and channel
        // stay those of the last built one.
        mNotification.tickerText = processedMsgTicker;
        mNotification.extras.putCharSequence(Notification.EXTRA_TITLE, name);
        mNotification.extras.putCharSequence(Notification.EXTRA_TEXT, notificationMsg);
        if(countProc2 > 1) {
            mNotification.number = countProc2;
        }
        mNotification.flags = Notification.FLAG_AUTO_CANCEL;
    }
}
