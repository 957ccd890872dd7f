/*
 * Second registration step, following the same pattern as the password reset screen. On opening,
 * it requests a verification code for the phone number passed as username, starts a one-second
 * countdown that locks the resend button, and raises the keyboard on the code field. The user
 * enters the code and a password. After local checks, the phone, password, code and the serial
 * from the last successful send go to the register request. On success, the login is registered,
 * all activities are closed, MainActivity is started and the server is told the privacy terms were
 * accepted.
 */
package com.calvotor.watch;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.calvotor.dialog.TaskDialog;
import com.calvotor.net.util.RequestCallback;
import com.calvotor.net.util.XHttpApi;
import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;
import com.calvotor.util.AppManager;
import com.calvotor.util.Constant;
import com.calvotor.util.InputMethodUtil;
import com.calvotor.util.NetworkUtil;
import com.calvotor.util.StringUtil;

import org.json.JSONObject;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class LoginReg2_Activity extends SwipeBackAppCompatActivity {

    @ViewInject(R.id.title_text)
    private TextView titleView;
    private Toolbar mToolbar;
    @ViewInject(R.id.tv_state)
    private TextView stateTv;
    @ViewInject(R.id.et_checkCode)
    private EditText checkCodeEt;
    @ViewInject(R.id.et_password)
    private EditText passwordEt;
    @ViewInject(R.id.btn_delete)
    private ImageView deleteBtn;

    @ViewInject(R.id.btn_checkCode)
    private Button checkCodeBtn;
    @ViewInject(R.id.btn_ok)
    private Button okBtn;

    // 短信注册时间
    private int clock=Constant.AUTH_CODE_TIME;
    // 主线程Handler
    private Handler mHandler=new Handler();
    // 序列号
    private String serial;
    /**
     * Filled from the launching intent in onCreate and used for code requests, registration, the
     * login registration and the agreement notice.
     */
    private String phone ="";
    // 密码
    private String password ="";
    /**
     * Hold the last submitted values; password stays set so the register callback can pass it to
     * the login registration.
     */
    private String checkCode="";
    private String timeSecond="(s)";
    
    /**
     * Shows the clear button only while the password field has text; attached to the field in
     * onCreate.
     */
    final TextWatcher passwordWatcher = new TextWatcher(){

        @Override
        public void afterTextChanged(Editable arg0) {
            String value = passwordEt.getText().toString();
            if(value.isEmpty()){
                deleteBtn.setVisibility(View.INVISIBLE);
            }
            else{
                deleteBtn.setVisibility(View.VISIBLE);
            }
        }
        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
        }
        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }
    };

    // 注册协议
    @Event(value={R.id.tv_privacy_clause})
    private void privacyClauseOnClick(View view){
        // Opens the web view screen without extras, so what it shows is decided there.
        Intent intent = new Intent(activity,
                WebViewActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }
    // 取消
    @Event(value={R.id.title_left_btn})
    private void tvbackOnClick(View view){
        finish();
    }
    // 发送验证码
    @Event(value={R.id.btn_checkCode})
    private void btnCheckCodeOnClick(View view){
        stateTv.setText(R.string.verificationCodeSending);
        // Starts the countdown alongside the request; the send callback stops it and re-enables
        // the button if the send fails.
        mHandler.postDelayed(countdownTask, 1000);
        XHttpApi.getVerify(phone, new sendCheckCodeCallBack());
    }
    // 创建
    @Event(value={R.id.btn_ok})
    private void btnOkOnClick(View view){
        excuteGoToNext();
    }

    // 删除按钮
    @Event(value={R.id.btn_delete})
    private void deleteBtnOnClick(View view){
        passwordEt.setText("");
    }
    // 执行创建密码
    private void excuteGoToNext(){
        // Checks run in order and stop at the first failure with a tip: code present and at least
        // SMS_VERIFICATION_LENGTH characters, password present, at least PASSWORD_LENGTH_MIN long,
        // accepted by isPwdValid, then network. Only when all pass is the progress dialog shown
        // and the request sent.
        checkCode=checkCodeEt.getText().toString();
        password=passwordEt.getText().toString();
        if(StringUtil.isEmpty(checkCode) || checkCode.length()<Constant.SMS_VERIFICATION_LENGTH){
            TaskDialog.getInstance(activity).startGapTips(R.string.pleaseEnterVerificationCode);
            return;
        }
        if(StringUtil.isEmpty(password)){
            TaskDialog.getInstance(activity).startGapTips(R.string.pleaseEnterpassword);
            return;
        }
        if(password.length()<Constant.PASSWORD_LENGTH_MIN){
            TaskDialog.getInstance(activity).startGapTips(R.string.passwordIsTooShort);
            return;
        }
        if(!StringUtil.isPwdValid(password)){
            TaskDialog.getInstance(activity).startGapTips(R.string.passwordRegexInvalid);
            return;
        }
        // 隐藏输入法
        InputMethodUtil.hideInputMethod(activity);
        // 判断网络
        boolean isNetConnect = NetworkUtil.isNetworkConnect(this);
        if(!isNetConnect){
            TaskDialog.getInstance(activity).startGapTips(R.string.no_network_please_check);
            return;
        }
        TaskDialog.getInstance(activity).startProgress(R.string.submit_ing);
        // Registration submitted before any successful code send has no serial, so an empty string
        // is sent instead of null.
        if(serial==null){
            serial="";
        }
        // 提交密码注册事件
        XHttpApi.register(phone, password, serial, checkCode, new regUserCallBack());
    }

    /**
     * 顶部标题设置默认的Actionbar
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_loginreg2);

        x.view().inject(this);

        mToolbar = (Toolbar) findViewById(R.id.titleLayout1);
        setSupportActionBar(mToolbar);
        titleView.setText(R.string.registerNewAccount);

        // The launching intent must carry extras, since the bundle is used without a null check;
        // LoginReg1_Activity supplies the phone number under username.
        Bundle b =getIntent().getExtras();
        String userName = b.getString("username");
        phone=userName;

        // The countdown and the code request start together on open, so the user waits out the
        // timer before a resend.
        mHandler.postDelayed(countdownTask, 1000);
        stateTv.setText(R.string.verificationCodeSending);
        XHttpApi.getVerify(phone, new sendCheckCodeCallBack());

        passwordEt.addTextChangedListener(passwordWatcher);
        passwordEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Submits on editor action id 2 or on an Enter key. Only the down event, or a null
                // event from the soft keyboard, submits, so a hardware press that sends both down
                // and up submits once, and returning true consumes both.
                if ((actionId == 2) || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // 提交密码注册事件
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                        excuteGoToNext();
                    }
                    return true;
                }
                return false;
            }
        });

        // 显示输入法
        InputMethodUtil.showInputMethod(checkCodeEt, this);
    }

    private void setBtnAble(boolean able){
        checkCodeBtn.setEnabled(able);
        okBtn.setEnabled(able);
        checkCodeEt.setEnabled(able);
        passwordEt.setEnabled(able);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the pending tick so the runnable no longer updates this activity's views once it
        // is destroyed.
        mHandler.removeCallbacks(countdownTask);
        super.onDestroy();
    }

    @Override
    public void finish() {

        super.finish();
        // Every close, including the back button handler, plays the slide-out animation.
        overridePendingTransition(0, R.anim.push_right_out);
    }

    /**
     * 重新获取验证码的计时器
     */
    Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // Each run stands for one second: it lowers clock, and while clock stays above zero it
            // disables the button, shows the remaining seconds in the {0} slot of the wait text
            // and posts itself again. Starting from 3, the runs show 2 and then 1, and the third
            // run reaches 0 and restores the button.
            clock--;
            if (clock <= 0) {
                resetSendBtn();
            } else {
                checkCodeBtn.setClickable(false);
                checkCodeBtn.setEnabled(false);
                String resend= getString(R.string.buttonGetWait);
                resend = resend.replace("{0}", String.valueOf(clock));
                checkCodeBtn.setText(resend);
                mHandler.postDelayed(this, 1000);
            }
        }
    };
    private void resetSendBtn(){
        checkCodeBtn.setClickable(true);
        checkCodeBtn.setEnabled(true);
        checkCodeBtn.setText(R.string.resendVerificationCode);
        // Restoring clock makes the next request count down from the full time.
        clock=Constant.AUTH_CODE_TIME;
    }

    private class regUserCallBack extends RequestCallback<String>{
        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            // A network or server failure shows the account-creation-failed tip.
            TaskDialog.getInstance(activity).successGapTips(R.string.createAccountFail);
        }
        @Override
        public void onSuccess(String result) {
            Log.w(TAG, "---------result = "+result);
            try {
                JSONObject obj=new JSONObject(result);
                // optInt gives 0 when errno is absent, so a response without errno counts as
                // success.
                int errno=obj.optInt("errno");
                if(errno==0){
                    Log.i(TAG, "---------serial = "+serial);
                    // Registers the login, closes every activity, starts MainActivity and then
                    // sends the agreement notice for the same phone, in that order.
                    pushService.registerLogin(phone,password);
                    // 退出应用程序，再由MainActivity重新启动
                    AppManager.getAppManager().finishAllActivity();
                    Intent intent = new Intent(activity, MainActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_left_in, 0);
                    // 通知服务器注册，已经确认隐私条款
                    XHttpApi.acceptAgreement(phone);
                }else{
                    // 注册失败，错误原因。
                    TaskDialog.getInstance(activity).successGapTips(obj.optString("errmsg"));
                }
            } catch (Exception e) {
                // 注册失败，错误原因。
                TaskDialog.getInstance(activity).successGapTips(R.string.createAccountFail);
            }
        }
    }
    /**
     * 发送验证码的回调函数
     *
     */
    private class sendCheckCodeCallBack extends RequestCallback<String> {

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            // 发送验证码处理异常
            stateTv.setText(R.string.verificationCodeSendFail);
            // Any send failure stops the countdown and re-enables the button so the user can retry
            // at once.
            mHandler.removeCallbacks(countdownTask);
            resetSendBtn();
        }
        @Override
        public void onSuccess(String result) {
            Log.i("", "--------------result = "+result);
            try {
                JSONObject obj=new JSONObject(result);
                int errno=obj.optInt("errno");
                if(errno==0){
                    // 验证码已经发至
                    stateTv.setText(String.format(getString(R.string.verificationCodeSendTo), phone));
                    // getString throws when serial is missing. The catch then swaps the sent-to
                    // text for the failure text and stops the countdown.
                    serial = obj.getString("serial");
                    // Returning here skips the reset below, so the countdown keeps running after a
                    // successful send.
                    return;
                }else {
                    // 发送验证码，错误原因。
                    stateTv.setText(obj.optString("errmsg"));
                }
            } catch (Exception e) {
                // 发送验证码异常
                stateTv.setText(R.string.verificationCodeSendFail);
            }
            // Reached after an errno error or a parse failure.
            mHandler.removeCallbacks(countdownTask);
            resetSendBtn();
        }
    }

}
