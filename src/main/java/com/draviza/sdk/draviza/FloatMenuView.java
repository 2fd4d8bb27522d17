/*
 * Builds an in-game floating button that lives in its own application window, added through
 * WindowManager, and can expand into a menu of shortcuts. The constructor inflates the layout into
 * this view and adds itself to the window at offset (0,150) from the top-left corner. It then
 * wires every listener and calls autoHide, so the whole widget disappears 300 ms after creation
 * until showMenu makes it visible again. Dragging the small button moves the window by rewriting
 * the WindowManager.LayoutParams shared with the touch listener. Menu items open SDKConfig URLs
 * through ACTION_VIEW intents or launch the customer service activity.
 */
package com.draviza.sdk.draviza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.draviza.sdk.R;
import com.draviza.sdk.api.model.SDKConfig;
import com.draviza.sdk.customerservice.MAPICustomerServiceActivity;

/**
 * 游戏内悬浮窗口
 */

public class FloatMenuView extends RelativeLayout {
    private final String TAG = FloatMenuView.class.getSimpleName();
    /**
     * Supplies every URL the menu opens; when it is null the constructor builds nothing, so none
     * of the view fields below are set.
     */
    private SDKConfig config;
    private Context context;
    /**
     * Also used by removeFromWindow, so it must be the same manager the view was added through.
     */
    WindowManager windowManager;
    private View rootView;
    private RelativeLayout menuLayout;
    private ImageView floatButton;
    private ImageView bigFloatButton;
    private View cancelButton;
    private View customerServiceButton;
    private View fbFansButton;
    /**
     * Window position and raw screen touch point captured at ACTION_DOWN; each move applies the
     * finger's total offset to these. For example, down at raw (100,400) with the window at
     * (0,150), then a move to raw (130,460), gives a window at (30,210).
     */
    private int startWindowX;
    private int startWindowY;
    private float touchDownRawX;
    private float touchDownRawY;
    /**
     * Raw coordinates of the previous ACTION_MOVE, compared with the current event to set
     * dragging.
     */
    private float lastRawX;
    private float lastRawY;
    private boolean dragging;
    private View bhUrlButton;
    private View gameStrategyButton;

    public FloatMenuView(@NonNull Context context, SDKConfig config) {
        this(context, null, config);
    }

    public FloatMenuView(@NonNull Context context, @Nullable AttributeSet attrs, SDKConfig config) {
        super(context, attrs);
        this.context = context;
        this.config = config;
        if(this.config == null) {
            return;
        }
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns this view itself, so rootView and this are the
        // same window passed to updateViewLayout.
        rootView = inflater.inflate(R.layout.bbg_float_window_layout, this, true);
        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        menuLayout = findViewById(R.id.bbg_sdk_menu_layout);
        floatButton = findViewById(R.id.float_button);
        bigFloatButton = findViewById(R.id.big_float_button);
        cancelButton = findViewById(R.id.cancel_button);
        customerServiceButton = findViewById(R.id.custome_service_btn);
        fbFansButton = findViewById(R.id.fb_fans_btn);

        bhUrlButton = findViewById(R.id.bh_url_btn);

        gameStrategyButton = findViewById(R.id.game_strategy_btn);
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        // FLAG_NOT_FOCUSABLE keeps key and input focus with the game window underneath.
        // TYPE_APPLICATION makes this a window of the host application.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // TOP|LEFT gravity makes params.x and params.y offsets from the top-left corner of the
        // screen.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 0;
        params.y = 150;
        windowManager.addView(this, params);
        floatButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startWindowX = params.x;
                        startWindowY = params.y;
                        touchDownRawX = event.getRawX();
                        touchDownRawY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // dragging becomes true only when both axes changed since the previous
                        // move event; a move along one axis alone leaves it false.
                        if (Math.abs(lastRawX - event.getRawX()) > 0 && Math.abs(lastRawY - event.getRawY()) > 0) {
                            dragging = true;
                        } else {
                            dragging = false;
                        }
                        params.x = startWindowX + (int) (event.getRawX() - touchDownRawX);
                        params.y = startWindowY + (int) (event.getRawY() - touchDownRawY);
                        // The window is moved by updating the same params object captured at
                        // ACTION_DOWN, so the position persists across gestures.
                        windowManager.updateViewLayout(rootView, params);
                        lastRawX = event.getRawX();
                        lastRawY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // Releasing always snaps the window back to x = 0. When it had been pulled
                        // right, returning true consumes the up event, so the click listener that
                        // opens the menu does not fire after a drag. When x <= 0, the event falls
                        // through and a plain tap still opens the menu.
                        if (params.x > 0) {
                            params.x = 0;
                            windowManager.updateViewLayout(rootView, params);
                            dragging = false;
                            return true;
                        } else {
                            params.x = 0;
                            windowManager.updateViewLayout(rootView, params);
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        bigFloatButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the enlarged button collapses the menu back to the small button.
                hideMenu();
            }
        });

        floatButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                floatButton.setVisibility(View.GONE);
                menuLayout.setVisibility(View.VISIBLE);
                bigFloatButton.setVisibility(View.VISIBLE);
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                menuLayout.setVisibility((View.GONE));
                floatButton.setVisibility(View.VISIBLE);
            }
        });

        fbFansButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openFacebookFans();
            }
        });

        bhUrlButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openBhUrl();
            }
        });
        customerServiceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                menuLayout.setVisibility(View.GONE);
                floatButton.setVisibility(View.GONE);
                bigFloatButton.setVisibility(View.GONE);
                setVisibility(View.GONE);
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(context, MAPICustomerServiceActivity.class);
                        intent.putExtra("orientation", ((Activity)FloatMenuView.this.context).getRequestedOrientation());
                        context.startActivity(intent);
                    }
                }, 300);
            }
        });
        gameStrategyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openGameManual();
            }
        });
        // Hides everything 300 ms after construction; showMenu is what brings the button back.
        autoHide();
    }

    private void openGameManual() {
        // Opens the configured manual URL with whatever app handles ACTION_VIEW for it.
        Uri gameManualUrl = Uri.parse(config.getGameManualUrl());
        context.startActivity(new Intent(Intent.ACTION_VIEW, gameManualUrl));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Detaches the window immediately and synchronously; the view has to have been added in the
     * constructor.
     */
    public void removeFromWindow() {
        windowManager.removeViewImmediate(this);
    }

    /**
     * Hides the button, the menu and this view itself after a 300 ms delay on the view's message
     * queue.
     */
    public void autoHide() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                bigFloatButton.setVisibility(GONE);
                menuLayout.setVisibility(View.GONE);
                floatButton.setVisibility(View.GONE);
                setVisibility(View.GONE);
            }
        }, 300);
    }

    protected void openFacebookFans() {
        boolean facebookAppEnabled;
        Uri fanUrl = null;
        try { //不抛异常时表示安装了,否则 抛出异常
            // getApplicationInfo throws NameNotFoundException when the package is not installed.
            // An installed but disabled app is also sent to the web URL.
            facebookAppEnabled = context.getPackageManager().getApplicationInfo("com.facebook.katana",0).enabled;
            if (facebookAppEnabled) { //FB app 已启用,调用FB app
                fanUrl = Uri.parse(config.getFbAppFansUrl());
            } else {
                fanUrl = Uri.parse(config.getFbWebFansUrl());
            }
        } catch (PackageManager.NameNotFoundException e) { //调用FB 网页, Fan Page
            fanUrl = Uri.parse(config.getFbWebFansUrl());
        }
        context.startActivity(new Intent(Intent.ACTION_VIEW, fanUrl));
    }

    private void openBhUrl() {
        Uri bhmtUrl = Uri.parse(config.getBhmtUrl());
        context.startActivity(new Intent(Intent.ACTION_VIEW, bhmtUrl));
    }

    private void hideMenu(){
        menuLayout.setVisibility((View.GONE));
        floatButton.setVisibility(View.VISIBLE);
    }

    /**
     * Makes the view visible again after 300 ms with the menu collapsed and only the small button
     * shown, reversing autoHide.
     */
    public void showMenu(){
        postDelayed(new Runnable() {
            @Override
            public void run() {
                menuLayout.setVisibility(GONE);
                setVisibility(View.VISIBLE);
                floatButton.setVisibility(VISIBLE);
            }
        },300);
    }
}
