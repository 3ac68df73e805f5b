/*
 * Turns horizontal flings on the graph and result flippers into page changes, and lets other code
 * trigger the same change as a demonstration. The constructor finds both flippers, wraps each in a
 * MotionDetector and feeds every touch on the flipper to a GestureDetector built on that detector.
 * A fling that qualifies flips the page with slide animations. It then tells the exercise
 * controller whether the exercise panel is now the visible page.
 */
package com.zalvadex.stresslocator.view.activity.experts;

import android.app.Activity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.view.activity.common.IExerciseController;

public class ExpertsViewFlipperResponseHandler {

    private GestureDetector gestureDetectorGraph = null;
    private GestureDetector gestureDetectorResult = null;
    private MotionDetector graph=null;
    private MotionDetector result=null;
    private IExerciseController exerciseController = null;
    private Activity activity;

    public ExpertsViewFlipperResponseHandler(Activity _activity, IExerciseController _exerciseController) {

        exerciseController = _exerciseController;
        activity = _activity;
        View graphFlipper = activity.findViewById(R.id.graphFlipper);
        // Without the graph flipper in the current layout nothing is wired, and graph and result
        // stay null, so the demonstrate methods do nothing.
        if(graphFlipper!=null) {
            graph=new MotionDetector(graphFlipper);
            result=new MotionDetector(activity.findViewById(R.id.resultFlipper1));
            gestureDetectorGraph = new GestureDetector(activity, graph);
            gestureDetectorResult = new GestureDetector(activity, result);
            graphFlipper.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // gestureDetector intercepts swipes as they may be a single event to the system.
                    if (gestureDetectorGraph != null) {
                        gestureDetectorGraph.onTouchEvent(event);
                        // Returning true consumes the touch, so the flipper keeps receiving the
                        // move and up events the detector needs to recognise a fling.
                        return true;
                    }
                    return false;
                }
            });
            activity.findViewById(R.id.resultFlipper1).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (gestureDetectorResult != null) {
                        gestureDetectorResult.onTouchEvent(event);
                        return true;
                    }
                    return false;
                }
            });
        }

    }

    /**
     * Plays a right swipe without touch input. It does not change the exercise state.
     */
    public void demonstrateGraphSwipe() {
        if(graph!=null)
            graph.onSwipeRight();
    }

    public void demonstrateResultSwipe() {
        if(result!=null)
            result.onSwipeRight();
    }

    public class MotionDetector implements GestureDetector.OnGestureListener {
        private ViewFlipper vf;
        /**
         * Both limits are in pixels and pixels per second, as reported by MotionEvent and
         * GestureDetector.
         */
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        public MotionDetector(View v) {
            vf = (ViewFlipper) v;
        }

        /**
         * A rightward swipe shows the next child, and ViewFlipper wraps from the last child back
         * to the first. The new page slides in from the left while the old one leaves to the
         * right.
         */
        public void onSwipeRight() {
            vf.setInAnimation(inFromLeftAnimation());
            vf.setOutAnimation(outToRightAnimation());
            vf.showNext();
            vf.setAnimateFirstView(true);
        }

        /**
         * Works like onSwipeRight but shows the previous child, with the slide directions
         * reversed.
         */
        public void onSwipeLeft() {
            vf.setInAnimation(inFromRightAnimation());
            vf.setOutAnimation(outToLeftAnimation());
            vf.showPrevious();
            vf.setAnimateFirstView(true);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            boolean result = false;
            // Let's watch for swipes to the left/right
            try {
                // The flip and the exercise controller call both run inside the try, so any
                // exception is printed and the gesture is dropped.
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // A fling counts only if it is more horizontal than vertical and beats both
                // thresholds. For example, diffX 150, diffY 40 and velocityX 300 flips right,
                // while diffX 80 is ignored at any speed.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD
                            && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                        // This runs after the flip, so getDisplayedChild already gives the new
                        // page.
                        checkExerciseVisibility();
                        Log.d("STLOC-MOTION", "current :"+vf.getDisplayedChild());
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return result;
        }

        private void checkExerciseVisibility() {
            // indexOfChild returns -1 when the exercise panel is not a child of this flipper, so
            // then every flip sets the exercise offline.
            if (vf.getDisplayedChild() == vf.indexOfChild(activity.findViewById(R.id.experts_panel_exercise))) {
                exerciseController.setExerciseOnline(true);
            } else {
                exerciseController.setExerciseOnline(false);
            }
        }

        // We don't use these
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        public Animation inFromRightAnimation() {

            // Offsets are fractions of the parent width: +1.0 starts one full width to the right
            // and 0.0 ends in place. The vertical values stay 0, so the movement is horizontal
            // only.
            Animation inFromRight = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
                    Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
            );
            // All four animations last 350 ms and speed up as they go.
            inFromRight.setDuration(350);
            inFromRight.setInterpolator(new AccelerateInterpolator());
            return inFromRight;
        }

        public Animation outToLeftAnimation() {
            Animation outtoLeft = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
            );
            outtoLeft.setDuration(350);
            outtoLeft.setInterpolator(new AccelerateInterpolator());
            return outtoLeft;
        }

        public Animation inFromLeftAnimation() {
            Animation inFromLeft = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
                    Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
            );
            inFromLeft.setDuration(350);
            inFromLeft.setInterpolator(new AccelerateInterpolator());
            return inFromLeft;
        }

        public Animation outToRightAnimation() {
            Animation outtoRight = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  1.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
            );
            outtoRight.setDuration(350);
            outtoRight.setInterpolator(new AccelerateInterpolator());
            return outtoRight;
        }
    }
}
