/*
 * Records taps on the view under the finger: on ACTION_DOWN it searches the decor view tree for
 * the view under the touch point, and on ACTION_UP it searches again and reports a click only if
 * both searches reached the same view. The search visits children from last to first and builds a
 * dotted path string. It stops early at views whose tag starts with the ignore or auto prefix, and
 * at list views. Bounds are compared in screen coordinates. onAttachedToWindow must run before the
 * first touch, because it sets the decor view, page name and tag prefixes.
 */
package com.cydelor.common.eventcollector.auto;

import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.cydelor.common.eventcollector.CommonActivity;

public class AutoEventCollectorActivity extends CommonActivity {

  private View decorView;
  private String pageName;
  /**
   * Result of the ACTION_DOWN search; compared with the ACTION_UP result by view identity and
   * cleared on every UP.
   */
  private TouchTarget target;
  private String autoTag;
  private String ignoreTag;
  private String autoPrefix;

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    decorView = getWindow().getDecorView();
    pageName = getClass().getSimpleName();
    // ignoreTag is tested before autoTag in searchTarget; since "auto_ignore" also starts with
    // "auto", testing them in the other order would make ignored views count as tagged.
    autoTag = "auto";
    ignoreTag = "auto_ignore";
    autoPrefix = "auto_";
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    if (AutoEventCollectorUtils.isEnabled()) {
      handleTouch(ev);
    }
    // Tracking never consumes the event; it always reaches the normal dispatch.
    return super.dispatchTouchEvent(ev);
  }

  private void handleTouch(MotionEvent ev) {
    if (ev.getAction() == MotionEvent.ACTION_UP) {
      // An UP whose DOWN found nothing, for example an ignored view or a list, reports nothing.
      if (target == null) {
        return;
      }
      TouchTarget touched = findTouchTarget(ev);
      // Identity of both views means the finger was released on the view it pressed; sliding off
      // it drops the click.
      if (touched != null && target.view == touched.view) {
        String value =
            TextUtils.isEmpty(touched.label)
                ? touched.path
                : touched.label;
        View view = touched.view;
        String noText = "noText";
        // The cast only succeeds when getText returns a plain String; otherwise the exception is
        // swallowed and the text part stays "noText".
        try {
          if (view instanceof TextView) {
            noText = (String) ((TextView) view).getText();
          }
        } catch (Exception e) {

        }
        // For example, a TextView showing "OK" with id 123 reports "OK_123".
        AutoEventCollectorUtils.reportClick(this, noText + "_" + touched.view.getId());
      }
      target = null;
    } else {
      if (ev.getAction() == MotionEvent.ACTION_DOWN) {
        target = findTouchTarget(ev);
      }
    }
  }

  /**
   * 获取最顶层触摸,如果没有则返回null
   */
  private TouchTarget findTouchTarget(MotionEvent ev) {
    // A fresh target per search, rooted at the decor view with the page name as the start of the
    // path and minDepth 3.
    TouchTarget target = new TouchTarget(decorView, pageName);
    return searchTarget(target, ev, 0);
  }

  /**
   * 查找最深层次的view
   */
  private TouchTarget searchTarget(TouchTarget target, MotionEvent ev, int index) {
    View view = target.view;
    TouchTarget touchTarget = null;
    if (!isTouchInside(view, ev)) {
      return touchTarget;
    }
    // hitCount counts the views on the hit chain down to this one; the second hit, the decor
    // view's child, raises minDepth to 4 unless it is a LinearLayout. Path segments are added only
    // once hitCount exceeds minDepth, so the top three or four levels are left out: with a
    // non-LinearLayout child the fifth view hit is the first one appended, e.g. ".Button[0]".
    target.hitCount++;
    if (target.hitCount == 2 && !"LinearLayout".equals(view.getClass().getSimpleName())) {
      target.minDepth++;
    }
    if (target.hitCount > target.minDepth) {
      target.path += "." + view.getClass().getSimpleName() + "[" + index + "]";
    }
    touchTarget = null;
    if (view.getTag() != null) {
      String tag = view.getTag().toString();
      if (tag.startsWith(ignoreTag)) {
        return null;
      } else if (tag.startsWith(autoTag)) {
        touchTarget = target;
        if (tag.startsWith(autoPrefix)) {
          // A tag "auto_login" gives the label "login"; replace removes every occurrence of the
          // prefix, not only the leading one.
          target.label = tag.replace(autoPrefix, "");
        }
        // A tagged view ends the search even if it has children.
        return touchTarget;
      }
    }
    if (view instanceof ViewGroup) {
      if (view instanceof AbsListView) {
        // Touches inside list views are never resolved here, so nothing is tracked for them.
        return null;
      }
      ViewGroup parent = ((ViewGroup) view);
      int childCount = parent.getChildCount();
      if (childCount == 0) {
        // An empty group is treated as a leaf hit.
        return target;
      }
      // Snapshot of the parent's state, restored after each failed child so that every sibling's
      // search starts from the same path and counts.
      String path = target.path;
      int hitCount = target.hitCount;
      int minDepth = target.minDepth;
      boolean childHit = false;
      // Last child first, since later children are drawn above earlier ones.
      for (int i = childCount - 1; i >= 0; i--) {
        target.view = parent.getChildAt(i);
        touchTarget = searchTarget(target, ev, i);
        if (touchTarget != null) {
          break;
        }
        // Set when a child contained the touch but its search returned null (ignored tag or list);
        // the parent is then not reported, so such areas do not fall back to a parent click.
        childHit |= target.hitCount != hitCount;
        target.path = path;
        target.hitCount = hitCount;
        target.minDepth = minDepth;
      }
      if (touchTarget == null && !childHit) {
        // The loop left view pointing at the last child tried, so the parent is restored before
        // returning it.
        target.view = parent;
        touchTarget = target;
      }
    } else {
      touchTarget = target;
    }
    return touchTarget;
  }

  private boolean isTouchInside(View view, MotionEvent ev) {
    if (view == null || view.getVisibility() != View.VISIBLE) {
      return false;
    } else {
      int touchX = (int) ev.getRawX();
      int touchY = (int) ev.getRawY();
      int[] location = new int[2];
      view.getLocationOnScreen(location);
      int left = location[0];
      int top = location[1];
      int right = left + view.getWidth();
      int bottom = top + view.getHeight();
      // Strict comparisons: with left 0 and width 100, only x from 1 to 99 counts as inside.
      return touchX > left && touchX < right && touchY > top && touchY < bottom;
    }
  }

  /**
   * Mutable search state passed down the recursion; one instance per search, so view, path and
   * counts change as children are tried.
   */
  private static class TouchTarget {

    View view;
    String path;
    int hitCount = 0;
    int minDepth = 3;
    String label;

    TouchTarget(View view, String path) {
      this.view = view;
      this.path = path;
    }
  }
}
