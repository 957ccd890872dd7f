/*
 * Collects user feedback, made of one of six categories, a message and an email address, and sends
 * it as one text message through the push service. xUtils injection binds the annotated views and
 * click methods, so it must run right after setContentView in onCreate. The chosen category is
 * kept in typeName and shown by a gray background, with the others white; "other" is preselected.
 * Two text watchers keep submit disabled until both text fields have content, and submitOnClick
 * checks the values again before sending.
 */
package com.calvotor.watch;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.calvotor.dialog.TaskDialog;
import com.calvotor.minapush.PushApi;
import com.calvotor.minapush.PushInterface;
import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;
import com.calvotor.util.Constant;
import com.calvotor.util.MyToast;
import com.calvotor.util.StringUtil;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class FeedbackActivity extends SwipeBackAppCompatActivity {
    private Toolbar mToolbar;

    @ViewInject(R.id.feedback_type0)
    private Button fbType0;
    @ViewInject(R.id.feedback_type1)
    private Button fbType1;
    @ViewInject(R.id.feedback_type2)
    private Button fbType2;
    @ViewInject(R.id.feedback_type3)
    private Button fbType3;
    @ViewInject(R.id.feedback_type4)
    private Button fbType4;
    @ViewInject(R.id.feedback_type5)
    private Button fbType5;
    @ViewInject(R.id.title_text)
    private TextView titleView;
    @ViewInject(R.id.et_mail)
    private EditText mailEditText;
    @ViewInject(R.id.et_detail)
    private EditText contentEditText;
    @ViewInject(R.id.btn_submit)
    private Button submitButton;

    /**
     * Holds the chosen category's display string, which becomes the prefix of the sent message.
     */
    private String typeName = "";

    /**
     * Each category handler grays its own button, whitens the other five and stores its category
     * string, so exactly one button looks selected.
     */
    @Event(R.id.feedback_type0)
    private void type1OnClick(View v) {
        fbType0.setBackgroundResource(R.drawable.gray);
        fbType1.setBackgroundResource(R.drawable.white);
        fbType2.setBackgroundResource(R.drawable.white);
        fbType3.setBackgroundResource(R.drawable.white);
        fbType4.setBackgroundResource(R.drawable.white);
        fbType5.setBackgroundResource(R.drawable.white);
        typeName = getString(R.string.feedback_type_location);
    }

    @Event(R.id.feedback_type1)
    private void type2OnClick(View v) {
        fbType1.setBackgroundResource(R.drawable.gray);
        fbType0.setBackgroundResource(R.drawable.white);
        fbType2.setBackgroundResource(R.drawable.white);
        fbType3.setBackgroundResource(R.drawable.white);
        fbType4.setBackgroundResource(R.drawable.white);
        fbType5.setBackgroundResource(R.drawable.white);
        typeName = getString(R.string.feedback_type_record);
    }

    @Event(R.id.feedback_type2)
    private void type3OnClick(View v) {
        fbType2.setBackgroundResource(R.drawable.gray);
        fbType1.setBackgroundResource(R.drawable.white);
        fbType0.setBackgroundResource(R.drawable.white);
        fbType3.setBackgroundResource(R.drawable.white);
        fbType4.setBackgroundResource(R.drawable.white);
        fbType5.setBackgroundResource(R.drawable.white);
        typeName = getString(R.string.feedback_type_device);
    }

    @Event(R.id.feedback_type3)
    private void type4OnClick(View v) {
        fbType3.setBackgroundResource(R.drawable.gray);
        fbType1.setBackgroundResource(R.drawable.white);
        fbType2.setBackgroundResource(R.drawable.white);
        fbType0.setBackgroundResource(R.drawable.white);
        fbType4.setBackgroundResource(R.drawable.white);
        fbType5.setBackgroundResource(R.drawable.white);
        typeName = getString(R.string.feedback_type_app);
    }

    @Event(R.id.feedback_type4)
    private void type5OnClick(View v) {
        fbType4.setBackgroundResource(R.drawable.gray);
        fbType1.setBackgroundResource(R.drawable.white);
        fbType2.setBackgroundResource(R.drawable.white);
        fbType3.setBackgroundResource(R.drawable.white);
        fbType0.setBackgroundResource(R.drawable.white);
        fbType5.setBackgroundResource(R.drawable.white);
        typeName = getString(R.string.feedback_type_charge);
    }

    @Event(R.id.feedback_type5)
    private void type6OnClick(View v) {
        fbType5.setBackgroundResource(R.drawable.gray);
        fbType1.setBackgroundResource(R.drawable.white);
        fbType2.setBackgroundResource(R.drawable.white);
        fbType3.setBackgroundResource(R.drawable.white);
        fbType4.setBackgroundResource(R.drawable.white);
        fbType0.setBackgroundResource(R.drawable.white);
        typeName = getString(R.string.feedback_type_other);
    }

    @Event(R.id.tv_back)
    private void tvbackOnClick(View v) {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.push_right_out);
    }

    /**
     * Also called from the keyboard action with a null view. The checks run in order: all three
     * values non-empty, message at most 200 characters, then email format. The first check that
     * fails shows its toast and stops the send.
     */
    @Event(R.id.btn_submit)
    private void submitOnClick(View v) {
        String fType = typeName;
        String content = contentEditText.getText().toString();
        String email = mailEditText.getText().toString();

        if (StringUtil.isEmpty(fType) || StringUtil.isEmpty(content) || StringUtil.isEmpty(email)) {
            MyToast.showShortToast(this, R.string.pleaseEnterEdit, null);
            return;
        }
        if (content.length() > 200) {
            MyToast.showShortToast(this, R.string.feedback_content_max, null);
            return;
        }
        if (!StringUtil.isMail(email)) {
            MyToast.showShortToast(this, R.string.feedback_mail_invalid, null);
            return;
        }

        content = fType + ":" + content + ";Email: " + email;

        // The progress dialog stays up until one of the callbacks replaces it with a tip.
        TaskDialog.getInstance(activity).startProgress(R.string.submit_ing);
        PushApi.sendFeedbackMsg(pushService.getPushManager(), Constant.SZFEED, content, "text", null, new PushInterface() {
            @Override
            public void pushSuc(String command, String sign, int status, String errorMsg, String result) {
                Log.i(TAG, "--------sendFeedbackMsg---result = " + result);
                TaskDialog.getInstance(activity).successGapTips(R.string.submit_suc);
                // Clearing both fields fires the text watchers, which disable submit again; the
                // category stays selected.
                mailEditText.setText("");
                contentEditText.setText("");
            }

            @Override
            public void pushFail(String command, String sign, int status, String errorMsg) {
                Log.i(TAG, "--------sendFeedbackMsg---errorMsg = " + errorMsg);
                // The error text from the push layer is shown as it is.
                TaskDialog.getInstance(activity).successGapTips(errorMsg);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        // Fills the @ViewInject fields and wires the @Event methods; the fields are null before
        // this runs.
        x.view().inject(this);

        mToolbar = findViewById(R.id.titleLayout1);
        setSupportActionBar(mToolbar);
        titleView.setText(R.string.user_feedback);

        fbType0.setBackgroundResource(R.drawable.white);
        fbType1.setBackgroundResource(R.drawable.white);
        fbType2.setBackgroundResource(R.drawable.white);
        fbType3.setBackgroundResource(R.drawable.white);
        fbType4.setBackgroundResource(R.drawable.white);
        // Matches the state that type6OnClick sets, so a category is chosen from the start.
        fbType5.setBackgroundResource(R.drawable.gray);
        typeName = getString(R.string.feedback_type_other);
        contentEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Submits on the Go action or an Enter key. With a key event only ACTION_DOWN
                // submits, so the up event of the same press does not send a second time.
                // Returning true consumes both events.
                if (actionId == EditorInfo.IME_ACTION_GO || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                        submitOnClick(null);
                    }
                    return true;
                }
                return false;
            }
        });
        contentEditText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        contentEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Submit is enabled only when both text fields are non-empty; each watcher reads
                // the other field to decide.
                if (StringUtil.isEmpty(s.toString()) || StringUtil.isEmpty(mailEditText.getText().toString())) {
                    submitButton.setEnabled(false);
                } else {
                    submitButton.setEnabled(true);
                }
            }
        });
        mailEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (StringUtil.isEmpty(s.toString()) || StringUtil.isEmpty(contentEditText.getText().toString())) {
                    submitButton.setEnabled(false);
                } else {
                    submitButton.setEnabled(true);
                }
            }
        });
        // Starts disabled because both fields start empty and the watchers only run after a
        // change.
        submitButton.setEnabled(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
