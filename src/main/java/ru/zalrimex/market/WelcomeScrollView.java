/*
 * ScrollView whose measured height never exceeds 92% of the activity's display height, so tall
 * content scrolls instead of stretching the dialog.
 */
package ru.zalrimex.market;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ScrollView;

class WelcomeScrollView extends ScrollView {
    final Activity activity;

    WelcomeScrollView(Context context, Activity activity) {
        super(context);
        this.activity = activity;
    }

    @Override
    protected void onMeasure(int width, int height) {
        int maximum = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.92F);
        // Example: a 2000px display caps at 1840px, and a parent offering 2200px gets AT_MOST
        // 1840.
        int bounded = View.MeasureSpec.makeMeasureSpec(
                Math.min(View.MeasureSpec.getSize(height), maximum),
                View.MeasureSpec.AT_MOST);
        super.onMeasure(width, bounded);
    }
}
