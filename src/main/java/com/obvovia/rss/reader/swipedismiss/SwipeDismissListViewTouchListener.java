/*
 * Turns a mostly horizontal drag on an accepted ListView row into a swipe. ACTION_DOWN picks the
 * row under the finger and starts a VelocityTracker. Moves translate and fade that row once the
 * drag passes the touch slop. ACTION_UP either animates the row off screen through dismiss, which
 * then collapses it or slides it back, or returns it to place. The tracked row, start point and
 * tracker are shared state that stopTracking resets after every up or cancel, so only one swipe is
 * tracked at a time.
 */
package com.obvovia.rss.reader.swipedismiss;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * Lets a list row be swiped sideways. A drag past half the list's width, or a fling, on a row that
 * canDismiss accepts slides it out and calls onDismiss. With mRemoveView the row then collapses
 * out of view, else it slides back.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    /**
     * Read only when the slide-out ends, so a change made mid-animation still decides whether that
     * row collapses.
     */
    public boolean mRemoveView;
    private final ListView mListView;
    private final DismissCallbacks mCallbacks;
    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final long mAnimationTime;
    private boolean mEnabled = true;

    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    private VelocityTracker mVelocityTracker;
    private int mDownPosition;
    private View mDownView;

    /**
     * onDismiss always receives a one-element array holding the swiped row's position.
     */
    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    public SwipeDismissListViewTouchListener(ListView listView, boolean removeView, DismissCallbacks callbacks) {
        ViewConfiguration configuration = ViewConfiguration.get(listView.getContext());
        mSlop = configuration.getScaledTouchSlop();
        // The platform minimum fling speed is multiplied by 16, so only a fast flick counts as a
        // fling; slower releases must instead pass half the list width.
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        // The same duration is used for slide-out, slide-back and collapse.
        mAnimationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        mListView = listView;
        mRemoveView = removeView;
        mCallbacks = callbacks;
    }

    /**
     * While disabled, new touches start no swipe; the list switches it off while it scrolls.
     */
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mEnabled) {
                    startTracking(event);
                }
                // Returns false even when tracking starts, so the list still receives the press
                // and can scroll or click as usual.
                return false;

            case MotionEvent.ACTION_MOVE:
                // No tracker means ACTION_DOWN found no row, or found a footer or a row canDismiss
                // refused, so the gesture is left to the list.
                if (mVelocityTracker == null) {
                    return false;
                }
                mVelocityTracker.addMovement(event);
                float deltaX = event.getX() - mDownX;
                // A swipe starts once horizontal travel exceeds the slop and vertical travel is
                // under half of it; for example dx 40 with dy 15 qualifies because 15 < 20, while
                // dy 25 leaves the gesture to vertical scrolling.
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(event.getY() - mDownY) < Math.abs(deltaX) / 2) {
                    mSwiping = true;
                    // Stops the list and its parents from intercepting the rest of this gesture as
                    // a scroll.
                    mListView.requestDisallowInterceptTouchEvent(true);
                    // Let the list drop the press it started on the row
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (mSwiping) {
                    mDownView.setTranslationX(deltaX);
                    // Alpha falls linearly from 1 to 0 as the drag reaches half the list width;
                    // with width 1000 and dx 250, alpha is 1 - 2*250/1000 = 0.5, and it is clamped
                    // to 0 from dx 500 on.
                    mDownView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / mListView.getWidth())));
                    return true;
                }
                return false;

            case MotionEvent.ACTION_UP:
                if (mVelocityTracker == null) {
                    return false;
                }
                mVelocityTracker.addMovement(event);
                // Velocities are in pixels per second.
                mVelocityTracker.computeCurrentVelocity(1000);
                float dx = event.getX() - mDownX;
                float velocityX = mVelocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                // A fling needs horizontal speed within the platform range, more horizontal than
                // vertical speed, and a direction that matches the net drag, so flicking back
                // toward the start does not dismiss.
                boolean fling = mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity
                        && Math.abs(mVelocityTracker.getYVelocity()) < absVelocityX && (velocityX < 0) == (dx < 0);
                // Either test is enough: with width 1000, a release at dx 600 dismisses even when
                // slow, while dx 100 dismisses only as a fling.
                if (mSwiping && (Math.abs(dx) > mListView.getWidth() / 2 || fling)) {
                    dismiss(mDownView, mDownPosition, dx > 0);
                } else if (mSwiping) {
                    // Clearing the listener keeps a leftover dismiss listener from firing when
                    // this slide-back ends.
                    mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
                }
                // Read before stopTracking clears it; consuming ACTION_UP after a swipe keeps the
                // list from treating the gesture as a click.
                boolean swiped = mSwiping;
                stopTracking();
                return swiped;

            case MotionEvent.ACTION_CANCEL:
                // mDownView is null here when no row was tracked.
                if (mDownView != null && mSwiping) {
                    mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
                }
                stopTracking();
                return false;
        }
        return false;
    }

    /**
     * Hit-tests the visible children in list coordinates; the first child that contains the point
     * ends the search, whether or not it gets tracked.
     */
    private void startTracking(MotionEvent event) {
        Rect rect = new Rect();
        for (int i = 0; i < mListView.getChildCount(); i++) {
            View child = mListView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains((int) event.getX(), (int) event.getY())) {
                int position = mListView.getPositionForView(child);
                // Footer rows (positions at or beyond the count minus footers) and rows that
                // canDismiss rejects never start tracking.
                if (position < mListView.getAdapter().getCount() - mListView.getFooterViewsCount()
                        && mCallbacks.canDismiss(position)) {
                    mDownView = child;
                    mDownPosition = position;
                    mDownX = event.getX();
                    mDownY = event.getY();
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(event);
                }
                return;
            }
        }
    }

    /**
     * Recycles the tracker and clears the row so the next ACTION_DOWN starts fresh; resetting
     * mSwiping keeps later moves from translating a stale row.
     */
    private void stopTracking() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
        }
        mVelocityTracker = null;
        mDownView = null;
        mSwiping = false;
    }

    private void dismiss(final View view, final int position, boolean toRight) {
        // Slides the row a full list width toward the side it was dragged to while fading it out.
        view.animate().translationX(toRight ? mListView.getWidth() : -mListView.getWidth()).alpha(0)
                .setDuration(mAnimationTime).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Detaches this listener so the later animate() call on the same view does
                        // not run this end handler again.
                        view.animate().setListener(null);
                        if (mRemoveView) {
                            collapse(view, position);
                        } else {
                            // Without removal, the callback runs first and the row then slides
                            // back into place, for actions that keep it in the list.
                            mCallbacks.onDismiss(mListView, new int[]{position});
                            view.animate().translationX(0).alpha(1).setDuration(mAnimationTime);
                        }
                    }
                });
    }

    private void collapse(final View view, final int position) {
        final ViewGroup.LayoutParams lp = view.getLayoutParams();
        final int height = lp.height;
        // Shrinks the layout height from the measured height down to 1 pixel and relays out on
        // every frame; the original LayoutParams height, which may be a size constant, is saved so
        // it can be restored.
        ValueAnimator animator = ValueAnimator.ofInt(view.getHeight(), 1).setDuration(mAnimationTime);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                lp.height = (Integer) animation.getAnimatedValue();
                view.setLayoutParams(lp);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // onDismiss runs only after the collapse ends, so the adapter changes once the row
                // has visually gone.
                mCallbacks.onDismiss(mListView, new int[]{position});
                // The row view is recycled for another item: give it back its look
                view.setAlpha(1f);
                view.setTranslationX(0);
                lp.height = height;
                view.setLayoutParams(lp);
            }
        });
        animator.start();
    }
}
