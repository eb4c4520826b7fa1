/*
 * Pages the current user's coupons from the server into a list that opens with a title row.
 * Position 0 is the title, and position p ≥ 1 shows tickets[p - 1], so the item count is
 * tickets.size + 1. Loading starts when the adapter is created and continues each time the last
 * ticket is bound. isLoading and isLastPage gate requests, and page moves forward only when a page
 * brought coupons. If the server has nothing at all, a placeholder ticket is added and drawn as a
 * second title row with the no-ticket message.
 */
package com.cydelor.challenge.party

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.challenge.R
import com.cydelor.challenge.base.ResponseCallback
import com.cydelor.challenge.data.UserManager
import com.cydelor.challenge.server.ServerApiFactory
import com.cydelor.challenge.server.response.BaseResponseModel
import com.cydelor.common.utils.CollectionUtils
import com.cydelor.common.utils.DisplayUtils
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

class TicketAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Loaded tickets in server order, or the single placeholder when none exist.
     */
    private val tickets = CopyOnWriteArrayList<TicketModelResult.TicketModel>()
    /**
     * True while a request is in flight; every callback path clears it.
     */
    private var isLoading = false
    /**
     * Set once the server total is no larger than the loaded count, which stops all further
     * requests.
     */
    private var isLastPage = false
    /**
     * Next page number to request, starting at 1.
     */
    private var page = 1

    init {
        // Requests the first page right away; this does nothing when no user is signed in.
        loadTickets()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // getItemViewType gives 1 for ticket cards and 0 for title rows.
        if (viewType == 1) {
            return TicketViewHolder(LayoutInflater.from(context).inflate(R.layout.item_ticket_card_layout, parent, false))
        }
        return TitleViewHolder(LayoutInflater.from(context).inflate(R.layout.item_ticket_card_title_layout, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TicketViewHolder) {
            holder.contentView.text = tickets[position - 1].content
            // Binding the last ticket asks for the next page. For example, with 30 tickets,
            // position 30 shows tickets[29] and triggers page 2.
            if (position == tickets.size) {
                loadTickets()
            }
            // once everything is loaded, items past the last multiple of three get extra bottom space
            if (isLastPage && position > (tickets.size - 1) / 3 * 3) {
                val layoutParams = holder.contentView.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.bottomMargin = DisplayUtils.dp2px(context, 80f)
                holder.contentView.layoutParams = layoutParams
            } else {
                // Holders are recycled, so a margin added earlier must be reset here.
                val layoutParams = holder.contentView.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.bottomMargin = 0
                holder.contentView.layoutParams = layoutParams
            }
        } else if (holder is TitleViewHolder) {
            // The placeholder ticket takes the smaller, icon-less "no ticket" form.
            if (position > 0 && tickets[position - 1].content == "empty") {
                holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
                holder.startIcon.visibility = View.GONE
                holder.endIcon.visibility = View.GONE
                holder.titleView.setText(R.string.sc_party_no_ticket_to_get_more)
                val layoutParams = holder.titleView.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.topMargin = DisplayUtils.dp2px(context, 24f)
                holder.titleView.layoutParams = layoutParams
            } else {
                // Each field is set in both branches because recycled title holders may carry the
                // other form.
                holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                holder.startIcon.visibility = View.VISIBLE
                holder.endIcon.visibility = View.VISIBLE
                holder.titleView.setText(R.string.sc_party_my_ticket)
                val layoutParams = holder.titleView.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.topMargin = DisplayUtils.dp2px(context, 8f)
                holder.titleView.layoutParams = layoutParams
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Title rows are position 0 and the placeholder entry.
        return if (position == 0 || tickets[position - 1].content == "empty") 0 else 1
    }

    override fun getItemCount(): Int {
        return tickets.size + 1
    }

    class TicketViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val contentView: TextView = itemView.findViewById(R.id.tv_ticket)
    }

    class TitleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = itemView.findViewById(R.id.tv_ticket)
        val startIcon: ImageView = itemView.findViewById(R.id.iv_my_ticket_start)
        val endIcon: ImageView = itemView.findViewById(R.id.iv_my_ticket_end)
    }

    private fun loadTickets() {
        if (isLoading || isLastPage) {
            return
        }
        if (UserManager.getInstance().currentUser == null) {
            return
        }
        isLoading = true
        // A fixed promotion id, used both in the URL path and as a request argument.
        val promotionId = 2019
        val uid = UserManager.getInstance().currentUser.uid
        // Locale.US keeps the formatting fixed. For example, uid 42 gives
        // "/activity/42/2019/coupon".
        val path = String.format(Locale.US, "/activity/%s/%s/coupon", uid, promotionId)
        val url = UserManager.buildApiUrl(path)
        // Asks for the current page with a page size of 30.
        ServerApiFactory.getApi().getActivityCoupons(uid, promotionId, page, 30, uid, url)
                .enqueue(object : ResponseCallback<BaseResponseModel<TicketModelResult>>() {
                    override fun onSuccess(response: BaseResponseModel<TicketModelResult>) {
                        // A page with no coupons leaves page unchanged, so the next request asks
                        // for the same number.
                        if (!CollectionUtils.isEmpty(response.data.coupon)) {
                            tickets.addAll(response.data.coupon)
                            page++
                        }
                        // The placeholder is added only when nothing has been loaded so far.
                        if (tickets.size == 0) {
                            // placeholder entry, shown as the "no ticket" title
                            val ticket = TicketModelResult.TicketModel()
                            ticket.content = "empty"
                            tickets.add(ticket)
                        } else {
                            val count = response.data.total
                            // For example, with total 45 the first page of 30 keeps loading on,
                            // and the second page brings 45 and ends it.
                            if (count <= tickets.size) {
                                isLastPage = true
                            }
                        }
                        // The whole list is refreshed because pages are appended and the title
                        // rows may change.
                        notifyDataSetChanged();
                        isLoading = false
                    }

                    override fun onOtherCode(response: BaseResponseModel<TicketModelResult>) {
                        // Only the loading flag is cleared, so the next bind of the last ticket
                        // can try again.
                        isLoading = false
                    }

                    override fun onFail(errorCode: Int, error: String) {
                        isLoading = false
                    }
                })
    }

    companion object {
    }
}
