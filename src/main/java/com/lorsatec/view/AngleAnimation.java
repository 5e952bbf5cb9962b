package com.lorsatec.view;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates the angle of a CircleView linearly from a start angle to an end angle. For example,
 * from 0 to 90 at interpolatedTime 0.5 the view gets 45.
 */
public class AngleAnimation extends Animation {
    private float startAngle;
    private float endAngle;
    private CircleView circleView;

    /**
     * Initializes a new instance of the AngleAnimation class.
     *
     * @param imgView Circle to animate
     * @param newAngle Target angle after animation completes
     */
    public AngleAnimation(CircleView imgView, int newAngle) {
        startAngle = imgView.getAngle();
        endAngle = newAngle;
        circleView = imgView;
    }

    /**
     * Initializes a new instance of the AngleAnimation class with explicit start angle.
     *
     * @param imgView Circle to animate
     * @param startA Starting angle for the animation
     * @param newAngle Target angle after animation completes
     */
    public AngleAnimation(CircleView imgView, int startA, int newAngle) {
        startAngle = startA;
        endAngle = newAngle;
        circleView = imgView;
        // The view jumps to the start angle when the animation is built, so it shows startA before
        // the first frame runs and not its previous angle.
        circleView.setAngle(startAngle);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        // Calculate interpolated angle between start and end
        float angle = startAngle + ((endAngle - startAngle) * interpolatedTime);
        
        // Apply this angle to the circle view
        circleView.setAngle(angle);
        // setAngle runs on every frame, followed by a layout request each time.
        circleView.requestLayout();
    }
}
