/*
 * Lets the user pick their relation to a watch's wearer, either to bind the device or to hand a
 * chosen avatar index back to the caller. onCreate reads the scene id, IMEI, type, relation and
 * code from the intent or saved state. It then inflates one row per relation, each tagged with its
 * index so onClick can pass it to setRelation. setRelation moves the check mark and keeps
 * choseRelation and relName in step. The next button then either returns choseRelation through
 * setResult in scene 117, or calls bindDevice, which sends the bind request and on success stores
 * the DeviceModel and opens DeviceInfoActivity.
 */
package com.calvotor.watch;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.calvotor.dialog.MyDialogCallback;
import com.calvotor.dialog.OneEditDialog;
import com.calvotor.dialog.TaskDialog;
import com.calvotor.minapush.PushApi;
import com.calvotor.minapush.PushInterface;
import com.calvotor.model.DeviceModel;
import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;
import com.calvotor.util.AppManager;
import com.calvotor.util.Constant;
import com.calvotor.util.MyResUtil;
import com.calvotor.util.MyToast;
import com.calvotor.util.SPUtil;
import com.calvotor.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class ChoseRelationActivity extends SwipeBackAppCompatActivity implements View.OnClickListener{

    private Toolbar mToolbar;
    private String iMei;
    private String adminId;
    private String adminPhone;
    private String aCode;
    private int lastScene;
    /**
     * relationString is used only for its length and the scene 117 loop; relationName supplies the
     * labels, and its last entry is the name used for the custom relation.
     */
    private String[] relationString;
    private String[] relationName;
    private int relationSum;	//关系总数
    /**
     * Number of rows shown and the bound of the setRelation loop; an index equal to it means the
     * custom relation. It is relationSum-1 in scene 112 and relationSum in scene 117.
     */
    private int relationSum1;
    private RelativeLayout[] itemArrays;
    private TextView[] textArrays;
    private ImageView[] thumbArrays;
    private ImageView[] signArrays;
    /**
     * Set true only just before DeviceInfoActivity is opened, so finish() skips its push_right_out
     * exit animation and the slide-left transition applies instead.
     */
    private boolean nextScene = false;
    private OneEditDialog otherDialog;
    private EditText dialogEditText;
    /**
     * Relation passed in by the caller, used to preselect a row in scene 117.
     */
    private int oldRelation = -1;
    /**
     * Overwritten in onCreate by the "type" extra, so this default does not survive creation.
     */
    private String devType = "W3";

    @ViewInject(R.id.title_text)
    private TextView titleView;
    @ViewInject(R.id.relationlist_layout)
    private LinearLayout listLayout;
    @ViewInject(R.id.btn_next)
    private Button nextButton;
    @ViewInject(R.id.other_relation)
    private Button otherButton;

    private String relName = null;
    /**
     * Index sent as the relation in the bind request and returned as "rel" in scene 117;
     * setRelation keeps it in step with relName.
     */
    private int choseRelation = 0;
    /**
     * Shows a progress dialog, then sends the IMEI, choseRelation, relName, devType and aCode
     * through PushApi; the anonymous PushInterface decides what happens next.
     */
    private void bindDevice(){//绑定设备
        TaskDialog.getInstance(activity).startProgress(getString(R.string.binding_dev_wait));
        Log.i(TAG, "--------------choseRelation = "+choseRelation+"----devType = "+devType);
        PushApi.bindDevice(pushService.getPushManager(), iMei,choseRelation, relName, devType, aCode, new PushInterface() {
            // Shows the error for 3 seconds. Only code -2 acts on dismiss: it shows the force-tips
            // dialog if the user has no saved focus device, or dismisses it otherwise, then closes
            // every activity except MainActivity. Any other code leaves the user here to retry.
            public void pushFail(String com, String result, final int code, final String errorMsg) {
                Log.i("", "------------------------bindDevice pushFail--errorMsg = "+errorMsg);
                TaskDialog.getInstance(activity).successGapTips(errorMsg, 3000L, new TaskDialog.TaskDialogCallback() {
                    @Override
                    public void dismiss() {
                        if(code == -2){
                            DeviceModel deviceModel = app.getDeviceModel();
                            if(StringUtil.isEmpty(SPUtil.getFocusDev(activity, app.getUserModel().userId))){
                                Log.d("SWApp", "refreshForceTipsDialog - ChoseReloation");
                                app.refreshForceTipsDialog(getString(R.string.sendBindDevCmdSuc),2);
                                Log.i(TAG, "-----------------FORCE_TIPS_WAIT_BIND_VERIFY");
                            }else{
                                app.dismissForceTipsDialog();
                            }
                            AppManager.getAppManager().finishAllActivityExceptCls(MainActivity.class);
                        }
                    }
                });
            }
            public void pushSuc(String com, String result, int code, String resultDesc, String resultBody) {
                Log.i(TAG, "------------------------bindDevice pushSuc com = "+com+"---result = "+resultBody);
                try {
                    // Device fields are parsed from resultDesc. optString and optInt yield "" or 0
                    // for missing keys, so only text that is not a JSON object reaches the catch.
                    JSONObject resultObject = new JSONObject(resultDesc);
                    DeviceModel deviceModel = new DeviceModel();
                    deviceModel.nickname = resultObject.optString("name");
                    deviceModel.deviceId = resultObject.optString("sid");
                    deviceModel.remarkName = resultObject.optString("sname");
                    deviceModel.relationName = resultObject.optString("tname");
                    deviceModel.relation = resultObject.optInt("rel");
                    deviceModel.phone = resultObject.optString("sphone");
                    deviceModel.birthday = resultObject.optString("birthday");
                    deviceModel.grade = resultObject.optInt("grade");
                    deviceModel.sex = resultObject.optInt("sex");
                    // Admin fields come from the logged-in user, not from the adminPhone and
                    // adminId extras.
                    deviceModel.adminPhone = app.getUserModel().phone;
                    deviceModel.adminId = app.getUserModel().userId;
                    deviceModel.iMei = iMei;
                    deviceModel.deviceType = devType;
                    TaskDialog.getInstance(activity).updateTips(R.string.bind_dev_suc);
                    app.dismissForceTipsDialog();
                    app.clearAllScene();
                    SPUtil.saveFocusDev(activity, app.getUserModel().userId, deviceModel.deviceId);					
                    app.setDeviceModel(deviceModel);
                    app.setDevRemarkName(deviceModel.remarkName);
                    app.isManager = true;
                    // Deleting before saving means the stored copy is replaced by the new model
                    // rather than added beside an older row with the same deviceId.
                    SWApplication.getMyDbUtils().deleteDeviceModel(deviceModel.deviceId);
                    SWApplication.getMyDbUtils().saveEntity(deviceModel);
                    pushService.getDeviceContacts(deviceModel.deviceId,true,null);
                    pushService.setFocusDev(deviceModel.deviceId);
                    
                    app.sendBroadcastMsg("bcGetDevInfoSuc");
                    AppManager.getAppManager().finishActivity(DeviceListActivity.class);

                    // Must be set before finish() is called on the next lines; see finish().
                    nextScene = true;
                    Intent intent = new Intent(activity,DeviceInfoActivity.class);
                    intent.putExtra("sceneId",111);
                    startActivity(intent);
                    ChoseRelationActivity.this.finish();
                    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);

                    TaskDialog.getInstance(activity).success();
                    Log.i(TAG, "--------------------------------successGapTips");
                } catch (JSONException e) {
                    e.printStackTrace();
                    // On a parse failure the bind-failed tip is shown and the activity stays open.
                    TaskDialog.getInstance(activity).successGapTips(R.string.bind_dev_fail);
                }
            }
        });
    }


    @Event(R.id.btn_next)
    private void btnNextOnClick(View view){
        // Scene 117 never binds; it returns the selected index to the caller.
        if(lastScene == 117){
            modifyRelation();
            return;
        }
        // In scene 112, onCreate already calls setRelation(relationSum1), which sets relName to
        // the last relationName entry. relName is therefore normally non-empty, and pressing next
        // without picking a row binds with that name.
        if(relName!=null&&relName.length()>0){
            bindDevice();
        }else{
            MyToast.showShortToast(activity, R.string.please_chose_relation,null);
        }

    }

    @Event(R.id.other_relation)
    private void btnOtherRelationOnClick(View view){
        otherRelationOnClick();
    }


    /**
     * Accepts names 1 to RELATION_MAX_LENGTH characters long, stores the name, closes the dialog
     * and binds. choseRelation stays at relationSum1, set when the dialog was opened. The
     * LengthFilter on the field also caps typed input at that length.
     */
    private void judgeEditRelation(Dialog dialog,String name){
        if(name!=null&&name.length()>0&&name.length()<=Constant.RELATION_MAX_LENGTH){
            relName = name;
            dialog.dismiss();
            bindDevice();
        }else if(name.length()>Constant.RELATION_MAX_LENGTH){
            MyToast.showShortToast(activity, R.string.relation_name_more_length, null);
        }else{
            MyToast.showShortToast(activity, R.string.relation_name_cant_null, null);
        }
    }

    @Event(R.id.tvback)
    private void tvbackOnClick(View view){
            finish();
    }

    @Override
    public void finish() {
        super.finish();
        // nextScene is false unless binding succeeded, so a normal exit slides out to the right.
        if(!nextScene)overridePendingTransition(0,R.anim.push_right_out);
    }

    @Override
    public void onClick(View v) {
        // Rows carry their index as a tag set in onCreate; a failed cast is only logged.
        if(v.getId()==R.id.relation_item){
            try{
                int choseIndex = (Integer) v.getTag();
                setRelation(choseIndex);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chose_relation);
        x.view().inject(this);
        
        mToolbar = (Toolbar) findViewById(R.id.titleLayout1);
        setSupportActionBar(mToolbar);
        titleView.setText(R.string.relationWithBaby);
        
        Intent intent = getIntent();
        // Defaults to 112, the binding flow, when the extra is absent.
        lastScene = intent.getIntExtra("sceneId", 112);
        adminPhone = intent.getStringExtra("adminPhone");
        adminId = intent.getStringExtra("adminId");
        iMei = intent.getStringExtra("imei");
        devType = intent.getStringExtra("type");
        choseRelation = intent.getIntExtra("rel", 0);
        aCode = intent.getStringExtra("acode");
        // A restored state takes priority over the intent. Missing strings then become "" rather
        // than the null that getStringExtra returns.
        if(savedInstanceState != null){
            lastScene = savedInstanceState.getInt("sceneId", 112);
            adminPhone = savedInstanceState.getString("adminPhone","");
            adminId = savedInstanceState.getString("adminId","");
            iMei = savedInstanceState.getString("imei","");
            devType = savedInstanceState.getString("type", "");
            choseRelation = savedInstanceState.getInt("rel", 0);
            aCode = savedInstanceState.getString("acode","");
        }
        
        // Captured after any restore, so after recreation it holds the last selection rather than
        // the original extra.
        oldRelation = choseRelation;
        
        relationString = getResources().getStringArray(R.array.relation);
        relationName = getResources().getStringArray(R.array.relation_name);
        relationSum = relationString.length;
        // Arrays are sized by relationString. In scene 112 the last slot stays null, which is why
        // setRelation null-checks signArrays in its else branch.
        itemArrays = new RelativeLayout[relationSum];
        thumbArrays = new ImageView[relationSum];
        textArrays = new TextView[relationSum];
        signArrays = new ImageView[relationSum];
        LayoutInflater mInflater = getLayoutInflater();
        // Scene 112 lists every relationName except the last, which is kept for the custom
        // relation button.
        if(lastScene == 112){
            titleView.setText(R.string.relationWithBaby);
            relationSum1 = relationSum-1;
            for(int i=0;i<relationName.length-1;i++){
                LinearLayout view = (LinearLayout) mInflater.inflate(R.layout.item_relation, null);
                RelativeLayout relationLayout = (RelativeLayout) view.findViewById(R.id.relation_item);
                ImageView thumb = (ImageView) relationLayout.findViewById(R.id.thumb);
                TextView text = (TextView) relationLayout.findViewById(R.id.relation_text);
                ImageView sign = (ImageView) relationLayout.findViewById(R.id.chose_sign);
                relationLayout.setOnClickListener(this);
                relationLayout.setTag(i);
                text.setText(relationName[i]);
                // Thumbnail names come from relationAvatar; for example row 1 gives
                // "relation_head22".
                thumb.setBackgroundResource(MyResUtil.getPicId(this, "relation_head"+relationAvatar(i)));
                itemArrays[i] = relationLayout;
                thumbArrays[i] = thumb;
                textArrays[i] = text;
                signArrays[i] = sign;
                listLayout.addView(view);
            }

            // Trace: the loop runs i from 0 to relationSum1-1 and never matches, so every mark is
            // hidden. The index then equals relationSum1, so relName becomes the last relationName
            // entry.
            setRelation(relationSum1);

            //发送广播
            Intent swbIntent = new Intent("bcInputImeiSuc");
            // The broadcast goes through app.lbm; a failure is only logged, so setup still
            // completes.
            try{
                app.lbm.sendBroadcast(swbIntent);
            }catch (Exception e) {
                Log.e(TAG, "--------ChoseRelationActivity:onCreate(...) Exception:"+e.getMessage());
            }
        }else if(lastScene == 117){
            titleView.setText(R.string.watchAvatar);

            relationSum1 = relationSum;
            for(int i=0;i<relationString.length;i++){
                LinearLayout view = (LinearLayout) mInflater.inflate(R.layout.item_relation, null);
                RelativeLayout relationLayout = (RelativeLayout) view.findViewById(R.id.relation_item);
                ImageView thumb = (ImageView) relationLayout.findViewById(R.id.thumb);
                TextView text = (TextView) relationLayout.findViewById(R.id.relation_text);
                ImageView sign = (ImageView) relationLayout.findViewById(R.id.chose_sign);
                relationLayout.setOnClickListener(this);
                relationLayout.setTag(i);
                text.setText("");
                thumb.setBackgroundResource(MyResUtil.getPicId(this, "relation_head"+i));
                itemArrays[i] = relationLayout;
                thumbArrays[i] = thumb;
                textArrays[i] = text;
                signArrays[i] = sign;
                listLayout.addView(view);
            }
            setRelation(oldRelation);

            nextButton.setText(R.string.save);

            findViewById(R.id.ll_other_relation).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the custom-relation dialog so it does not outlive the activity.
        if(otherDialog!=null){
            otherDialog.dismiss();
            otherDialog=null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void otherRelationOnClick(){
        // Selects the custom index, which clears every row mark. In scene 117 that index, one past
        // the last row, is returned straight away.
        setRelation(relationSum1);

        if (lastScene == 117){
            modifyRelation();
            return;
        }


        // Keeps a second dialog from being stacked on one that is already showing.
        if(otherDialog!=null&&otherDialog.isShowing()){
            return;
        }
        otherDialog = new OneEditDialog(activity, new MyDialogCallback() {
            @Override
            public void confirm(String str) {
                judgeEditRelation(otherDialog, str);
            }
        });
        otherDialog.setSureDismissSelf(false);//不关闭dialog,避免判断后又关闭
        dialogEditText = otherDialog.getEditText();

        // Opens the soft keyboard with the dialog so the user can type at once.
        otherDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        otherDialog.setTitle(R.string.enter_relation);
        dialogEditText.setText("");
        dialogEditText.setHint(R.string.please_enter_relation);
        dialogEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        dialogEditText.setImeOptions(EditorInfo.IME_ACTION_GO);
        dialogEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Constant.RELATION_MAX_LENGTH)});
        dialogEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles the IME Go action or a hardware Enter. Acting only on key down, or when
                // there is no event, keeps one press from being judged twice, and returning true
                // consumes both halves.
                if(actionId==EditorInfo.IME_ACTION_GO ||
                        (event != null&&event.getKeyCode()==KeyEvent.KEYCODE_ENTER)) {
                    if(event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                        judgeEditRelation(otherDialog,v.getText().toString());
                    }
                    return true;
                }
                return false;
            }
        });
        otherDialog.setCancelable(false);//点击其他不关闭窗口
        otherDialog.setBackDismiss(false);//按返回不关闭
        otherDialog.show();
    }


    /**
     * 设置关系
     */
    private void setRelation(int choseIndex){
        // Marks only the row at choseIndex and hides the rest. For example, with four rows shown,
        // setRelation(2) shows the mark on row 2 and sets relName to relationName[2].
        for(int i=0; i< relationSum1; i++){
            if(i == choseIndex){
                if(choseIndex<=relationName.length)relName = relationName[choseIndex];
                signArrays[i].setVisibility(View.VISIBLE);
            }else{
                if(signArrays[i] != null)signArrays[i].setVisibility(View.INVISIBLE);
            }
        }
        // The custom index has no row of its own, so the last relationName entry becomes the
        // default name.
        if(choseIndex == relationSum1){
            relName = relationName[relationName.length-1];
        }
        Log.i(TAG, "i");
        // Stored even when no row matched, which is how the custom index reaches bindDevice or
        // modifyRelation.
        choseRelation = choseIndex;
    }

    private void modifyRelation(){
        Intent intent = new Intent();
        intent.putExtra("rel",choseRelation);
        // The result code is lastScene, which is 117 on every path that calls this, rather than
        // RESULT_OK; the caller reads the index from "rel".
        setResult(lastScene,intent);
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the same keys that onCreate reads back when savedInstanceState is present.
        outState.putInt("sceneId",lastScene);
        outState.putString("adminPhone",adminPhone);
        outState.putString("adminId",adminId);
        outState.putString("imei",iMei);
        outState.putString("type", devType);
        outState.putInt("rel", choseRelation);
        outState.putString("acode",aCode);
        super.onSaveInstanceState(outState);
    }

    /**
     * Maps a row index to the numeric suffix of its "relation_head" drawable; 101 maps to 9, and
     * any unlisted index, such as 12, falls back to "relation_head0".
     */
    public static int relationAvatar(int relation){
        switch (relation) {
            case 0:
                return 16;
            case 1:
                return 22;
            case 2:
                return 28;
            case 3:
                return 30;
            case 4:
                return 29;
            case 5:
                return 31;
            case 6:
                return 1;
            case 7:
                return 8;
            case 8:
                return 15;
            case 9:
                return 2;
            case 10:
                return 18;
            case 11:
                return 23;
            case 101:
                return 9;
            default:
                return 0;
        }
    }
}
