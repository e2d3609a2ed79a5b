/*
 * Shows a full-screen splash and runs AppConfig.update when the "data" preference check_version is
 * 1, its default. A background thread then waits one second, creates and closes a DBManager, and
 * posts message 1 to a main-thread Handler. That Handler starts MainActivity and finishes the
 * splash. The back key is consumed while the splash is shown.
 */
package cn.jalmevex.qingdaofu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import cn.jalmevex.qingdaofu.util.AppConfig;
import cn.jalmevex.qingdaofu.util.DBManager;

public class SplashActivity extends Activity {
    /**
     * Created with the activity on the main thread, so handleMessage runs on the UI thread where
     * starting an activity is allowed; other what values are ignored.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    SplashActivity.this.startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    SplashActivity.this.finish();
                    break;
            }

        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title request that follows must also come before setContentView.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);
        AppConfig.onError(this);
        SharedPreferences userSettings = getSharedPreferences("data", Context.MODE_PRIVATE);
        // Default 1 means the update check runs unless another value has been stored.
        int check_version = userSettings.getInt("check_version", 1);
        if (check_version == 1) {
            Log.v("SplashActivity", "正在检测版本更新 ......");
            AppConfig.update(this);
        }
        // The one-second delay and the DBManager work stay off the UI thread; if the sleep is
        // interrupted no message is sent and the splash stays.
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(1000L);
                    DBManager dBManager = new DBManager(SplashActivity.this);
                    dBManager.closeDB();
                    Message msg = new Message();
                    msg.what = 1;
                    SplashActivity.this.handler.sendMessage(msg);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        // Back returns true without calling super, so it cannot close the splash; other keys get
        // the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                break;
            default:
                flag = super.onKeyDown(keyCode, event);
                break;
        }
        return flag;
    }

    public void onPause() {
        super.onPause();
        AppConfig.onPause(this);
    }

    public void onResume() {
        super.onResume();
        AppConfig.onResume(this);
    }

}
