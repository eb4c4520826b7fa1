/*
 * Runs a horizontal banner on BannerBaseLinearLayout and keeps currentIndex and its indicator in
 * step with the RecyclerView's scrolling. onScrolled picks the index from how much of the first
 * visible item is still on screen, and onScrollStateChanged snaps it when only one item is
 * visible. setIndex moves by an offset and scrolls straight there. Items are Int values passed to
 * SquareBannerAdapter, and getDefaultIndices supplies the two values 0 and 1.
 */
package com.cydelor.challenge.playland

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.challenge.widget.BannerAdapter
import com.cydelor.challenge.widget.BannerBaseLinearLayout

class SquareBanner : BannerBaseLinearLayout {

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun createLayoutManager(context: Context, position: Int): RecyclerView.LayoutManager {
        return newLinearLayoutManager(context, position)
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // With fewer than two items there is nothing to switch between, so the index and indicator
        // are left as they are.
        if (itemCount < 2) {
            return
        }

        val currentVisiablePosition = (layoutManager!! as LinearLayoutManager).findFirstVisibleItemPosition()
        val currentView: View? = (layoutManager!! as LinearLayoutManager).findViewByPosition(currentVisiablePosition)
        if (this.width.toFloat() != 0f && currentView != null) {
            val current: Int
            // p is how far the first visible item's right edge reaches across the banner. For a
            // 1000px banner, a right edge at 900 gives 0.9, so that item becomes current, and a
            // right edge at 150 gives 0.15, so the next item does. Between 0.2 and 0.8 the index
            // is kept.
            val p: Double = (currentView.right / this.width.toFloat()).toDouble()
            if (p > 0.8) {
                // updateIndicator runs only when the index actually changes, so small scrolls
                // within one item do not redraw it.
                if (currentIndex != currentVisiablePosition) {
                    currentIndex = currentVisiablePosition
                    updateIndicator()
                }
            } else if (p < 0.2) {
                current = currentVisiablePosition + 1
                if (currentIndex != current) {
                    currentIndex = current
                    updateIndicator()
                }
            }
        }
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, state: Int) {
        val firstCompletePosition = (layoutManager!! as LinearLayoutManager).findFirstVisibleItemPosition()
        val lastCompletePosition = (layoutManager!! as LinearLayoutManager).findLastVisibleItemPosition()
        // The index is forced only when the first and last visible positions match, meaning a
        // single item fills the view.
        if (currentIndex != firstCompletePosition && firstCompletePosition == lastCompletePosition) {
            currentIndex = firstCompletePosition
            updateIndicator()
        }
    }

    fun setIndex(index: Int) {
        // index is added to currentIndex rather than assigned, so setIndex(1) from item 0 moves to
        // item 1 and setIndex(-1) moves back.
        currentIndex += index
        recyclerView.scrollToPosition(currentIndex)
        updateIndicator()
    }

    override fun createAdapter(context: Context, list: MutableList<*>): BannerAdapter<*, *> {
        return SquareBannerAdapter(context, list as List<Int>)
    }

    protected fun newLinearLayoutManager(context: Context, position: Int): LinearLayoutManager {
        return LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    }

    companion object {
        fun getDefaultIndices(): List<Int> {
            return ArrayList<Int>().apply {
                add(0)
                add(1)
            }
        }
    }

}
