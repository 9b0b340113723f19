/*
 * Slides a view by a fixed pixel offset over two seconds and then makes the move stick. The
 * animation only draws the view displaced, so when it ends the listener drops the animation and
 * sets FrameLayout margins equal to the offset, leaving the view where the animation stopped.
 */
package com.veldevel.UI.Overview;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

public class ActionButtons {

    private View view;

    int offsetX;
    int offsetY;

    public ActionButtons(View view, int offsetX, int offsetY) {
        this.view = view;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public void animate() {
        TranslateAnimation animation = new TranslateAnimation(
                0.0f, offsetX,
                0.0f, offsetY);
        animation.setDuration(2000);
        animation.setFillAfter(false);
        animation.setAnimationListener(new MyAnimationListener());
        view.startAnimation(animation);
    }

    private class MyAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            view.clearAnimation();
            // The new params take the view's current pixel width and height and replace whatever
            // layout params it had before, so only size and the left/top margins carry over.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(view.getWidth(), view.getHeight());
            lp.setMargins(offsetX, offsetY, 0, 0);
            view.setLayoutParams(lp);
        }
    }
}
