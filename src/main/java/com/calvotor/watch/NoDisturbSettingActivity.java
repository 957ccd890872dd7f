/*
 * Lets the user toggle do-not-disturb, stored in the user model's mute field as 1 for on and 0 for
 * off. onCreate copies mute into both oldNoDisturb and noDisturb, setupView sets the switch from
 * it, and the switch listener updates only noDisturb. The change is sent in onPause, so nothing
 * leaves this screen until it pauses or closes.
 */
package com.calvotor.watch;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;
import com.calvotor.widget.MyReboundScrollView;
import com.calvotor.widget.ShSwitchView;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class NoDisturbSettingActivity extends SwipeBackAppCompatActivity {

    private static final String TAG = NoDisturbSettingActivity.class.getSimpleName();

    private Toolbar mToolbar;

    @ViewInject(R.id.title_text)
    private TextView titleView;
    @ViewInject(R.id.scrollView)
    private MyReboundScrollView scrollView;

    private ShSwitchView noDisturbSwitch;

    /**
     * Holds the last value saved to the model; onPause compares it with noDisturb to decide
     * whether to send an update.
     */
    private int oldNoDisturb = 0;
    private int noDisturb = 0;


    /**
     * Maps the switch state to the 0 or 1 stored in mute.
     */
    private void setNoDisturb(boolean isFlag) {
        if (isFlag) {
            this.noDisturb = 1;
        } else {
            this.noDisturb = 0;
        }
    }

    private void setupView() {
        View chatSettingView = findViewById(R.id.layout_nodisturb);
        ImageView iconView = (ImageView) chatSettingView.findViewById(R.id.icon);
        iconView.setBackgroundResource(R.drawable.icon_nodisturb);
        iconView.setVisibility(View.VISIBLE);
        TextView textView = (TextView) findViewById(R.id.layout_nodisturb).findViewById(R.id.textview);
        textView.setText(R.string.nodisturb_msg);
        noDisturbSwitch = (ShSwitchView) findViewById(R.id.layout_nodisturb).findViewById(R.id.switchview);
        // Any mute value other than 1 shows the switch as off.
        if (noDisturb == 1) {
            noDisturbSwitch.setOn(true, false, false);
        } else {
            noDisturbSwitch.setOn(false, false, false);
        }

        noDisturbSwitch.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChange(boolean isOn) {
                setNoDisturb(isOn);
            }
        });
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nodisturb_setting);
        x.view().inject(this);

        mToolbar = (Toolbar) findViewById(R.id.titleLayout1);
        setSupportActionBar(mToolbar);
        titleView.setText(R.string.settingNoDisturb);

        View gapView = findViewById(R.id.iv_gap);
        scrollView.setTopView(gapView);
        // app comes from the base activity; both copies start equal, so an untouched switch sends
        // nothing.
        oldNoDisturb = noDisturb = app.getUserModel().mute;

        setupView();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Example: with mute 0, turning the switch on sets noDisturb to 1, so onPause writes 1 to
        // the model, updates oldNoDisturb and calls pushService.updateUserInfo with true. Turning
        // the switch back off before pausing leaves the two values equal, and nothing is sent.
        if (oldNoDisturb != noDisturb) {
            app.getUserModel().mute = oldNoDisturb = noDisturb;
            pushService.updateUserInfo(app.getUserModel(), true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
