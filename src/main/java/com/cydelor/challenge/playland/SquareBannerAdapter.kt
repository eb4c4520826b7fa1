/*
 * Supplies the pages of an endlessly cycling banner, where each Int in modelList picks a page
 * kind: 0 shows the sweet lottery group with its looping Lottie animation, and 1 shows the post
 * office group. getItemCount reports Int.MAX_VALUE for a non-empty list, so positions wrap through
 * modelList by modulo. Each page passes its type to the base adapter's listener when clicked.
 */
package com.cydelor.challenge.playland

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.cydelor.challenge.R
import com.cydelor.challenge.widget.BaseBannerAdapter
import com.cydelor.common.utils.CollectionUtils

class SquareBannerAdapter(private val context: Context, private val modelList: List<Int>) :
    BaseBannerAdapter<SquareBannerAdapter.BannerViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.sc_item_square_banner, parent, false)
        return BannerViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: BannerViewHolder, position: Int) {
        // Maps the huge position onto the list: with two models, position 7 gives index 1.
        val index = position % modelList.size
        if (index >= 0 && index < modelList.size) {
            val type = modelList[index]
            holder.itemView.setOnClickListener { listener?.onItemClick(type) }
            // A recycled holder may last have shown the other kind, so each branch sets both
            // groups and starts or cancels the animation; any other type leaves the holder as it
            // was last bound.
            if (type == 0) {
                holder.sweetLotteryGroup.visibility = View.VISIBLE
                holder.lottieView.playAnimation()
                holder.postOfficeGroup.visibility = View.GONE
            } else if (type == 1) {
                holder.sweetLotteryGroup.visibility = View.GONE
                holder.lottieView.cancelAnimation()
                holder.postOfficeGroup.visibility = View.VISIBLE
            }
        }
    }

    override fun getItemCount(): Int {
        // practically endless, so the banner keeps cycling through the models
        return if (CollectionUtils.isEmpty(modelList)) 0 else Int.MAX_VALUE
    }

    class BannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val lottieView: LottieAnimationView = itemView.findViewById(R.id.iv_discover_banner_sweet_lottery)
        val sweetLotteryGroup: Group = itemView.findViewById(R.id.group_sweet_lottery)
        val postOfficeGroup: Group = itemView.findViewById(R.id.group_post_office)

        init {
            // Looping is set once per holder, so binding only has to start or cancel playback.
            lottieView.loop(true)
        }
    }
}
