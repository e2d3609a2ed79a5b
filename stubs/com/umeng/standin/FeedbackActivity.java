// Stand-in for the Umeng feedback screen: a text box whose sent messages are kept in the
// "umeng_feedback" preferences.
package com.umeng.standin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

public class FeedbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText text = new EditText(this);
        text.setHint("请输入您的意见和建议");
        Button send = new Button(this);
        send.setText("发送");
        layout.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(send, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String msg = text.getText().toString().trim();
                if (msg.length() == 0) return;
                SharedPreferences sp = getSharedPreferences("umeng_feedback", Context.MODE_PRIVATE);
                sp.edit().putString("messages", sp.getString("messages", "") + msg + "\n").commit();
                Toast.makeText(FeedbackActivity.this, "感谢您的反馈", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
}
