/*
 * Runs the chat screen for one group or one-to-one conversation. It loads messages from the local
 * database into a pull-to-refresh list, and it sends text, image and voice messages. Each outgoing
 * message is saved locally first with chatMsgStatus 0 and shown at once. Images and voice files
 * are then uploaded over HTTP before the push channel delivers the message, and the outcome is
 * written back as status 1 or 2. Voice input is press-and-hold, driven by the int flag state and a
 * RecordTimer thread that caps the length. Database work runs partly on short-lived threads, and
 * list refreshes go through mHandler on the UI thread.
 */
package com.calvotor.watch;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.calvotor.adapter.ChatMsgViewAdapter;
import com.calvotor.minapush.PushApi;
import com.calvotor.minapush.PushInterface;
import com.calvotor.model.AllMessageModel;
import com.calvotor.model.DeviceModel;
import com.calvotor.net.util.FileRequestCallback;
import com.calvotor.net.util.XHttpApi;
import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;
import com.calvotor.util.Constant;
import com.calvotor.util.FileUtil;
import com.calvotor.util.InputMethodUtil;
import com.calvotor.util.MyImageUtil;
import com.calvotor.util.MyTimeUtils;
import com.calvotor.util.MyToast;
import com.calvotor.util.ReplaceImageByCrop;
import com.calvotor.util.SPUtil;
import com.calvotor.util.SoundRecorder;
import com.calvotor.util.StringUtil;
import com.calvotor.util.VoiceUtil;
import com.calvotor.widget.FloatKeyboardMonitor;
import com.calvotor.widget.RefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * The suppressions cover two things: the touch listeners on the list and the record button, which
 * never call performClick, and the anonymous Handler subclass held in mHandler. The class is also
 * the list's refresh listener: pulling down calls OnRefresh, which pages in older messages.
 */
@SuppressLint({"ClickableViewAccessibility", "HandlerLeak"})
public class ChatActivity extends SwipeBackAppCompatActivity implements RefreshListView.IOnRefreshListener, RefreshListView.IOnLoadMoreListener {

    private static final String TAG = ChatActivity.class.getSimpleName();
    // Request code passed to requestPermissions for the microphone and matched again in
    // onRequestPermissionsResult before the voice panel opens.
    public static final int PERMISSION_RECORD_AUDIO = 1301;

    // Reference to this activity for the anonymous listeners and runnables. It is assigned in
    // onCreate before processData and initView, so nothing that uses it may run earlier.
    private ChatActivity _this;
    // Registered with app.lbm in onCreate and unregistered in onDestroy; it reacts to the
    // clear-list and load-later-messages broadcasts.
    private NativeReceiver mReceiver;

    private boolean adjustFlag = false;
    // Fields marked @ViewInject are filled by x.view().inject(this) in onCreate, and they stay
    // null until that call has run.
    @ViewInject(R.id.view_adjust)
    private View adjustView;
    @ViewInject(R.id.linearLayout)
    private LinearLayout linearLayout;

    // Recording state shared by the touch handler, mPollTask and the RecordTimer thread. 1 is idle
    // and ready for a new press. 2 is recording. 3 means the press was refused for lack of
    // storage, so the matching release only resets it to 1.
    private int flag = 1;
    // Set when a release comes before RECORD_TIME_MIN. While the 500 ms too-short tip is showing,
    // it stops the delayed runnable started by the next press from switching the volume view back
    // on.
    private boolean isTooShort = false;
    // Screen-space area in which lifting the finger sends the recording; lifting anywhere else
    // cancels it. It is rebuilt on every press from the record button's rectangle, stretched up by
    // HEIGHT_GAP and down to the bottom of the record layout.
    private Rect mRect = new Rect();
    // Whole seconds recorded so far. The RecordTimer thread writes it, move events read it to
    // compute the seconds left, and it returns to 0 when a recording ends or the screen pauses.
    private int recordTime = 0;
    // Loop condition of the RecordTimer thread. Clearing it on release, on pause or at the time
    // limit ends that thread within about 100 ms.
    private boolean isOnTime = false;
    // Wall-clock start and end of a recording in milliseconds. The duration sent is (end - start)
    // / 1000 truncated, so 3,900 ms becomes 3 seconds.
    private long startVoiceT;
    private long endVoiceT;
    // File name only, made by FileUtil.createVoiceName for this user and target. Every send or
    // delete resolves it to a full path with getVoicePathWithName.
    private String voiceName;
    // Created in onCreate and again lazily in start if missing; destroyed in onDestroy.
    private SoundRecorder mRecorder;
    private boolean isPause = false;
    // Whether the soft keyboard is believed open, so that a touch on the list hides it only once
    // instead of on every touch event.
    private boolean isInputMethodShow = false;
    private FloatKeyboardMonitor fkmView;
    // Last seen line count of the text input, compared on each edit to detect the box growing or
    // shrinking.
    private int editLines = 1;
    // Stays null until processData runs, which is why onResume returns early while it is null. Its
    // deviceId scopes every message query.
    private DeviceModel mDeviceModel = null;
    // The one list object shared with the adapter through setData. The loaders and updateStatus
    // also use it as their lock, so it must never be replaced, only cleared and refilled.
    private List<AllMessageModel> messageList = new ArrayList<AllMessageModel>();
    private ChatMsgViewAdapter mAdapter;
    // Identity of the conversation, all filled by processExtraData and processData. uuid is "G"
    // plus targetId for group chat and targetId itself otherwise, so a group target "15" gives
    // "G15". msgAdapterId always equals uuid and keys the database queries.
    private String userId = "";
    private String userRemarkName = "";
    private String remarkName = "";
    private String targetId = "";
    private String uuid = "";
    private String msgAdapterId = "";
    // Set when the picture dialog opens. Both the camera output URI and the album copy target in
    // onActivityResult are derived from it, so they name the same file.
    private String imageName;
    // 0 selects group chat; any other value is a one-to-one chat whose message type depends on the
    // target id.
    private int chatType = 0;
    private int messageType = Constant.MessageType.GROUP_CHAT.getCode();
    @ViewInject(R.id.title_text)
    private TextView titleView;
    private RefreshListView mListView;
    private View phoneBtn;
    private View userBtn;
    private RelativeLayout wordLayout;
    private LinearLayout recordLayout;
    private EditText wordInputEt;
    private TextView recordTv;
    private ImageButton sendWordBtn;
    private View tvback;
    private View chatSettingBtn;
    private View recodrPopupLayout;

    private View recordStatusLayout;
    private View recordLoadLayout;
    private ImageView recordVolumeView;
    private ImageView recordimageTipView;
    private TextView recordTextView;
    private TextView tipMsgTextView;
    private TextView recordRemainTextView;
    // Milliseconds between microphone level polls, pixels the release area reaches above the
    // record button, and milliseconds to wait before re-scrolling after the input changes height.
    private static final int UPDATE_MIC_LEVEL_GAP = 200;
    private static final int HEIGHT_GAP = 200;
    private static final int SMOOTH_GAP = 150;

    // Keeps the list scrolled as the input grows, and enables the send button only while there is
    // text.
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // A change in line count resizes the input box and so the space left for the list. The
            // scroll check is posted SMOOTH_GAP ms later so that it runs after that change.
            int l = wordInputEt.getLineCount();
            if (l != editLines) {
                editLines = l;
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        setListViewSmooth();
                    }
                }, SMOOTH_GAP);
            }
            // The button follows StringUtil.isEmpty on the current text. sendTextMsg still checks
            // the length itself, because it can also be reached while the text is empty.
            if (StringUtil.isEmpty(s.toString())) {
                sendWordBtn.setEnabled(false);
            } else {
                sendWordBtn.setEnabled(true);
            }
        }
    };

    // Ends a recording through stop(), which also removes any pending post of this runnable.
    private Runnable mSleepTask = new Runnable() {
        public void run() {
            stop();
        }
    };

    // Reads the recorder's level and redraws the volume icon every UPDATE_MIC_LEVEL_GAP ms. It
    // reposts itself only while flag is 2, and stop() removes a pending post, so the loop ends
    // with the recording.
    private Runnable mPollTask = new Runnable() {
        public void run() {
            double amp = mRecorder.getLevel();
            updateRecordVolume(amp);
            if (flag == 2) {
                mHandler.postDelayed(mPollTask, UPDATE_MIC_LEVEL_GAP);
            }
        }
    };

    // Runs on the thread that created the activity. Worker threads hand results here by message
    // code so that the list and the views change on the UI thread.
    private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == Constant.RECORD_VOICE_TIPS) {
                // RecordTimer sends arg1 1 with the seconds left in arg2 once the end is near, and
                // arg1 0 otherwise, which restores the usual slide-up tip.
                int surplus = msg.arg2;
                if (msg.arg1 == 0) {
                    recordTextView.setText(R.string.record_slideup_cancel);
                } else {
                    String str = String.format(getString(R.string.record_remain_time), surplus);
                    recordRemainTextView.setText(str);
                    recordRemainTextView.setVisibility(View.VISIBLE);
                    recordTextView.setVisibility(View.INVISIBLE);
                }
            } else if (msg.what == Constant.INIT_MESSAGE_LIST) {
                // Follows getInitMessage: the refilled list goes to the adapter, the view jumps to
                // the bottom without animation, and the pull-to-refresh spinner stops.
                if (mAdapter != null) {
                    Log.i(TAG, "------------------INIT_MESSAGE_LIST");
                    mAdapter.setData(messageList);
                    mAdapter.notifyDataSetChanged();
                    setListViewShowBottom(false);
                    mListView.onRefreshComplete();
                }
            } else if (msg.what == Constant.GET_LATER_MESSAGE_LIST) {
                // Smooth-scrolls to the bottom only when fewer than 5 rows lie below the last
                // visible one. With 40 rows and row 37 visible, 3 < 5, so it scrolls. With row 20
                // visible it stays, leaving someone reading older messages where they are.
                if (mAdapter != null && mListView != null) {
                    mAdapter.notifyDataSetChanged();
                    int lvp = mListView.getLastVisiblePosition();
                    int c = mListView.getCount();
                    int a = c - lvp;
                    if (a < 5) {
                        setListViewShowBottom(true);
                    }
                    if (messageList.size() != 0) {
                        tipMsgTextView.setVisibility(View.GONE);
                    }
                }
            } else if (msg.what == Constant.GET_BEFORE_MESSAGE_LIST) {
                // Older page from getBeforeMessage, prepended at index 0 here on the UI thread so
                // that the adapter's list is not changed from the worker.
                messageList.addAll(0, (List<AllMessageModel>) msg.obj);
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                mListView.onRefreshComplete();
            } else if (msg.what == Constant.GETMORE_MESSAGE_NOMORE) {
                // Reached when the page query before the oldest shown message returns nothing.
                MyToast.showShortToast(_this, R.string.hasNoMoreMessage, null);
                mListView.onRefreshComplete();
            } else if (msg.what == Constant.SEND_MSG_UPDATE_LIST) {
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    // Builds a new outgoing message stamped with the current time, passing userId in two argument
    // positions, the user's nickname, the conversation uuid and the chat's messageType.
    private AllMessageModel getAllMessageModel() {
        long time = MyTimeUtils.getTimestamp();
        return new AllMessageModel(targetId, userId, userId, time, userRemarkName, uuid, messageType);
    }

    // Pull-to-refresh paging on a new thread. It anchors at the id of the oldest shown message
    // (index 0), asks for up to 20 earlier rows with ascending results, and posts them back for
    // prepending. With nothing shown it falls back to a full initial load.
    private void getBeforeMessage() {
        new Thread() {
            public void run() {
                if (messageList == null || messageList.size() <= 0) {
                    getInitMessage();
                } else {
                    AllMessageModel mm = messageList.get(0);
                    int msgId = mm.getId();
                    boolean desc = true;
                    int limit = 20;
                    boolean ascResult = true;
                    List<AllMessageModel> templist = SWApplication.getMyDbUtils().getAllMessage(mDeviceModel.deviceId, msgAdapterId, msgId, desc, limit, ascResult);
                    if (templist.size() > 0) {
                        mHandler.obtainMessage(Constant.GET_BEFORE_MESSAGE_LIST, templist).sendToTarget();
                    } else {
                        mHandler.sendEmptyMessage(Constant.GETMORE_MESSAGE_NOMORE);
                    }
                }
            }
        }.start();
    }

    // Reloads the newest 20 rows from scratch inside a post to mHandler. INIT_MESSAGE_LIST is sent
    // only after the list is refilled, so the adapter always redraws complete data.
    private void getInitMessage() {
        // The list is the adapter's, so it changes on the UI thread only.
        mHandler.post(new Runnable() {
            public void run() {
                synchronized (messageList) {
                    messageList.clear();
                    // Unlike the two paging loaders, this query has no existing row to anchor on,
                    // so -1 is passed in place of a message id.
                    int msgId = -1;
                    boolean desc = true;
                    int limit = 20;
                    boolean ascResult = true;
                    List<AllMessageModel> templist = SWApplication.getMyDbUtils().getAllMessage(mDeviceModel.deviceId, msgAdapterId, msgId, desc, limit, ascResult);
                    messageList.addAll(templist);
                    mHandler.sendEmptyMessage(Constant.INIT_MESSAGE_LIST);
                }
            }
        });
    }

    // Appends every row newer than the newest shown message: the anchor is the last index, desc is
    // false and the limit is -1. The body is posted to mHandler, so worker threads such as
    // resendMessage and the RecordTimer path can call it. An empty list falls back to
    // getInitMessage.
    private void getLaterMessage() {
        mHandler.post(new Runnable() {
            public void run() {
                synchronized (messageList) {
                    if (messageList == null || messageList.size() <= 0) {
                        getInitMessage();
                    } else {
                        int len = messageList.size();
                        AllMessageModel mm = messageList.get(len - 1);
                        int msgId = mm.getId();
                        boolean desc = false;
                        int limit = -1;
                        boolean ascResult = true;
                        List<AllMessageModel> templist = SWApplication.getMyDbUtils().getAllMessage(mDeviceModel.deviceId, msgAdapterId, msgId, desc, limit, ascResult);
                        messageList.addAll(templist);
                        mHandler.sendEmptyMessage(Constant.GET_LATER_MESSAGE_LIST);
                    }
                }
            }
        });
    }

    private void initList() {
        getInitMessage();
    }

    // Binds the views, builds a fresh adapter over messageList, wires every listener, and opens
    // the text panel with the keyboard showing. onNewIntent calls it again, which replaces the
    // adapter with a new one.
    private void initView() {
        titleView.setText(remarkName);

        tvback = findViewById(R.id.title_left_btn);
        chatSettingBtn = findViewById(R.id.btn_chat_setting);
        phoneBtn = findViewById(R.id.btn_phone);
        userBtn = findViewById(R.id.btn_user);

        // Only group chat shows the chat settings button; otherwise it keeps the visibility set in
        // the layout.
        if (chatType == 0) {
            chatSettingBtn.setVisibility(View.VISIBLE);
        }
        tipMsgTextView = (TextView) findViewById(R.id.tv_tip_msg);
        recordLayout = (LinearLayout) findViewById(R.id.layout_record);
        wordLayout = (RelativeLayout) findViewById(R.id.layout_word);
        wordInputEt = (EditText) findViewById(R.id.et_input);
        recordTv = (TextView) findViewById(R.id.tv_record);
        sendWordBtn = (ImageButton) findViewById(R.id.btn_send);
        mListView = (RefreshListView) findViewById(R.id.listview);

        recodrPopupLayout = findViewById(R.id.layout_record_popup);
        recordStatusLayout = findViewById(R.id.voice_rcd_hint_rcding);
        recordLoadLayout = findViewById(R.id.voice_rcd_hint_loading);
        recordVolumeView = (ImageView) findViewById(R.id.record_time);
        recordimageTipView = (ImageView) findViewById(R.id.record_imagetip);
        recordTextView = (TextView) findViewById(R.id.record_tip);
        recordRemainTextView = (TextView) findViewById(R.id.tv_remain_time);

        boolean showRemarkFlag = false;
        if (chatType == 0) {
            // Whether sender remarks are shown is stored per user and target pair, defaults to
            // true, and is read only for group chat.
            showRemarkFlag = SPUtil.getBoolean(_this, SPUtil.SHOW_CHAT_REMARK + userId + targetId, true);
        }
        mAdapter = new ChatMsgViewAdapter(app, _this, userId, false, showRemarkFlag);
        mListView.setAdapter(mAdapter);
        mListView.setListName("messageList");
        mListView.setItemsCanFocus(false);
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        mListView.setOnRefreshListener(this);
        mListView.setOnLoadMoreListener(this);
        // Any touch on the list closes an open keyboard. Returning false leaves the event to the
        // list, so scrolling still works.
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isInputMethodShow) {
                    isInputMethodShow = false;
                    InputMethodUtil.hideInputMethod(_this);
                }
                return false;
            }
        });

        tvback.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                _this.finish();
            }
        });

        chatSettingBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(_this, ChatSettingActivity.class);
                intent.putExtra("chatType", chatType);
                intent.putExtra("targetId", targetId);
                intent.putExtra("nickname", remarkName);
                intent.putExtra("msgAdapterId", msgAdapterId);
                // The settings screen's answer comes back through onActivityResult, which matches
                // the result codes 121 and 122 rather than this request code.
                startActivityForResult(intent, 121);
                _this.overridePendingTransition(R.anim.push_left_in, 0);
            }
        });

        userBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(_this, ChatSettingActivity.class);
                intent.putExtra("chatType", chatType);
                startActivity(intent);
                _this.overridePendingTransition(R.anim.push_left_in, 0);
            }
        });

        phoneBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        findViewById(R.id.btn_word).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Log.i(TAG, "=============================btn_word");
                wordLayout.setVisibility(View.VISIBLE);
                recordLayout.setVisibility(View.GONE);
                wordInputEt.requestFocus();
                isInputMethodShow = true;
                InputMethodUtil.showInputMethod(wordInputEt, _this);
            }
        });

        findViewById(R.id.btn_talk).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Log.i(TAG, "=============================btn_talk");
                // The voice panel opens only with RECORD_AUDIO granted. Otherwise the permission
                // is requested and onRequestPermissionsResult opens the panel once it is granted.
                int checkState = PermissionChecker.checkSelfPermission(_this, Manifest.permission.RECORD_AUDIO);
                if (checkState == PackageManager.PERMISSION_GRANTED) {
                    showTalkInput();
                } else {
                    ActivityCompat.requestPermissions(_this, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_RECORD_AUDIO);
                }
            }
        });

        // Caps the number of characters in the text input at Constant.CHAT_TEXT_MAX.
        InputFilter[] filters = {new InputFilter.LengthFilter(Constant.CHAT_TEXT_MAX)};
        wordInputEt.setFilters(filters);
        wordInputEt.addTextChangedListener(textWatcher);
        wordInputEt.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                isInputMethodShow = true;
            }
        });

        // Returning true claims the whole gesture, so the record button also receives the MOVE and
        // UP events of a press that started on it.
        recordTv.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                onTouchTalkEvent(v, event);
                return true;
            }
        });

        sendWordBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                sendTextMsg();
            }
        });

        // Opening state is text mode with the send button disabled until something is typed.
        sendWordBtn.setEnabled(false);
        wordLayout.setVisibility(View.VISIBLE);
        recordLayout.setVisibility(View.GONE);
        wordInputEt.requestFocus();
        isInputMethodShow = true;
        InputMethodUtil.showInputMethod(wordInputEt, _this);
    }

    // Press-and-hold recording. DOWN with flag 1 checks storage, shows the popup, starts the
    // recorder and the timer thread, and sets flag 2. MOVE switches between the continue and
    // cancel tips depending on whether the finger is inside mRect. UP or CANCEL sends the file
    // when released inside mRect, and deletes it when released outside.
    private void onTouchTalkEvent(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && flag == 1) {
            // Example: with the button's top at y 1500 and the record layout's bottom at y 1700,
            // the send area runs from y 1300 to 1700 across the button's width.
            recordTv.getGlobalVisibleRect(mRect);
            Rect rect1 = new Rect();
            recordLayout.getGlobalVisibleRect(rect1);
            mRect.bottom = rect1.bottom;
            mRect.top = mRect.top - HEIGHT_GAP;

            // A result of -1 is shown as missing storage, and anything below 4 * 1024 as storage
            // full. Both set flag 3, so the release only resets the state.
            long freeSpace = FileUtil.getFreeDiskSpace();
            if (freeSpace == -1) {
                MyToast.showShortToast(_this, R.string.record_audio_fail_no_sdcard, null);
                flag = 3;
                return;
            } else if (freeSpace < 4 * 1024) {
                flag = 3;
                MyToast.showShortToast(_this, R.string.record_audio_fail_nomore_volume, null);
                return;
            }

            // Makes sure the voice folder exists before the recorder writes into it.
            FileUtil.makeFolderWithName(_this, "voice");

            talkViewFreeFinish();
            recordimageTipView.setBackgroundResource(R.drawable.record_free_cancel);
            recordTextView.setText(R.string.record_slideup_cancel);
            recordTextView.setBackgroundColor(Color.TRANSPARENT);
            recordVolumeView.setBackgroundResource(R.drawable.record_volume0);
            recordStatusLayout.setVisibility(View.INVISIBLE);
            recordLoadLayout.setVisibility(View.VISIBLE);

            recordimageTipView.setVisibility(View.INVISIBLE);
            recordVolumeView.setVisibility(View.INVISIBLE);
            recordTextView.setVisibility(View.INVISIBLE);
            recordRemainTextView.setVisibility(View.INVISIBLE);
            recodrPopupLayout.setVisibility(View.VISIBLE);
            // Posted with no delay, so it runs after this touch event is handled. It stops any
            // voice message playing in the list and, unless a too-short tip from the previous
            // press is still on screen, swaps the loading view for the live volume view.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopPlayVoice();
                    if (!isTooShort) {
                        recordLoadLayout.setVisibility(View.INVISIBLE);
                        recordStatusLayout.setVisibility(View.VISIBLE);
                        recordimageTipView.setVisibility(View.INVISIBLE);
                        recordVolumeView.setVisibility(View.VISIBLE);
                        recordTextView.setVisibility(View.VISIBLE);
                    }
                }
            }, 0);
            voiceName = FileUtil.createVoiceName(userId, targetId);
            Log.i(TAG, "----------------voiceName = " + voiceName);
            // If the recorder cannot start, the button and flag go back to idle, the popup hides
            // after 200 ms, and the audio focus mute is released, so no timer thread is started.
            try {
                start(voiceName);
                SoundRecorder.muteAudioFocus(_this, true);
            } catch (Exception e2) {
                e2.printStackTrace();
                MyToast.showShortToast(_this, R.string.record_audio_fail_check_perssion, null);
                talkViewInit();
                flag = 1;
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        recodrPopupLayout.setVisibility(View.INVISIBLE);
                    }
                }, 200);
                SoundRecorder.muteAudioFocus(_this, false);
                return;
            }
            // The start time and the timer thread come only after a successful start. flag becomes
            // 2 last, which arms mPollTask and the release branch.
            startVoiceT = System.currentTimeMillis();
            recordTime = 0;
            isOnTime = true;
            Runnable r = new RecordTimer();
            Thread T = new Thread(r);
            T.start();
            flag = 2;
        } else {
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                isOnTime = false;
                // The press was refused for lack of storage, so there is no recording to finish.
                if (flag == 3) {
                    flag = 1;
                    return;
                }
                talkViewInit();

                // With flag already back at 1, the RecordTimer thread has stopped and sent at the
                // time limit, so the release only resets the button label.
                if (flag == 2) {
                    flag = 1;
                    int x = (int) event.getRawX();
                    int y = (int) event.getRawY();
                    if (mRect.contains(x, y)) {
                        stop();
                        endVoiceT = System.currentTimeMillis();
                        // The duration is truncated and clamped: 2.7 s counts as 2. A time below
                        // RECORD_TIME_MIN is then rejected as too short.
                        int time = (int) ((endVoiceT - startVoiceT) / 1000);
                        if (time > Constant.RECORD_TIME_MAX) {
                            time = Constant.RECORD_TIME_MAX;
                        }
                        // Too-short path: shows the tip, keeps it for 500 ms, then hides the popup
                        // and clears isTooShort.
                        if (time < Constant.RECORD_TIME_MIN) {
                            isTooShort = true;
                            recordVolumeView.setVisibility(View.INVISIBLE);
                            recordimageTipView.setBackgroundResource(R.drawable.record_tooshort);
                            recordimageTipView.setVisibility(View.VISIBLE);
                            recordTextView.setText(R.string.record_time_short);
                            recordTextView.setBackgroundColor(Color.TRANSPARENT);
                            mHandler.postDelayed(new Runnable() {
                                public void run() {
                                    recodrPopupLayout.setVisibility(View.GONE);
                                    isTooShort = false;
                                }
                            }, 500);
                            return;
                        }
                        File f = new File(FileUtil.getVoicePathWithName(_this, voiceName));
                        Log.i(TAG, "-------------------id = " + mDeviceModel.deviceId + "---file.size = " + f.length());
                        // A file below RECORD_AUDIO_FILE_MIN_SIZE is treated as a failed
                        // recording, reported with the permission hint and deleted.
                        if (f.length() < Constant.RECORD_AUDIO_FILE_MIN_SIZE) {
                            f.delete();
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    recodrPopupLayout.setVisibility(View.GONE);
                                    MyToast.showShortToast(_this, R.string.record_audio_fail_check_perssion, null);
                                }
                            });
                            return;
                        }
                        sendVoiceMsg(time);
                        tipMsgTextView.setVisibility(View.GONE);
                        recodrPopupLayout.setVisibility(View.GONE);
                    } else {
                        // Released outside the send area, which cancels: the recorder stops and
                        // the partial file is removed.
                        recodrPopupLayout.setVisibility(View.GONE);
                        stop();
                        File f = new File(FileUtil.getVoicePathWithName(_this, voiceName));
                        if (f.exists()) {
                            f.delete();
                        }
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // While recording, moving inside the send area shows the volume and, once
                // RECORD_TIME_TIPS or fewer seconds remain, the countdown. Moving outside shows
                // the release-to-cancel tip.
                if (flag == 2) {
                    int x = (int) event.getRawX();
                    int y = (int) event.getRawY();
                    if (mRect.contains(x, y)) {
                        recordVolumeView.setVisibility(View.VISIBLE);
                        recordimageTipView.setVisibility(View.INVISIBLE);
                        int surplus = Constant.RECORD_TIME_MAX - recordTime;
                        if (surplus <= Constant.RECORD_TIME_TIPS) {
                            String str = String.format(getString(R.string.record_remain_time), surplus);
                            recordRemainTextView.setText(str);
                        } else {
                            recordTextView.setText(R.string.record_slideup_cancel);
                        }
                        recordTextView.setBackgroundColor(Color.TRANSPARENT);
                        talkViewFreeFinish();
                    } else {
                        recordVolumeView.setVisibility(View.INVISIBLE);
                        recordimageTipView.setVisibility(View.VISIBLE);
                        recordTextView.setText(R.string.record_free_cancel);
                        recordTextView.setBackgroundColor(getResources().getColor(R.color.record_tip_bgcolor));
                        talkViewFreeCancel();
                    }
                } else {
                    // A move without an active recording only restores the idle label.
                    talkViewInit();
                }
            }
        }
    }

    // Ends the screen with a long toast when there is no targetId; callers check isFinishing
    // afterwards. Group chat uses the fixed group title and the "G"-prefixed uuid. Otherwise a
    // target starting with "D" is a device chat ("D42" gives DEVICE_CHAT, "42" gives USER_CHAT),
    // and the single-chat title replaces an empty nickname.
    private void processData() {
        if (StringUtil.isEmpty(targetId)) {
            MyToast.showLongToast(_this, R.string.get_targetId_fail_cannot_chat, null);
            finish();
            return;
        }
        userId = app.getUserModel().userId;
        userRemarkName = app.getUserModel().nickname;
        mDeviceModel = app.getDeviceModel();

        if (chatType == 0) {
            messageType = Constant.MessageType.GROUP_CHAT.getCode();
            remarkName = getString(R.string.homechatting);
            uuid = "G" + targetId;
            msgAdapterId = uuid;
            Log.i(TAG, "--------------targetId = " + targetId + "---msgAdapterId = " + msgAdapterId);
        } else {
            if (targetId.startsWith("D")) {
                messageType = Constant.MessageType.DEVICE_CHAT.getCode();
            } else {
                messageType = Constant.MessageType.USER_CHAT.getCode();
            }
            uuid = targetId;
            msgAdapterId = uuid;
            if (StringUtil.isEmpty(remarkName)) {
                remarkName = getString(R.string.singlechatting);
            }
        }
        Log.i(TAG, "--------------userId = " + userId + "---targetId = " + targetId + "----msgAdapterId = " + msgAdapterId);

    }

    // Reads the chat type (0 when absent), nickname and target from the current intent. In
    // onCreate a saved instance state then overrides all three.
    private void processExtraData() {
        Intent intent = getIntent();
        chatType = intent.getIntExtra("chatType", 0);
        remarkName = intent.getStringExtra("nickname");
        targetId = intent.getStringExtra("targetId");
    }

    // Saves the image message locally with status 0, its local path and the w and h from the
    // two-element array, shows it, updates the conversation, then uploads. The row is saved before
    // getLaterMessage, so the newer-than-newest query picks it up.
    private void sendImage(String imagePath, int[] wh) {
        AllMessageModel model = getAllMessageModel();
        model.setContentType("image");
        try {
            JSONObject attr = new JSONObject();
            attr.put("chatMsgStatus", 0);
            attr.put("imagePath", imagePath);
            attr.put("w", wh[0]);
            attr.put("h", wh[1]);
            model.setAttr(attr.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        SWApplication.getMyDbUtils().saveEntity(model);
        getLaterMessage();
        updateConversation(model);
        uploadImageAndSendMsg(model, imagePath);
    }

    // xUtils binds this to clicks on btn_pic during injection in onCreate.
    @Event(value = R.id.btn_pic)
    private void sendImageOnClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle("Image");

        imageName = FileUtil.createImageName(userId, targetId, false);
        String k = FileUtil.createImageName(userId, targetId, true);
        Log.i(TAG, "---------k = " + k);
        // Item 0 starts the camera writing to the URI built from imageName; item 1 opens the album
        // picker. The results return through onActivityResult.
        builder.setItems(R.array.avatar_dialog_item, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        Uri out_uri = ReplaceImageByCrop.getChatImageUri(_this, imageName);
                        ReplaceImageByCrop.CallCamera.startForResult(_this, out_uri);
                        break;
                    case 1:
                        ReplaceImageByCrop.CallAlbum.startForResult(_this);
                        break;
                }
            }
        });
        builder.create().show();
    }

    // Pushes one message on the conversation uuid. version carries the text itself or the uploaded
    // file name. Failure marks status 2. Success takes "id" from the reply entity, stores it on
    // the model, and saves it on a worker thread (as the max tag and on the row found by
    // localMsgId). It then marks status 1, even when the reply does not parse.
    private void sendMsg(final AllMessageModel model, final String version, final String contentType, final JSONObject attr) {
        PushApi.sendChatMessage(pushService.getPushManager(), uuid, version, contentType, attr, new PushInterface() {
            public void pushFail(String cmd, String serial, int statusCode, String errorMsg) {
                Log.i(TAG, "--------sendMsg---errorMsg = " + errorMsg);
                updateStatus(model, 2);
            }

            public void pushSuc(String cmd, String serial, int statusCode, String data, String entity) {
                Log.i(TAG, "--------sendMsg---result = " + entity);
                try {
                    JSONObject reply = new JSONObject(entity);
                    final String messageId = reply.optString("id");
                    if (!StringUtil.isEmpty(messageId)) {
                        model.setMessageId(messageId);
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                SPUtil.saveAllMessageMaxTag(_this, userId, messageId);
                                SWApplication.getMyDbUtils().updateAllMessageWithAnyKey("localMsgId", model.getLocalMsgId(), "messageId", messageId);
                            }
                        };
                        Thread t1 = new Thread(r);
                        t1.start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                updateStatus(model, 1);
            }
        });
    }

    // Clears the input before building the message, so a second tap sends nothing. The stored attr
    // holds only chatMsgStatus; a separate attr carries sendmsgId, the local id, to the push.
    private void sendTextMsg() {
        final String t = wordInputEt.getText().toString();
        if (t.length() <= 0) {
            return;
        }
        wordInputEt.setText("");
        AllMessageModel model = getAllMessageModel();
        model.setContentType("text");
        model.setContent(t);
        try {
            JSONObject attr = new JSONObject();
            attr.put("chatMsgStatus", 0);
            model.setAttr(attr.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        SWApplication.getMyDbUtils().saveEntity(model);
        getLaterMessage();
        updateConversation(model);
        JSONObject attr = new JSONObject();
        try {
            attr.put("sendmsgId", model.getLocalMsgId());
        } catch (Exception e) {
        }
        sendMsg(model, t, "text", attr);
    }

    // The local voiceName shadows the field and holds the full file path. The stored attr keeps
    // the length in seconds and that path, which resendMessage needs to upload again. It runs from
    // the release handler and also from the RecordTimer thread at the time limit.
    private void sendVoiceMsg(int length) {
        AllMessageModel model = getAllMessageModel();
        model.setContentType("audio");

        String voiceName = FileUtil.getVoicePathWithName(_this, this.voiceName);
        try {
            JSONObject jo = new JSONObject();
            jo.put("chatMsgStatus", 0);
            jo.put("length", length);
            jo.put("voicePath", voiceName);
            model.setAttr(jo.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        SWApplication.getMyDbUtils().saveEntity(model);
        getLaterMessage();
        updateConversation(model);
        uploadVoiceAndSendMsg(model, voiceName);
    }

    // Same 5-row rule as new messages. Near the bottom the list animates down; further up it
    // jumps. With 30 rows and row 28 visible it animates, and with row 10 visible it jumps.
    private void setListViewSmooth() {
        int w1 = mListView.getLastVisiblePosition();
        int w2 = mListView.getCount();
        int w3 = w2 - w1;
        if (w3 < 5) {
            setListViewShowBottom(true);
        } else {
            setListViewShowBottom(false);
        }
    }

    // Swaps the text panel for the record panel and closes the keyboard, then re-scrolls because
    // the visible area changes.
    private void showTalkInput() {
        InputMethodUtil.hideInputMethod(_this);
        recordLayout.setVisibility(View.VISIBLE);
        wordLayout.setVisibility(View.GONE);
        setListViewSmooth();
    }

    // Reuses the recorder if one exists. The first level poll runs UPDATE_MIC_LEVEL_GAP ms after
    // the start, and mPollTask keeps itself going from there.
    private void start(String fileName) throws Exception {
        if (mRecorder == null) {
            mRecorder = new SoundRecorder();
        }
        mRecorder.start(_this, fileName);
        Log.i(TAG, "----------------postDelayed");
        mHandler.postDelayed(mPollTask, UPDATE_MIC_LEVEL_GAP);
    }

    // Pending callbacks are removed before the recorder stops, so no level poll reaches a stopped
    // recorder. It is used by release, cancel, the time limit and onPause.
    private void stop() {
        mHandler.removeCallbacks(mSleepTask);
        mHandler.removeCallbacks(mPollTask);

        if (mRecorder != null) {
            mRecorder.stop();
        }
        SoundRecorder.muteAudioFocus(_this, false);
    }

    // The adapter is reset and redrawn only when it reports a playing message id other than -1.
    private void stopPlayVoice() {
        VoiceUtil.stopVoice();
        if (mAdapter != null && mAdapter.getMsgId() != -1) {
            mAdapter.setMsgVoiceId(-1);
            mAdapter.notifyDataSetChanged();
        }
    }

    // The record button's labels and backgrounds: the release-to-cancel and release-to-finish
    // states use rectangle_talk1, and the idle press-to-start state uses rectangle_talk0.
    private void talkViewFreeCancel() {
        recordTv.setText(R.string.record_free_cancel);
        recordTv.setBackgroundResource(R.drawable.rectangle_talk1);
    }

    private void talkViewFreeFinish() {
        recordTv.setText(R.string.record_free_finish);
        recordTv.setBackgroundResource(R.drawable.rectangle_talk1);
    }

    private void talkViewInit() {
        recordTv.setText(R.string.record_press_start);
        recordTv.setBackgroundResource(R.drawable.rectangle_talk0);
    }

    // Truncates the level to an int and picks an image: 1 to 5 map to record_volume1 to
    // record_volume5, and anything else, including 0, negatives and values above 5, shows
    // record_volume0. A level of 3.8 shows image 3.
    private boolean updateRecordVolume(double level) {
        int lvl = (int) level;
        switch (lvl) {
            case 1:
                recordVolumeView.setImageResource(R.drawable.record_volume1);
                break;
            case 2:
                recordVolumeView.setImageResource(R.drawable.record_volume2);
                break;
            case 3:
                recordVolumeView.setImageResource(R.drawable.record_volume3);
                break;
            case 4:
                recordVolumeView.setImageResource(R.drawable.record_volume4);
                break;
            case 5:
                recordVolumeView.setImageResource(R.drawable.record_volume5);
                break;
            default:
                recordVolumeView.setImageResource(R.drawable.record_volume0);
                break;
        }
        return true;
    }

    // On a worker thread, finds the shown copy of the message, by database id when it has one and
    // by localMsgId otherwise, searching from the newest end. It copies messageId and src onto
    // that copy and sets its status. The local flag here is not the recording state field: it
    // records whether a list copy was found, which decides whether the row is updated by id or by
    // localMsgId.
    private void updateStatus(final AllMessageModel message, final int sendNum) {
        Runnable r = new Runnable() {
            public void run() {
                synchronized (messageList) {
                    Log.i(TAG, "------------updateStatus");
                    AllMessageModel temp = null;
                    boolean flag = false;
                    if (messageList != null && messageList.size() > 0) {
                        int len = messageList.size();
                        int msgId = message.getId();
                        if (msgId > 0) {
                            for (int i = len - 1; i >= 0; i--) {
                                AllMessageModel mm = messageList.get(i);
                                if (msgId == mm.getId()) {
                                    temp = mm;
                                    temp.setMessageId(message.getMessageId());
                                    temp.updateAttrWithKey("src", message.getValueInAttr("src", ""));
                                    break;
                                }
                            }
                        } else {
                            String localMsgId = message.getLocalMsgId();
                            if (!StringUtil.isEmpty(localMsgId)) {
                                for (int i = len - 1; i >= 0; i--) {
                                    AllMessageModel mm = messageList.get(i);
                                    if (localMsgId.equals(mm.getLocalMsgId())) {
                                        temp = mm;
                                        temp.setMessageId(message.getMessageId());
                                        temp.updateAttrWithKey("src", message.getValueInAttr("src", ""));
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (temp == null) {
                        temp = message;
                        flag = false;
                    } else {
                        flag = true;
                    }
                    if (temp != null) {
                        // The number passed in is written into the message's attr; elsewhere in
                        // this class 0 marks a message as just saved, 1 as pushed, and 2 as
                        // failed.
                        temp.updateStatus(sendNum);
                        if (flag) {
                            SWApplication.getMyDbUtils().updateAllMessageWithAnyKey("id", temp.getId(), "attr", temp.getAttr());
                        } else {
                            SWApplication.getMyDbUtils().updateAllMessageWithAnyKey("localMsgId", temp.getLocalMsgId(), "attr", temp.getAttr());
                        }
                        mHandler.sendEmptyMessage(Constant.SEND_MSG_UPDATE_LIST);
                        updateConversation(temp);
                    }
                }
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    // Uploads the image. On success the reply's filename becomes the content and srcname the src
    // attr, and the content is saved by localMsgId on its own thread. The push then carries a copy
    // of the attr without imagePath and chatMsgStatus. An upload error or a bad reply marks status
    // 2.
    private void uploadImageAndSendMsg(final AllMessageModel message, final String imagePath) {
        FileRequestCallback callback = new FileRequestCallback() {
            @Override
            public void onError(Throwable throwable, boolean failMsg) {
                Log.i(TAG, "----uploadImage--error = " + throwable.getMessage());
                updateStatus(message, 2);
            }

            @Override
            public void onSuccess(String result) {
                Log.i(TAG, "------uploadImage suc = " + result);
                try {
                    JSONObject jo = new JSONObject(result);
                    String fileName = jo.optString("filename");
                    String srcName = jo.optString("srcname");
                    message.setContent(fileName);
                    message.updateAttrWithKey("src", srcName);
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            SWApplication.getMyDbUtils().updateAllMessageWithAnyKey("localMsgId", message.getLocalMsgId(), "content", message.getContent());
                        }
                    };
                    Thread t1 = new Thread(r);
                    t1.start();
                    JSONObject attr = message.getJsonObjectWithAttr();
                    attr.remove("imagePath");
                    attr.remove("chatMsgStatus");
                    sendMsg(message, fileName, "image", attr);
                } catch (Exception e) {
                    e.printStackTrace();
                    updateStatus(message, 2);
                }
            }
        };
        XHttpApi.uploadImage(imagePath, callback);
    }

    // Like the image path, except that the reply's "name" becomes both sendmsgId and messageId.
    // The attr is stored with voicePath still inside, so a resend can find the file, and voicePath
    // and chatMsgStatus are removed only from what is pushed. A reply without "name" throws and
    // ends in status 2.
    private void uploadVoiceAndSendMsg(final AllMessageModel message, String voicePath) {
        FileRequestCallback callback = new FileRequestCallback() {
            public void onError(Throwable throwable, boolean failMsg) {
                Log.i(TAG, "-----uploadVoice-error = " + throwable.getMessage());
                updateStatus(message, 2);
            }

            @Override
            public void onSuccess(String result) {
                Log.i(TAG, "------uploadVoice suc = " + result);
                try {
                    JSONObject jo = new JSONObject(result);
                    String fileName = jo.optString("filename");
                    message.setContent(fileName);
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            SWApplication.getMyDbUtils().updateAllMessageWithAnyKey("localMsgId", message.getLocalMsgId(), "content", message.getContent());
                        }
                    };
                    Thread t1 = new Thread(r);
                    t1.start();
                    JSONObject attr = message.getJsonObjectWithAttr();
                    attr.put("sendmsgId", jo.getString("name"));
                    message.setMessageId(jo.getString("name"));
                    message.setAttr(attr.toString());
                    SWApplication.getMyDbUtils().updateAllMessageWithAnyKey("id", message.getId(), "attr", message.getAttr());
                    attr.remove("voicePath");
                    attr.remove("chatMsgStatus");
                    sendMsg(message, fileName, "audio", attr);
                } catch (Exception e) {
                    e.printStackTrace();
                    updateStatus(message, 2);
                }
            }
        };
        XHttpApi.uploadVoice(voicePath, callback);
    }

    // Without an adapter there is nothing to page, so only the spinner stops.
    @Override
    public void OnRefresh() {
        if (mAdapter == null) {
            mListView.onRefreshComplete();
        } else {
            getBeforeMessage();
        }
    }

    @Override
    public void OnLoadMore() {

    }

    public String getMsgAdapterId() {
        return msgAdapterId;
    }

    public PushService getPushService() {
        return pushService;
    }

    public String getTargetId() {
        return targetId;
    }

    // RESULT_OK results are matched by request code: 1002 reads the file behind
    // ReplaceImageByCrop.in_uri, 1003 the one behind out_uri, and 1001 copies the picked content
    // into the file named by imageName. Result codes 121 and 122 are matched whatever the request
    // code.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i(TAG, "--------------------resultCode = " + resultCode + "-----requestCode = " + requestCode);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1002:
                    Log.i("onActivityResult", "in_uri=" + ReplaceImageByCrop.in_uri);
                    try {
                        if (ReplaceImageByCrop.in_uri == null) {
                            MyToast.showLongToast(_this, R.string.take_photo_fail_cannot_send, null);
                            return;
                        }
                        String path = ReplaceImageByCrop.in_uri.getPath();
                        if (StringUtil.isEmpty(path)) {
                            MyToast.showLongToast(_this, R.string.take_photo_fail_cannot_send, null);
                        } else {
                            File file = new File(path);
                            if (file.exists()) {
                                int[] wh = MyImageUtil.getImageWH(path);
                                sendImage(path, wh);
                            } else {
                                MyToast.showLongToast(_this, R.string.take_photo_fail_cannot_send, null);
                            }
                        }
                    } catch (Exception e) {
                        MyToast.showLongToast(_this, R.string.take_photo_fail_cannot_send, null);
                    }
                    break;
                case 1001:
                    Log.i("onActivityResult", "data=" + data);
                    if (data == null) {
                        MyToast.showLongToast(_this, R.string.create_image_fail_cannot_send, null);
                        return;
                    }
                    if (data != null) {
                        try {
                            Uri uri = data.getData();
                            String filePath = FileUtil.getPath(_this, uri);
                            String saveFileName = ReplaceImageByCrop.getChatImageUri(_this, imageName).getPath();
                            // Only a successful copy is sent; a false result ends with no message
                            // and no toast.
                            boolean flag = FileUtil.copyFile(_this, filePath, saveFileName, false, false);
                            if (flag) {
                                int[] wh = MyImageUtil.getImageWH(saveFileName);
                                sendImage(saveFileName, wh);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            MyToast.showLongToast(_this, R.string.create_image_fail_cannot_send, null);
                        }
                    }
                    break;
                case 1003:
                    Log.i("onActivityResult", "out_uri=" + ReplaceImageByCrop.out_uri);
                    try {
                        // A null out_uri throws inside the try and ends in the same failure toast.
                        String path = ReplaceImageByCrop.out_uri.getPath();
                        if (StringUtil.isEmpty(path)) {
                            MyToast.showLongToast(_this, R.string.create_image_fail_cannot_send, null);
                            return;
                        } else {
                            File file = new File(path);
                            if (file.exists()) {
                                int[] wh = MyImageUtil.getImageWH(path);
                                sendImage(path, wh);
                            } else {
                                MyToast.showLongToast(_this, R.string.create_image_fail_cannot_send, null);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        MyToast.showLongToast(_this, R.string.create_image_fail_cannot_send, null);
                    }
                    break;
            }
        } else if (resultCode == 121) {
            // Remark visibility from the settings screen; it defaults to true when the extra is
            // missing.
            if (mAdapter != null && data != null) {
                boolean showFlag = data.getBooleanExtra("showRemark", true);
                mAdapter.setShowRemark(showFlag);
                mAdapter.notifyDataSetChanged();
            }
        } else if (resultCode == 122) {
            if (mAdapter != null && data != null) {
                // Position -1 means no deletion was requested. Otherwise the adapter removes the
                // row at that position, together with the image path supplied.
                int deleteMsgIndex = data.getIntExtra("position", -1);
                Log.i(TAG, "----------deleteMsg------position = " + deleteMsgIndex);
                if (deleteMsgIndex != -1) {
                    String filePath = data.getStringExtra("imagePath");
                    mAdapter.deleteMessage(deleteMsgIndex, filePath);
                }
            }
        }
    }

    // The order matters. Layout and injection come first because initView uses injected fields,
    // and _this is set before anything that uses it. Saved state overrides the intent extras
    // before processData validates them. Only then are the views, the list, the receiver and the
    // recorder set up.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat);
        x.view().inject(this);
        _this = this;
        // The window starts with the keyboard hidden; initView then opens it for the text input.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        processExtraData();
        if (savedInstanceState != null) {
            chatType = savedInstanceState.getInt("chatType", 0);
            remarkName = savedInstanceState.getString("nickname");
            targetId = savedInstanceState.getString("targetId");
        }
        processData();
        // Without a target processData has finished the screen, and there is nothing to load.
        if (isFinishing()) {
            return;
        }
        initView();
        initList();
        mRecorder = new SoundRecorder();

        IntentFilter filter = new IntentFilter();
        filter.addAction("bcCleanChatList");
        filter.addAction("bcGetLateLocalMsg");
        mReceiver = new NativeReceiver();
        app.lbm.registerReceiver(mReceiver, filter);

        // Off the UI thread: creates the app's folders, updates this conversation's group entry
        // with 0 as the last argument, and broadcasts a conversation refresh.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                FileUtil.makeAllDirs(_this);
                SWApplication.getMyDbUtils().updateConversationWithGroup(targetId, msgAdapterId, messageType, 0);
                app.sendBroadcastMsg("bcRefreshConversation");
            }
        };
        Thread t = new Thread(r);
        t.start();
        fkmView = new FloatKeyboardMonitor(this, new FloatKeyboardMonitor.MyInputMethodListener() {
            @Override
            public void inputMethodShow(int keyboardHeight) {
            }

            @Override
            public void inputMethodHide(int keyboardHeight) {
            }
        });
    }

    // Unregistering is wrapped because a failure there is ignored; the recorder is released
    // afterwards.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mReceiver != null) {
            try {
                app.lbm.unregisterReceiver(mReceiver);
            } catch (Exception e) {
            }
        }
        if (mRecorder != null) {
            mRecorder.destroy();
        }
    }

    // Reuses this instance for a new target. Extras are re-read and checked, then the views and
    // the list are rebuilt. The receiver and the recorder from onCreate stay as they are.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.v(TAG, "------------onNewIntent");
        setIntent(intent);
        processExtraData();
        processData();
        if (isFinishing()) {
            return;
        }
        initView();
        initList();
    }

    // Leaving the screen abandons any recording: clearing isOnTime ends the timer thread, flag
    // returns to idle, the recorder stops, the popup hides and playback stops.
    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "-----------------------onPause");
        InputMethodUtil.hideInputMethod(_this);
        isPause = true;
        isOnTime = false;
        recordTime = 0;
        flag = 1;
        stop();
        recodrPopupLayout.setVisibility(View.INVISIBLE);
        stopPlayVoice();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant opens the voice panel; a denial leaves the text panel in place.
        if (requestCode == PERMISSION_RECORD_AUDIO && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showTalkInput();
        }
    }

    // mDeviceModel is null only when processData has not finished for this instance, and then
    // there is nothing to resume.
    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "-----------------------onResume");
        if (mDeviceModel == null) {
            return;
        }
        isPause = false;
        if (pushService != null) {
            pushService.clearAllNotification();
        }
    }

    // Saves the three values onCreate reads back under the same keys, so a recreated screen
    // reopens the same chat.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("chatType", chatType);
        outState.putString("nickname", remarkName);
        outState.putString("targetId", targetId);
        super.onSaveInstanceState(outState);
    }

    // On a worker thread, deletes the old row and saves the message as a new one: id 0, a new
    // localMsgId, the current time and status 0, which puts it after every shown message. The old
    // object is removed from the list on the UI thread, and getLaterMessage appends the new row.
    // The content is then uploaded or pushed again by type.
    public void resendMessage(final AllMessageModel message, final String contentType) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                SWApplication.getMyDbUtils().deleteEntity(message);
                message.updateStatus(0);
                message.setTime(MyTimeUtils.getTimestamp());
                message.setId(0);
                message.createLocalMsgId();
                SWApplication.getMyDbUtils().saveEntity(message);
                mHandler.post(new Runnable() {
                    public void run() {
                        messageList.remove(message);
                    }
                });
                mHandler.sendEmptyMessage(Constant.SEND_MSG_UPDATE_LIST);
                updateConversation(message);
                getLaterMessage();

                if ("audio".equals(contentType)) {
                    String voicePath = (String) message.getValueInAttr("voicePath", "");
                    if (voicePath != null) {
                        uploadVoiceAndSendMsg(message, voicePath);
                    } else {
                        updateStatus(message, 2);
                    }
                } else if ("image".equals(contentType)) {
                    String imagePath = (String) message.getValueInAttr("imagePath", "");
                    if (imagePath != null) {
                        uploadImageAndSendMsg(message, imagePath);
                    } else {
                        updateStatus(message, 2);
                    }
                } else {
                    JSONObject attr = new JSONObject();
                    try {
                        attr.put("sendmsgId", message.getLocalMsgId());
                    } catch (Exception e) {
                    }
                    sendMsg(message, message.getContent(), message.getContentType(), attr);
                }
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    // Only sets status 0 on the message, through updateStatus; nothing is uploaded or pushed here.
    public void resetAndsendTextMsg(AllMessageModel model) {
        updateStatus(model, 0);
    }

    // Smooth mode animates the list and the other mode jumps; both target the same fixed position.
    public void setListViewShowBottom(boolean isSmooth) {
        if (isSmooth) {
            mListView.smoothScrollToPosition(130);
        } else {
            mListView.setSelection(130);
        }
    }

    // Writes the message into its conversation record and tells the conversation screen to refresh
    // with notifyUi false. It is called from the UI thread and from worker threads alike.
    public void updateConversation(AllMessageModel message) {
        SWApplication.getMyDbUtils().updateConverWithAllMessage(message, false);
        app.sendBroadcastMsg("bcRefreshConversation", "notifyUi", false);
    }

    // Reacts to two app broadcasts: bcCleanChatList empties the shared list and redraws, and
    // bcGetLateLocalMsg appends rows newer than the newest shown.
    private class NativeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            switch (action) {
                case "bcCleanChatList":
                    messageList.clear();
                    mAdapter.notifyDataSetChanged();
                    break;
                case "bcGetLateLocalMsg":
                    Log.i(TAG, "--------------BC_GETLATE_CHATLIST");
                    getLaterMessage();
                    break;
            }
        }
    }

    // Recording timer: stops and sends the voice message once the 20 second limit is reached
    class RecordTimer implements Runnable {
        /**
         * Wakes every 100 ms and recomputes whole seconds from startVoiceT. It sends
         * RECORD_VOICE_TIPS only when the second changes, so the UI updates once per second. When
         * recordTime reaches RECORD_TIME_MAX while flag is still 2, it finishes the recording
         * itself, as a release inside the send area would.
         */
        public void run() {
            while (isOnTime) {
                if (recordTime >= Constant.RECORD_TIME_MAX) {
                    isOnTime = false;
                    recordTime = 0;
                    if (flag == 2) {
                        flag = 1;
                        stop();
                        File f = new File(FileUtil.getVoicePathWithName(_this, voiceName));
                        // isOnTime is already false here, so continue leaves the loop after the
                        // small file is deleted and the failure shown.
                        if (f.length() < Constant.RECORD_AUDIO_FILE_MIN_SIZE) {
                            f.delete();
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    recodrPopupLayout.setVisibility(View.GONE);
                                    talkViewInit();
                                    MyToast.showShortToast(_this, R.string.record_audio_fail_check_perssion, null);
                                }
                            });
                            continue;
                        }
                        endVoiceT = System.currentTimeMillis();
                        int time = (int) ((endVoiceT - startVoiceT) / 1000);
                        if (time > Constant.RECORD_TIME_MAX) {
                            time = Constant.RECORD_TIME_MAX;
                        }
                        // The send runs on this timer thread. The list refresh inside it goes
                        // through getLaterMessage's post, and the views change only in the
                        // runnable posted next.
                        sendVoiceMsg(time);
                        mHandler.post(new Runnable() {
                            public void run() {
                                recodrPopupLayout.setVisibility(View.GONE);
                                String maxTimeStr = String.format(getString(R.string.record_audio_maxtime), Constant.RECORD_TIME_MAX);
                                MyToast.showShortToast(_this, maxTimeStr, null);
                                talkViewInit();
                            }
                        });
                        isOnTime = false;
                    } else {
                        isOnTime = false;
                        recordTime = 0;
                    }
                } else {
                    try {
                        Thread.sleep(100);
                        int nowTime = (int) ((System.currentTimeMillis() - startVoiceT) / 1000);
                        // An elapsed time above the limit or below zero, as when the clock moves
                        // backwards, counts as 0 for this round instead of being shown.
                        if (nowTime > Constant.RECORD_TIME_MAX || nowTime < 0) {
                            nowTime = 0;
                        }
                        if (recordTime != nowTime) {
                            recordTime = nowTime;
                            int surplus = Constant.RECORD_TIME_MAX - recordTime;
                            if (surplus <= Constant.RECORD_TIME_TIPS) {
                                mHandler.obtainMessage(Constant.RECORD_VOICE_TIPS, 1, surplus).sendToTarget();
                            } else {
                                mHandler.obtainMessage(Constant.RECORD_VOICE_TIPS, 0, 0).sendToTarget();
                            }
                        }
                    } catch (InterruptedException ex) {
                    }
                }
            }
            // Every way out of the loop leaves the timer state at rest, ready for the next press.
            isOnTime = false;
            recordTime = 0;
        }
    }


}
