/*
 * Displays a grid of users who liked the current user, with a header row at position 0 and then
 * either one card per user or a single empty-state row. Adapter position p maps to list index p -
 * 1, and the mutators translate indexes back with + 1 before notifying, so the header offset must
 * be kept in every change. Card clicks, like taps, exchange taps, header rewind taps and
 * empty-button taps all go to one listener with a different action code. A horizontal drag on a
 * card locks grid scrolling and hands the holder to the swipe listener; ItemViewHolder's swipe
 * callbacks then fade the like or dislike icon and unlock scrolling when cleared. A flip animation
 * can be requested for one card, and its end triggers a one-time guidance shake.
 */
package com.cydelor.challenge.subscription;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.cydelor.challenge.R;
import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.user.UserMatchModel;
import com.cydelor.challenge.util.ViewAnimations.EmptyAnimationListener;
import com.cydelor.challenge.widget.CoinImageSpan;
import com.cydelor.challenge.widget.Flip3DAnimation;
import com.cydelor.challenge.widget.recyclerview.ItemTouchAdapter;
import com.cydelor.challenge.widget.recyclerview.ItemTouchViewHolder;
import com.cydelor.challenge.widget.recyclerview.ScrollableLayoutManager;
import com.cydelor.challenge.widget.recyclerview.SwipeListener;
import com.cydelor.common.utils.ClickUtils;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.LogUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UserLikeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchAdapter {
  /**
   * Copy-on-write, so iterating the list while it is being edited does not throw; each edit copies
   * the whole array.
   */
  private List<UserMatchModel> users = new CopyOnWriteArrayList<>();
  /**
   * Card size in pixels, computed once in the constructor and forced onto every card's layout
   * params.
   */
  private int itemWidth;
  private int itemHeight;
  private Context context;
  private SwipeListener swipeListener;
  private UserMatchModel headerUser;
  private LikeItemView.OnItemClickListener itemListener;
  /**
   * Set by setUserFlip and cleared by the first item card bound afterwards, which then plays the
   * flip.
   */
  private boolean flipPending;
  private int cornerRadius;
  /**
   * Maps list index to the holder last bound for it; holders are recycled, so an entry can point
   * at a holder now showing another row.
   */
  private SparseArray<RecyclerView.ViewHolder> attachedHolders = new SparseArray<>();
  private RecyclerView recyclerView;
  private int touchSlop;
  /**
   * Last ACTION_DOWN point, shared by every card's touch listener because it lives on the adapter.
   */
  private int downX;
  private int downY;
  /**
   * Last empty-state holder created; the header resizes it so it fills the space under the header.
   */
  private EmptyViewHolder emptyHolder;

  UserLikeAdapter(Context context, List<UserMatchModel> data) {
    this.users.clear();
    this.users.addAll(data);
    this.context = context;
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    // Two columns with three 14dp gaps (left, middle, right); e.g. a 1080px screen at density 3
    // gives (1080 - 3 * 42) / 2 = 477px wide and 477 + 90 = 567px tall.
    itemWidth = (DisplayUtils.getScreenWidth(this.context) - DisplayUtils.dpToPx(this.context, 14f) * 3) / 2;
    itemHeight = itemWidth + DisplayUtils.dpToPx(this.context, 30f);
    cornerRadius = DisplayUtils.dpToPx(this.context, 4f);
  }

  @Override
  public int getItemViewType(int position) {
    if (position == 0) {
      return 0;
    }
    return CollectionUtils.isEmpty(users) ? 2 : 1;
  }

  @Override
  public int getItemCount() {
    // With no users there is still a header plus one empty row, so the count stays at 2 rather
    // than dropping to 1.
    if (CollectionUtils.isEmpty(users)) {
      return 2;
    }
    return users.size() + 1;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    if (viewType == 0) {
      View view =
          LayoutInflater.from(context).inflate(R.layout.item_like_user_header, parent, false);
      return new HeaderViewHolder(view);
    }
    if (viewType == 2) {
      View view =
          LayoutInflater.from(context).inflate(R.layout.sc_layout_liked_list_empty, parent, false);
      // Kept so the header's posted runnable can size this row after layout.
      emptyHolder = new EmptyViewHolder(view);
      return emptyHolder;
    } else {
      ItemViewHolder holder =
          new ItemViewHolder(
              LayoutInflater.from(context).inflate(R.layout.layout_like_user_item, parent, false));
      if (Build.VERSION.SDK_INT > 21) {
        holder.itemRoot.setElevation(DisplayUtils.dpToPx(context, 4f));
        holder.payMask.setElevation(DisplayUtils.dpToPx(context, 4f));
      }

      ViewGroup.LayoutParams layoutParams = holder.itemRoot.getLayoutParams();
      layoutParams.width = itemWidth;
      layoutParams.height = itemHeight;
      holder.itemRoot.setLayoutParams(layoutParams);

      return holder;
    }
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
    // Ends up true only for rows that are neither header nor empty row, and is stored as the item
    // view's tag.
    boolean themeMatched = false;
    if (holder instanceof HeaderViewHolder) {
      HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
      // The rewind line appears only after setHeaderUser supplied a user; action code 2 reports a
      // tap on it.
      if (headerUser != null) {
        headerHolder.rewindLayout.setVisibility(View.VISIBLE);
        headerHolder.userView.setText(
            String.format(
                context.getString(R.string.sc_text_new_guide_vip_like_me_rewind),
                headerUser.userName));
        headerHolder.rewindView.getPaint().setAntiAlias(true);
        headerHolder.rewindView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        headerHolder.rewindView.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                if (itemListener != null) {
                  itemListener.onItemClick(0, 2, holder.itemView);
                }
              }
            });

      } else {
        headerHolder.rewindLayout.setVisibility(View.GONE);
      }

      if (UserManager.getInstance().getCurrentUser().isVipUser()) {
        headerHolder.tipsView.setText(R.string.sc_dialog_subscription_match_with_them);
      } else {
        // The object replacement character marks where the coin image span goes; it is placed
        // before the refresh-seconds value and substituted into the second format slot.
        final String img = "\uFFFC " + UserManager.getInstance().chatRefreshSeconds;
        String tipsString = context.getString(R.string.sc_text_spend_coins_1_person_60_coins);
        final String str = String.format(tipsString, "1", img);

        final SpannableString imgSp = new SpannableString(str);
        // Finds the marker inside the formatted text so the span covers exactly that one
        // character, whatever text the resource puts before it.
        int index = str.indexOf("\uFFFC");
        CoinImageSpan imageSpan =
            new CoinImageSpan(
                ContextCompat.getDrawable(context, R.drawable.sc_icon_gold_coin_small));
        imgSp.setSpan(imageSpan, index, index + "\uFFFC".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        headerHolder.tipsView.setText(imgSp);
      }

      // Runs after layout, when both heights are known; e.g. a 1600px list with a 300px header
      // makes the empty row 1300px tall. It does nothing if the list is not attached or no empty
      // row exists yet.
      headerHolder.itemView.post(
          new Runnable() {
            @Override
            public void run() {
              if (recyclerView != null && emptyHolder != null) {
                ViewGroup.LayoutParams lp = emptyHolder.itemView.getLayoutParams();
                lp.height = recyclerView.getHeight() - headerHolder.itemView.getHeight();
                emptyHolder.itemView.setLayoutParams(lp);
              }
            }
          });
      // Clears any card swipe listener left on a reused view.
      headerHolder.itemView.setOnTouchListener(null);
    } else if (holder instanceof EmptyViewHolder) {
      EmptyViewHolder emptyVh = (EmptyViewHolder) holder;
      // Action code 3 with list index 1 reports a tap on the empty-state button.
      emptyVh.emptyButton.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              if (itemListener != null) {
                itemListener.onItemClick(1, 3, holder.itemView);
              }
            }
          });
      emptyVh.itemView.setOnTouchListener(null);
    } else {
      themeMatched = true;
      if (holder instanceof ItemViewHolder) {
      final ItemViewHolder viewHolder = (ItemViewHolder) holder;
      // Recorded before the range check so playShakeAnimation can later find this holder by list
      // index.
      attachedHolders.append(position - 1, viewHolder);
      final int index = position - 1;
      // Returning here leaves the holder's old contents and listeners in place.
      if (index < 0 || index >= users.size()) {
        return;
      }

      UserMatchModel model = getUser(index);
      if (model == null) {
        return;
      }
      // Cards whose model is marked not visible collapse to GONE but keep their grid slot.
      viewHolder.itemRoot.setVisibility(model.isVisible ? View.VISIBLE : View.GONE);

      viewHolder.likeItemView.setMatchUser(model);

      viewHolder.itemRoot.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              if (itemListener != null) {
                // Reads the adapter position at click time, not the bound position, so the index
                // stays right after inserts or removals; it is -2 if the holder is no longer in
                // the adapter.
                itemListener.onItemClick(
                    holder.getAdapterPosition() - 1, 0, holder.itemView);
              }
            }
          });

      viewHolder.likeItemView.likeIcon.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              LogUtils.log("setOnClickListener");
              if (itemListener != null) {
                itemListener.onItemClick(
                    holder.getAdapterPosition() - 1, 1, holder.itemView);
              }
            }
          });

      // Returns false so the view's own click handling still receives the events; it only watches
      // for a drag.
      viewHolder.itemRoot.setOnTouchListener(
          new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
              int x = (int) event.getX();
              int y = (int) event.getY();
              switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                  downX = x;
                  downY = y;
                  break;
                case MotionEvent.ACTION_MOVE:
                  int moveX = x - downX;
                  int moveY = y - downY;
                  if (Math.abs(moveX) > touchSlop || Math.abs(moveY) > touchSlop) {
                    // a mostly horizontal drag past the touch slop starts a swipe
                    if (Math.abs(moveX) > Math.abs(moveY)) {
                      if (swipeListener != null) {
                        // Scrolling is locked before the swipe starts so the grid does not move
                        // with the drag; onItemClear turns it back on.
                        setScrollEnabled(false);
                        swipeListener.onStartSwipe(viewHolder);
                      }
                    }
                  }
                  break;
              }

              return false;
            }
          });

      viewHolder.exchangeView.setText(String.format("%s", UserManager.getInstance().chatRefreshSeconds));
      viewHolder.exchangeView.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Repeated taps are dropped by the fast-click check before action code 4 is sent.
              if (ClickUtils.isFastClick()) {
                return;
              }
              if (itemListener != null) {
                itemListener.onItemClick(
                    holder.getAdapterPosition() - 1, 4, holder.itemView);
              }
            }
          });

      if (flipPending) {
        flipPending = false;
        // Rotation is around the card's center; both Flip3DAnimation halves get the same center
        // and depth so the two halves line up.
        final float centerX = itemWidth / 2.f;
        final float centerY = itemHeight / 2.f;
        final float depthZ = -2.0f;
        // First half turns the card from flat to edge-on (0 to -90 degrees) while the mask is
        // shown; when the card is edge-on, the content is swapped in and the second half turns it
        // from 90 back to 0.
        Flip3DAnimation anim1 =
            new Flip3DAnimation(context, 0, -90, centerX, centerY, depthZ, true);
        anim1.setDuration(300);

        anim1.setInterpolator(new LinearInterpolator());
        anim1.setAnimationListener(
            new EmptyAnimationListener() {
              @Override
              public void onAnimationStart(Animation animation) {
                super.onAnimationStart(animation);
                // Drops the rounded white background so only the mask is seen while turning.
                viewHolder.itemRoot.setBackgroundDrawable(null);
                viewHolder.likeItemView.setVisibility(View.GONE);
                viewHolder.payMask.setVisibility(View.VISIBLE);
              }

              @Override
              public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);
                viewHolder.likeItemView.setVisibility(View.VISIBLE);
                viewHolder.payMask.setVisibility(View.GONE);

                Flip3DAnimation anim2 =
                    new Flip3DAnimation(context, 90, 0, centerX, centerY, depthZ, true);
                anim2.setDuration(300);

                anim2.setInterpolator(new LinearInterpolator());
                anim2.setAnimationListener(
                    new EmptyAnimationListener() {
                      @Override
                      public void onAnimationEnd(Animation animation) {
                        super.onAnimationEnd(animation);
                        // Restores the card background once fully turned, then tries the guidance
                        // shake on this card's current list index.
                        viewHolder.itemRoot.setBackgroundResource(
                            R.drawable.background_white_round_corner_4dp);
                        playShakeAnimation(holder.getAdapterPosition() - 1);
                      }
                    });
                viewHolder.itemRoot.startAnimation(anim2);
              }
            });
        viewHolder.itemRoot.startAnimation(anim1);
      } else {
        // A value of 1 shows the card content; any other value shows the mask with the pay image,
        // cropped and rounded to match the 4dp card corners.
        if (model.mIsCanBeViewed == 1) {
          viewHolder.itemRoot.setBackgroundResource(R.drawable.background_white_round_corner_4dp);
          viewHolder.likeItemView.setVisibility(View.VISIBLE);
          viewHolder.payMask.setVisibility(View.GONE);
        } else {
          viewHolder.itemRoot.setBackgroundDrawable(null);
          viewHolder.likeItemView.setVisibility(View.GONE);
          viewHolder.payMask.setVisibility(View.VISIBLE);
          Glide.with(context)
              .load(R.drawable.sc_icon_pay_card)
              .apply(
                  RequestOptions.bitmapTransform(
                      new MultiTransformation<>(
                          new CenterCrop(), new RoundedCorners(cornerRadius))))
              .into(viewHolder.maskImage);
        }
      }
      }
    }
    // Tagged on every bound row, including header and empty row, so a reused view never keeps a
    // stale value.
    holder.itemView.setTag(themeMatched);
  }

  @Override
  public void onItemMove(int fromPosition, int toPosition) {}

  @Override
  public void onItemDismiss(int position) {}

  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);
    this.recyclerView = recyclerView;
    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
    if (layoutManager instanceof GridLayoutManager) {
      final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
      gridLayoutManager.setSpanSizeLookup(
          new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

              // Header and empty row take the full width; cards take one span each.
              return (getItemViewType(position) == 0 || getItemViewType(position) == 2)
                  ? gridLayoutManager.getSpanCount()
                  : 1;
            }
          });
    }
  }

  public void setSwipeListener(SwipeListener swipeListener) {
    this.swipeListener = swipeListener;
  }

  /**
   * Rebinds only position 0, the header.
   */
  public void setHeaderUser(UserMatchModel user) {
    this.headerUser = user;
    notifyItemChanged(0);
  }

  public class EmptyViewHolder extends RecyclerView.ViewHolder {
    TextView emptyButton;

    EmptyViewHolder(View itemView) {
      super(itemView);
      emptyButton = itemView.findViewById(R.id.tv_empty_btn);
    }
  }

  /**
   * Returns null for out-of-range indexes or an empty list instead of throwing.
   */
  public UserMatchModel getUser(int position) {
    if (!CollectionUtils.isEmpty(users) && position >= 0 && position < users.size()) {
      return users.get(position);
    }
    return null;
  }

  public void removeUser(UserMatchModel user) {
    // The index is taken before removal because notifyItemRemoved needs the old position; e.g.
    // removing index 2 removes adapter row 3.
    int index = users.indexOf(user);

    users.remove(user);
    // Removing the last user keeps the count at 2, so row 1 changes from a card into the empty row
    // instead of being removed.
    if (users.isEmpty()) {
      notifyItemChanged(1);
    } else {
      notifyItemRemoved(index + 1);
    }
  }

  /**
   * Returns the adapter's own list; edits made through it send no change notifications.
   */
  public List<UserMatchModel> getUsers() {
    return users;
  }

  /**
   * Only the rebind of that user's row (index + 1) consumes the flag, so it should be called with
   * a user already in the list.
   */
  public void setUserFlip(UserMatchModel user, boolean turn) {
    flipPending = turn;
    notifyItemChanged(users.indexOf(user) + 1);
  }

  public void addUser(int index, UserMatchModel user) {
    // Adding to an empty list turns row 1 from the empty row into a card, so that row is changed
    // rather than inserted; otherwise the new card appears at index + 1.
    boolean wasEmpty = users.isEmpty();
    users.add(index, user);
    if (wasEmpty) {
      notifyItemChanged(1);
    } else {
      notifyItemInserted(index + 1);
    }
  }

  /**
   * A null or empty input changes nothing and sends no notification.
   */
  public void addUsers(List<UserMatchModel> users) {
    if (CollectionUtils.isEmpty(users)) {
      return;
    }
    this.users.addAll(users);
    notifyDataSetChanged();
  }

  /**
   * Replaces the whole list in place; an empty or null input clears it and shows the empty row.
   */
  public void setUsers(List<UserMatchModel> users) {
    if (CollectionUtils.isEmpty(users)) {
      this.users.clear();
      notifyDataSetChanged();
    } else {
      this.users.clear();
      this.users.addAll(users);
      notifyDataSetChanged();
    }
  }

  /**
   * One-time guidance shake, guarded by a preference that is marked before animating, so it runs
   * at most once even if it is cut short. It is skipped, leaving the preference unmarked, when no
   * holder is stored for the index (for example -2 when the adapter position was -1) or the stored
   * holder now shows another row.
   */
  private void playShakeAnimation(int index) {
    // The holder must still be bound to index + 1, otherwise the animation would run on a card
    // showing another user.
    final ItemViewHolder viewHolder = (ItemViewHolder) attachedHolders.get(index);
    if (viewHolder == null || viewHolder.getAdapterPosition() != index + 1) {
      return;
    }
    // The preference is set before the animation starts, not when it ends.
    if (!ChallengePrefs.isGuidanceLikeListShown(context)) {
      ChallengePrefs.markGuidanceLikeListShown(context);
      final int shakeOffset = DisplayUtils.dpToPx(context, 26f);
      final int fixedOffset = DisplayUtils.dpToPx(context, 2f);

      // Eight keyframes over 3000ms give seven steps of about 429ms: tilt and slide right, hold,
      // return, hold, tilt and slide left, hold, return.
      PropertyValuesHolder pvh =
          PropertyValuesHolder.ofFloat(
              "rotation", 0, 6, 6, 0, 0, -6, -6, 0);
      PropertyValuesHolder pvh2 =
          PropertyValuesHolder.ofFloat(
              "translationX",
              0,
              shakeOffset,
              shakeOffset,
              0,
              0,
              -shakeOffset,
              -shakeOffset,
              0);
      PropertyValuesHolder pvh3 =
          PropertyValuesHolder.ofFloat(
              "translationY",
              0,
              fixedOffset,
              fixedOffset,
              0,
              0,
              -fixedOffset,
              -fixedOffset,
              0);
      ObjectAnimator shakeAnim =
          ObjectAnimator.ofPropertyValuesHolder(viewHolder.itemRoot, pvh, pvh2, pvh3);

      // The like icon fades in and out during the rightward half (about 0 to 1286ms); the dislike
      // icon stays hidden until about 2143ms, then fades in and back out by 3000ms, matching the
      // leftward half.
      PropertyValuesHolder pvhLike =
          PropertyValuesHolder.ofFloat(
              "alpha", 0, 1, 1, 0, 0, 0, 0, 0);
      ObjectAnimator likeAlphaAnim = ObjectAnimator.ofPropertyValuesHolder(viewHolder.likeIcon, pvhLike);
      PropertyValuesHolder pvhDislike =
          PropertyValuesHolder.ofFloat(
              "alpha", 0, 0, 0, 0, 0, 1, 1, 0);
      ObjectAnimator unlikeAlphaAnim =
          ObjectAnimator.ofPropertyValuesHolder(viewHolder.dislikeIcon, pvhDislike);

      // The set-level duration overrides the durations of all three animators so they stay in
      // step.
      AnimatorSet animatorSet = new AnimatorSet();
      animatorSet.addListener(
          new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
              super.onAnimationEnd(animation);
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Raises the card above its neighbours only while it shakes, then drops it back to
                // 0.
                viewHolder.itemRoot.setTranslationZ(0);
              }
              // Both icons end hidden so the card returns to its normal look.
              viewHolder.likeIcon.setVisibility(View.GONE);
              viewHolder.dislikeIcon.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationStart(Animator animation) {
              super.onAnimationStart(animation);
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                viewHolder.itemRoot.setTranslationZ(1);
              }
              viewHolder.likeIcon.setVisibility(View.VISIBLE);
              viewHolder.dislikeIcon.setVisibility(View.VISIBLE);
            }
          });
      animatorSet.playTogether(shakeAnim, likeAlphaAnim, unlikeAlphaAnim);
      animatorSet.setDuration(3000);
      animatorSet.start();
    }
  }

  /**
   * Has no effect unless the attached layout manager is a ScrollableLayoutManager.
   */
  private void setScrollEnabled(boolean enabled) {
    if (recyclerView != null && recyclerView.getLayoutManager() != null) {
      RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
      if (layoutManager instanceof ScrollableLayoutManager) {
        ((ScrollableLayoutManager)layoutManager).setScrollEnabled(enabled);
      }
    }
  }

  public void setOnItemClickListener(LikeItemView.OnItemClickListener listener) {
    this.itemListener = listener;
  }

  public class HeaderViewHolder extends RecyclerView.ViewHolder {
    View rewindLayout;
    TextView tipsView;
    TextView userView;
    TextView rewindView;

    HeaderViewHolder(View itemView) {
      super(itemView);
      rewindLayout = itemView.findViewById(R.id.ll_like_header_rewind);
      tipsView = itemView.findViewById(R.id.tv_like_header_view_tips);
      userView = itemView.findViewById(R.id.tv_like_header_user);
      rewindView = itemView.findViewById(R.id.tv_like_header_rewind);
    }
  }

  /**
   * Card holder; the swipe callbacks below run on it after the touch listener in onBindViewHolder
   * hands it to the swipe listener.
   */
  public class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {
    View itemRoot;
    LikeItemView likeItemView;
    ImageView likeIcon;
    ImageView dislikeIcon;
    View payMask;
    ImageView maskImage;
    TextView exchangeView;

    ItemViewHolder(View itemView) {
      super(itemView);
      itemRoot = itemView;
      likeItemView = itemView.findViewById(R.id.like_item_view);
      likeIcon = itemView.findViewById(R.id.iv_like_user_like);
      dislikeIcon = itemView.findViewById(R.id.iv_like_user_dislike);
      payMask = itemView.findViewById(R.id.ll_like_user_pay_mask);
      maskImage = itemView.findViewById(R.id.iv_item_like_mask);
      // Being clickable, the mask takes taps while shown, so they don't fall through to the
      // content beneath.
      payMask.setClickable(true);
      exchangeView = itemView.findViewById(R.id.tv_like_user_exchange);
    }

    @Override
    public void onItemSelected() {
    }

    @Override
    public void onItemClear() {
      likeIcon.setVisibility(View.GONE);
      dislikeIcon.setVisibility(View.GONE);
      setScrollEnabled(true);
    }

    @Override
    public void onItemSwiping(float dx, float dy, int state, boolean isCurrentlyActive) {
      // Icon opacity reaches 1 at a third of the card width; e.g. on a 477px card dx = 80 gives
      // about 0.50 and dx = 159 or more gives 1.0.
      float arphaRate = Math.min(1.0f, Math.abs(dx) / itemRoot.getWidth() * 3.0f);
      // Right drags show only the like icon, left drags only the dislike icon, and zero hides
      // both.
      if (dx > 0) {
        likeIcon.setVisibility(View.VISIBLE);
        dislikeIcon.setVisibility(View.GONE);
        likeIcon.setAlpha(arphaRate);
      } else if (dx == 0) {
        likeIcon.setVisibility(View.GONE);
        dislikeIcon.setVisibility(View.GONE);
      } else {
        dislikeIcon.setAlpha(arphaRate);

        dislikeIcon.setVisibility(View.VISIBLE);
        likeIcon.setVisibility(View.GONE);
      }
    }
  }
}
