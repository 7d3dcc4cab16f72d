/*
 * Shows a dialog that the back key and outside taps can't dismiss, so it ends only through one of
 * its two buttons. Both buttons share one listener, which calls yes or no depending on the clicked
 * button.
 */
package cn.dorlera.paysdk.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

public class PluginDialogs {

    /**
     * 询问是否下载安装插件，yes/no在用户点击对应按钮时回调
     */
    public static void show(Activity activity, String message, final View.OnClickListener yes, final View.OnClickListener no) {
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The Button itself is passed on, so the View.OnClickListener callbacks receive a
                // real view.
                View button = ((AlertDialog) dialog).getButton(which);
                (which == DialogInterface.BUTTON_POSITIVE ? yes : no).onClick(button);
            }
        };
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("下载安装", buttonListener)
                .setNegativeButton("取消", buttonListener)
                .show();
    }
}
