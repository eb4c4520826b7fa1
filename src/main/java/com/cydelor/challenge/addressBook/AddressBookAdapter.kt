/*
 * Turns a list of SimpleFriendBean into RecyclerView rows that show a name and an avatar, loaded
 * through GlideBitmapLoader at the 100x100 scale. Each avatar view is tagged with the bean it was
 * bound for, and the load callbacks check that tag by identity, so a recycled row never shows an
 * image meant for its earlier friend. A row click is passed to the registered IntPairListener as
 * the bound position paired with 1.
 */
package com.cydelor.challenge.addressBook

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.challenge.R
import com.cydelor.challenge.addressBook.IndexBar.bean.SimpleFriendBean
import com.cydelor.challenge.base.IntPairListener
import com.cydelor.challenge.widget.CircleImageView
import com.cydelor.common.utils.bitmap.BitmapServerUtil
import com.cydelor.common.utils.glide.GlideBitmapLoader

/**
 * Description: 好友列表适配器
 */
class AddressBookAdapter(private val mContext: Context, private var friends: List<SimpleFriendBean>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    /**
     * Stays null until setOnItemClickListener is called, and clicks before then do nothing.
     */
    private var listener: IntPairListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because createHolder is the only factory and always returns a
        // FriendViewHolder, whatever the viewType.
        bindHolder(holder as FriendViewHolder, position)
    }

    fun createHolder(parent: ViewGroup, viewType: Int): FriendViewHolder {
        val view = mInflater.inflate(R.layout.item_friend_in_address_book, parent, false)
        return FriendViewHolder(view)
    }

    fun bindHolder(holder: FriendViewHolder, position: Int) {
        val userInfo = friends!![position]
        holder.nameView.text = userInfo.userName
        // Example: a row is bound to friend A, then recycled for friend B before A's avatar
        // arrives. A's callback finds B in the tag and returns without drawing.
        holder.iconView.setTag(R.id.civ_user_icon, userInfo)
        GlideBitmapLoader.of(mContext)
            .setUrl(userInfo.headImage)
            .setScale(BitmapServerUtil.Scale.C_100_100)
            .setCallback(object : GlideBitmapLoader.LoadCallback {
                override fun onResourceReady(bitmap: Bitmap, url: String) {
                    // The check uses !== on purpose, because only the exact bean object bound to
                    // this row passes, not an equal copy.
                    if (holder.iconView.getTag(R.id.civ_user_icon) !== userInfo) return
                    holder.iconView.setImageBitmap(bitmap)
                }

                override fun onLoadFailed() {
                    if (holder.iconView.getTag(R.id.civ_user_icon) !== userInfo) return
                    holder.iconView.setImageResource(R.drawable.sc_image_default_place_hold_100)
                }
            })
            .load()
        holder.itemView.setOnClickListener {
            // The position is captured when the row is bound, so the activity checks it against
            // its own list before using it.
            listener?.onRangeChanged(position, 1)
        }
    }

    override fun getItemCount(): Int {
        // A null list yields zero rows, so bindHolder is never asked for a position.
        return if (friends == null) 0 else friends!!.size
    }

    fun setOnItemClickListener(listener: IntPairListener) {
        this.listener = listener
    }

    class FriendViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val nameView: TextView = itemView.findViewById(R.id.tv_user_name)
        val iconView: CircleImageView = itemView.findViewById(R.id.civ_user_icon)
    }
}
