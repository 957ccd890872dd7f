/*
 * Lets the user switch the app between English and French. The two language buttons only highlight
 * a choice and record it in the language field. The select button applies that choice as the
 * default locale and as the locale of the app resources, saves it in the default shared
 * preferences, sends the updated user model through PushApi.updateUserInfo, and relaunches the
 * app's launch activity. On creation, the current resource locale preselects the matching button.
 */
package com.calvotor.watch;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.calvotor.dialog.TaskDialog;
import com.calvotor.minapush.PushApi;
import com.calvotor.minapush.PushInterface;
import com.calvotor.model.UserModel;
import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;

import java.util.Locale;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class LanguagesActivity extends SwipeBackAppCompatActivity {

    private Toolbar mToolbar;

    @ViewInject(R.id.language_en)
    private Button enButton;
    @ViewInject(R.id.language_fr)
    private Button frButton;
    @ViewInject(R.id.title_text)
    private TextView titleView;
    @ViewInject(R.id.btn_select)
    private Button selectButton;

    @Event(R.id.language_en)
    private void enButtonOnClick(View view){
        // Gray marks the chosen button and white the other one; nothing is applied until select is
        // pressed.
        enButton.setBackgroundResource(R.drawable.gray);
        frButton.setBackgroundResource(R.drawable.white);
        language = "en";

    }

    @Event(R.id.language_fr)
    private void frButtonOnClick(View view){
        frButton.setBackgroundResource(R.drawable.gray);
        enButton.setBackgroundResource(R.drawable.white);
        language = "fr";

    }

    @Event(R.id.btn_select)
    private void selectButtonOnClick(View view){
        // The locale is built from the two-letter code, for example "fr", and is made both the JVM
        // default and the resources' locale.
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = getApplicationContext().getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();

        // setLocale exists from API 17; older versions assign the public locale field instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
        } else {
            config.locale = locale;
        }

        resources.updateConfiguration(config, dm);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("language", language);
        // commit writes synchronously, so the preference is saved before the app restarts below.
        editor.commit();

        UserModel userModel = app.getUserModel();
        userModel.language = language;

        // The request is sent without waiting. Its callbacks only show a message, and the restart
        // below does not depend on them.
        PushApi.updateUserInfo(pushService.getPushManager(), userModel, new PushInterface() {
            @Override
            public void pushFail(String cmd, String PushId, int errorCode, String errorMsg) {
                Log.i(TAG, "--------updateLanguage---errorMsg = " + errorMsg );
                TaskDialog.getInstance(activity).successGapTips(errorMsg);
            }

            @Override
            public void pushSuc(String cmd, String PushId, int errorCode, String dataJson, String result) {
                Log.i(TAG, "--------updateLanguage---result = " + result );
                TaskDialog.getInstance(activity).successGapTips(R.string.submit_suc);
            }
        });

        Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName() );
        // NEW_TASK together with CLEAR_TOP brings up the launch activity and clears the activities
        // above it in its task, so the screens are recreated under the new locale.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    @Event(R.id.tv_back)
    private void tvbackOnClick(View view){
        finish();
    }

    private void setUpView(){
        // Reads the locale of this activity's resources. Any language other than en or fr leaves
        // both buttons unhighlighted.
        String currentLanguage = getResources().getConfiguration().locale.getLanguage();
        switch (currentLanguage){
            case "en":
                enButton.setBackgroundResource(R.drawable.gray);
                // Adds 0.1 px to the highlighted button's text size. getTextSize is in pixels,
                // hence COMPLEX_UNIT_PX.
                enButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, enButton.getTextSize() + 0.1f);

                language = "en";

                break;
            case "fr":
                frButton.setBackgroundResource(R.drawable.gray);
                frButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, frButton.getTextSize() + 0.1f);
                language = "fr";

                break;
            default:
                break;
        }

    }

    @Override
    public void finish() {
        overridePendingTransition(0, R.anim.push_right_out);
        super.finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_languages);
        x.view().inject(this);

        mToolbar = (Toolbar) findViewById(R.id.titleLayout1);
        setSupportActionBar(mToolbar);

        titleView.setText(R.string.settingLanguage);

        setUpView();
    }

    private void alertLanguageChange(){
        // Builds a dialog on the base context with the AppCompat theme, shows the restart message,
        // and dismisses it when a 2000 ms countdown ends; onTick does nothing.
        final AlertDialog.Builder localBuilder = new AlertDialog.Builder(getBaseContext(), R.style.Theme_AppCompat);

        localBuilder.setMessage(R.string.app_restart);

        final AlertDialog dialog = localBuilder.create();
        dialog.show();

        new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                dialog.dismiss();
            }
        }.start();
    }
}
