/*
 * Collects a name and an ID number and sends them to YHLogin.realNameVerify. It reports back to
 * YHRealNameManager.onRealOver when the screen closes by cancel, the back key or a successful
 * verification. The static launchers record the calling activity and a mode (0 from show, 1 from
 * force) in static fields before starting the screen. An optional "msg" extra replaces the mode's
 * default tip text.
 */
package com.pririzo.loginlib.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pririzo.loginlib.YHLogin;
import com.pririzo.loginlib.YHRealNameManager;
import com.pririzo.loginlib.callback.YHLoginCallback;
import com.pririzo.loginlib.response.YHLoginResponse;
import com.pririzo.tracklib.R;

public class RealNameActivity extends Activity {
    static String TAG = "YHLogin-YHRealNameActivity";
    /**
     * The game activity passed to onRealOver, so the manager's next check and dialogs use it
     * rather than this screen.
     */
    static Activity inActivity;
    private EditText nameEditText;
    private EditText idEditText;
    private Button okButton;
    private Button cancelButton;
    private TextView tipText;
    /**
     * 0 from show, 1 from force; it only picks the default tip text.
     */
    static int operationCode;
    String msg = null;

    public static void show(Activity activity, String msg) {
        inActivity = activity;
        operationCode = 0;
        Intent intent = new Intent(activity, RealNameActivity.class);
        intent.putExtra("msg", msg);
        activity.startActivity(intent);
    }

    public static void show(Activity activity) {
        inActivity = activity;
        operationCode = 0;
        Intent intent = new Intent(activity, RealNameActivity.class);
        activity.startActivity(intent);
    }

    public static void force(Activity activity, String msg) {
        inActivity = activity;
        operationCode = 1;
        Intent intent = new Intent(activity, RealNameActivity.class);
        intent.putExtra("msg", msg);
        activity.startActivity(intent);
    }

    public static void force(Activity activity) {
        inActivity = activity;
        operationCode = 1;
        Intent intent = new Intent(activity, RealNameActivity.class);
        activity.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        msg = getIntent().getStringExtra("msg");
        setContentView(R.layout.activity_real_name);
        tipText = findViewById(R.id.textView_real_tips);
        okButton = findViewById(R.id.button_real_ok);
        nameEditText = findViewById(R.id.editText_real_name);
        idEditText = findViewById(R.id.editText_real_id);
        cancelButton = findViewById(R.id.button_cancel);
        // msg is null when launched without text. For example, force(activity) shows
        // real_name_verify, and show(activity) shows real_name_tip.
        if (msg == null) {
            switch (operationCode) {
                case 0:
                    tipText.setText(R.string.real_name_tip);
                    break;
                case 1:
                    tipText.setText(R.string.real_name_verify);
                    break;
                default:
                    tipText.setText(R.string.real_name_tip);
                    break;
            }
        } else {
            tipText.setText(msg);
        }


        cancelButton.setOnClickListener(view -> {
            // The manager's showing guard makes a later back press or success call harmless.
            finish();
            YHRealNameManager.getInstance().onRealOver(inActivity);
        });

        okButton.setOnClickListener(view -> {
            // Only lengths are checked: an ID under 17 characters or a name under 2 gets a toast,
            // and no request is sent.
            if (idEditText.getText().length() < 17 || nameEditText.getText().length() < 2) {
                Toast.makeText(this, "格式错误，请重新填写", Toast.LENGTH_LONG).show();
                return;
            }
            YHLogin.getInstance().realNameVerify(
                    nameEditText.getText().toString(),
                    idEditText.getText().toString(),
                    new YHLoginCallback() {
                        @Override
                        public void onSuccess(YHLoginResponse rsp) {
                            // The manager re-checks before this screen closes. The toast and finish
                            // are posted to the UI thread because the callback may arrive on another
                            // thread.
                            runOnUiThread(() -> Toast.makeText(RealNameActivity.this, "实名认证成功", Toast.LENGTH_LONG).show());
                            YHRealNameManager.getInstance().onRealOver(inActivity);
                            runOnUiThread(() -> RealNameActivity.this.finish());
                        }

                        @Override
                        public void onError(Exception e) {
                            // On error the screen stays open for another try, and the manager is
                            // not told, so its showing flag stays true.
                            Log.d(TAG, "onError: " + e.getMessage());
                            runOnUiThread(() -> Toast.makeText(RealNameActivity.this, "error: " + e.getMessage(), Toast.LENGTH_LONG).show());
                        }
                    });
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }


    @Override
    public void onBackPressed() {
        // The default back handling closes the screen; the manager is then told as for cancel.
        super.onBackPressed();
        Log.d(TAG, "onBackPressed: ");
        YHRealNameManager.getInstance().onRealOver(inActivity);

    }
}
