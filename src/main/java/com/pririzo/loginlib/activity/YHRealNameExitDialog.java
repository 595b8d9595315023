/*
 * Shows a non-cancelable alert telling the player to leave the game under the real-name rules. Its
 * exit button closes every activity and ends the process. When needReal is true, a second button
 * opens RealNameActivity in forced mode instead.
 */
package com.pririzo.loginlib.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.pririzo.tracklib.R;

public class YHRealNameExitDialog  extends Activity {
    static Activity inActivity;

    /**
     * Passes null text, so the default exit message is shown.
     */
    public static void exitDialog(Activity activity,boolean needReal) {
        inActivity = activity;
        exitDialog(activity,needReal,null);
    }

    public static void exitDialog(Activity activity, boolean needReal, String text) {
        inActivity = activity;
        Intent intent = new Intent(activity, YHRealNameExitDialog.class);
        intent.putExtra("msg", text);
        intent.putExtra("needReal",needReal);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yhreal_name_exit_dialog);

        String msg = getIntent().getStringExtra("msg");
        boolean needReal = getIntent().getBooleanExtra("needReal",false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("实名认证");
        // The text "null" is treated like no text, so a null turned into a string still gets the
        // default message.
        if (msg == null || msg.equals("null") || msg.equals("")) {
            builder.setMessage(R.string.real_name_exit);
        } else {
            builder.setMessage(msg);
        }

        // Back and outside taps cannot dismiss the alert; only its buttons close it.
        builder.setCancelable(false);
        builder.setPositiveButton("退出", (dlg, which) -> {
                    Toast.makeText(this, "退出游戏", Toast.LENGTH_SHORT).show();
                    // finishAffinity closes this task's activities, the game activity is finished,
                    // then System.exit(0) ends the process.
                    finishAffinity();
                    inActivity.finish();
                    System.exit(0);
                }
        );

        if (needReal) {
            builder.setNegativeButton("前去实名",(dlg,which) -> {
                // This activity is passed as the launching activity, and the dialog closes before
                // verification starts.
                RealNameActivity.force(this);
                dlg.dismiss();
                finish();
            });



        }
        builder.create().show();
    }
}
