/*
 * First registration step: collects a phone number, validates it and, if the device has a network,
 * opens LoginReg2_Activity with the number as its username extra. A username extra given to this
 * screen prefills the input, and the first tap on the input clears that prefilled text once.
 * Either the next button or an Enter key release submits the number.
 */
package com.calvotor.watch;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;
import com.calvotor.util.InputMethodUtil;
import com.calvotor.util.MyToast;
import com.calvotor.util.NetworkUtil;
import com.calvotor.util.StringUtil;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class LoginReg1_Activity extends SwipeBackAppCompatActivity {

    @ViewInject(R.id.title_text)
    private TextView titleView;
    private Toolbar mToolbar;
    @ViewInject(R.id.title_left_btn)
    private View tvback;
    @ViewInject(R.id.et_phone)
    private EditText phoneEt;
    @ViewInject(R.id.btn_next)
    private Button nextBtn;
    @ViewInject(R.id.btn_delete)
    private ImageView deleteBtn;
    /**
     * True while the input still shows a prefilled number. onCreate sets it false when no number
     * was passed, and the first click on the input sets it false after clearing the text.
     */
    private boolean isInit=true;
    /**
     * Set to null in onCreate and to the validated number just before the next screen opens.
     */
    private String phoneNumber="";
    @ViewInject(R.id.regphoneinput)
    private EditText regPhoneInput;

    /**
     * Toggles the clear button according to the text of phoneEt.
     */
    final TextWatcher phoneWatcher = new TextWatcher(){

        @Override
        public void afterTextChanged(Editable arg0) {
            String value = phoneEt.getText().toString();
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

    // 取消
    @Event(value={R.id.title_left_btn})
    private void tvbackOnClick(View view){
        finish();
    }
    // 下一步
    @Event(value={R.id.btn_next})
    private void submitOnClick(View view){
        excuteGoToNext();
    }

    // 删除按钮
    @Event(value={R.id.btn_delete})
    private void deleteBtnOnClick(View view){
        phoneEt.setText("");
    }
    // 执行下一步
    private void excuteGoToNext(){
        // The number is read from regPhoneInput. The checks run in order (empty, isMobileNO,
        // network), and each failure shows a short toast and stops.
        String phone = regPhoneInput.getText().toString();
        Log.i(TAG, "-----------------phone: "+phone);
        if(phone==null || phone.length()==0){
            MyToast.showShortToast(activity, R.string.please_enter_correct_phone,null);
            return;
        }
        if(!StringUtil.isMobileNO(phone)){
            MyToast.showShortToast(activity, R.string.please_enter_correct_phone,null);
            return;
        }
        // 隐藏输入法
        InputMethodUtil.hideInputMethod(this);
        // 判断网络
        boolean isNetConnect = NetworkUtil.isNetworkConnect(this);
        if(!isNetConnect){
            MyToast.showShortToast(activity, R.string.no_network_please_check,null);
            return;
        }
        phoneNumber=phone;
        // The next screen requests the verification code for this number as soon as it opens, and
        // it reads the number from the username key.
        Intent intent =new Intent(activity,LoginReg2_Activity.class);
        intent.putExtra("username", phoneNumber);
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, 0);
    }
    /**
     * 顶部标题设置默认的Actionbar
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_loginreg1);

        x.view().inject(this);

        mToolbar = (Toolbar) findViewById(R.id.titleLayout1);
        setSupportActionBar(mToolbar);
        titleView.setText(R.string.registerNewAccount);
        // EditText设置输入为数字键盘
        phoneEt.setInputType(InputType.TYPE_CLASS_NUMBER);
        phoneNumber=null;
        Bundle bundle=getIntent().getExtras();
        String username="";
        // Extras are optional here; with none, username stays empty and no prefill happens.
        if(bundle!=null){
            username=bundle.getString("username");
        }
        if(StringUtil.isEmpty(username)){
            isInit=false;
        }else{
            regPhoneInput.setText(username);
        }
        regPhoneInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Clears the text only on the first click after a prefill, so later clicks leave
                // typed text alone.
                if(isInit){
                    regPhoneInput.setText("");
                    isInit=false;
                }
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Enter is handled on key release, so one press triggers a single submit.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            excuteGoToNext();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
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
        super.onDestroy();
    }

    @Override
    public void finish() {

        super.finish();
        overridePendingTransition(0, R.anim.push_right_out);
    }
}
