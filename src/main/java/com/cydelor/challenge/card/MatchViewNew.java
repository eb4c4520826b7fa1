/*
 * Shows a stack of up to four match cards and turns horizontal drags on the top card into
 * swipe-left, swipe-right or tap events for a listener. The matchUsers list drives the stack:
 * entry 0 is bound to items[0] and entry 1 to items[1], while items[2] and items[3] only show
 * scaled, faded backs, and refreshStack and refreshItem lay the cards out from that list. onTouch
 * moves and tilts the top card while pulling the back cards forward. On release it either resets
 * the card or calls animateCardTo, whose end callback removes entry 0, rebuilds the stack and
 * reports the swipe. The animating flag serialises card animations, so drags, peeks, adds and
 * programmatic swipes are ignored while one runs.
 */
package com.cydelor.challenge.card;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cydelor.challenge.R;
import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.user.UserMatchModel;
import com.cydelor.challenge.util.ViewAnimations;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class MatchViewNew extends RelativeLayout implements View.OnTouchListener {

    private final String tag = MatchViewNew.class.getSimpleName();
    /**
     * Card slots from the inflated layout; index 0 is the draggable top card, and each higher
     * index sits one step lower, smaller and fainter behind it.
     */
    private final MatchItemViewNew[] items = new MatchItemViewNew[4];
    /**
     * Tilt limit in degrees for the top card, reached once a drag covers one eighth of the view
     * width.
     */
    private final float maxRotation = 15;
    /**
     * Set when a card animation starts and cleared only from its end callback; while true, touches
     * are consumed without effect and further animations return early.
     */
    private boolean animating = false;
    /**
     * When false, a release past the swipe threshold snaps the card back instead of swiping it
     * out.
     */
    private boolean swipeEnabled = true;
    /**
     * Users shown by the stack, front first; index 0 belongs to the top card and is removed by
     * each completed swipe.
     */
    private final List<UserMatchModel> matchUsers = new ArrayList<>();
    /**
     * Start of the current gesture; both are set to their MIN_VALUE after a release, so a MOVE or
     * UP that arrives without a new DOWN is ignored.
     */
    private float touchStartX;
    private long touchStartTime;
    /**
     * 1.2 times the measured width, set in onMeasure; it is zero until the first measure, and
     * drags are not reported before then.
     */
    private float maxSwipeDistance;
    /**
     * When true, dispatchTouchEvent leaves the parent's touch interception unchanged.
     */
    private boolean scrolling;
    private OnItemTouchListener itemTouchListener;
    /**
     * Fade-scale animator from showSuperLike, kept so that hideSuperLike can end it.
     */
    ObjectAnimator superLikeAnimator;

    /**
     * Inflates the four card views and registers this view as its own touch listener, so that
     * drags on the stack reach onTouch.
     */
    public MatchViewNew(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_match_new, this);
        items[0] = findViewById(R.id.miv_match_item_0);
        items[1] = findViewById(R.id.miv_match_item_1);
        items[2] = findViewById(R.id.miv_match_item_2);
        items[3] = findViewById(R.id.miv_match_item_3);
        setOnTouchListener(this);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Uses the spec size, so a 1080 px width gives a 1296 px swipe-out distance, which carries
        // the card past the view's own edge.
        maxSwipeDistance = 1.2f * MeasureSpec.getSize(widthMeasureSpec);
    }

    /**
     * Claims the gesture from the parent on DOWN and MOVE and gives it back on UP or CANCEL,
     * unless setScrolling(true) was called; the event is then dispatched as usual.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        // 解决与ViewPager的滑动冲突
        if (!scrolling) {
            switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    getParent().requestDisallowInterceptTouchEvent(false);
                    break;
                default:
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override public boolean onTouch(View v, MotionEvent ev) {
        // DOWN is handled before the animating check, so the start point is recorded even while a
        // card is animating.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchStartX = ev.getX();
            touchStartTime = System.currentTimeMillis();
            return true;
        }

        // With no users or with an animation running, every other event is consumed and ignored.
        if (animating || matchUsers.size() == 0) {
            Log.d(tag, "on animation ing");
            return true;
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.d(tag, "ACTION_DOWN");
                touchStartX = ev.getX();
                touchStartTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                Log.d(tag, "ACTION_MOVE");
                // Sentinel values mean the previous gesture has already ended; nothing moves until
                // a new DOWN arrives.
                if (touchStartX == Float.MIN_VALUE && touchStartTime == Long.MIN_VALUE) {
                    Log.d(tag, "move need reset action x and time");
                    return true;
                }
                float deltaX = ev.getX() - touchStartX;
                // 水平移动
                items[0].setTranslationX(deltaX);
                //旋转Z轴
                float rotation = deltaX * maxRotation * 8 / getWidth();
                if (rotation > maxRotation) {
                    rotation = maxRotation;
                }
                if (rotation < -maxRotation) {
                    rotation = -maxRotation;
                }
                items[0].setRotation(rotation);

                // Runs from 0 at rest to 1 at full tilt and moves the back cards one slot forward;
                // for example items[1] goes from scale 0.9 to 1, lift 7% of height to 0 and alpha
                // 0.75 to 1, so the next card is in place as the top card leaves.
                float alphaValue = (Math.abs(rotation) / maxRotation);
                items[1].setScaleX(0.9f + alphaValue * 0.1f);
                items[1].setScaleY(0.9f + alphaValue * 0.1f);
                items[1].setTranslationY(getHeight() * 0.07f * (1 - alphaValue));
                items[1].setAlpha(0.75f + 0.25f * alphaValue);
                items[1].showBottomButtons();
                items[2].setScaleX(0.8f + alphaValue * 0.1f);
                items[2].setScaleY(0.8f + alphaValue * 0.1f);
                items[2].setAlpha(0.5f + 0.25f * alphaValue);
                items[2].setTranslationY(getHeight() * 0.07f + getHeight() * 0.07f * (1 - alphaValue));
                items[3].setAlpha(0.25f + 0.25f * alphaValue);

                // An 8 px dead zone keeps taps from being reported as drags; the ratio is against
                // maxSwipeDistance, so with width 1080 a 324 px drag reports 0.25.
                if (Math.abs(deltaX) > 8) {
                    if (itemTouchListener != null && maxSwipeDistance != 0) {
                        itemTouchListener.onItemDragging(matchUsers.get(0), deltaX, deltaX / maxSwipeDistance);
                    }
                    items[0].updateSwipeAlpha(deltaX, alphaValue);
                }
                return true;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                Log.d(tag, ev.getAction() == MotionEvent.ACTION_CANCEL ? "ACTION_CANCEL" : "ACTION_UP");
                items[0].showBottomButtons();
                // Same sentinel guard as MOVE: an UP without a recorded DOWN does nothing further.
                if (touchStartX == Float.MIN_VALUE && touchStartTime == Long.MIN_VALUE) {
                    Log.d(tag, "up need reset action x and time");
                    return true;
                }
                //UP时判断与DOWN时滑动的X距离
                deltaX = ev.getX() - touchStartX;
                long deltaTime = System.currentTimeMillis() - touchStartTime;
                // Under 8 px and under 200 ms counts as a tap: the top user is reported at
                // position 0 and the card eases back from wherever it drifted.
                if (Math.abs(deltaX) < 8 && deltaTime < 200L) {
                    if (itemTouchListener != null && matchUsers.size() > 0) {
                        itemTouchListener.onItemClick(matchUsers.get(0), 0);
                    }
                    animateReset(deltaX);
                } else {
                    // A release swipes when the drag passes one eighth of the width or the average
                    // speed exceeds 1 px per ms. With width 1080, 140 px in 400 ms swipes by
                    // distance and 100 px in 80 ms swipes by speed, while 100 px in 400 ms snaps
                    // back.
                    if (deltaX > 0.125 * getWidth() || (deltaX / deltaTime > 1)) {
                        LogUtils.log(tag, "ACTION_UP right mEnableSwiped = " + swipeEnabled);
                        if (swipeEnabled) {
                            swipeOutRight(deltaX);
                        } else {
                            animateReset(deltaX);
                        }
                    } else if (deltaX < -0.125 * getWidth() || (deltaX / deltaTime < -1)) {
                        LogUtils.log(tag, "ACTION_UP left mEnableSwiped = " + swipeEnabled);
                        if (swipeEnabled) {
                            swipeOutLeft(deltaX);
                        } else {
                            animateReset(deltaX);
                        }
                    } else {
                        animateReset(deltaX);
                    }
                }
                touchStartX = Float.MIN_VALUE;
                touchStartTime = Long.MIN_VALUE;
                return true;
            default:
                Log.d(tag, "" + ev.getAction());
                return true;
        }
        return true;
    }

    public void setScrolling(boolean s) {
        this.scrolling = s;
    }

    /**
     * Only affects releases in onTouch; animateOutLeft and animateOutRight still swipe when this
     * is false.
     */
    public void setEnableSwiped(boolean enable) {
        LogUtils.log("MatchView", "setEnableSwiped mEnableSwiped = " + enable);
        this.swipeEnabled = enable;
    }

    /**
     * Returns the top card to rest over 200 ms and moves items[1] and items[2] back to their rest
     * slots. items[1] loses its bottom buttons even when a running animation makes this method
     * return early.
     */
    private void animateReset(final float startX) {
        items[1].hideBottomButtons();
        if (animating) {
            return;
        }
        // Cleared only by onAnimationEnd, so a card can't be dragged while it springs back.
        animating = true;
        PropertyValuesHolder pTX = PropertyValuesHolder.ofFloat("translationX", startX, 0);
        PropertyValuesHolder pR = PropertyValuesHolder.ofFloat("rotation", items[0].getRotation(), 0);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(items[0], pTX, pR).setDuration(200);
        animator.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {

            }

            @Override public void onAnimationEnd(Animator animation) {
                animating = false;
            }

            @Override public void onAnimationCancel(Animator animation) {

            }

            @Override public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
        animateBackItem(1);
        animateBackItem(2);
        items[0].hideButtonsWithAnimation();
    }

    /**
     * Animates a back card to rest slot p: lift of 7% of height times p, scale 1 - 0.1p and alpha
     * 1 - 0.25p. For example, p = 2 gives a 14% lift, scale 0.8 and alpha 0.5. It neither checks
     * nor sets animating.
     */
    private void animateBackItem(int pos) {
        PropertyValuesHolder pTY = PropertyValuesHolder.ofFloat("translationY", items[pos].getTranslationY(), getHeight() * 0.07f * pos);
        PropertyValuesHolder pSX = PropertyValuesHolder.ofFloat("scaleX", items[pos].getScaleX(), 1 - 0.1f * pos);
        PropertyValuesHolder pSY = PropertyValuesHolder.ofFloat("scaleY", items[pos].getScaleY(), 1 - 0.1f * pos);
        PropertyValuesHolder pA = PropertyValuesHolder.ofFloat("alpha", items[pos].getAlpha(), 1 - 0.25f * pos);
        ObjectAnimator.ofPropertyValuesHolder(items[pos], pTY, pSX, pSY, pA).setDuration(200).start();
    }


    /**
     * Programmatic swipe-out that runs only when the top card is at rest and no animation is
     * running. It slides the card the full swipe distance over 500 ms and removes its user just
     * like a dragged swipe; swipeEnabled is not checked.
     */
    public void animateOutLeft() {
        if (items[0].getTranslationX() != 0 || animating) {
            Log.d(tag, "onLeftAnimOut failed, translationX need zero");
            return;
        }
        // 水平移动
        animateCardTo(0, -maxSwipeDistance, items[0].getRotation(), -maxRotation, 500, true);
    }

    /**
     * Right-hand twin of animateOutLeft, with a positive target so the swipe is reported through
     * onItemSwipedRight.
     */
    public void animateOutRight() {
        if (items[0].getTranslationX() != 0 || animating) {
            Log.d(tag, "onRightAnimOut failed, translationX need zero");
            return;
        }

        // 水平移动
        animateCardTo(0, maxSwipeDistance, items[0].getRotation(), maxRotation, 500, true);
    }

    /**
     * Slides the top card a quarter of the swipe distance without removing it; once that slide
     * ends, animateReset brings the card back.
     */
    public void peekRight() {
        if (items[0].getTranslationX() != 0 || animating) {
            Log.d(tag, "onRightAnimOut failed, translationX need zero");
            return;
        }
        // 水平移动
        animateCardTo(0, maxSwipeDistance / 4.0f, items[0].getRotation(), maxRotation, 500, false);
    }

    /**
     * Left-hand twin of peekRight.
     */
    public void peekLeft() {
        if (items[0].getTranslationX() != 0 || animating) {
            Log.d(tag, "onRightAnimOut failed, translationX need zero");
            return;
        }
        // 水平移动
        animateCardTo(0, -maxSwipeDistance / 4.0f, items[0].getRotation(), -maxRotation, 500, false);
    }

    public void addMatchFromLeft(UserMatchModel model) {
        addMatch(model, -maxSwipeDistance);
    }

    public void addMatchFromRight(UserMatchModel model) {
        addMatch(model, maxSwipeDistance);
    }

    /**
     * Puts model on top of the stack and slides it in from startX. The call is refused for a null
     * model, and also while the top card is moved or animating, unless the stack is empty.
     */
    public void addMatch(UserMatchModel model, float startX) {
        if ((items[0].getTranslationX() != 0 || animating) && matchUsers.size() != 0) {
            Log.d(tag, "onAnimBack failed");
            return;
        }
        if (model == null) {
            Log.d(tag, "onAnimBack failed");
            return;
        }
        matchUsers.add(0, model);
        //刷新四个位置上的item
        for (int i = items.length - 1; i >= 0; i--) {
            // Slots past the number of users are hidden; with two users, items[2] and items[3]
            // become invisible.
            if (matchUsers.size() > i) {
                if (i == 0 || i == 1) {//只有前两个需要设置数据
                    items[i].setMatchUser(matchUsers.get(i), i);
                }
                //刷新缩放、位置、旋转
                items[i].setScaleX(1 - 0.1f * (i == 2 ? 1 : i == 3 ? 2 : 0));
                items[i].setScaleY(1 - 0.1f * (i == 2 ? 1 : i == 3 ? 2 : 0));
                items[i].setTranslationX(i == 0 ? startX : 0);
                items[i].setTranslationY(i == 3 ? getHeight() * 0.07f * 2 : getHeight() * 0.04f * (i == 2 ? 1 : 0));
                items[i].setRotation(0);
                items[i].setVisibility(View.VISIBLE);
            } else {
                //无数据则隐藏
                items[i].setVisibility(View.INVISIBLE);
            }
        }

        animateReset(startX);
    }

    private void swipeOutLeft(float startX) {
        animateCard(startX, -maxSwipeDistance, items[0].getRotation(), -maxRotation);
    }

    private void swipeOutRight(float startX) {
        animateCard(startX, maxSwipeDistance, items[0].getRotation(), maxRotation);
    }

    /**
     * Drag-release swipe: it takes 250 ms and starts from where the finger left the card.
     */
    private void animateCard(float fromX, float toX, float fromR, float toR) {
        animateCardTo(fromX, toX, fromR, toR, 250, true);
    }

    /**
     * Animates the top card from fromX to toX while each back card moves one slot forward. With
     * swiped true, the end removes and reports the top user; with false, the card is sent back
     * through animateReset.
     */
    private void animateCardTo(float fromX, final float toX, float fromR, float toR, long duration, final boolean swiped) {
        if (animating) {
            Log.d(tag, "On Animation ing");
            return;
        }
        animating = true;
        // 水平移动
        PropertyValuesHolder pTX = PropertyValuesHolder.ofFloat("translationX", fromX, toX);
        PropertyValuesHolder pR = PropertyValuesHolder.ofFloat("rotation", fromR, toR);

        // Only the translation animator carries the end listener. Rotation runs separately for a
        // fifth of the duration (50 ms of a 250 ms swipe), so the card reaches full tilt early.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(items[0], pTX).setDuration(duration);
        animator.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {
            }

            @Override public void onAnimationEnd(Animator animation) {
                if (swiped) {
                    // The removal and stack rebuild are posted to the view's queue and run after
                    // the animation callback returns. animating stays true until then, so new
                    // gestures are still ignored.
                    post(new Runnable() {
                        @Override public void run() {
                            UserMatchModel swiped = null;
                            // If the list is already empty, listeners receive null as the swiped
                            // user.
                            if (matchUsers.size() > 0) {
                                swiped = matchUsers.remove(0);
                            }
                            refreshStack();
                            animating = false;
                            if (itemTouchListener != null) {
                                // The reported direction comes from the sign of the target
                                // position, not from which method started the swipe.
                                if (toX < 0) {
                                    itemTouchListener.onItemSwipedLeft(swiped);
                                } else {
                                    itemTouchListener.onItemSwipedRight(swiped);
                                }
                            }
                            items[0].resetCardState();
                        }
                    });
                } else {
                    // animating has to be cleared first, or animateReset would return without
                    // moving the card back.
                    animating = false;
                    animateReset(toX);
                }
            }

            @Override public void onAnimationCancel(Animator animation) {

            }

            @Override public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
        // 旋转Z轴
        ObjectAnimator.ofPropertyValuesHolder(items[0], pR).setDuration(duration / 5).start();
        animateStackItem(1);
        animateStackItem(2);
        animateStackItem(3);
    }

    /**
     * Moves a back card one slot forward, to the rest values of pos - 1. For example, items[1]
     * goes to no lift, scale 1 and alpha 1, and items[3] goes to a 14% lift, scale 0.8 and alpha
     * 0.5.
     */
    private void animateStackItem(int pos) {
        PropertyValuesHolder pTY = PropertyValuesHolder.ofFloat("translationY", items[pos].getTranslationY(), getHeight() * 0.07f * (pos - 1));
        PropertyValuesHolder pSX = PropertyValuesHolder.ofFloat("scaleX", items[pos].getScaleX(), 1 - 0.1f * (pos - 1));
        PropertyValuesHolder pSY = PropertyValuesHolder.ofFloat("scaleY", items[pos].getScaleY(), 1 - 0.1f * (pos - 1));
        PropertyValuesHolder pA = PropertyValuesHolder.ofFloat("alpha", items[pos].getAlpha(), 1 - 0.25f * (pos - 1));
        ObjectAnimator.ofPropertyValuesHolder(items[pos], pTY, pSX, pSY, pA).setDuration(200).start();
    }

    /**
     * Rebuilds every slot from matchUsers, back to front. It then re-attaches the listener to the
     * top card, shows bottom buttons on items[0] and hides them on items[1] and items[2].
     */
    public void refreshStack() {
        for (int i = items.length - 1; i >= 0; i--) {
            refreshItem(i);
        }
        if (itemTouchListener != null) {
            items[0].setClickListener(itemTouchListener);
        }

        items[0].showBottomButtons();
        items[1].hideBottomButtons();
        items[2].hideBottomButtons();
    }

    /**
     * 刷新某个位置
     */
    public void refreshItem(int pos) {
        // Ends any super-like effect first, so one refreshStack does this four times; a pos of 4
        // or more is ignored.
        hideSuperLike();
        if (pos >= items.length) {
            return;
        }
        if (matchUsers.size() > pos) {
            if (pos == 0 || pos == 1) {//只有前两个需要设置数据
                LogUtils.log("refreshItem", pos + ":" + matchUsers.get(pos).distance);
                items[pos].setMatchUser(matchUsers.get(pos), pos);
                // Only the top card plays the gift animation, and only when the stored preference
                // asks for it.
                if (pos == 0 && ChallengePrefs.shouldShowGiftShake(getContext())) {
                    items[pos].sendGiftLottie.playAnimation();
                }
            }
            //刷新缩放、位置、旋转、透明度
            items[pos].setScaleX(1 - 0.1f * (pos < items.length - 1 ? pos : pos - 1));
            items[pos].setScaleY(1 - 0.1f * (pos < items.length - 1 ? pos : pos - 1));
            items[pos].setTranslationX(0);
            items[pos].setTranslationY(getHeight() * 0.07f * (pos < items.length - 1 ? pos : pos - 1));
            items[pos].setRotation(0);
            items[pos].setAlpha(1 - 0.25f * pos);
            items[pos].setVisibility(View.VISIBLE);
        } else {
            //无数据则隐藏
            items[pos].setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Appends users, after clearing the list when clear is true. An empty list adds nothing and
     * leaves visibility as it was, but the stack is still rebuilt.
     */
    public void setMatchUsers(List<UserMatchModel> matchUsers, boolean clear) {
        if (clear) {
            this.matchUsers.clear();
        }
        if (!CollectionUtils.isEmpty(matchUsers)) {
            this.matchUsers.addAll(matchUsers);
            setVisibility(View.VISIBLE);
        }
        // The rebuild is posted to run later on the UI thread, so it uses the view's height at
        // that moment for the offsets.
        post(new Runnable() {
            @Override public void run() {
                refreshStack();
            }
        });
    }

    public ImageView getSuperLikeItem() {
        return items[0].superLikeButton;
    }

    /**
     * Shows the circle behind the top card and keeps its animator, so that hideSuperLike, which
     * every refreshItem calls, can end it.
     */
    public void showSuperLike() {
        getItem(0).superLikeCircleBg.setVisibility(VISIBLE);
         superLikeAnimator = ViewAnimations.createFadeScaleAnimator(getItem(0).superLikeCircleBg);
        superLikeAnimator.start();
    }

    public void hideSuperLike() {
        getItem(0).superLikeCircleBg.setVisibility(GONE);
        if(superLikeAnimator!= null){
            try {
                superLikeAnimator.end();
            }catch (NullPointerException e){

            }

        }

    }

    public void setOnItemTouchListener(OnItemTouchListener listener) {
        itemTouchListener = listener;
    }

    /**
     * Returns null instead of throwing when pos is past the end of the list.
     */
    public UserMatchModel getMatchUser(int pos) {
        if (matchUsers == null || matchUsers.size() <= pos) {
            return null;
        }
        return matchUsers.get(pos);
    }

    /**
     * Returns null for a pos of 4 or more.
     */
    public MatchItemViewNew getItem(int pos) {
        if (pos < items.length) {
            return items[pos];
        }
        return null;
    }

    /**
     * Events from this view: drag progress as dx and dx / maxSwipeDistance, taps at position 0,
     * and the user removed by each completed swipe, which can be null.
     */
    public interface OnItemTouchListener {

        void onItemSwipedLeft(UserMatchModel model);

        void onItemDragging(UserMatchModel model, float dx, float ratio);

        void onItemClick(UserMatchModel model, int pos);

        void onItemSwipedRight(UserMatchModel model);

    }
}
