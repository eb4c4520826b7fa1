/*
 * Animates chat-list rows for a RecyclerView by extending SimpleItemAnimator. The record methods
 * animateRemove, animateAdd, animateMove and animateChange put each holder in its starting pose
 * and queue it. runPendingAnimations() later turns those queues into AnimatorSets for the bubble
 * parts and into ViewPropertyAnimators for whole-row moves. Removals start at once. Moves run at
 * once or on the next animation frame, changes wait the remove duration when removals are pending,
 * and additions wait only for removals. Each started holder sits in a running list until its end
 * listener removes it and calls dispatchFinishedIfIdle(), which reports completion once
 * isRunning() finds every queue, batch and running list empty. endAnimation(holder) and
 * endAnimations() cut work short, putting views at rest and sending the finished callbacks.
 */
package com.cydelor.challenge.widget.recyclerview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewPropertyAnimator;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cydelor.challenge.push.im.adapter.ChatListAdapter;
import com.cydelor.challenge.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * item animator for chat rows. For ChatListAdapter.ReceiveHolder and SendHolder, additions and
 * removals scale the content container and fail text around the bubble's edge while the avatar
 * fades and slides vertically; moves slide the item view back to zero translation; changes run the
 * parts of both holders together. Any other holder gets no part animation and its add or remove
 * finishes at once. Every record method first resets the holder and then queues it; runPendingAnimations() turns the
 * queues into animations
 */
public class ScaleFadeItemAnimator extends SimpleItemAnimator {

    /**
     * filled by the record methods and emptied by runPendingAnimations(), endAnimation(holder) or endAnimations()
     */
    private ArrayList<RecyclerView.ViewHolder> pendingRemovals = new ArrayList<>();
    private ArrayList<RecyclerView.ViewHolder> pendingAdditions = new ArrayList<>();
    private ArrayList<MoveInfo> pendingMoves = new ArrayList<>();
    private ArrayList<ChangeInfo> pendingChanges = new ArrayList<>();

    /**
     * Each batch is a copy of a pending list, made when runPendingAnimations() schedules it. It
     * stays here until its runnable has run, or until endAnimation or endAnimations drains it, and
     * while present it keeps isRunning() true.
     */
    private ArrayList<ArrayList<RecyclerView.ViewHolder>> additionsList = new ArrayList<>();
    private ArrayList<ArrayList<MoveInfo>> movesList = new ArrayList<>();
    private ArrayList<ArrayList<ChangeInfo>> changesList = new ArrayList<>();

    /**
     * Holders whose animation has been started. Each end listener removes its holder, and
     * endAnimations() uses these lists in cancelAll() to cancel the item views' property
     * animators.
     */
    private ArrayList<RecyclerView.ViewHolder> addAnimations = new ArrayList<>();
    private ArrayList<RecyclerView.ViewHolder> moveAnimations = new ArrayList<>();
    private ArrayList<RecyclerView.ViewHolder> removeAnimations = new ArrayList<>();
    private ArrayList<RecyclerView.ViewHolder> changeAnimations = new ArrayList<>();
    // the part animator set started for each holder, kept so end paths can cancel it
    private HashMap<RecyclerView.ViewHolder, AnimatorSet> runningSets = new HashMap<>();

    /**
     * Static, so every instance shares it. resetAnimation() fills it once from a fresh
     * ValueAnimator's default interpolator.
     */
    private static TimeInterpolator sDefaultInterpolator;

    /**
     * Durations in milliseconds. The getters below return these fields, so they, and not any
     * base-class value, time the animations.
     */
    private long addDuration = 250;
    private long removeDuration = 250;
    private long moveDuration = 250;
    private long changeDuration = 250;

    /**
     * Read once when the animator is built. It mirrors the horizontal pivot of the content
     * container in the add and remove paths.
     */
    private boolean rtl = AppUtils.isRtl();

    @Override
    public long getAddDuration() {
        return addDuration;
    }

    /**
     * Times every whole-row slide started by animateMoveImpl().
     */
    @Override
    public long getMoveDuration() {
        return moveDuration;
    }

    /**
     * getRemoveDuration() is also the length of add animations and the delay for changes and additions that wait
     * on removals
     */
    @Override
    public long getRemoveDuration() {
        return removeDuration;
    }

    /**
     * Times both the old-holder set and the new-holder set built in animateChangeImpl().
     */
    @Override
    public long getChangeDuration() {
        return changeDuration;
    }

    @Override
    public void runPendingAnimations() {
        // Despite its name, moving is true when removals are queued. It decides whether moves and
        // changes are posted instead of run inline, and whether additions wait.
        boolean moving = !pendingRemovals.isEmpty();
        boolean animatedMove = !pendingMoves.isEmpty();
        boolean animatedChange = !pendingChanges.isEmpty();
        boolean animatedAdd = !pendingAdditions.isEmpty();
        // With all four queues empty the call does nothing, so calling it twice in a row is
        // harmless.
        if (moving || animatedMove || animatedAdd || animatedChange) {
            // Removals start immediately and before everything else, so their 250 ms runs from
            // this call.
            for(RecyclerView.ViewHolder v : pendingRemovals) {
                animateRemoveImpl(v);
            }

            // The list is cleared after the loop and not inside it, because removing from a list
            // while a for-each walks it throws ConcurrentModificationException.
            pendingRemovals.clear();

            long removalDelay = 0L;

            if (animatedMove) {
                // The batch is copied so that records arriving before the runnable fires go into a
                // fresh pendingMoves. The copy goes into movesList, where endAnimation(holder) can
                // find and drop an entry before it ever animates.
                final ArrayList<MoveInfo> moves = new ArrayList(this.pendingMoves);
                this.movesList.add(moves);
                this.pendingMoves.clear();

                Runnable mover = new Runnable() {
                    public void run() {
                        for(MoveInfo moveInfo : moves) {
                            ScaleFadeItemAnimator.this.animateMoveImpl(moveInfo.viewHolder, moveInfo.left, moveInfo.top, moveInfo.right, moveInfo.bottom);
                        }

                        moves.clear();
                        // the batch drops itself from movesList once run; an entry left there
                        // would keep isRunning() true
                        movesList.remove(moves);
                    }
                };
                // moves is not empty here because animatedMove was checked, so get(0) is in range.
                // With removals pending the mover goes through postOnAnimationDelayed with removalDelay, which stays
                // 0L
                if (moving) {
                    RecyclerView.ViewHolder firstHolder = moves.get(0).viewHolder;
                    // Even with a zero delay, postOnAnimationDelayed defers the mover to a later
                    // animation frame of the first moved view, after the removals have started.
                    ViewCompat.postOnAnimationDelayed(firstHolder.itemView, mover, removalDelay);
                } else {
                    // Without removals the slides start synchronously, inside this call.
                    mover.run();
                }
            }

            if (animatedChange) {
                // The change batch is copied and registered in changesList the same way as moves,
                // and for the same reasons.
                final ArrayList<ChangeInfo> changes = new ArrayList(this.pendingChanges);
                changesList.add(changes);
                this.pendingChanges.clear();

                Runnable changer = new Runnable() {
                    public void run() {
                        for(ChangeInfo change : changes) {
                            ScaleFadeItemAnimator.this.animateChangeImpl(change);
                        }

                        changes.clear();
                        changesList.remove(changes);
                    }
                };
                // changes is not empty here; with removals pending the changer is given a delay of
                // getRemoveDuration(), 250 ms
                if (moving) {
                    RecyclerView.ViewHolder firstHolder = changes.get(0).oldHolder;
                    // Example: with one removal and one change queued, the removal's set starts
                    // now and lasts 250 ms. The change is posted with a 250 ms delay, so the old
                    // and new rows start animating as the removed row finishes.
                    ViewCompat.postOnAnimationDelayed(firstHolder.itemView, changer, getRemoveDuration());
                } else {
                    changer.run();
                }
            }

            if (animatedAdd) {
                final ArrayList<RecyclerView.ViewHolder> additions = new ArrayList(this.pendingAdditions);
                this.additionsList.add(additions);
                this.pendingAdditions.clear();
                Runnable adder = new Runnable() {
                    public void run() {
                        for(RecyclerView.ViewHolder holder : additions) {
                            ScaleFadeItemAnimator.this.animateAddImpl(holder);
                        }

                        additions.clear();
                        additionsList.remove(additions);
                    }
                };
                // When nothing else was queued, the additions start right away.
                if (!moving && !animatedMove && !animatedChange) {
                    adder.run();
                } else {
                    long removeDuration = !moving ? 0L : getRemoveDuration();
                    long moveDuration = !animatedMove ? 0L : getMoveDuration();
                    long changeDuration = !animatedChange ? 0L : getChangeDuration();
                    // additions only wait for the removals, not for moves or changes
                    long finalDelay = removeDuration;
                    // additions holds at least one holder because animatedAdd was checked, so
                    // get(0) is in range. Its view carries the posted runnable.
                    RecyclerView.ViewHolder firstHolder = additions.get(0);
                    // Example: removals plus additions gives a 250 ms delay; moves plus additions
                    // without removals gives 0 ms, which still defers the additions to a later
                    // frame through postOnAnimationDelayed.
                    ViewCompat.postOnAnimationDelayed(firstHolder.itemView, adder, finalDelay);
                }
            }

        }
    }

    /**
     * Nothing visual changes at record time. The row keeps its current look until
     * runPendingAnimations() starts animateRemoveImpl. Returning true tells RecyclerView that
     * runPendingAnimations() must be called.
     */
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        this.resetAnimation(holder);
        this.pendingRemovals.add(holder);
        return true;
    }

    /**
     * Shrinks the content container and fail text to zero while the avatar fades out and slides
     * down. Holders of neither chat type are reported finished on the spot.
     */
    private void animateRemoveImpl(RecyclerView.ViewHolder holder) {
        View bubbleContainer = null;
        View contentContainer = null;
        View failText = null;
        // For a received row the content pivot sits at the start edge of the layout direction: x =
        // 0 in left-to-right and the measured width in right-to-left. Vertically it is centred, so
        // content measured at 300 by 120 px scales toward (0, 60) in left-to-right.
        if(holder instanceof ChatListAdapter.ReceiveHolder) {
            ChatListAdapter.ReceiveHolder receiveHolder =  (ChatListAdapter.ReceiveHolder) holder;
            bubbleContainer = receiveHolder.avatarContainer;
            contentContainer = receiveHolder.contentContainer;
            failText = receiveHolder.failText;
            if (rtl) {
                contentContainer.setPivotX(contentContainer.getMeasuredWidth());
            } else {
                contentContainer.setPivotX(0);
            }
            contentContainer.setPivotY(contentContainer.getMeasuredHeight()/2f);
            // The fail text pivots at its left edge in both chat types, independent of rtl.
            failText.setPivotX(0);
            failText.setPivotY(failText.getMeasuredHeight()/2f);

        } else if(holder instanceof ChatListAdapter.SendHolder) {
            ChatListAdapter.SendHolder sendHolder =  (ChatListAdapter.SendHolder) holder;
            bubbleContainer = sendHolder.avatarImage;
            contentContainer = sendHolder.contentContainer;
            failText = sendHolder.failText;
            if (rtl) {
                contentContainer.setPivotX(0);
            } else {
                contentContainer.setPivotX(contentContainer.getMeasuredWidth());
            }
            contentContainer.setPivotY(contentContainer.getMeasuredHeight()/2f);
            failText.setPivotX(0);
            failText.setPivotY(failText.getMeasuredHeight()/2f);
        }
        // Final copies let the listener restore the same views once the set ends.
        final View avatar = bubbleContainer;
        final View content = contentContainer;
        final View fail = failText;

        // The holder is registered before the null check so that both branches remove it again.
        // isRunning() then stays true for as long as the set is in flight.
        removeAnimations.add(holder);

        // avatar is null only when the holder is neither ReceiveHolder nor SendHolder.
        if (avatar != null) {
            // The avatar slides down by max((contentHeight - avatarHeight) / 2, avatarHeight / 2).
            // Content of 120 px with a 40 px avatar gives max(40, 20) = 40 px; content of 50 px
            // gives max(5, 20) = 20 px.
            ObjectAnimator anim1 = ObjectAnimator.ofPropertyValuesHolder(bubbleContainer,
                    PropertyValuesHolder.ofFloat("alpha", 1f, 0f),
                    PropertyValuesHolder.ofFloat("translationY", 0, Math.max(((contentContainer.getMeasuredHeight() - bubbleContainer.getMeasuredHeight())/2f), (bubbleContainer.getMeasuredHeight()/2f)))
            );
            PropertyValuesHolder scalePropertyX = PropertyValuesHolder.ofFloat("scaleX", 1f, 0f);
            PropertyValuesHolder scalePropertyY = PropertyValuesHolder.ofFloat("scaleY", 1f, 0f);
            ObjectAnimator anim2 = ObjectAnimator.ofPropertyValuesHolder(contentContainer, scalePropertyX, scalePropertyY);
            ObjectAnimator anim3 = ObjectAnimator.ofPropertyValuesHolder(failText, scalePropertyX, scalePropertyY);
            // playTogether with a single setDuration makes all three parts start and stop together
            // over getRemoveDuration().
            AnimatorSet set = new AnimatorSet();
            set.playTogether(anim1, anim2, anim3);
            set.setDuration(getRemoveDuration())
                    .addListener(new AnimatorListenerAdapter() {
                        public void onAnimationStart(Animator animator) {
                            ScaleFadeItemAnimator.this.dispatchRemoveStarting(holder);
                        }

                        // The removed row's views go back to full alpha, zero offset and full
                        // scale, because a removed holder can be recycled and rebound with
                        // whatever values the animation left.
                        public void onAnimationEnd(Animator animator) {
                            // The listener detaches itself, so a later start or cancel of this set
                            // calls no dispatch twice.
                            set.removeListener(this);
                            avatar.setAlpha(1f);
                            avatar.setTranslationY(0);
                            content.setScaleX(1f);
                            content.setScaleY(1f);
                            fail.setScaleX(1f);
                            fail.setScaleY(1f);

                            // The entry is dropped before dispatching, so a later
                            // endAnimation(holder) finds no finished set to cancel.
                            runningSets.remove(holder);
                            ScaleFadeItemAnimator.this.dispatchRemoveFinished(holder);
                            removeAnimations.remove(holder);
                            ScaleFadeItemAnimator.this.dispatchFinishedIfIdle();
                        }
                    });
            // The set is stored before start so that endAnimation(holder) can cancel it. A cancel
            // still reaches onAnimationEnd, which restores the views and dispatches the finish.
            runningSets.put(holder, set);
            set.start();
        } else {
            // With no parts to animate, the removal finishes synchronously, and
            // dispatchFinishedIfIdle() can report the whole run finished from here.
            this.dispatchRemoveFinished(holder);
            removeAnimations.remove(holder);
            dispatchFinishedIfIdle();
        }

    }

    /**
     * The row's parts are hidden at record time so the row does not flash in full before
     * animateAddImpl runs, which may be up to a remove duration later.
     */
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        this.resetAnimation(holder);
        View bubbleContainer = null;
        View contentContainer = null;
        View failText = null;
        if(holder instanceof ChatListAdapter.ReceiveHolder) {
            ChatListAdapter.ReceiveHolder receiveHolder =  (ChatListAdapter.ReceiveHolder) holder;
            bubbleContainer = receiveHolder.avatarContainer;
            contentContainer = receiveHolder.contentContainer;
            failText = receiveHolder.failText;

            if (rtl) {
                contentContainer.setPivotX(contentContainer.getMeasuredWidth());
            } else {
                contentContainer.setPivotX(0);
            }
            failText.setPivotX(0);
            failText.setPivotY(failText.getMeasuredHeight()/2f);
            contentContainer.setPivotY(contentContainer.getMeasuredHeight()/2f);
        } else if(holder instanceof ChatListAdapter.SendHolder) {
            ChatListAdapter.SendHolder sendHolder =  (ChatListAdapter.SendHolder) holder;
            bubbleContainer = sendHolder.avatarImage;
            contentContainer = sendHolder.contentContainer;
            failText = sendHolder.failText;

            if (rtl) {
                contentContainer.setPivotX(0);
            } else {
                contentContainer.setPivotX(contentContainer.getMeasuredWidth());
            }
            contentContainer.setPivotY(contentContainer.getMeasuredHeight()/2f);
            failText.setPivotX(0);
            failText.setPivotY(failText.getMeasuredHeight()/2f);
        }
        // Only chat holders receive a starting pose; other holders show as they are and finish at
        // once in animateAddImpl.
        if (bubbleContainer != null) {
            // Same offset rule as removal, read from the current measured sizes: content 120 px
            // and avatar 40 px start the avatar 40 px below its rest place.
            float translationY = Math.max(((contentContainer.getMeasuredHeight() - bubbleContainer.getMeasuredHeight())/2f), (bubbleContainer.getMeasuredHeight()/2f));
            bubbleContainer.setAlpha(0f);
            bubbleContainer.setTranslationY(translationY);
            contentContainer.setScaleX(0f);
            contentContainer.setScaleY(0f);
            failText.setScaleX(0f);
            failText.setScaleY(0f);
        }

        // The pose set above is undone by endAnimation or endAnimations if the addition is ended
        // before it runs.
        this.pendingAdditions.add(holder);
        return true;
    }

    /**
     * runs the addition, the reverse of removal, for getRemoveDuration() milliseconds; holders of neither chat
     * type finish at once
     */
    void animateAddImpl(RecyclerView.ViewHolder holder) {
        View bubbleContainer = null;
        View contentContainer = null;
        View failText = null;
        // Pivots are set again here because measured sizes can change between record time and run
        // time.
        if(holder instanceof ChatListAdapter.ReceiveHolder) {
            ChatListAdapter.ReceiveHolder receiveHolder =  (ChatListAdapter.ReceiveHolder) holder;
            bubbleContainer = receiveHolder.avatarContainer;
            contentContainer = receiveHolder.contentContainer;
            failText = receiveHolder.failText;

            if (rtl) {
                contentContainer.setPivotX(contentContainer.getMeasuredWidth());
            } else {
                contentContainer.setPivotX(0);
            }
            contentContainer.setPivotY(contentContainer.getMeasuredHeight()/2f);
            failText.setPivotX(0);
            failText.setPivotY(failText.getMeasuredHeight()/2f);

        } else if(holder instanceof ChatListAdapter.SendHolder) {
            ChatListAdapter.SendHolder sendHolder =  (ChatListAdapter.SendHolder) holder;
            bubbleContainer = sendHolder.avatarImage;
            contentContainer = sendHolder.contentContainer;
            failText = sendHolder.failText;

            if (rtl) {
                contentContainer.setPivotX(0);
            } else {
                contentContainer.setPivotX(contentContainer.getMeasuredWidth());
            }
            failText.setPivotX(0);
            failText.setPivotY(failText.getMeasuredHeight()/2f);
            contentContainer.setPivotY(contentContainer.getMeasuredHeight()/2f);
        }

        final View avatar = bubbleContainer;
        final View content = contentContainer;
        final View fail = failText;
        // The holder is registered before the null check, so the immediate-finish branch below can
        // remove it again.
        addAnimations.add(holder);

        if (avatar != null) {
            ObjectAnimator anim1 = ObjectAnimator.ofPropertyValuesHolder(bubbleContainer,
                    PropertyValuesHolder.ofFloat("alpha", 0f, 1f),
                    PropertyValuesHolder.ofFloat("translationY", Math.max(((contentContainer.getMeasuredHeight() - bubbleContainer.getMeasuredHeight())/2f), (bubbleContainer.getMeasuredHeight()/2f)), 0)
            );
            PropertyValuesHolder scalePropertyX = PropertyValuesHolder.ofFloat("scaleX", 0f, 1f);
            PropertyValuesHolder scalePropertyY = PropertyValuesHolder.ofFloat("scaleY", 0f, 1f);
            ObjectAnimator anim2 = ObjectAnimator.ofPropertyValuesHolder(contentContainer, scalePropertyX, scalePropertyY);
            ObjectAnimator anim3 = ObjectAnimator.ofPropertyValuesHolder(failText, scalePropertyX, scalePropertyY);
            AnimatorSet set = new AnimatorSet();
            set.playTogether(anim1, anim2, anim3);
            set.setDuration(getRemoveDuration())
                    .addListener(new AnimatorListenerAdapter() {
                        public void onAnimationStart(Animator animator) {
                            ScaleFadeItemAnimator.this.dispatchAddStarting(holder);
                        }

                        // Only a cancel needs to force the rest values. A normal end leaves the
                        // animators at alpha 1, translation 0 and scale 1 on their own.
                        public void onAnimationCancel(Animator animator) {
                            avatar.setAlpha(1f);
                            avatar.setTranslationY(0);
                            content.setScaleX(1f);
                            content.setScaleY(1f);
                            fail.setScaleX(1f);
                            fail.setScaleY(1f);

                        }

                        // onAnimationEnd also runs after a cancel, so every way out of the set
                        // dispatches the add finish exactly through this path.
                        public void onAnimationEnd(Animator animator) {
                            set.removeListener(this);

                            runningSets.remove(holder);
                            ScaleFadeItemAnimator.this.dispatchAddFinished(holder);
                            addAnimations.remove(holder);
                            dispatchFinishedIfIdle();

                        }
                    });
            runningSets.put(holder, set);
            set.start();
        } else {
            ScaleFadeItemAnimator.this.dispatchAddFinished(holder);
            addAnimations.remove(holder);
            dispatchFinishedIfIdle();
        }
    }

    /**
     * Moves the whole row, and only records the start of the slide here.
     */
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        View view = holder.itemView;
        // Any translation still on the view is folded into the start point before resetAnimation
        // can zero it. Example: fromY 100 with translationY -20 left from an earlier move becomes
        // 80, so with toY 200 the row is set to -120 and stays where it appears.
        fromX += (int)holder.itemView.getTranslationX();
        fromY += (int)holder.itemView.getTranslationY();
        this.resetAnimation(holder);
        int deltaX = toX - fromX;
        int deltaY = toY - fromY;
        // no movement queues nothing: dispatchMoveFinished(holder) is called at once and false is returned
        if (deltaX == 0 && deltaY == 0) {
            this.dispatchMoveFinished(holder);
            return false;
        } else {
            // The negative delta keeps the view drawn at its old spot after layout has moved it.
            // animateMoveImpl then slides it back to zero.
            if (deltaX != 0) {
                view.setTranslationX((float)(-deltaX));
            }

            if (deltaY != 0) {
                view.setTranslationY((float)(-deltaY));
            }

            // MoveInfo keeps fromX, fromY, toX and toY in its left, top, right and bottom fields.
            // runPendingAnimations() passes them back in that order.
            this.pendingMoves.add(new ScaleFadeItemAnimator.MoveInfo(holder, fromX, fromY, toX, toY));
            return true;
        }
    }

    /**
     * Slides the row from its preset negative offset back to zero translation over
     * getMoveDuration(). Only axes that actually moved are animated.
     */
    void animateMoveImpl(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        final View view = holder.itemView;
        final int deltaX = toX - fromX;
        final int deltaY = toY - fromY;
        if (deltaX != 0) {
            view.animate().translationX(0.0F);
        }

        if (deltaY != 0) {
            view.animate().translationY(0.0F);
        }

        // view.animate() returns the view's single ViewPropertyAnimator, so the translation
        // targets set above belong to the same animation as this duration and listener.
        final ViewPropertyAnimator animation = view.animate();
        this.moveAnimations.add(holder);
        animation.setDuration(getMoveDuration()).setListener(new AnimatorListenerAdapter() {
            public void onAnimationStart(Animator animator) {
                ScaleFadeItemAnimator.this.dispatchMoveStarting(holder);
            }

            // On a cancel, each moved axis is snapped to zero so the row lands at its laid-out
            // position.
            public void onAnimationCancel(Animator animator) {
                if (deltaX != 0) {
                    view.setTranslationX(0.0F);
                }

                if (deltaY != 0) {
                    view.setTranslationY(0.0F);
                }

            }

            public void onAnimationEnd(Animator animator) {
                // The ViewPropertyAnimator is reused by later animate() calls on this view, so the
                // listener is cleared before it could fire for an unrelated animation.
                animation.setListener(null);
                ScaleFadeItemAnimator.this.dispatchMoveFinished(holder);
                moveAnimations.remove(holder);
                ScaleFadeItemAnimator.this.dispatchFinishedIfIdle();
            }
        }).start();
    }

    /**
     * Records a content change, with the old and new holders possibly at different positions.
     */
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, int fromX, int fromY, int toX, int toY) {
        // Rebinding the same holder is treated as a plain move.
        if (oldHolder == newHolder) {
            return this.animateMove(oldHolder, fromX, fromY, toX, toY);
        } else {
            View oldBubbleContainer = null;
            View oldAvatarContainer = null;
            View oldFailText = null;
            if (oldHolder instanceof ChatListAdapter.ReceiveHolder) {
                ChatListAdapter.ReceiveHolder receiveHolder = (ChatListAdapter.ReceiveHolder)oldHolder;
                oldBubbleContainer = receiveHolder.avatarContainer;
                oldAvatarContainer = receiveHolder.contentContainer;
                oldFailText = receiveHolder.failText;
            } else if (oldHolder instanceof ChatListAdapter.SendHolder) {
                ChatListAdapter.SendHolder sendHolder = (ChatListAdapter.SendHolder)oldHolder;
                oldBubbleContainer = sendHolder.avatarImage;
                oldAvatarContainer = sendHolder.contentContainer;
                oldFailText = sendHolder.failText;
            }

            // The old row's translation is read before resetAnimation and written back after it,
            // so the old view stays where it is currently drawn.
            float prevTranslationX = oldHolder.itemView.getTranslationX();
            float prevTranslationY = oldHolder.itemView.getTranslationY();
            this.resetAnimation(oldHolder);
            // Subtracting the current translation measures the jump from where the old row is
            // drawn. Example: fromY 100, toY 160 and translationY 0 give deltaY 60.
            int deltaX = (int)(toX - fromX - prevTranslationX);
            int deltaY = (int)(toY - fromY - prevTranslationY);
            oldHolder.itemView.setTranslationX(prevTranslationX);
            oldHolder.itemView.setTranslationY(prevTranslationY);
            if (oldBubbleContainer != null) {
                float alpha = oldBubbleContainer.getAlpha();
                float translationY = oldBubbleContainer.getTranslationY();
                oldBubbleContainer.setAlpha(alpha);
                oldBubbleContainer.setTranslationY(translationY);
            }

            if (oldAvatarContainer != null) {
                float scaleX = oldAvatarContainer.getScaleX();
                float scaleY = oldAvatarContainer.getScaleY();
                oldAvatarContainer.setScaleX(scaleX);
                oldAvatarContainer.setScaleY(scaleY);
            }

            if (oldFailText != null) {
                float scaleX = oldFailText.getScaleX();
                float scaleY = oldFailText.getScaleY();
                oldFailText.setScaleX(scaleX);
                oldFailText.setScaleY(scaleY);
            }

            View newBubbleContainer = null;
            View newAvatarContainer = null;
            View newFailText = null;
            // newHolder may be null, in which case only the old holder is animated.
            if (newHolder != null) {
                this.resetAnimation(newHolder);
                // The new row is offset by the negative delta, so it starts over the old row's
                // drawn position; with deltaY 60 it starts 60 px up.
                newHolder.itemView.setTranslationX((float)(-deltaX));
                newHolder.itemView.setTranslationY((float)(-deltaY));
                if (newHolder instanceof ChatListAdapter.ReceiveHolder) {
                    ChatListAdapter.ReceiveHolder receiveHolder = (ChatListAdapter.ReceiveHolder)newHolder;
                    newBubbleContainer = receiveHolder.avatarContainer;
                    newAvatarContainer = receiveHolder.contentContainer;
                    newFailText = receiveHolder.failText;
                } else if (newHolder instanceof ChatListAdapter.SendHolder) {
                    ChatListAdapter.SendHolder sendHolder = (ChatListAdapter.SendHolder)newHolder;
                    newBubbleContainer = sendHolder.avatarImage;
                    newAvatarContainer = sendHolder.contentContainer;
                    newFailText = sendHolder.failText;
                }

                if (newBubbleContainer != null) {
                    float alpha = newBubbleContainer.getAlpha();
                    float translationY = newBubbleContainer.getTranslationY();
                    newBubbleContainer.setAlpha(alpha);
                    newBubbleContainer.setTranslationY(translationY);
                }

                if (newAvatarContainer != null) {
                    float scaleX = newAvatarContainer.getScaleX();
                    float scaleY = newAvatarContainer.getScaleY();
                    newAvatarContainer.setScaleX(scaleX);
                    newAvatarContainer.setScaleY(scaleY);
                }

                if (newFailText != null) {
                    float scaleX = newAvatarContainer.getScaleX();
                    float scaleY = newAvatarContainer.getScaleY();
                    newFailText.setScaleX(scaleX);
                    newFailText.setScaleY(scaleY);
                }

            }

            // Returning true asks RecyclerView to call runPendingAnimations().
            this.pendingChanges.add(new ChangeInfo(oldHolder, newHolder, fromX, fromY, toX, toY));
            return true;
        }
    }

    /**
     * Runs one change as two sets. The old holder's parts grow back in; the new holder's parts
     * grow in while the old view slides back to zero offset.
     */
    void animateChangeImpl(final ChangeInfo changeInfo) {
        RecyclerView.ViewHolder holder = changeInfo.oldHolder;
        View oldView = holder == null ? null : holder.itemView;
        RecyclerView.ViewHolder newHolder = changeInfo.newHolder;
        View newView = newHolder != null ? newHolder.itemView : null;
        if (oldView != null) {
            View bubbleContainer = null;
            View avatarContainer = null;
            View failText = null;

            // Pivots here depend only on the holder type: receive content and fail text at x = 0,
            // send content and fail text at their measured width. Both are vertically centred.
            if (holder instanceof ChatListAdapter.ReceiveHolder) {
                ChatListAdapter.ReceiveHolder receiveHolder = (ChatListAdapter.ReceiveHolder)holder;
                bubbleContainer = receiveHolder.avatarContainer;
                avatarContainer = receiveHolder.contentContainer;
                failText = receiveHolder.failText;
                avatarContainer.setPivotX(0);
                avatarContainer.setPivotY(avatarContainer.getMeasuredHeight()/2f);

                failText.setPivotX(0);
                failText.setPivotY(failText.getMeasuredHeight()/2f);

            } else if (holder instanceof ChatListAdapter.SendHolder) {
                ChatListAdapter.SendHolder sendHolder = (ChatListAdapter.SendHolder)holder;
                bubbleContainer = sendHolder.avatarImage;
                avatarContainer = sendHolder.contentContainer;
                failText = sendHolder.failText;
                avatarContainer.setPivotX(avatarContainer.getMeasuredWidth());
                avatarContainer.setPivotY(avatarContainer.getMeasuredHeight()/2f);

                failText.setPivotX(failText.getMeasuredWidth());
                failText.setPivotY(failText.getMeasuredHeight()/2f);
            }

            // The old view is placed at the full layout delta. With fromY 100 and toY 160 it is
            // offset by 60 px, and oldViewAnim in the new set runs that back to zero.
            oldView.setTranslationX((float)(changeInfo.toX - changeInfo.fromX));
            oldView.setTranslationY((float)(changeInfo.toY - changeInfo.fromY));
            final AnimatorSet oldSet = new AnimatorSet();
            if (bubbleContainer != null) {
                // The avatar starts a full content height below rest, for example 120 px for
                // content measured at 120 px, unlike the add and remove offset.
                float translationY = avatarContainer.getMeasuredHeight();
                ObjectAnimator anim1 = ObjectAnimator.ofPropertyValuesHolder(bubbleContainer,
                        PropertyValuesHolder.ofFloat("alpha", 0f, 1f),
                        PropertyValuesHolder.ofFloat("translationY", translationY, 0)
                );
                PropertyValuesHolder scalePropertyX = PropertyValuesHolder.ofFloat("scaleX", 0f, 1f);
                PropertyValuesHolder scalePropertyY = PropertyValuesHolder.ofFloat("scaleY", 0f, 1f);
                ObjectAnimator anim2 = ObjectAnimator.ofPropertyValuesHolder(avatarContainer, scalePropertyX, scalePropertyY);
                ObjectAnimator anim3 = ObjectAnimator.ofPropertyValuesHolder(failText, scalePropertyX, scalePropertyY);
                oldSet.playTogether(anim1, anim2, anim3);
            }

            oldSet.setDuration(getChangeDuration());
            // Registered before start, so isRunning() stays true until this set's end listener
            // removes the old holder.
            this.changeAnimations.add(changeInfo.oldHolder);

            final View bubble = bubbleContainer;
            final View avatar = avatarContainer;
            final View fail = failText;
            final View oldV = oldView;
            oldSet.addListener(new AnimatorListenerAdapter() {
                public void onAnimationStart(Animator animator) {
                    // true marks the old holder and false the new one, here and in dispatchChangeFinished(holder, ...)
                    ScaleFadeItemAnimator.this.dispatchChangeStarting(changeInfo.oldHolder, true);
                }

                // Ending resets the parts and the old view's translation, because the old holder
                // is handed back to RecyclerView once dispatchChangeFinished reports it.
                public void onAnimationEnd(Animator animator) {
                    oldSet.removeListener(this);
                    if (bubble != null) {
                        bubble.setAlpha(1.0F);
                        bubble.setTranslationY(0);
                        avatar.setScaleX(1f);
                        avatar.setScaleY(1f);
                        fail.setScaleX(1f);
                        fail.setScaleY(1f);
                    }

                    oldV.setTranslationX(0.0F);
                    oldV.setTranslationY(0.0F);
                    // runningSets is keyed by holder, so the entry is removed here before
                    // dispatching, as in the add and remove listeners.
                    runningSets.remove(changeInfo.oldHolder);
                    ScaleFadeItemAnimator.this.dispatchChangeFinished(changeInfo.oldHolder, true);
                    changeAnimations.remove(changeInfo.oldHolder);
                    ScaleFadeItemAnimator.this.dispatchFinishedIfIdle();
                }
            });
            this.runningSets.put(changeInfo.oldHolder, oldSet);
            oldSet.start();
        }

        // The new holder's set exists only when a new view was supplied to animateChange.
        if (newView != null) {
            View newBubbleContainer = null;
            View newAvatarContainer = null;
            View newFailText = null;
            if (newHolder instanceof ChatListAdapter.ReceiveHolder) {
                ChatListAdapter.ReceiveHolder receiveHolder = (ChatListAdapter.ReceiveHolder)newHolder;
                newBubbleContainer = receiveHolder.avatarContainer;
                newAvatarContainer = receiveHolder.contentContainer;
                newFailText = receiveHolder.failText;
            } else if (newHolder instanceof ChatListAdapter.SendHolder) {
                ChatListAdapter.SendHolder sendHolder = (ChatListAdapter.SendHolder)newHolder;
                newBubbleContainer = sendHolder.avatarImage;
                newAvatarContainer = sendHolder.contentContainer;
                newFailText = sendHolder.failText;
            }

            final View bubbleContainer = newBubbleContainer;
            final View newV = newView;
            final AnimatorSet newSet = new AnimatorSet();
            // A single-value PropertyValuesHolder animates from the current value, so the old view
            // moves from its preset offset to zero alongside the new parts.
            ObjectAnimator oldViewAnim = ObjectAnimator.ofPropertyValuesHolder(oldView, PropertyValuesHolder.ofFloat("translationX", 0.0F), PropertyValuesHolder.ofFloat("translationY", 0.0F));

            if(newBubbleContainer != null) {
                ObjectAnimator anim1 = ObjectAnimator.ofPropertyValuesHolder(newBubbleContainer,
                        PropertyValuesHolder.ofFloat("alpha", 0f, 1f),
                        PropertyValuesHolder.ofFloat("translationY", newAvatarContainer.getMeasuredHeight(), 0)
                );
                PropertyValuesHolder scalePropertyX = PropertyValuesHolder.ofFloat("scaleX", 0f, 1f);
                PropertyValuesHolder scalePropertyY = PropertyValuesHolder.ofFloat("scaleY", 0f, 1f);
                ObjectAnimator anim2 = ObjectAnimator.ofPropertyValuesHolder(newAvatarContainer, scalePropertyX, scalePropertyY);
                ObjectAnimator anim3 = ObjectAnimator.ofPropertyValuesHolder(newFailText, scalePropertyX, scalePropertyY);

                // When the new holder is not a chat holder, the set carries only the old view's
                // slide.
                newSet.playTogether(anim1, anim2, anim3, oldViewAnim);
            } else {
                newSet.playTogether(oldViewAnim);
            }

            newSet.setDuration(getChangeDuration());
            this.changeAnimations.add(changeInfo.newHolder);
            final View avatarContainer = newAvatarContainer;
            final View failText = newFailText;
            newSet.addListener(new AnimatorListenerAdapter() {
                public void onAnimationStart(Animator animator) {
                    ScaleFadeItemAnimator.this.dispatchChangeStarting(changeInfo.newHolder, false);
                }

                // The part reset is guarded by bubbleContainer because the other part views are
                // non-null exactly when it is.
                public void onAnimationEnd(Animator animator) {
                    if (bubbleContainer != null) {
                        bubbleContainer.setAlpha(1.0F);
                        bubbleContainer.setTranslationY(0);
                        avatarContainer.setScaleX(1f);
                        avatarContainer.setScaleY(1f);
                        failText.setScaleX(1f);
                        failText.setScaleY(1f);
                    }

                    newSet.removeListener(this);
                    // Scale and translation of the whole new view are forced to rest, in case a
                    // rebind or earlier animation left them set.
                    newV.setScaleX(1.0F);
                    newV.setScaleY(1.0F);
                    newV.setTranslationX(0.0F);
                    newV.setTranslationY(0.0F);
                    // As with the old set, the map entry is removed before dispatch so a later
                    // endAnimation finds no finished set.
                    runningSets.remove(changeInfo.newHolder);
                    ScaleFadeItemAnimator.this.dispatchChangeFinished(changeInfo.newHolder, false);
                    changeAnimations.remove(changeInfo.newHolder);
                    ScaleFadeItemAnimator.this.dispatchFinishedIfIdle();
                }
            });
            this.runningSets.put(changeInfo.newHolder, newSet);
            newSet.start();
        }

    }

    /**
     * Clears holder from every matching entry. An entry is dropped from the list only once both of
     * its slots are empty. Example: for entry (A, B), ending A empties the old slot and keeps the
     * entry for B; ending B afterwards removes it.
     */
    private void removeHolderFromChanges(List<ChangeInfo> infoList, RecyclerView.ViewHolder holder) {
        // Walking backwards keeps the remaining indexes valid when an entry is removed.
        for(int i = infoList.size() - 1; i >= 0; --i) {
            ChangeInfo info = infoList.get(i);
            if (this.clearChangeInfo(info, holder) && info.oldHolder == null && info.newHolder == null) {
                infoList.remove(info);
            }
        }

    }

    /**
     * Finishes both sides of one entry. The entry itself stays in its list, so callers that need
     * it gone clear or remove it themselves.
     */
    private void endChangeAnimation(ChangeInfo info) {
        if (info.oldHolder != null) {
            this.clearChangeInfo(info, info.oldHolder);
        }

        if (info.newHolder != null) {
            this.clearChangeInfo(info, info.newHolder);
        }

    }

    /**
     * returns false when holder is in neither slot of this entry. newHolder is checked first, and
     * oldItem is true only when the old slot matched; the holder is then put at rest and passed to
     * dispatchChangeFinished(holder, oldItem)
     */
    private boolean clearChangeInfo(ChangeInfo changeInfo, RecyclerView.ViewHolder holder) {
        boolean oldItem = false;
        // When the same holder sits in both slots, only the new slot is cleared on this call.
        if (changeInfo.newHolder == holder) {
            changeInfo.newHolder = null;
        } else {
            if (changeInfo.oldHolder != holder) {
                return false;
            }

            changeInfo.oldHolder = null;
            oldItem = true;
        }

        View bubbleContainer = null;
        View avatarContainer = null;
        View failText = null;
        if (holder instanceof ChatListAdapter.ReceiveHolder) {
            ChatListAdapter.ReceiveHolder receiveHolder = (ChatListAdapter.ReceiveHolder)holder;
            bubbleContainer = receiveHolder.avatarContainer;
            avatarContainer = receiveHolder.contentContainer;
            failText = receiveHolder.failText;
        } else if (holder instanceof ChatListAdapter.SendHolder) {
            ChatListAdapter.SendHolder sendHolder = (ChatListAdapter.SendHolder)holder;
            bubbleContainer = sendHolder.avatarImage;
            avatarContainer  = sendHolder.contentContainer;
            failText = sendHolder.failText;
        }

        // The chat parts go back to full alpha and scale before the change is reported finished.
        if (bubbleContainer != null) {
            bubbleContainer.setAlpha(1.0F);
            bubbleContainer.setTranslationX(0);
            avatarContainer.setScaleX(1f);
            avatarContainer.setScaleY(1f);
            failText.setScaleX(1f);
            failText.setScaleY(1f);
        }

        // The row's translation, set by animateChange or animateChangeImpl, is zeroed here.
        holder.itemView.setTranslationX(0.0F);
        holder.itemView.setTranslationY(0.0F);
        this.dispatchChangeFinished(holder, oldItem);
        return true;
    }

    /**
     * ends everything tied to one holder without animating: cancels its view animators, finishes
     * its pending moves, removals and additions at their rest state, purges it from the waiting
     * batches and the running lists, then calls dispatchAnimationsFinished() if nothing else is left. resetAnimation runs
     * this first on every record
     */
    public void endAnimation(RecyclerView.ViewHolder holder) {
        View view = holder.itemView;
        // Canceling the view's property animator fires the move listener, if one is attached,
        // which snaps the axes to zero and dispatches the move finish.
        view.animate().cancel();
        View bubbleContainer = null;
        View avatarContainer = null;
        View failText = null;
        if (holder instanceof ChatListAdapter.ReceiveHolder) {
            ChatListAdapter.ReceiveHolder receiveHolder = (ChatListAdapter.ReceiveHolder) holder;
            bubbleContainer = receiveHolder.avatarContainer;
            avatarContainer = receiveHolder.contentContainer;
            failText = receiveHolder.failText;

        } else if (holder instanceof ChatListAdapter.SendHolder) {
            ChatListAdapter.SendHolder sendHolder = (ChatListAdapter.SendHolder) holder;
            bubbleContainer = sendHolder.avatarImage;
            avatarContainer = sendHolder.contentContainer;
            failText = sendHolder.failText;
        }

        if (bubbleContainer != null) {
            bubbleContainer.animate().cancel();
            avatarContainer.animate().cancel();
            failText.animate().cancel();
        }
        // The map entry is removed before cancel, and the set's own end listener removes it again
        // harmlessly while restoring views and dispatching.
        AnimatorSet runningSet = this.runningSets.remove(holder);
        if (runningSet != null) {
            runningSet.cancel();
        }

        int i;
        // Backwards iteration lets matching entries be removed by index without skipping the next
        // one.
        for(i = this.pendingMoves.size() - 1; i >= 0; --i) {
            ScaleFadeItemAnimator.MoveInfo moveInfo = this.pendingMoves.get(i);
            if (moveInfo.viewHolder == holder) {
                view.setTranslationY(0.0F);
                view.setTranslationX(0.0F);
                this.dispatchMoveFinished(holder);
                this.pendingMoves.remove(i);
            }
        }

        // Only entries whose two slots are both empty leave pendingChanges; half-cleared entries
        // stay for the other holder.
        this.removeHolderFromChanges(this.pendingChanges, holder);
        // A queued removal never changed the row, but the parts are restored anyway before
        // reporting it finished.
        if (this.pendingRemovals.remove(holder)) {
            if (bubbleContainer != null) {
                bubbleContainer.setAlpha(1.0F);
                bubbleContainer.setTranslationX(0);
                avatarContainer.setScaleX(1f);
                avatarContainer.setScaleY(1f);
                failText.setScaleX(1f);
                failText.setScaleY(1f);
            }
            this.dispatchRemoveFinished(holder);
        }

        // An addition still queued was given its hidden pose in animateAdd; that pose is undone
        // here so the row shows in full.
        if (this.pendingAdditions.remove(holder)) {
            if(bubbleContainer != null) {
                bubbleContainer.setAlpha(1.0F);
                bubbleContainer.setTranslationY(0);
                avatarContainer.setScaleX(1f);
                avatarContainer.setScaleY(1f);
                failText.setScaleX(1f);
                failText.setScaleY(1f);
            }
            this.dispatchAddFinished(holder);
        }

        // Batches that end up empty are dropped, so they no longer count in isRunning().
        for(i = this.changesList.size() - 1; i >= 0; --i) {
            ArrayList<ChangeInfo> changes = (ArrayList)this.changesList.get(i);
            this.removeHolderFromChanges(changes, holder);
            if (changes.isEmpty()) {
                this.changesList.remove(i);
            }
        }

        int j;
        // Within each batch the first match is finished and the scan moves to the next batch,
        // since a record method adds a holder at most once per batch.
        for(i = this.movesList.size() - 1; i >= 0; --i) {
            ArrayList<ScaleFadeItemAnimator.MoveInfo> moves = (ArrayList)this.movesList.get(i);
            for(j = moves.size() - 1; j >= 0; --j) {
                ScaleFadeItemAnimator.MoveInfo moveInfo = moves.get(j);
                if (moveInfo.viewHolder == holder) {
                    view.setTranslationY(0.0F);
                    view.setTranslationX(0.0F);
                    this.dispatchMoveFinished(holder);
                    moves.remove(j);
                    if (moves.isEmpty()) {
                        this.movesList.remove(i);
                    }
                    break;
                }
            }
        }

        // Additions already handed to a posted runnable are finished at rest too. When their
        // runnable fires it finds the holder gone from its batch.
        for(i = this.additionsList.size() - 1; i >= 0; --i) {
            ArrayList<RecyclerView.ViewHolder> additions = (ArrayList)this.additionsList.get(i);
            if (additions.remove(holder)) {
                if(bubbleContainer != null) {
                    bubbleContainer.setAlpha(1.0F);
                    bubbleContainer.setTranslationY(0);
                    avatarContainer.setScaleX(1f);
                    avatarContainer.setScaleY(1f);
                    failText.setScaleX(1f);
                    failText.setScaleY(1f);
                }

                this.dispatchAddFinished(holder);
                if (additions.isEmpty()) {
                    this.additionsList.remove(i);
                }
            }
        }

        // The running lists are cleared last, so the idle check below sees this holder fully gone.
        this.removeAnimations.remove(holder);
        this.addAnimations.remove(holder);
        this.moveAnimations.remove(holder);
        this.changeAnimations.remove(holder);
        dispatchFinishedIfIdle();
    }

    /**
     * Called by each record method before queueing. It restores the default interpolator on the
     * row's shared ViewPropertyAnimator and then ends everything tied to the holder.
     */
    private void resetAnimation(RecyclerView.ViewHolder holder) {
        if (sDefaultInterpolator == null) {
            // Built lazily on first use and kept for all later resets.
            sDefaultInterpolator = (new ValueAnimator()).getInterpolator();
        }

        holder.itemView.animate().setInterpolator(sDefaultInterpolator);
        this.endAnimation(holder);
    }

    /**
     * True while any of eleven lists holds an entry: four pending queues, three waiting batch
     * lists and four running lists. runningSets is not consulted.
     */
    public boolean isRunning() {
        return !(this.pendingAdditions.isEmpty() && this.pendingChanges.isEmpty() && this.pendingMoves.isEmpty()
                && this.pendingRemovals.isEmpty() && this.changeAnimations.isEmpty() && this.removeAnimations.isEmpty()
                && this.addAnimations.isEmpty() && this.moveAnimations.isEmpty() && this.movesList.isEmpty()
                && this.additionsList.isEmpty() && this.changesList.isEmpty());
    }

    /**
     * Each end listener and each immediate-finish branch calls this, so the final
     * dispatchAnimationsFinished() comes from whichever finish empties the last list.
     */
    void dispatchFinishedIfIdle() {
        if (!this.isRunning()) {
            this.dispatchAnimationsFinished();
        }
    }

    /**
     * ends all work: pending moves, removals, additions and changes are finished at rest without
     * animating. The rest only runs if something is still waiting or running; then the batches are
     * drained, running view animators canceled and dispatchAnimationsFinished() called
     */
    public void endAnimations() {
        int i;
        ScaleFadeItemAnimator.MoveInfo moveInfo;
        // Queued moves already carry a negative offset from animateMove, so both axes are zeroed
        // before reporting them finished.
        for(i = this.pendingMoves.size() - 1; i >= 0; --i) {
            moveInfo = this.pendingMoves.get(i);
            View view = moveInfo.viewHolder.itemView;
            view.setTranslationY(0.0F);
            view.setTranslationX(0.0F);
            this.dispatchMoveFinished(moveInfo.viewHolder);
            this.pendingMoves.remove(i);
        }

        // Queued removals never touched their views, so they are reported finished without
        // changes.
        for(i = this.pendingRemovals.size() - 1; i >= 0; --i) {
            this.dispatchRemoveFinished(this.pendingRemovals.get(i));
            this.pendingRemovals.remove(i);
        }

        // Queued additions carry the hidden pose from animateAdd, which is undone before reporting
        // them finished.
        for(i = this.pendingAdditions.size() - 1; i >= 0; --i) {
            RecyclerView.ViewHolder holder = this.pendingAdditions.get(i);
            View bubbleContainer = null;
            View avatarContainer = null;
            View failText = null;
            if (holder instanceof ChatListAdapter.ReceiveHolder) {
                ChatListAdapter.ReceiveHolder receiveHolder = (ChatListAdapter.ReceiveHolder) holder;
                bubbleContainer = receiveHolder.avatarContainer;
                avatarContainer = receiveHolder.contentContainer;
                failText = receiveHolder.failText;
            } else if (holder instanceof ChatListAdapter.SendHolder) {
                ChatListAdapter.SendHolder sendHolder = (ChatListAdapter.SendHolder) holder;
                bubbleContainer = sendHolder.avatarImage;
                avatarContainer = sendHolder.contentContainer;
                failText = sendHolder.failText;
            }

            if(bubbleContainer != null) {
                bubbleContainer.setAlpha(1.0F);
                bubbleContainer.setTranslationY(0.0F);
                avatarContainer.setScaleX(1.0F);
                avatarContainer.setScaleY(1.0F);
                failText.setScaleX(1.0F);
                failText.setScaleY(1.0F);
            }

            this.dispatchAddFinished(holder);
            this.pendingAdditions.remove(i);
        }

        // endChangeAnimation leaves the entries in place, so pendingChanges is cleared in one step
        // afterwards.
        for(i = this.pendingChanges.size() - 1; i >= 0; --i) {
            this.endChangeAnimation(this.pendingChanges.get(i));
        }
        this.pendingChanges.clear();

        // The rest is skipped when the four pending queues held all the remaining work, since they
        // are empty by now.
        if (this.isRunning()) {
            int listCount;
            ArrayList moves;
            // Moves in batches whose runnables have not fired yet are finished at zero
            // translation.
            for(i = this.movesList.size() - 1; i >= 0; --i) {
                moves = (ArrayList)this.movesList.get(i);

                for(listCount = moves.size() - 1; listCount >= 0; --listCount) {
                    moveInfo = (ScaleFadeItemAnimator.MoveInfo)moves.get(listCount);
                    View iView = moveInfo.viewHolder.itemView;
                    iView.setTranslationY(0.0F);
                    iView.setTranslationX(0.0F);
                    this.dispatchMoveFinished(moveInfo.viewHolder);
                    moves.remove(listCount);
                    if (moves.isEmpty()) {
                        // The batch is removed by object once it is emptied, since the outer index
                        // may no longer match after earlier removals.
                        this.movesList.remove(moves);
                    }
                }
            }

            ArrayList holders;
            // Additions in waiting batches get their hidden pose undone and are reported finished,
            // mirroring the pending case above.
            for(i = this.additionsList.size() - 1; i >= 0; --i) {
                holders = (ArrayList)this.additionsList.get(i);

                for(listCount = holders.size() - 1; listCount >= 0; --listCount) {
                    RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder)holders.get(listCount);
                    View bubbleContainer = null;
                    View avatarContainer = null;
                    View failText = null;
                    if (holder instanceof ChatListAdapter.ReceiveHolder) {
                        ChatListAdapter.ReceiveHolder receiveHolder = (ChatListAdapter.ReceiveHolder) holder;
                        bubbleContainer = receiveHolder.avatarContainer;
                        avatarContainer = receiveHolder.contentContainer;
                        failText = receiveHolder.failText;
                    } else if (holder instanceof ChatListAdapter.SendHolder) {
                        ChatListAdapter.SendHolder sendHolder = (ChatListAdapter.SendHolder) holder;
                        bubbleContainer = sendHolder.avatarImage;
                        avatarContainer = sendHolder.contentContainer;
                        failText = sendHolder.failText;
                    }
                    if (bubbleContainer != null) {
                        bubbleContainer.setAlpha(1.0F);
                        bubbleContainer.setTranslationY(0.0F);
                        avatarContainer.setScaleX(1.0F);
                        avatarContainer.setScaleY(1.0F);
                        failText.setScaleX(1.0F);
                        failText.setScaleY(1.0F);
                    }

                    this.dispatchAddFinished(holder);
                    holders.remove(listCount);
                    if (holders.isEmpty()) {
                        this.additionsList.remove(holders);
                    }
                }
            }

            for(i = this.changesList.size() - 1; i >= 0; --i) {
                holders = (ArrayList)this.changesList.get(i);

                for(listCount = holders.size() - 1; listCount >= 0; --listCount) {
                    this.endChangeAnimation((ChangeInfo) holders.get(listCount));
                    if (holders.isEmpty()) {
                        this.changesList.remove(holders);
                    }
                }
            }

            // The sets are copied into a new list first, because each cancel runs an end listener
            // that removes from runningSets while the loop walks it.
            for (AnimatorSet runningSet : new ArrayList<>(this.runningSets.values())) {
                runningSet.cancel();
            }
            this.runningSets.clear();
            // Canceling item-view animators fires the move listeners, which zero translation and
            // dispatch move finishes. Part sets were already canceled through runningSets above.
            this.cancelAll(this.removeAnimations);
            this.cancelAll(this.moveAnimations);
            this.cancelAll(this.addAnimations);
            this.cancelAll(this.changeAnimations);
            // Called directly, because the per-holder end listeners may have run while isRunning()
            // was still true.
            this.dispatchAnimationsFinished();
        }
    }

    /**
     * Iterates backwards because a canceled move's end listener removes its holder from
     * moveAnimations during the loop.
     */
    void cancelAll(List<RecyclerView.ViewHolder> viewHolders) {
        for(int i = viewHolders.size() - 1; i >= 0; --i) {
            viewHolders.get(i).itemView.animate().cancel();
        }
    }

    // a holder with payloads is reused instead of being swapped for a new one
    public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder, List<Object> payloads) {
        // With no payloads, the base class decides.
        return !payloads.isEmpty() || super.canReuseUpdatedViewHolder(viewHolder, payloads);
    }

    /**
     * Describes one queued move, holding fromX, fromY, toX and toY under the names left, top,
     * right and bottom.
     */
    private static class MoveInfo {
        public RecyclerView.ViewHolder viewHolder;
        public int left;
        public int top;
        public int right;
        public int bottom;

        MoveInfo(RecyclerView.ViewHolder holder, int left, int top, int right, int bottom) {
            this.viewHolder = holder;
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }

    /**
     * Describes one queued change. clearChangeInfo nulls a slot as each side finishes, and
     * removeHolderFromChanges drops the entry once both slots are null.
     */
    private static class ChangeInfo {
        public RecyclerView.ViewHolder oldHolder;
        public RecyclerView.ViewHolder newHolder;
        public int fromX;
        public int fromY;
        public int toX;
        public int toY;

        /**
         * Used only by the public-field constructor below, which then fills in the coordinates.
         */
        private ChangeInfo(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder) {
            this.oldHolder = oldHolder;
            this.newHolder = newHolder;
        }

        ChangeInfo(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, int fromX, int fromY, int toX, int toY) {
            this(oldHolder, newHolder);
            this.fromX = fromX;
            this.fromY = fromY;
            this.toX = toX;
            this.toY = toY;
        }

        /**
         * Prints both holders and all four coordinates.
         */
        public String toString() {
            return "ChangeInfo{oldHolder=" + this.oldHolder + ", newHolder=" + this.newHolder + ", fromX=" + this.fromX + ", fromY=" + this.fromY + ", toX=" + this.toX + ", toY=" + this.toY + "}";
        }
    }
}
