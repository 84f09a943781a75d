package com.danimahardhika.cafebar;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the CafeBar snackbar library (not served here): it shows the given custom layout at
 * the bottom of the given view, or of the activity's content, for the given time in milliseconds,
 * then removes it.
 */
public class CafeBar {
    private final View cafeBarView;
    private final ViewGroup parent;
    private final int duration;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private CafeBar(Builder builder) {
        parent = builder.to instanceof ViewGroup ? (ViewGroup) builder.to
                : (ViewGroup) ((Activity) builder.context).findViewById(android.R.id.content);
        cafeBarView = LayoutInflater.from(builder.context).inflate(builder.customView, parent, false);
        duration = builder.duration;
    }

    public View getCafeBarView() {
        return cafeBarView;
    }

    public void show() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        parent.addView(cafeBarView, params);
        handler.postDelayed(this::dismiss, duration);
    }

    public void dismiss() {
        handler.removeCallbacksAndMessages(null);
        if (cafeBarView.getParent() == parent) parent.removeView(cafeBarView);
    }

    public static class Builder {
        private final Context context;
        private int customView;
        private int duration = 2000;
        private View to;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder customView(int layoutRes) {
            customView = layoutRes;
            return this;
        }

        public Builder duration(int milliseconds) {
            duration = milliseconds;
            return this;
        }

        public Builder to(View view) {
            to = view;
            return this;
        }

        public CafeBar build() {
            return new CafeBar(this);
        }
    }
}
