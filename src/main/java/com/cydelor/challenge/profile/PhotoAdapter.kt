/*
 * Shows a list of photo URLs as equal square items, with at most one item marked as selected.
 * RecyclerView calls onCreateViewHolder, which sizes each inflated item through
 * createAvatarHolder. It then calls onBindViewHolder, which passes the item to bindItem to set the
 * selection mark, the click handler and the Glide image load. Callers set selectedPosition and
 * itemClickListener, and only items bound after a change show the new selection.
 */
package com.cydelor.challenge.profile

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.cydelor.challenge.R
import com.cydelor.challenge.util.AppUtils
import com.cydelor.challenge.widget.recyclerview.ItemClickListener
import com.cydelor.common.utils.DisplayUtils

class PhotoAdapter(private val context: Context, private val dataList: ArrayList<String>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater = LayoutInflater.from(context)
    /**
     * Usable width is the screen width less 72 dp, split into four integer parts; if
     * getScreenWidth gives 1080 and dp2px gives 216, each item is (1080 - 216) / 4 = 216 pixels.
     */
    private val itemSize = ((DisplayUtils.getScreenWidth(context) - DisplayUtils.dp2px(context, 72f)) / 4)

    /**
     * -1 matches no adapter position, so nothing is marked until a caller sets it.
     */
    var selectedPosition = -1

    // Click Listener
    var itemClickListener: ItemClickListener? = null
        private set

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createAvatarHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItem(holder as AvatarViewHolder, position)
    }

    override fun getItemCount(): Int {
        return if (dataList.isEmpty()) 0 else dataList.size
    }

    fun setOnItemClickListener(listener: ItemClickListener?) {
        itemClickListener = listener
    }

    /**
     * Inflates an item and sizes it to a square of a quarter of the usable width.
     */
    fun createAvatarHolder(parent: ViewGroup, viewType: Int): AvatarViewHolder {
        val itemView = inflater.inflate(R.layout.sc_item_avatar_edit, parent, false)
        val holder = AvatarViewHolder(itemView)

        // Inflating with the parent gives the item layout params, and both sides get itemSize, so
        // every item is square.
        val layoutParams = holder.itemView.layoutParams
        layoutParams.width = itemSize
        layoutParams.height = itemSize
        holder.itemView.layoutParams = layoutParams

        return holder
    }

    /**
     * Binds the photo, the selection state and the click listener of an item.
     */
    fun bindItem(holder: AvatarViewHolder, position: Int) {
        val photoUrl = dataList[position]
        val isSelect = selectedPosition == position
        holder.itemView.isSelected = isSelect
        if (isSelect) {
            holder.choiceView.visibility = View.VISIBLE
        } else {
            holder.choiceView.visibility = View.GONE
        }
        // The position is read from adapterPosition at click time, not the bound position, so it
        // follows later moves of the item.
        holder.itemView.setOnClickListener {
            if (null != itemClickListener) {
                itemClickListener?.onItemClick(it, holder.adapterPosition)
            }
        }
        // With a destroyed Activity as context only the image load is skipped; the selection and
        // click handler above are already applied.
        if (context is Activity && AppUtils.isActivityDestroyed(context as Activity)) {
            return
        }
        Glide.with(context)
            .load(photoUrl)
            .apply(
                RequestOptions()
                    .placeholder(R.drawable.sc_image_default_place_hold_432)
                    .error(R.drawable.sc_image_default_place_hold_432)
            )
            .into(holder.avatarView)
    }

    class AvatarViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarView: ImageView = itemView.findViewById(R.id.iv_avatar)
        val choiceView: ImageView = itemView.findViewById(R.id.iv_avatar_choice)
    }
}
