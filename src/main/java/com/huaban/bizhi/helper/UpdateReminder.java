/*
 * Shows self-update dialogs on whichever SharedActivity ActivityHelper holds as top. Both dialogs
 * record shown, confirmed and cancelled events under one label naming the installed and offered
 * versions. Confirming the download dialog only forwards to the caller's listener. Confirming the
 * install dialog hands the downloaded package file to the system installer.
 */
package com.huaban.bizhi.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.RoseInfo;
import com.huaban.bizhi.activity.SharedActivity;
import com.huaban.bizhi.fragment.UpdateFragment;
import com.huaban.bizhi.stat.ActionRecord;
import com.huaban.update.api.bean.SelfUpdateResponse;

import java.io.File;

import org.brasatra.rosa.api.RemoteContentAgent;

public class UpdateReminder {

    public static void showDownloadDlg(SelfUpdateResponse resp, final OnSureListener l) {
        final SharedActivity sAct = ActivityHelper.getTop();
        // Both the response and a live, unfinished top activity are required; otherwise nothing is
        // shown or recorded.
        if (resp != null && sAct != null && !sAct.isFinishing()) {
            final String label = makeUpdateLabel(sAct, resp);
            UpdateFragment uf = new UpdateFragment().setDesc(resp.getNewFeatureDesc()).setResultListener(new UpdateFragment.ResultListener() {

                @Override
                public void onSure() {
                    ActionRecord.updateDownSure(sAct, label);
                    if (l != null) {
                        l.onSure();
                    }
                }

                @Override
                public void onCancel() {
                    ActionRecord.updateDownCancel(sAct, label);
                }
            });

            // show can throw, for example after the activity has saved its state. The exception is
            // dropped, and the shown event is recorded only when show returns.
            try {
                uf.show(sAct.getSupportFragmentManager(), "update_download");
                ActionRecord.updateDownDialog(sAct, label);
            } catch (Exception e) {
            }
        }
    }

    public static void showInstallDlg(final RemoteContentAgent.Content content) {
        final SharedActivity sAct = ActivityHelper.getTop();
        if (sAct != null && !sAct.isFinishing()) {
            // The content's attachment carries the update response; without it no dialog is shown.
            final SelfUpdateResponse resp = content.loadAttachment(SelfUpdateResponse.class);
            if (resp != null) {
                final String label = makeUpdateLabel(sAct, resp);
                UpdateFragment uf = new UpdateFragment().setDesc(resp.getNewFeatureDesc());
                uf.setResultListener(new UpdateFragment.ResultListener() {
                    @Override
                    public void onSure() {
                        ActionRecord.updateInstallSure(sAct, label);
                        goInstall(sAct, content.getFile());
                    }

                    @Override
                    public void onCancel() {
                        ActionRecord.updateInstallCancel(sAct, label);
                    }
                });

                try {
                    uf.show(sAct.getSupportFragmentManager(), "update_install");
                    ActionRecord.updateInstallDialog(sAct, label);
                } catch (Exception e) {
                }
            }
        }
    }

    public interface OnSureListener {
        void onSure();
    }

    /**
     * Opens the file with the package-archive MIME type so the installer handles it, then records
     * the install under a file: label built from the absolute path.
     */
    private static void goInstall(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        context.startActivity(intent);
        ActionRecord.updateInstall(context, "file:" + file.getAbsolutePath());
    }

    /**
     * Builds update[package]name_code-->showVer_ver; for example, package com.a at 1.2 code 12
     * offered 1.3 code 13 gives update[com.a]1.2_12-->1.3_13. Requires the application to be a
     * RoseApplication holding a RoseInfo.
     */
    private static String makeUpdateLabel(Context ctx, SelfUpdateResponse resp) {
        RoseInfo rose = ((RoseApplication) ctx.getApplicationContext()).getObj(RoseInfo.class);
        StringBuilder sb = new StringBuilder("update[").append(rose.getPackageName()).append("]");
        sb.append(rose.getVersionName()).append('_').append(rose.getVersionCode()).append("-->");
        sb.append(resp.getAppShowVer()).append('_').append(resp.getAppVer());

        return sb.toString();
    }
}
