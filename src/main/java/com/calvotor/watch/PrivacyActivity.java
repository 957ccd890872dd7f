/*
 * Gates app start behind two consent steps, privacy first and then terms of service, each shown in
 * a WebviewCheckboxDialog that neither back nor an outside touch can dismiss. Confirming proceeds
 * only when the checkbox is ticked; otherwise the checkbox text turns red and a toast explains.
 * Each accepted step is stored as an SPUtil boolean so later launches skip it. Once both are set,
 * startApp opens StartActivity and finishes this screen.
 */
package com.calvotor.watch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.calvotor.dialog.MyDialogCallback;
import com.calvotor.dialog.WebviewCheckboxDialog;
import com.calvotor.util.SPUtil;

public class PrivacyActivity extends Activity {
    /**
     * One field serves both steps; each step dismisses and drops the previous dialog before
     * building its own.
     */
    protected WebviewCheckboxDialog agreementDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 默认显示第一个界面
        showPolicy();
    }

    public void showPolicy(){
        if (!SPUtil.getBoolean(this, SPUtil.AGREEMENT_POLICY, false)) {
            if (null != agreementDialog) {
                agreementDialog.dismiss();
                agreementDialog = null;
            }
            final Activity activity = this;
            agreementDialog = new WebviewCheckboxDialog(this, new MyDialogCallback() {
                @Override
                public void confirm() {
                    if (agreementDialog.isChecked()) {
                        SPUtil.setBoolean(activity, SPUtil.AGREEMENT_POLICY, true);
                        SPUtil.saveShowPrompt(activity, true);
                        // The privacy dialog is not dismissed here; showTOS dismisses it before
                        // replacing it or before startApp.
                        showTOS();
                    } else {
                        int color = getResources().getColor(R.color.red);
                        agreementDialog.setCheckboxContentColor(color);
                        Toast.makeText(activity, getResources().getString(R.string.checkboxPrivacyClauseError), Toast.LENGTH_LONG).show();
                    }
                }
            }, R.string.settingPrivacyClauseLink);
            agreementDialog.setTitle(R.string.settingPrivacyClause);
            agreementDialog.setCheckboxContent(R.string.checkboxPrivacyClauseText);
            // Keeps the dialog open after confirm, so an unticked confirm can show the error in
            // place.
            agreementDialog.setSureDismissSelf(false);
            agreementDialog.setCanceledOnTouchOutside(false);
            agreementDialog.setWebviewUrl(R.string.settingPrivacyClauseLink);
            agreementDialog.setBackDismiss(false);
            agreementDialog.show();
        }else {
            showTOS();
        }
    }

    public void showTOS(){
        if (!SPUtil.getBoolean(this, SPUtil.AGREEMENT_TOS, false)) {
            if (null != agreementDialog) {
                agreementDialog.dismiss();
                agreementDialog = null;
            }
            final Activity activity = this;
            agreementDialog = new WebviewCheckboxDialog(this, new MyDialogCallback() {
                @Override
                public void confirm() {
                    if (agreementDialog.isChecked()) {
                        SPUtil.setBoolean(activity, SPUtil.AGREEMENT_TOS, true);
                        agreementDialog.dismiss();
                        startApp();
                    } else {
                        int color = getResources().getColor(R.color.red);
                        agreementDialog.setCheckboxContentColor(color);
                        Toast.makeText(activity, getResources().getString(R.string.checkboxTermsOfServiceError), Toast.LENGTH_LONG).show();
                    }
                }
            }, R.string.settingTermsOfServiceUrl);
            agreementDialog.setTitle(R.string.settingTermsOfService);
            agreementDialog.setCheckboxContent(R.string.checkboxTermsOfServiceText);
            agreementDialog.setSureDismissSelf(false);
            agreementDialog.setCanceledOnTouchOutside(false);
            agreementDialog.setBackDismiss(false);
            agreementDialog.show();
        } else {
            startApp();
        }
    }

    public void startApp(){
            startActivity(new Intent(this, StartActivity.class));
            // Finishing right after launching StartActivity keeps back navigation from returning
            // to this screen.
            this.finish();
            SWApplication.getInstance().startApp();
    }
}
