/*
 * Shows a full-width popup of fixed quick-reply phrases below an anchor view and reports the
 * phrase the user taps. Construction builds the content view, list and adapter once; showAtAnchor
 * drops the popup under the anchor with enter animations, and hideWithAnimation plays exit
 * animations before dismissing. The adapter's click handler shares the listener and a one-shot
 * click lock with the window, so the first accepted pick notifies the listener and then starts the
 * close.
 */
package com.cydelor.challenge.widget

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cydelor.challenge.R
import com.cydelor.common.utils.ClickUtils
import com.cydelor.common.utils.DisplayUtils

class HotKeyPopupWindow(private val context: Context, private val height: Int) : PopupWindow() {
    private var items: List<String>? = null
    private lateinit var adapter: HotKeyAdapter
    private var onSelectListener: OnSelectListener? = null
    private lateinit var hotKeyList: LinearLayout
    private lateinit var chatHotKeyLayout: RelativeLayout
    // Set once an item has been picked so further clicks are ignored
    private var disallowClick = false
    private fun initView(context: Context) {
        items = listOf(
                context.getString(R.string.snap_chat_chat_page_fast_reply_where_are),
                context.getString(R.string.snap_chat_chat_page_fast_reply_make_friend),
                context.getString(R.string.snap_chat_chat_page_fast_reply_how_old_are_you),
                context.getString(R.string.snap_chat_chat_page_fast_reply_hate_somebody),
                context.getString(R.string.snap_chat_chat_page_fast_reply_make_friends_stranger),
                context.getString(R.string.snap_chat_chat_page_fast_reply_opposite),
                context.getString(R.string.snap_chat_chat_page_fast_reply_what_are_you),
                context.getString(R.string.snap_chat_chat_page_fast_reply_exchange),
                context.getString(R.string.snap_chat_chat_page_fast_reply_like_somebody),
                context.getString(R.string.snap_chat_chat_page_fast_reply_happy))
        isTouchable = true
        isFocusable = true
        isOutsideTouchable = false
        animationStyle = R.style.ChatAnimTopBarMenu
        // A fully transparent background keeps only the inflated layout visible.
        setBackgroundDrawable(ColorDrawable(0x00000000))
        width = ViewGroup.LayoutParams.MATCH_PARENT
        // Width fills the parent, and height is the value passed to the constructor.
        setHeight(height)
        val contentView = View.inflate(context, R.layout.layout_popup_chat_hot_key, null)
        chatHotKeyLayout = contentView.findViewById(R.id.rl_chat_hot_key)
        hotKeyList = contentView.findViewById(R.id.ll_hot_key)
        // Clicking the rl_chat_hot_key layout closes the popup through the animated path instead
        // of an immediate dismiss.
        chatHotKeyLayout.setOnClickListener { v: View? -> hideWithAnimation() }
        val rv: RecyclerView = contentView.findViewById(R.id.rv_hot_key)
        adapter = HotKeyAdapter(context, items)
        rv.setAdapter(adapter)
        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        rv.setLayoutManager(layoutManager)
        setContentView(contentView)
    }

    /**
     * Fades out chatHotKeyLayout and plays the list exit animation; dismiss waits for the end of
     * the list animation, so the window is removed only after that exit has played.
     */
    fun hideWithAnimation() {
        val animation = AnimationUtils.loadAnimation(context, R.anim.anim_pop_chat_hot_key_alpha_out)
        chatHotKeyLayout.startAnimation(animation)
        val listenerAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_hot_key_list_exit)
        hotKeyList.startAnimation(listenerAnimation)
        listenerAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                DisplayUtils.runOnUiThread(Runnable { dismiss() })
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
    }
    fun setOnSelectListener(onSelectListener: OnSelectListener): HotKeyPopupWindow {
        this.onSelectListener = onSelectListener
        return this
    }

    /**
     * Construction has already set the content view, so this only places the popup below parent
     * and then starts the enter animations.
     */
    fun showAtAnchor(parent: View) {
        showAsDropDown(parent)
        val animation = AnimationUtils.loadAnimation(context, R.anim.anim_pop_chat_hot_key_alpha_in)
        hotKeyList.startAnimation(animation)
        chatHotKeyLayout.startAnimation(animation)
        val animationSlid = AnimationUtils.loadAnimation(context, R.anim.anim_hot_key_list_enter)
        hotKeyList.startAnimation(animationSlid)
    }

    interface OnSelectListener {
        fun onSelect(position: Int, text: String?)
    }

    inner class HotKeyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView: TextView
        val bottomLine: View
        init {
            textView = itemView.findViewById(R.id.tv_item)
            bottomLine = itemView.findViewById(R.id.view_bottom_line)
        }
    }

    inner class HotKeyAdapter(private val context: Context, private val hotKeys: List<String>?) : RecyclerView.Adapter<HotKeyViewHolder>() {
        private val inflater: LayoutInflater
        init {
            inflater = LayoutInflater.from(context)
        }
        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): HotKeyViewHolder {
            val view = inflater.inflate(R.layout.item_popup_chat_hot_key, viewGroup, false)
            val holder = HotKeyViewHolder(view)
            // The listener is attached once per created holder and reads adapterPosition at click
            // time, so a reused row reports its current position.
            holder.itemView.setOnClickListener { v: View? ->
                if (!ClickUtils.isFastClick() && !disallowClick) {
                    disallowClick = true
                    if (onSelectListener != null) {
                        onSelectListener!!.onSelect(holder.adapterPosition, holder.textView.text.toString())
                        hideWithAnimation()
                    }
                }
            }
            return holder
        }

        override fun onBindViewHolder(popupViewHolder: HotKeyViewHolder, position: Int) {
            // getItemCount returns 0 for a null list, so rows are only bound when hotKeys is
            // non-null.
            popupViewHolder.textView.text = hotKeys!![position]
            // The last row hides its divider, so with ten phrases position 9 gets GONE; the else
            // branch restores the divider because holders are reused.
            if (position == hotKeys.size - 1) {
                popupViewHolder.bottomLine.visibility = View.GONE
            } else {
                popupViewHolder.bottomLine.visibility = View.VISIBLE
            }
        }

        override fun getItemCount(): Int {
            return hotKeys?.size ?: 0
        }
    }

    /**
     * Runs after the property initializers above, so initView fills the lateinit views before any
     * other method can touch them.
     */
    init {
        initView(context)
    }
}
