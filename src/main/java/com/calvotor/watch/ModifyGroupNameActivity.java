/*
 * Edits one group name and hands it back to the caller. onCreate injects the views, fixes the
 * scene to 114 and calls setupView, which prefills the field from the groupName extra and wires a
 * text watcher, an editor action and a clear button. Save is enabled only when the text is
 * non-empty and differs from the old name. Saving puts the new name in a result bundle, uses
 * sceneId as the result code and finishes. The launching Intent must carry extras, because the
 * bundle is read without a null check.
 */
package com.calvotor.watch;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;
import com.calvotor.util.Constant;
import com.calvotor.util.InputMethodUtil;
import com.calvotor.util.StringUtil;
import com.calvotor.widget.MyReboundScrollView;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class ModifyGroupNameActivity extends SwipeBackAppCompatActivity implements View.OnClickListener {
    private static final String TAG = ModifyGroupNameActivity.class.getSimpleName();
    private Toolbar mToolbar;

    @ViewInject(R.id.title_text)
    private TextView titleView;

    @ViewInject(R.id.btn)
    private TextView saveBtn;

    @ViewInject(R.id.scrollView)
    private MyReboundScrollView scrollView;
    private EditText etGroupName;
    private ImageView deleteGroupName;

    private Bundle bundle;
    private int sceneId;
    /**
     * Holds the name that was passed in, or an empty string when the extra is absent; text equal
     * to it can't be saved.
     */
    private String oldGroupName;


    private void initGroupNameScene() {
        oldGroupName = bundle.getString("groupName", "");
        titleView.setText(R.string.modifyGroupName);
        LinearLayout groupNameLayout = (LinearLayout) findViewById(R.id.layout_groupname);
        etGroupName = (EditText) groupNameLayout.findViewById(R.id.edittext);
        deleteGroupName = (ImageView) groupNameLayout.findViewById(R.id.delete_view);
        groupNameLayout.setVisibility(View.VISIBLE);
        etGroupName.setHint(R.string.group_name);
        etGroupName.setInputType(InputType.TYPE_CLASS_TEXT);
        // The length filter cuts off any input beyond Constant.GROUPNAME_MAX characters.
        etGroupName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Constant.GROUPNAME_MAX)});
        etGroupName.setImeOptions(EditorInfo.IME_ACTION_GO);
        etGroupName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
            }


            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().isEmpty()) {
                    deleteGroupName.setVisibility(View.INVISIBLE);
                    saveBtn.setEnabled(false);
                } else {
                    deleteGroupName.setVisibility(View.VISIBLE);
                    if (s.toString().equals(oldGroupName)) {
                        saveBtn.setEnabled(false);
                    } else {
                        saveBtn.setEnabled(true);
                    }
                }

            }
        });
        etGroupName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles the IME Go action and a hardware Enter key. For a key event only
                // ACTION_DOWN saves, so a single press doesn't save twice on down and up. It
                // returns true either way, consuming the action even when nothing is saved.
                if (actionId == EditorInfo.IME_ACTION_GO || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (!v.getText().toString().isEmpty() && !v.getText().toString().equals(oldGroupName) && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
                        saveOnClick();
                    }
                    return true;
                }
                return false;
            }
        });

        // The text is set after the watcher is attached, so afterTextChanged runs once with the
        // old name and leaves save disabled; the cursor then moves to the end.
        etGroupName.setText(oldGroupName);
        etGroupName.setSelection(etGroupName.getText().toString().length());
        // The clear icon's tag is sceneId as a string, which onClick compares with 114.
        deleteGroupName.setTag(String.valueOf(sceneId));
        deleteGroupName.setOnClickListener(this);

        InputMethodUtil.showInputMethod(etGroupName, this);
    }


    private void saveOnClick() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        // Only scene 114 adds groupName, and the result code given to setResult is sceneId itself,
        // not RESULT_OK.
        if (sceneId == 114) {
            bundle.putString("groupName", etGroupName.getText().toString());
        }
        intent.putExtras(bundle);
        ModifyGroupNameActivity.this.setResult(sceneId, intent);
        finish();
    }

    private void setupView() {
        initGroupNameScene();
    }

    @Event(R.id.title_back)
    private void tvbackOnClick(View v) {
        finish();
    }


    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.push_right_out);
    }

    @Override
    public void onClick(View v) {
        String itemName = "";
        try {
            itemName = (String) v.getTag();
        } catch (Exception e) {
            return;
        }
        if (itemName == null || StringUtil.isEmpty(itemName)) {
            return;
        }
        if (String.valueOf(114).equals(itemName)) {
            etGroupName.setText("");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_group_name);
        // Injection must run before titleView, scrollView and saveBtn are used; it also binds
        // tvbackOnClick to the back button.
        x.view().inject(this);

        View gapView = (ImageView) findViewById(R.id.iv_gap);
        scrollView.setTopView(gapView);

        mToolbar = (Toolbar) findViewById(R.id.titleLayout1);
        setSupportActionBar(mToolbar);
        bundle = getIntent().getExtras();
        // sceneId must be set before setupView, because initGroupNameScene copies it into the
        // clear icon's tag.
        sceneId = 114;

        saveBtn.setVisibility(View.VISIBLE);

        saveBtn.setText(R.string.save);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveOnClick();
            }
        });
        setupView();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
