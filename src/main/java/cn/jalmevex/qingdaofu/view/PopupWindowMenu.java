/*
 * Shows a dropdown menu near an anchor view, with buttons for settings, update, feedback,
 * recommend and about. The constructor inflates the menu layout and creates a separate inner
 * PopupWindow that actually gets displayed. show wires the button listeners, configures that
 * window in preShow, measures the menu and computes an on-screen position. Each button closes the
 * window before acting.
 */
package cn.jalmevex.qingdaofu.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.activity.common.AboutActivity;
import cn.jalmevex.qingdaofu.activity.common.SettingsActivity;
import cn.jalmevex.qingdaofu.util.AdConfig;
import cn.jalmevex.qingdaofu.util.AppConfig;

/**
 * 自定义弹出框
 */
public class PopupWindowMenu extends PopupWindow {

    private final View root;
    private final ImageView mArrowUp;
    private final WindowManager windowManager;
    private final LayoutInflater inflater;
    private final View anchor;
    private final PopupWindow window;
    private Drawable background = null;
    private Button menu_setting;
    private Button menu_update;
    private Button menu_feedback;
    private Button menu_recommend;
    private Button about;
    private final Context context;

    public PopupWindowMenu(View anchor, Context context) {
        super(anchor);
        this.context = context;
        this.anchor = anchor;
        // This inner window, not the superclass, is the one configured and shown, and it is the
        // one the listeners dismiss.
        window = new PopupWindow(anchor.getContext());

        window.setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // A touch outside the window dismisses it and is consumed, so it is not passed on.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    window.dismiss();
                    return true;
                }
                return false;
            }
        });

        windowManager = (WindowManager) anchor.getContext().getSystemService(Context.WINDOW_SERVICE);
        inflater = (LayoutInflater) anchor.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        //popup_menu.xml
        root = (ViewGroup) inflater.inflate(R.layout.popup_menu, null);
        menu_setting = (Button) root.findViewById(R.id.menu_setting);
        menu_update = (Button) root.findViewById(R.id.menu_update);
        menu_feedback = (Button) root.findViewById(R.id.menu_feedback);
        menu_recommend = (Button) root.findViewById(R.id.menu_recommend);
        about = (Button) root.findViewById(R.id.menu_about);
        mArrowUp = (ImageView) root.findViewById(R.id.arrow_up);
        setContentView(root);
    }

    /**
     * btnWidth is the width of the button the arrow should point at; the arrow's left margin is
     * computed from it.
     */
    public void show(final int btnWidth) {
        setItemListener();
        preShow();
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);//获得按钮绝对位置，起始点为屏幕左上角
        // The anchor's screen bounds; location holds the top-left corner.
        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

        //测量菜单控件大小
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The menu is measured before showing to get its natural size for positioning.
        root.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int rootWidth = root.getMeasuredWidth();
        int rootHeight = root.getMeasuredHeight();

        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels; // 屏幕宽度
        // Right-aligns the menu with the screen edge. For example, a screen width of 1080 and a
        // menu width of 400 give x = 680.
        int xPos = screenWidth - rootWidth;
        // The menu goes above the anchor by default. For example, an anchor top of 1500 and a menu
        // height of 600 give y = 900. If the anchor top is 200, which is less than 600, the menu
        // is placed at the anchor's bottom instead.
        int yPos = anchorRect.top - rootHeight;
        // 上方空间不足时显示在按钮下方
        if (rootHeight > anchorRect.top) {
            yPos = anchorRect.bottom;
        }
        mArrowUp.getMeasuredWidth();

        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) mArrowUp.getLayoutParams();
        // Moves the arrow to rootWidth minus half the button width. For example, 400 - 96/2 = 352.
        param.leftMargin = rootWidth - (btnWidth / 2);

        window.setAnimationStyle(R.style.Animations_PopUpMenu_Right);
        window.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
    }

    /**
     * 设置弹出框
     */
    protected void preShow() {
        if (root == null) {
            throw new IllegalStateException("需要为弹窗设置布局");
        }
        if (background == null) {
            // An empty BitmapDrawable is used when no background is set, so the window always has
            // a background drawable.
            window.setBackgroundDrawable(new BitmapDrawable());
        } else {
            window.setBackgroundDrawable(background);
        }

        window.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        window.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        window.setTouchable(true);
        // Focusable and outside-touchable together let outside touches reach the interceptor set
        // in the constructor, which dismisses the window.
        window.setFocusable(true);
        window.setOutsideTouchable(true);
        window.setContentView(root);
    }

    /**
     * 设置弹出框内容点击事件
     */
    public void setItemListener() {
        menu_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The window is closed first, so the menu does not stay on screen over the opened
                // activity.
                if (window != null) {
                    window.dismiss();
                }
                Intent intent = new Intent();
                intent.setClass(context, SettingsActivity.class);
                context.startActivity(intent);
            }
        });

        menu_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (window != null) {
                    window.dismiss();
                }
                AppConfig.updateByUser(context);
            }
        });

        menu_feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (window != null) {
                    window.dismiss();
                }
                AppConfig.openUmengFeedbackSDK(context);
            }
        });

        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (window != null) {
                    window.dismiss();
                }
                Intent intent = new Intent();
                intent.setClass(context, AboutActivity.class);
                context.startActivity(intent);
            }
        });

        menu_recommend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (window != null) {
                    window.dismiss();
                }
                // 推荐本软件给朋友
                AdConfig.recommendApp(context);

            }
        });
    }
}
