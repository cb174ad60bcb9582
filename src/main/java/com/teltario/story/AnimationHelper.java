/*
 * Starts entry animations on the one view given at construction. The view can slide in from one of
 * four sides with an overshoot, or scale in, either from a resource or from a chosen starting
 * factor. A fade loaded from a resource can also be started on any image or text view passed in.
 * Each call builds a new animation and starts it at once, so a second call replaces the animation
 * still running on that view.
 */
package com.teltario.story;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

public class AnimationHelper {
    private static final String TAG = AnimationHelper.class.getSimpleName();
    private View mView;
    private Context mContext;

    public AnimationHelper(Context c, View v){
        this.mContext = c;
        this.mView = v;
    }

    //Animation types
    public static final int ANIMATION_TOP = 10; // slide in from above
    public static final int ANIMATION_BOTTOM = 11; // slide in from below
    public static final int ANIMATION_LEFT = 12; // slide in from the left
    public static final int ANIMATION_RIGHT = 13; // slide in from the right


    /**
     * Translate Animation - ANIMATION_TOP, ANIMATION_BOTTOM, ANIMATION_LEFT or ANIMATION_RIGHT,
     * starting half of the maximum move away from the final position
     * @param type
     * @param maxMoveX
     * @param maxMoveY
     */
    public void setTranslateAnimation(int type, float viewWidth, float viewHeight, float maxMoveX, float maxMoveY) {
        // Each side case starts the view half of its maximum move away from its resting place and
        // ends at an offset of zero. The four ANIMATION_ constants are the only values that give
        // any movement.
        Animation mTranslateAnimation = null;
        switch(type) {
            case ANIMATION_TOP:
                // The y offsets run from -maxMoveY/2 to 0, so with maxMoveY = 400 the view starts
                // 200 px above its place and drops down into it.
                mTranslateAnimation = new TranslateAnimation(0, 0, -maxMoveY/2, 0);
                break;
            case ANIMATION_BOTTOM:
                mTranslateAnimation = new TranslateAnimation(0, 0, maxMoveY/2, 0);
                break;
            case ANIMATION_LEFT:
                mTranslateAnimation = new TranslateAnimation(-maxMoveX/2, 0, 0, 0);
                break;
            case ANIMATION_RIGHT:
                mTranslateAnimation = new TranslateAnimation(maxMoveX/2, 0, 0, 0);
                break;
            default :
                // Any other type value gives a zero-distance animation, which still runs for the
                // full 600 ms.
                mTranslateAnimation = new TranslateAnimation(0, 0, 0, 0);
                break;
        }
        // The overshoot makes the view pass its final position slightly and then settle back.
        mTranslateAnimation.setInterpolator(new OvershootInterpolator());
        mTranslateAnimation.setDuration(600);
        mView.startAnimation(mTranslateAnimation);
    }

    public void setAlphaAnimation(ImageView v){
        // The resource is loaded with the context of the helper's own view, even though the
        // animation runs on the view passed in.
        Animation alphaAnimation = AnimationUtils.loadAnimation(mView.getContext()
                , R.anim.anim_fade);
        v.startAnimation(alphaAnimation);
    }

    public void setAlphaAnimation(TextView v){
        Animation alphaAnimation = AnimationUtils.loadAnimation(mView.getContext()
                , R.anim.anim_fade);
        v.startAnimation(alphaAnimation);
    }

    public void setScaleAnimation() {
        Animation scaleAnimation = AnimationUtils.loadAnimation(mView.getContext()
                , R.anim.anim_zoom_out);
        mView.startAnimation(scaleAnimation);
    }

    public void setScaleAnimation(float begin) {
        // Both pivots are 0.5 relative to the view itself, so it scales about its centre; with
        // begin = 0.5 it grows from half size to full size.
        ScaleAnimation mScaleAnimation = new ScaleAnimation(begin, 1f, begin, 1f
                                                            , Animation.RELATIVE_TO_SELF, 0.5f
                                                            , Animation.RELATIVE_TO_SELF, 0.5f);

        mScaleAnimation.setDuration(300);
        mScaleAnimation.setInterpolator(new OvershootInterpolator());
        mView.startAnimation(mScaleAnimation);
    }
}
