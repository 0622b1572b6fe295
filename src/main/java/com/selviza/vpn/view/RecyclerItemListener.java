/*
 * Passes every touch the RecyclerView offers for interception to a GestureDetector and finds the
 * row view under the touch point. It reports to one callback with that row's adapter position.
 * Taps are reported from onInterceptTouchEvent and long presses from the detector's own listener.
 * Touches that land on no row are ignored.
 */
package com.selviza.vpn.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports a tap or a long press on a RecyclerView row with the row's position.
 */
public class RecyclerItemListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickCallback {
        void onItemClick(View view, int position);

        void onLongItemClick(View view, int position);
    }

    private final OnItemClickCallback callback;
    private final GestureDetector detector;

    public RecyclerItemListener(Context context, final RecyclerView recyclerView, final OnItemClickCallback callback) {
        this.callback = callback;
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes detector.onTouchEvent return true for the finger lift of a
                // single tap, and that result is what triggers onItemClick.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // A long press is reported here, outside onInterceptTouchEvent, so it never claims
                // the touch stream.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null)
                    callback.onLongItemClick(child, recyclerView.getChildAdapterPosition(child));
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        boolean tapped = detector.onTouchEvent(e);
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        // A tap on a row is claimed by returning true, so later events of that gesture go to the
        // empty onTouchEvent instead of the row's children. Every other touch returns false and
        // scrolls the list normally.
        if (tapped && child != null) {
            callback.onItemClick(child, recyclerView.getChildAdapterPosition(child));
            return true;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
