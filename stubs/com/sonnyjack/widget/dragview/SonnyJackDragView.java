/** Small working replacement for SonnyJack's drag view: a square view floating over an activity that the user can drag. */
package com.sonnyjack.widget.dragview;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SonnyJackDragView implements View.OnTouchListener {
    private final Activity activity;
    private final View dragView;
    private final boolean needNearEdge;
    private final int touchSlop;
    private float downX;
    private float downY;
    private int downLeft;
    private int downTop;
    private boolean dragging;

    private SonnyJackDragView(Builder builder) {
        activity = builder.activity;
        dragView = builder.view;
        needNearEdge = builder.needNearEdge;
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(builder.size, builder.size);
        params.leftMargin = builder.left;
        params.topMargin = builder.top;
        ((FrameLayout) activity.getWindow().getDecorView()).addView(dragView, params);
        dragView.setOnTouchListener(this);
    }

    public Activity getActivity() {
        return activity;
    }

    public View getDragView() {
        return dragView;
    }

    /** Moves the view with the finger; a touch that never passes the touch slop is a click. */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
        View parent = (View) v.getParent();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                downLeft = params.leftMargin;
                downTop = params.topMargin;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                dragging |= Math.hypot(dx, dy) > touchSlop;
                if (dragging) {
                    params.leftMargin = clamp(downLeft + (int) dx, parent.getWidth() - v.getWidth());
                    params.topMargin = clamp(downTop + (int) dy, parent.getHeight() - v.getHeight());
                    v.setLayoutParams(params);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    v.performClick();
                } else if (needNearEdge) {
                    int right = Math.max(0, parent.getWidth() - v.getWidth());
                    params.leftMargin = params.leftMargin + v.getWidth() / 2 < parent.getWidth() / 2 ? 0 : right;
                    v.setLayoutParams(params);
                }
                return true;
            default:
                return false;
        }
    }

    /** Keeps a margin inside [0, max]; a parent not yet laid out (max <= 0) does not limit it. */
    private static int clamp(int value, int max) {
        return max > 0 ? Math.max(0, Math.min(value, max)) : value;
    }

    public static class Builder {
        private Activity activity;
        private int left;
        private int top;
        private boolean needNearEdge;
        private int size;
        private View view;

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setDefaultLeft(int left) {
            this.left = left;
            return this;
        }

        public Builder setDefaultTop(int top) {
            this.top = top;
            return this;
        }

        public Builder setNeedNearEdge(boolean needNearEdge) {
            this.needNearEdge = needNearEdge;
            return this;
        }

        /** Width and height of the view in px. */
        public Builder setSize(int size) {
            this.size = size;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        /** Adds the view to the activity's decor view and makes it draggable. */
        public SonnyJackDragView build() {
            return new SonnyJackDragView(this);
        }
    }
}
