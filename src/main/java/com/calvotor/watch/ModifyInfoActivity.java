/*
 * Edits one profile field, chosen by the "sceneId" extra. setupView shows only that scene's panel,
 * fills it with the old value read from the matching extra key, and wires listeners that enable
 * the save button only while the new value differs from the old one. saveOnClick puts the new
 * value into a result Intent whose result code is the scene id, then finishes. The two phone
 * panels can also fill their field from a contact pick handled in onActivityResult, with
 * chosePhone deciding which field receives the number. onSaveInstanceState writes the ids and old
 * values back under the extra keys, so onCreate can rebuild from either source.
 */
package com.calvotor.watch;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.appcompat.widget.Toolbar;

import com.calvotor.dialog.ChoosePhoneDialog;
import com.calvotor.dialog.MyDialogCallback;
import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;
import com.calvotor.util.Constant;
import com.calvotor.util.InputMethodUtil;
import com.calvotor.util.MyTelephonyManager;
import com.calvotor.util.MyTimeUtils;
import com.calvotor.util.MyToast;
import com.calvotor.util.StringUtil;
import com.calvotor.widget.MyReboundScrollView;
import com.calvotor.widget.wheelview.NumericWheelAdapter;
import com.calvotor.widget.wheelview.OnWheelChangedListener;
import com.calvotor.widget.wheelview.OnWheelScrollListener;
import com.calvotor.widget.wheelview.WheelView;

import java.util.Arrays;
import java.util.List;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/*
 * 用法说明:
 * 在intent中putExtra "sceneId", 不同的值对应不同的修改内容:
 * 105 昵称, 106 电话, 107 性别, 108 生日, 109 年级,
 * 115 备注, 125 手表备注, 119 亲情号码
 * 修改前的值通过对应的key传入(如 "familyPhone"), 保存后以相同的key通过setResult返回, resultCode为sceneId
 */
public class ModifyInfoActivity extends SwipeBackAppCompatActivity implements OnClickListener
{
    /**
     * Log tag, which is the class's simple name.
     */
    private final static String TAG = ModifyInfoActivity.class.getSimpleName();

    /**
     * Filled by x.view().inject in onCreate, along with the other annotated fields; each scene's
     * init method sets the title text.
     */
    @ViewInject(R.id.title_text)
    private TextView titleView;
    /**
     * Shared by every scene: each panel's listeners enable it only while the pending value differs
     * from the old one, and clicking it calls saveOnClick.
     */
    @ViewInject(R.id.btn)
    private TextView saveBtn;
    /**
     * Given the iv_gap image as its top view in onCreate.
     */
    @ViewInject(R.id.scrollView)
    private MyReboundScrollView scrollView;

    private ImageView remarkDelete; // 备注面板的删除按钮
    /**
     * Shared by scenes 115 and 125. It is only assigned when one of those scenes is set up and
     * stays null otherwise, like the other panels' edit boxes.
     */
    private EditText remarkEt;

    private ImageView nicknameDelete; // 昵称面板的删除按钮
    private EditText nicknameEt;

    /**
     * Contact-pick buttons of the family phone and phone panels; each sets chosePhone before
     * starting the pick, so the picked number reaches the right field.
     */
    private View choseFamilyPhoneBtn,chosePhoneBtn;

    private ImageView familyPhoneDelete; // 家庭号码的删除按钮
    private EditText familyPhoneEt;

    private ImageView phoneDelete; // 电话面板的删除按钮
    private EditText phoneEt;

    private ImageView maleView, femaleView; // 性别面板的choose imageview
    private TextView birTextView; // 生日面板中用于显示当前选择日期的

    // 年级面板中的子view
    private String[] gradeStrings;
    private int gradeSum; // 一共有多少个等级
    /**
     * Text views of the grade rows, indexed like gradeStrings.
     */
    private TextView[] gradeViews;
    /**
     * Check-mark images of the grade rows; setGradeSignShow makes only the one at the selected
     * index visible.
     */
    private ImageView[] gradeSignViews;

    /**
     * Assigned in initDateTimePicker; getSettingBir reads their current item indexes.
     */
    private WheelView yearView, monthView, dayView; // 生日面板中的日期控件

    /**
     * Old values read from the extras or the saved state. The watchers and listeners compare the
     * pending value against them, and onSaveInstanceState writes them back.
     */
    private String oldNickname = "";
    private String oldRemark = "";
    private String oldPhone = ""; // 电话面板中编辑框原始值
    private String oldFamilyPhone = "";
    /**
     * Grade index passed in, 0 when the extra is missing.
     */
    private int oldGrade;

    /**
     * 0 shows the male check mark; any other value shows the female one.
     */
    private int oldSex; // 性别面板中初始化值
    /**
     * oldDate is the passed "birthday" string. date is rebuilt as yyyy-MM-dd by judgeBirChange and
     * is the value saveOnClick returns.
     */
    private String oldDate = "", date = "";
    /**
     * oldYear, oldMonth and oldDay stay 0 unless initBirthdayScene can read them from the parsed
     * birthday.
     */
    private int oldYear = 0, oldMonth = 0, oldDay = 0, year = 2015, month = 1, day = 1;

    /**
     * Read from the extras or the saved state. It is -1 when missing, which matches no case in
     * setupView or saveOnClick.
     */
    private int sceneId; // 标识要修改的信息(如昵称/手机号码/性别)
    /**
     * The "comeFrom" value, default 111; onCreate uses it only to pick the save button's label.
     */
    private int lastSceneId;
    /**
     * Pending sex choice, 0 or 1, starting at oldSex.
     */
    private int sex;
    /**
     * Pending grade index, set from a row's tag by OnGradeClickListener.
     */
    private int grade;

    private Toolbar mToolbar;
    /**
     * Launch extras, or the saved-state bundle when the activity is recreated; the init methods
     * read the old values from it.
     */
    private Bundle bundle;

    /**
     * Chooser for a contact with several numbers; any earlier one is dismissed before a new one is
     * built.
     */
    private ChoosePhoneDialog mChoosePhoneDialog;

    private boolean isPhoneContacts = false;
    /**是手表的号码还是家庭号码，0是手表的号码，1是家庭号码*/
    private int chosePhone = 0;



    /**
     * 获取年月日的整数的各个位数 日子和月份的前面加'0'的判断使用
     * @param value 时间
     * @return 判断结果
     */
    private String getTime(int value)
    {
        // Pads one-digit values with a leading zero: 7 gives "07" and 12 gives "12", because value
        // / 10 < 1 holds for 0 to 9.
        String strI = "";
        if (value / 10 < 1)
        {
            strI = "0" + value;
        }
        else
        {
            strI = value + "";
        }
        return strI;
    }

    /**
     * 根据三个时间轮当前的值拼出所选日期
     * @return 最终所选的时间
     */
    private String getSettingBir()
    {
        // Wheel indexes start at 0, so the year index is offset by the adapter's 1900 start, and
        // month and day by 1. For example, indexes 115, 0 and 8 give "2015-01-09".
        int yValue = yearView.getCurrentItem() + 1900;
        int mValue = monthView.getCurrentItem() + 1;
        int tValue = dayView.getCurrentItem() + 1;
        return yValue + "-" + getTime(mValue) + "-" + getTime(tValue);
    }

    /**
     * One instance per grade row; the row's Integer tag is its index into the grade arrays.
     */
    private class OnGradeClickListener implements OnClickListener
    {

        @Override
        public void onClick(View v)
        {
            int tag = 0;
            try
            {
                // A missing or non-Integer tag throws (null unboxing or ClassCastException), and
                // the catch ignores the click; a tag of -1 is ignored too.
                tag = (Integer) v.getTag();
                if (tag == -1) return;
            }
            catch (Exception e)
            {
                return;
            }
            grade = tag;
            setGradeSignShow(grade);
            // Clicking back to the grade that was passed in disables saving again.
            if (grade == oldGrade)
            {
                saveBtn.setEnabled(false);
            }
            else
            {
                saveBtn.setEnabled(true);
            }
        }

    }

    /**
     * 设置年级面板中选择的年级，其对应的√显示，其他隐藏
     * @param position 表示哪一个
     */
    private void setGradeSignShow(int position)
    {
        // Walks all gradeSum marks, so a position outside 0..gradeSum-1 hides every mark.
        // INVISIBLE keeps each mark's space, so the rows do not shift.
        for (int i = 0; i < gradeSum; i++)
        {
            if (i == position)
            {
                gradeSignViews[i].setVisibility(View.VISIBLE);
            }
            else
            {
                gradeSignViews[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    private void initBirthdayScene()
    {
        oldDate = bundle.getString("birthday");
        titleView.setText(R.string.modifyBirthday);
        LinearLayout layout = (LinearLayout) findViewById(R.id.birthday_layout);
        layout.setVisibility(View.VISIBLE);
        birTextView = (TextView) layout.findViewById(R.id.date);
        yearView = (WheelView) layout.findViewById(R.id.year);
        monthView = (WheelView) layout.findViewById(R.id.month);
        dayView = (WheelView) layout.findViewById(R.id.day);
        // The parsed result is read as year, month and day at indexes 0, 1 and 2; if reading it
        // throws, the catch leaves the old fields at 0.
        int[] array = MyTimeUtils.getBirthdayArray(oldDate, true);
        try
        {
            oldYear = array[0];
            oldMonth = array[1];
            oldDay = array[2];
        }
        catch (Exception e)
        {
        }
        initDateTimePicker(oldYear, oldMonth, oldDay); // 初始化三个轮控件
        // Runs once after the wheels are set, so the date text shows the starting date and the
        // save button starts in the right state.
        judgeBirChange();
    }

    private void initFamilyPhoneScene()
    {
        // The empty default keeps the equals checks below from comparing against null.
        oldFamilyPhone = bundle.getString("familyPhone", "");
        titleView.setText(R.string.modifyFamilyPhone);
        LinearLayout layout = (LinearLayout) findViewById(R.id.familyphone_layout);
        familyPhoneEt = (EditText) layout.findViewById(R.id.edittext);
        familyPhoneDelete = (ImageView) layout.findViewById(R.id.delete_view);
        choseFamilyPhoneBtn = layout.findViewById(R.id.ib_chose_local_phone);
        layout.setVisibility(View.VISIBLE);
        familyPhoneEt.setHint(R.string.newFamilyPhoneNumber);
        familyPhoneEt.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Caps input at Constant.PHONE_LENGTH_MAX characters and asks the soft keyboard for
        // numeric input.
        familyPhoneEt.setFilters(new InputFilter[] { new LengthFilter(Constant.PHONE_LENGTH_MAX) });
        familyPhoneEt.setImeOptions(EditorInfo.IME_ACTION_GO); // 软键盘点击"前往"后保存
        // Added before the setText below, so loading the old number already runs this watcher and
        // leaves saving disabled.
        familyPhoneEt.addTextChangedListener(new TextWatcher()
                {

                    @Override
                    public void afterTextChanged(Editable s)
                    {
                        String phone = s.toString();
                        // There is no empty check here: clearing a number that was not empty still
                        // enables saving.
                        if (phone.equals(oldFamilyPhone))
                        {
                            saveBtn.setEnabled(false);
                        }
                        else
                        {
                            saveBtn.setEnabled(true);
                        }
                        if (!phone.isEmpty())
                        {
                            familyPhoneDelete.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            familyPhoneDelete.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                    }

                });
        familyPhoneEt.setOnEditorActionListener(new OnEditorActionListener()
                {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                    {
                        // actionId为GO或者按下回车键时触发
                        if (actionId == EditorInfo.IME_ACTION_GO
                                || (null != event && KeyEvent.KEYCODE_ENTER == event.getKeyCode()))
                        {
                            // Saves only on a key-down of Enter, or on an IME action that carries
                            // no event, so one press does not save twice. Unchanged text is not
                            // saved, but the action is still consumed.
                            if (!v.getText().toString().equals(oldFamilyPhone) && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) // 输入框改动过数值
                            {
                                saveOnClick();
                            }
                            return true;
                        }
                        return false;
                    }

                });
        choseFamilyPhoneBtn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Marks the family phone field as the target for the number that onActivityResult
                // receives.
                chosePhone = 1;
                MyTelephonyManager.choseLocalPhone(activity);
            }
        });
        // Loading the old value fires the watcher above, which sets the first delete-button and
        // save-button state.
        familyPhoneEt.setText(oldFamilyPhone); // 将原先的手机号码显示给edittext
        // Puts the cursor after the last character.
        familyPhoneEt.setSelection(familyPhoneEt.getText().toString().length());
        // The scene id, as a String tag, tells the shared onClick which field to clear.
        familyPhoneDelete.setTag(String.valueOf(sceneId));
        familyPhoneDelete.setOnClickListener(this);
        InputMethodUtil.showInputMethod(familyPhoneEt, this); // 弹出软键盘
    }

    private void initGradeScene()
    {
        // A missing extra falls back to index 0, the first grade.
        oldGrade = bundle.getInt("grade", 0);
        grade = oldGrade;
        titleView.setText(R.string.modifyGrade);
        LinearLayout layout = (LinearLayout) findViewById(R.id.grade_layout);
        // The row count follows the grade string array, so each entry there adds one row.
        gradeStrings = getResources().getStringArray(R.array.grade);
        gradeSum = gradeStrings.length;
        gradeViews = new TextView[gradeSum];
        gradeSignViews = new ImageView[gradeSum];

        LayoutInflater inflater = getLayoutInflater();
        for (int i = 0; i < gradeSum; i++)
        {
            View itemLayout = inflater.inflate(R.layout.item_text_chose, null);
            ImageView view = (ImageView) itemLayout.findViewById(R.id.imageview);
            TextView textView = (TextView) itemLayout.findViewById(R.id.textview);
            itemLayout.setOnClickListener(
                    new OnGradeClickListener());
            // The row index becomes the tag that OnGradeClickListener reads as the new grade.
            itemLayout.setTag(i);
            textView.setText(gradeStrings[i]);
            gradeViews[i] = textView;
            gradeSignViews[i] = view;
            layout.addView(itemLayout);
            // Dividers go only between rows: n grades give n-1 dividers.
            if (i != gradeSum - 1)
            {
                layout.addView(inflater.inflate(R.layout.divide_gray, null));
            }
        }
        layout.setVisibility(View.VISIBLE);
        // Checks the row of the grade that was passed in.
        setGradeSignShow(oldGrade);
    }

    private void initNicknameScene()
    {
        // The empty default keeps the comparisons in the watcher off null.
        oldNickname = bundle.getString("nickname", "");
        titleView.setText(R.string.modifyNickname);
        LinearLayout layout = (LinearLayout) findViewById(R.id.nickname_layout);
        nicknameEt = (EditText) layout.findViewById(R.id.edittext);
        nicknameDelete = (ImageView) layout.findViewById(R.id.delete_view);
        layout.setVisibility(View.VISIBLE);
        nicknameEt.setHint(R.string.newNickname);
        nicknameEt.setInputType(InputType.TYPE_CLASS_TEXT);
        nicknameEt.setFilters(new InputFilter[] { new LengthFilter(Constant.NICKNAME_MAX) }); // 35个字符
        nicknameEt.setImeOptions(EditorInfo.IME_ACTION_GO); // 软键盘点击"前往"后保存
        // An empty nickname disables saving whatever the old value was, and the delete button
        // shows only while there is text.
        nicknameEt.addTextChangedListener(new TextWatcher()
                {

                    @Override
                    public void afterTextChanged(Editable s)
                    {
                        String nickname = s.toString();
                        if (nickname.isEmpty())
                        {
                            nicknameDelete.setVisibility(View.INVISIBLE);
                            saveBtn.setEnabled(false);
                        }
                        else
                        {
                            nicknameDelete.setVisibility(View.VISIBLE);
                            if (nickname.equals(oldNickname))
                            {
                                saveBtn.setEnabled(false);
                            }
                            else
                            {
                                saveBtn.setEnabled(true);
                            }

                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                    }

                });
        nicknameEt.setOnEditorActionListener(new OnEditorActionListener()
                {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                    {
                        // actionId为GO或者按下回车键时触发
                        if (actionId == EditorInfo.IME_ACTION_GO
                                || (null != event && KeyEvent.KEYCODE_ENTER == event.getKeyCode()))
                        {

                            // The keyboard path repeats the watcher's rules: an empty or unchanged
                            // nickname is not saved, but the action is still consumed.
                            String nickname = v.getText().toString();
                            if (!StringUtil.isEmpty(nickname))
                            {
                                if (!nickname.equals(oldNickname) && (event == null || event.getAction() == KeyEvent.ACTION_DOWN))
                                {
                                    saveOnClick();
                                }
                            }
                            return true;
                        }
                        return false;
                    }

                });

        nicknameEt.setText(oldNickname); // 将原先的昵称显示给edittext(界面)
        nicknameEt.setSelection(nicknameEt.getText().toString().length());
        nicknameDelete.setTag(String.valueOf(sceneId));
        nicknameDelete.setOnClickListener(this);
        InputMethodUtil.showInputMethod(nicknameEt, this); // 弹出软键盘
    }

    private void initPhoneScene()
    {
        // The "sphone" key is used both for reading the old number and for returning the new one.
        oldPhone = bundle.getString("sphone", "");
        titleView.setText(R.string.modifyPhone);
        LinearLayout layout = (LinearLayout) findViewById(R.id.phone_layout);
        phoneEt = (EditText) layout.findViewById(R.id.edittext);
        phoneDelete = (ImageView) layout.findViewById(R.id.delete_view);
        chosePhoneBtn = layout.findViewById(R.id.ib_chose_local_phone);
        layout.setVisibility(View.VISIBLE);
        phoneEt.setHint(R.string.newPhoneNumber);
        phoneEt.setInputType(InputType.TYPE_CLASS_NUMBER);
        phoneEt.setFilters(new InputFilter[] { new LengthFilter(Constant.PHONE_LENGTH_MAX) });
        phoneEt.setImeOptions(EditorInfo.IME_ACTION_GO); // 软键盘点击"前往"后保存
        phoneEt.setOnEditorActionListener(new OnEditorActionListener()
                {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                    {
                        // actionId为GO或者按下回车键时触发
                        if (actionId == EditorInfo.IME_ACTION_GO
                                || (null != event && KeyEvent.KEYCODE_ENTER == event.getKeyCode()))
                        {
                            // Same key-down and unchanged-text rules as the other panels' keyboard
                            // handlers.
                            if (!v.getText().toString().equals(oldPhone) && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) // 输入框改动过数值
                            {
                                saveOnClick();
                            }
                            return true;
                        }
                        return false;
                    }

                });
        chosePhoneBtn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Marks the phone field as the target for the number that onActivityResult
                // receives.
                chosePhone = 0;
                MyTelephonyManager.choseLocalPhone(activity);
            }
        });
        // A stored 00 prefix is shown as +, so "0086123" appears as "+86123"; saveOnClick turns +
        // back into 00.
        if (oldPhone.startsWith("00"))
        {
            phoneEt.setText("+" + oldPhone.substring(2));
        }
        else
        {
            phoneEt.setText(oldPhone); // 将原先的手机号码显示给edittext
        }
        phoneEt.setSelection(phoneEt.getText().toString().length());
        phoneDelete.setTag(String.valueOf(sceneId));
        phoneDelete.setOnClickListener(this);
        InputMethodUtil.showInputMethod(phoneEt, this); // 弹出软键盘
    }

    private void initRemarkScene()
    {
        oldRemark = bundle.getString("remark", "");
        // Scenes 115 and 125 share this panel and differ only in title; both return the value
        // under the "remark" key.
        if (sceneId == 125) // 手表备注
        {
            titleView.setText(R.string.modifyWatchRemark);
        }
        else
        {
            titleView.setText(R.string.modifyRemark);
        }
        LinearLayout layout = (LinearLayout) findViewById(R.id.remark_layout);
        remarkEt = (EditText) layout.findViewById(R.id.edittext);
        remarkDelete = (ImageView) layout.findViewById(R.id.delete_view);
        layout.setVisibility(View.VISIBLE);
        remarkEt.setHint(R.string.newRemarkName);
        remarkEt.setInputType(InputType.TYPE_CLASS_TEXT);
        remarkEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Constant.REMARK_MAX)}); // 20个字符
        remarkEt.setImeOptions(EditorInfo.IME_ACTION_GO); // 软键盘点击"前往"后保存
        remarkEt.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void afterTextChanged(Editable s)
            {
                // Same rules as the nickname watcher: empty text disables saving and hides the
                // delete button.
                String nickname = s.toString();
                if (nickname.isEmpty())
                {
                    remarkDelete.setVisibility(View.INVISIBLE);
                    saveBtn.setEnabled(false);
                }
                else
                {
                    remarkDelete.setVisibility(View.VISIBLE);
                    if (nickname.equals(oldRemark))
                    {
                        saveBtn.setEnabled(false);
                    }
                    else
                    {
                        saveBtn.setEnabled(true);
                    }

                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

        });
        remarkEt.setOnEditorActionListener(new OnEditorActionListener()
        {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // actionId为GO或者按下回车键时触发
                if (actionId == EditorInfo.IME_ACTION_GO
                        || (null != event && KeyEvent.KEYCODE_ENTER == event.getKeyCode()))
                {
                    // Saves only changed text, and only on a key-down or on an action without an
                    // event.
                    if (!v.getText().toString().equals(oldRemark) && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) // 输入框改动过数值
                    {
                        saveOnClick();
                    }
                    return true;
                }
                return false;
            }

        });
        remarkEt.setText(oldRemark); // 将原先的备注显示给edittext(界面)
        remarkEt.setSelection(remarkEt.getText().toString().length());
        remarkDelete.setTag(String.valueOf(sceneId));
        remarkDelete.setOnClickListener(this);
        InputMethodUtil.showInputMethod(remarkEt, this); // 弹出软键盘
    }

    private void initSexScene()
    {
        // A missing extra falls back to 0.
        oldSex = bundle.getInt("sex", 0);
        sex = oldSex;
        titleView.setText(R.string.modifySex);
        LinearLayout layout = (LinearLayout) findViewById(R.id.sex_layout);
        layout.setVisibility(View.VISIBLE);
        View maleLayout = layout.findViewById(R.id.male_layout);
        View femaleLayout = layout.findViewById(R.id.female_layout);
        ((TextView) maleLayout.findViewById(R.id.textview)).setText(R.string.male);
        ((TextView) femaleLayout.findViewById(R.id.textview)).setText(R.string.female);
        maleView = (ImageView) maleLayout.findViewById(R.id.imageview);
        femaleView = (ImageView) femaleLayout.findViewById(R.id.imageview);
        if (oldSex == 0) // 初始化性别
        {
            maleView.setVisibility(View.VISIBLE);
            femaleView.setVisibility(View.INVISIBLE);
        }
        else
        {
            maleView.setVisibility(View.INVISIBLE);
            femaleView.setVisibility(View.VISIBLE);
        }

        // Each option swaps the two check marks, records 0 or 1, and enables saving only when the
        // choice differs from oldSex.
        maleLayout.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                maleView.setVisibility(View.VISIBLE);
                femaleView.setVisibility(View.INVISIBLE);
                sex = 0;
                if (oldSex == sex)
                {
                    saveBtn.setEnabled(false);
                }
                else
                {
                    saveBtn.setEnabled(true);
                }
            }
        });
        femaleLayout.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                maleView.setVisibility(View.INVISIBLE);
                femaleView.setVisibility(View.VISIBLE);
                sex = 1;
                if (oldSex == sex)
                {
                    saveBtn.setEnabled(false);
                }
                else
                {
                    saveBtn.setEnabled(true);
                }
            }
        });
    }

    private void judgeBirChange()
    {
        // Rebuilds the date from the wheels and refreshes the save button and the date text; it
        // runs at setup and each time a wheel stops scrolling.
        date = getSettingBir();
        if (date.equals(oldDate))
        {
            saveBtn.setEnabled(false);
        }
        else
        {
            saveBtn.setEnabled(true);
        }
        birTextView.setText(date);
    }

    /**
     * 点击保存按钮后执行 标识是哪一个添加内容 并使用不同的key 封装到Bundle然后设置result intent
     */
    private void saveOnClick()
    {
        Intent intent = new Intent();
        // This local bundle hides the field of the same name, so the launch extras are left
        // untouched; it holds only the current scene's key.
        Bundle bundle = new Bundle();
        switch (sceneId)
        {
            case 105: // 昵称
                bundle.putString("nickname", nicknameEt.getText().toString());
                break;
            case 106: // 号码
                String frontPhone = phoneEt.getText().toString();
                // Every + is replaced by 00, which undoes the display form set in initPhoneScene;
                // for example "+86123" is returned as "0086123".
                bundle.putString("sphone", phoneEt.getText().toString().replace("+", "00"));
                break;
            case 107: // 性别，只有0和1，0表示男
                bundle.putInt("sex", sex);
                break;
            case 108: // 生日
                bundle.putString("birthday", date);
                break;
            case 109: // 年级
                bundle.putInt("grade", grade);
                break;
            case 115: // 备注
                bundle.putString("remark", remarkEt.getText().toString());
                break;
            case 125: // 手表备注
                bundle.putString("remark", remarkEt.getText().toString());
                break;
            case 119: // 修改亲情号码
                bundle.putString("familyPhone", familyPhoneEt.getText().toString());
                break;

            // An unknown scene id still finishes, with an empty result bundle.
            default:
                break;
        }

        intent.putExtras(bundle);
        // The result code is the scene id rather than RESULT_OK, so the caller tells scenes apart
        // by resultCode.
        setResult(sceneId, intent);
        finish();
    }

    private void setupView()
    {
        // Each case shows only its own panel and wires its listeners; any other id shows no panel.
        switch (sceneId)
        {
            case 105: // 昵称
                initNicknameScene();
                break;
            case 106: // 号码
                initPhoneScene();
                break;
            case 107: // 性别，只有0和1，0表示男
                initSexScene();
                break;
            case 108: // 生日
                initBirthdayScene();
                break;
            case 109: // 年级
                initGradeScene();
                break;
            case 115: // 备注
                initRemarkScene();
                break;
            case 125: // 手表备注
                initRemarkScene();
                break;
            case 119: // 修改亲情号码
                initFamilyPhoneScene();
                break;

            default:
                break;
        }

    }

    /**
     * Bound to the back text view by the xUtils injection in onCreate.
     */
    @Event(R.id.tvback)
    private void tvbackOnClick(View view)
    {
        finish();
    }

    @Override
    public void finish()
    {
        // The exit animation is set inside finish, so every way out, including saveOnClick, slides
        // the screen off to the right.
        super.finish();
        // 设置退出动画
        overridePendingTransition(0, R.anim.push_right_out);
    }

    /**
     * Sets up three wheels over the years 1900 to 2050 and sizes the day wheel for the given month
     * and year. Changing listeners keep the day count in step with year and month, and scrolling
     * listeners call judgeBirChange once a wheel settles.
     */
    public void initDateTimePicker(int year2, int month2, int day2)
    {
        // 添加大小月月份并将其转换为list,方便之后的判断
        String[] months_big = {"1", "3", "5", "7", "8", "10", "12"};
        // Months are matched as strings against these two lists; a month in neither list is
        // treated as February.
        String[] months_little = {"4", "6", "9", "11"};

        final List<String> list_big = Arrays.asList(months_big);
        final List<String> list_little = Arrays.asList(months_little);

        // 年
        // 范围是1900-2050年
        yearView = (WheelView) findViewById(R.id.year);
        // 151 items, so index 0 is 1900 and index 150 is 2050; the listeners below test those two
        // indexes.
        NumericWheelAdapter numericWheelAdapter2 = new NumericWheelAdapter(1900, 2050);
        yearView.setAdapter(numericWheelAdapter2);
        yearView.setLabel(getString(R.string.time_year));
        // The index is the year minus the adapter's 1900 start, and the month below is likewise
        // the month minus 1.
        yearView.setCurrentItem(year2 - 1900); // 初始时间
        yearView.setDrawLeftBar(true);
        yearView.setCyclic(true);

        // 月
        monthView = (WheelView) findViewById(R.id.month);
        NumericWheelAdapter numericWheelAdapter3 = new NumericWheelAdapter(1, 12);
        monthView.setAdapter(numericWheelAdapter3);
        monthView.setCyclic(true);
        monthView.setLabel(getString(R.string.time_month));
        monthView.setCurrentItem(month2 - 1);

        // 日
        dayView = (WheelView) findViewById(R.id.day);
        dayView.setLabel(getString(R.string.time_day));
        dayView.setCyclic(true);
        // 根据屏幕高度来指定选择器字体的大小
        int limitvalue =  this.getWindow().getWindowManager().getDefaultDisplay().getHeight()/100*4;
        dayView.VALUE_TEXT_SIZE = limitvalue;
        dayView.ITEMS_TEXT_SIZE = limitvalue/2;
        monthView.VALUE_TEXT_SIZE = limitvalue;
        monthView.ITEMS_TEXT_SIZE = limitvalue/2;
        yearView.VALUE_TEXT_SIZE = limitvalue;
        yearView.ITEMS_TEXT_SIZE = limitvalue/2;
        // 判断大小月及是否闰年,用来确定"日"的数据
        if (list_big.contains(String.valueOf(month2)))
        {
            NumericWheelAdapter numericWheelAdapter4 = new NumericWheelAdapter(1, 31);
            dayView.setAdapter(numericWheelAdapter4);
        }
        else if (list_little.contains(String.valueOf(month2)))
        {
            NumericWheelAdapter numericWheelAdapter4 = new NumericWheelAdapter(1, 30);
            dayView.setAdapter(numericWheelAdapter4);
        }
        else
        {
            // 闰年
            if ((year2 % 4 == 0 && year2 % 100 != 0) || year2 % 400 == 0)
            {
                NumericWheelAdapter numericWheelAdapter4 = new NumericWheelAdapter(1, 29);
                dayView.setAdapter(numericWheelAdapter4);
            }
            else
            {
                NumericWheelAdapter numericWheelAdapter4 = new NumericWheelAdapter(1, 28);
                dayView.setAdapter(numericWheelAdapter4);
            }
        }
        // The day index is the day minus 1, set after the adapter matching the month is in place.
        dayView.setCurrentItem(day2 - 1);

        // Final locals copy the fields so the anonymous listeners below can capture them.
        final WheelView yearView = this.yearView;
        final WheelView monthView = this.monthView;
        final WheelView dayView = this.dayView;

        // 添加"年"监听
        OnWheelChangedListener wheelListener_year = new OnWheelChangedListener()
        {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue)
            {
                // The leap check uses the new index passed to the listener, plus the 1900 offset.
                int year_num = newValue + 1900;
                // 判断大小月及是否闰年,用来确定"日"的数据
                int yeari = yearView.getCurrentItem();
                int monthi = monthView.getCurrentItem();
                // At 1900 (index 0) or 2050 (index 150) the month wheel stops wrapping, so it
                // cannot roll past the ends of the range.
                if ((yeari == 0) || (yeari == 150))
                    {
                        monthView.setCyclic(false);
                    }
                else
                {
                    monthView.setCyclic(true);
                }

                // The day wheel stops wrapping only in January 1900 or December 2050, the two
                // edges of the range; the last month index is the adapter's count minus 1, which
                // is 11.
                if (((yeari == 0) && (monthi == 0)) || ((yeari == 150) && monthi == monthView.getAdapter().getItemsCount() - 1))
                {
                    dayView.setCyclic(false);
                }
                else
                {
                    dayView.setCyclic(true);
                }

                // The day adapter is rebuilt because a year change can alter February's length:
                // going from 2016 to 2015 drops February from 29 to 28 days.
                if (list_big.contains(String.valueOf(monthView.getCurrentItem() + 1)))
                {
                    NumericWheelAdapter numericWheelAdapter4 = new NumericWheelAdapter(1, 31);
                    dayView.setAdapter(numericWheelAdapter4);
                }
                else if (list_little.contains(String.valueOf(monthView.getCurrentItem() + 1)))
                {
                    NumericWheelAdapter numericWheelAdapter4 = new NumericWheelAdapter(1, 30);
                    dayView.setAdapter(numericWheelAdapter4);
                }
                else
                {
                    if ((year_num % 4 == 0 && year_num % 100 != 0) || year_num % 400 == 0)
                    {
                        NumericWheelAdapter numericWheelAdapter4 = new NumericWheelAdapter(1, 29);
                        dayView.setAdapter(numericWheelAdapter4);
                    }
                    else
                    {
                        NumericWheelAdapter numericWheelAdapter4 = new NumericWheelAdapter(1, 28);
                        dayView.setAdapter(numericWheelAdapter4);
                    }
                }
            }
        };
        // 添加"月"监听
        OnWheelChangedListener wheelListener_month = new OnWheelChangedListener()
        {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue)
            {
                // The new month index plus 1 is the month number compared with the lists.
                int month_num = newValue + 1;
                // 判断大小月及是否闰年,用来确定"日"的数据
                int monthi = monthView.getCurrentItem();
                int yeari = yearView.getCurrentItem();;

                if (((yeari == 0) && (monthi == 0)) || ((yeari == 150) && monthi == monthView.getAdapter().getItemsCount() -1))
                {
                    dayView.setCyclic(false);
                }
                else
                {
                    dayView.setCyclic(true);
                }

                if (list_big.contains(String.valueOf(month_num)))
                {
                    NumericWheelAdapter numericWheelAdapter4 = new NumericWheelAdapter(1, 31);
                    dayView.setAdapter(numericWheelAdapter4);
                }
                else if (list_little.contains(String.valueOf(month_num)))
                {
                    NumericWheelAdapter numericWheelAdapter4 = new NumericWheelAdapter(1, 30);
                    dayView.setAdapter(numericWheelAdapter4);
                }
                else {
                    // The year here comes from the year wheel's current index plus 1900.
                    if (((yearView.getCurrentItem() + 1900) % 4 == 0 && (yearView.getCurrentItem() + 1900) % 100 != 0)
                            || (yearView.getCurrentItem() + 1900) % 400 == 0) {
                        NumericWheelAdapter numericWheelAdapter4 = new NumericWheelAdapter(1, 29);
                        dayView.setAdapter(numericWheelAdapter4);
                    } else {
                        NumericWheelAdapter numericWheelAdapter4 = new NumericWheelAdapter(1, 28);
                        dayView.setAdapter(numericWheelAdapter4);
                    }
                }
            }
        };
        // 添加"日"监听
        OnWheelChangedListener wheelListener_day = new OnWheelChangedListener()
        {
            // Does nothing; changes to the day are picked up by the day wheel's scrolling
            // listener.
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue)
            {
            }
        };
        // The scrolling listeners act only when scrolling ends, so judgeBirChange reads settled
        // wheel positions.
        OnWheelScrollListener wheelListener = new OnWheelScrollListener()
        {
            @Override
            public void onScrollingStarted(WheelView wheel)
            {
            }

            @Override
            public void onScrollingFinished(WheelView wheel)
            {
                judgeBirChange();
            }
        };
        OnWheelScrollListener wheelListener1 = new OnWheelScrollListener()
        {
            @Override
            public void onScrollingStarted(WheelView wheel)
            {
            }

            @Override
            public void onScrollingFinished(WheelView wheel)
            {
                // Redraws the day wheel after a month scroll, because the month's changing
                // listener may have swapped the day adapter.
                dayView.invalidate();
                judgeBirChange();
            }
        };
        OnWheelScrollListener wheelListener2 = new OnWheelScrollListener()
        {
            @Override
            public void onScrollingStarted(WheelView wheel)
            {
            }

            @Override
            public void onScrollingFinished(WheelView wheel)
            {
                judgeBirChange();
            }
        };
        // Changing listeners adjust the day range, and scrolling listeners refresh the date text
        // and the save button.
        yearView.addChangingListener(wheelListener_year);
        monthView.addChangingListener(wheelListener_month);
        dayView.addChangingListener(wheelListener_day);
        yearView.addScrollingListener(wheelListener);
        monthView.addScrollingListener(wheelListener1);
        dayView.addScrollingListener(wheelListener2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled; a cancelled pick leaves the fields as they were.
        if(resultCode==RESULT_OK)
        {
            switch (requestCode)
            {
                // Request code 104 is treated as a contact pick, whichever phone panel started it.
                case 104: // 从通讯录选择号码
                    if (resultCode == RESULT_OK && null != data)//返回有数据的数据
                    {
                        // 得到contacts的电话信息
                        ContentResolver cr = getContentResolver();
                        // managedQuery ties the cursor to the activity; a null cursor ends the
                        // handling.
                        Cursor cursor = managedQuery(data.getData(), null, null, null, null);
                        if (null == cursor)
                            return;
                        // A null list is treated as missing contacts permission and shows a toast.
                        List<String> phoneNum = MyTelephonyManager.getContactPhone(cr, cursor);
                        // 电话信息，返回电话号码
                        if (null == phoneNum)
                        {
                            MyToast.showShortToast(activity, R.string.no_permission_contacts, null);
                            return;
                        }
                        int phoneCount = phoneNum.size();
                        Log.i(TAG, "---------phoneNum size =" + phoneCount);
                        // Two or more numbers open a chooser, one number is used directly, and
                        // zero numbers do nothing.
                        if (phoneCount >= 2)
                        {
                            // Drops any earlier chooser so only one is ever showing.
                            if (null != mChoosePhoneDialog)
                            {
                                mChoosePhoneDialog.dismiss();
                                mChoosePhoneDialog = null;
                            }
                            mChoosePhoneDialog = new ChoosePhoneDialog(activity, new MyDialogCallback()
                            {
                                @Override
                                public void confirm(String phone)
                                {
                                    setPhoneToEdit(phone);
                                }
                            });

                            mChoosePhoneDialog.setPhone(phoneNum);
                            mChoosePhoneDialog.show();
                        }
                        else if (phoneCount == 1)
                        {
                            setPhoneToEdit(phoneNum.get(0));
                        }
                    }
                    break;
            }
        }
    }

    /**
     * 给edittext设置电话号码
     * @param phone 电话号码
     */
    private void setPhoneToEdit(String phone)
    {
        // chosePhone was set by the pick button that was pressed. The null checks skip a field
        // whose panel was not set up, since that field is still null.
        if (chosePhone == 0)
        {
            if (null != phoneEt)
            {
                phoneEt.setText(phone);
                phoneEt.requestFocus();
                // Moves the cursor to the end of the picked number.
                phoneEt.setSelection(phone.length());
            }
        }
        else if (chosePhone == 1)
        {
            if (null != familyPhoneEt)
            {
                familyPhoneEt.setText(phone);
                familyPhoneEt.requestFocus();
                familyPhoneEt.setSelection(phone.length());
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        // Only the delete buttons use this listener; their tags are the scene id as a String.
        String tag;
        try
        {
            // A non-String tag throws ClassCastException, and the catch ignores the click.
            tag = (String) v.getTag();
        }
        catch (Exception e)
        {
            return;
        }

        if (tag == null || StringUtil.isEmpty(tag)) return;
        // Clearing a field fires that field's watcher where one exists, which hides the delete
        // button and disables saving; the phone field has no watcher.
        if ((String.valueOf(105)).equals(tag)) // 昵称
        {
            nicknameEt.setText("");
        }
        else if ((String.valueOf(115)).equals(tag) // 备注
                || (String.valueOf(125)).equals(tag)) // 手表备注
        {
            remarkEt.setText("");
        }
        else if ((String.valueOf(106)).equals(tag)) // 手机号码
        {
            phoneEt.setText("");
        }
        else if ((String.valueOf(119)).equals(tag)) // 手表上亲情号码
        {
            familyPhoneEt.setText("");
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_baby_info);
        // Injection must run first, because scrollView, saveBtn and titleView are null until it
        // does.
        x.view().inject(this);
        ImageView ivGap = (ImageView) findViewById(R.id.iv_gap);
        scrollView.setTopView(ivGap);
        mToolbar = (Toolbar) findViewById(R.id.titleLayout1);
        setSupportActionBar(mToolbar);

        // On recreation the saved state replaces the launch extras; onSaveInstanceState wrote it
        // under the same keys.
        bundle = getIntent().getExtras();
        Log.i(TAG, "---------savedInstanceState = " + savedInstanceState);
        if (savedInstanceState != null)
        {
            bundle = savedInstanceState;
        }
        // Defaults to -1 when missing, so setupView then shows no panel.
        sceneId = bundle.getInt("sceneId", -1);
        lastSceneId = bundle.getInt("comeFrom", 111);
        // 设置完成
        saveBtn.setVisibility(View.VISIBLE);
        // 110, 118 and 120 label the button "save", and 111 (also the default when comeFrom is
        // missing) labels it "confirm"; any other value keeps the layout's text.
        switch (lastSceneId)
        {
            case 110:
            case 118:
            case 120:
                saveBtn.setText(R.string.save);
                break;
            case 111:
                saveBtn.setText(R.string.confirm);
                break;
            default:
                break;
        }

        saveBtn.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                saveOnClick();
            }

        });

        // Runs last, after saveBtn is injected and its listener is set, because scene setup
        // enables or disables that button.
        setupView();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Only the ids and the original values are saved, under the keys that onCreate and the
        // init methods read; the pending edit is not among them.
        outState.putInt("sceneId", sceneId);
        outState.putInt("comeFrom", lastSceneId);
        outState.putString("nickname", oldNickname);
        outState.putString("remark", oldRemark);
        outState.putString("sphone", oldPhone);
        outState.putInt("sex", oldSex);
        outState.putString("birthday", oldDate);
        outState.putInt("grade", oldGrade);
        outState.putString("familyPhone", oldFamilyPhone);
        super.onSaveInstanceState(outState);
    }
}
