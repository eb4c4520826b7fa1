/*
 * Renders a chat history in a RecyclerView as three kinds of row: time separators, say-hello match
 * cards and system messages with tappable link rows. getItemViewType picks the kind for each
 * ChatMessageModel, onCreateViewHolder inflates the matching layout, and onBindViewHolder hands
 * the holder to a bind method that reads the message at the same position. The bind methods share
 * avatarUrl for the user image and report taps through listener. Assigning messages rebinds every
 * row.
 */
package com.cydelor.challenge.chat.robot

import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.challenge.ChallengeSdk
import com.cydelor.challenge.R
import com.cydelor.challenge.push.im.server.ChatMessageModel
import com.cydelor.challenge.push.systemPush.BaseMessageModel
import com.cydelor.challenge.util.ChatTimeUtils
import com.cydelor.challenge.util.EmojiUtils
import com.cydelor.challenge.widget.RoundCornerImageView
import com.cydelor.common.utils.CollectionUtils
import com.cydelor.common.utils.JsonUtils
import com.cydelor.common.utils.LogUtils
import com.cydelor.common.utils.StringUtils
import com.cydelor.common.utils.bitmap.BitmapServerUtil
import com.cydelor.common.utils.glide.GlideBitmapLoader
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/** Adapter for chat messages */
class ChatMessageAdapter(
        private val context: Context,
        messages: List<ChatMessageModel>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Receives link taps and detail taps from bound rows; while null, those taps do nothing apart
     * from the analytics call on link taps.
     */
    var listener: OnItemActionListener? = null
    /**
     * Replacing the list calls notifyDataSetChanged, so every visible row is rebound with no
     * diffing.
     */
    var messages: List<ChatMessageModel> = messages
        set(messages) {
            field = messages
            notifyDataSetChanged()
        }

    /**
     * Read at bind time, so it should be set before rows bind. System rows skip the load when it
     * is empty, while say-hello rows always start a load.
     */
    var avatarUrl: String? = null

    /**
     * Any view type other than system or say hello gets the time layout, which covers TYPE_TIME
     * and every message getItemViewType did not match.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        LogUtils.d("onCreateViewHolder", viewType)
        return when (viewType) {
            TYPE_SYSTEM -> {
                val view = LayoutInflater.from(context).inflate(R.layout.item_system_message_in_chat_list, viewGroup, false)
                val systemMessageHolder = SystemMessageHolder(view)
                LogUtils.i("SystemMessageHolder init")
                systemMessageHolder
            }

            TYPE_SAY_HELLO -> {
                val sayHelloHolder = SayHelloHolder(LayoutInflater.from(context).inflate(R.layout.item_message_say_hello_in_chat_list, viewGroup, false))
                LogUtils.i("SayHelloHolder init")
                sayHelloHolder
            }
            else -> {
                LogUtils.d("TimeHolder init")
                val timeHolder = TimeHolder(LayoutInflater.from(context).inflate(R.layout.item_message_time_in_chat_list, viewGroup, false))
                LogUtils.i("TimeHolder init")
                timeHolder
            }
        }
    }

    override fun getItemCount(): Int {
        return if (CollectionUtils.isEmpty(messages)) 0 else messages.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        LogUtils.d("onBindViewHolder", getItemViewType(position))
        when (getItemViewType(position)) {
            TYPE_SAY_HELLO -> bindSayHello(holder as SayHelloHolder, position)
            TYPE_SYSTEM -> bindSystemMessage(holder as SystemMessageHolder, position)
            TYPE_TIME -> bindTime(holder as TimeHolder, position)
        }
    }

    /**
     * Checks run in order, so type wins over msgType: a message with type 7 and msgType 1001
     * becomes a time row. Unmatched messages and out-of-range positions fall to the default view
     * type 0, which equals TYPE_TIME.
     */
    override fun getItemViewType(position: Int): Int {
        if (messages != null && position < messages!!.size) {
            val chatMessage = messages!![position]
            if (7 == chatMessage.type) {
                return TYPE_TIME
            }
            //Say Hello
            if (0 == chatMessage.type) {
                return TYPE_SAY_HELLO
            }
            if (1001 == chatMessage.msgType) {
                return TYPE_SYSTEM
            }
            if (1002 == chatMessage.msgType) {
                return TYPE_SYSTEM
            }
        }
        return super.getItemViewType(position)
    }

    /**
     * Parses the message body into a BaseMessageModel, whose desc becomes the title and whose
     * toPage entries become link rows.
     */
    private fun bindSystemMessage(holder: SystemMessageHolder, position: Int) {
        val chatMessage = messages!![position]
        val systemPushMessageModel = JsonUtils.fromJson(chatMessage.body, BaseMessageModel::class.java)
        // With no avatar URL the image is left as it was, possibly showing a recycled row's
        // picture.
        if (!StringUtils.isEmpty(avatarUrl)) {
            GlideBitmapLoader.of(context)
                    .setUrl(avatarUrl)
                    .setScale(BitmapServerUtil.Scale.C_100_100)
                    .setCallback(object : GlideBitmapLoader.LoadCallback {
                        override fun onResourceReady(resource: Bitmap, imageUrl: String) {
                            holder.userImage.setImageBitmap(resource)
                        }

                        override fun onLoadFailed() {
                            // A failed load shows the default placeholder instead.
                            holder.userImage.setImageResource(R.drawable.sc_image_default_place_hold_100)
                        }
                    })
                    .load()
        }
        holder.title.text = systemPushMessageModel.desc
        holder.title.visibility = if (TextUtils.isEmpty(systemPushMessageModel.desc)) View.GONE else View.VISIBLE

        // Holders are recycled, so links from a previous bind must be cleared or they would pile
        // up under the new message.
        holder.pageLink.removeAllViews()
        systemPushMessageModel.toPage?.let {
            if (it.isNotEmpty()) {
                // counts only the links actually added, empty entries are skipped
                var index = 0
                for (pageMap in it) {
                    if (pageMap.isEmpty()) {
                        continue
                    }
                    // Only the first key in the map's iteration order is used: the key is the
                    // label and its value is the action. For example, {"Open": "page_a"} shows
                    // "Open" and a tap passes "page_a".
                    val first = pageMap.keys.first()
                    val item: String = pageMap.getValue(first)
                    val view = LayoutInflater.from(context).inflate(R.layout.item_jump_page_system_message, holder.pageLink, false)
                    val textView: TextView = view.findViewById(R.id.tv_detail)
                    val topLine = view.findViewById<View>(R.id.view_top_line)
                    // Hides the divider above the first shown link when there is no title. With an
                    // empty desc and entries [{}, {"A": "x"}], the empty map is skipped, index
                    // stays 0, and "A" has no top line.
                    if (index == 0 && TextUtils.isEmpty(systemPushMessageModel.desc)) {
                        topLine.visibility = View.GONE
                    } else {
                        topLine.visibility = View.VISIBLE
                    }
                    textView.text = first
                    textView.setOnClickListener {
                        // The tap is reported with the message id and the link value under
                        // user_action before the listener receives the same value.
                        val label: MutableMap<String, String> = HashMap()
                        label["user_action"] = item
                        ChallengeSdk.sendPushMessage("system_push_message_jump", chatMessage.msgId, label)
                        listener?.onJumpPage(item)
                    }
                    holder.pageLink.addView(view)
                    index++
                }
            }
        }

        // An avatar tap in a system row is reported as a detail click.
        holder.userImage.setOnClickListener { listener?.onDetailClick() }
    }

    private fun bindSayHello(holder: SayHelloHolder, position: Int) {
        val chatMessage = messages!![position]

        // Loads avatarUrl even when it is null or empty, and a failed load falls back to the
        // placeholder.
        GlideBitmapLoader.of(context)
                .setUrl(avatarUrl)
                .setScale(BitmapServerUtil.Scale.C_100_100)
                .setCallback(object : GlideBitmapLoader.LoadCallback {
                    override fun onResourceReady(resource: Bitmap, imageUrl: String) {
                        holder.userImage.setImageBitmap(resource)
                    }

                    override fun onLoadFailed() {
                        holder.userImage.setImageResource(R.drawable.sc_image_default_place_hold_100)
                    }
                })
                .load()

        // Expects a JSON body with an int "rate" and an array "similar".
        if (!StringUtils.isEmpty(chatMessage.body)) {
            try {
                val jsonObject = JSONObject(chatMessage.body)
                val rate = jsonObject.getInt("rate")
                val detail = jsonObject.getJSONArray("similar")
                // The suitability text is set in a task posted to the view's message queue rather
                // than immediately.
                holder.suitability.post(Runnable {
                    holder.progress.setBackgroundResource(R.drawable.sc_shape_like_app_dialog_submit_btn)
                    try {
                        // At least two entries are needed, and the first two are joined by a
                        // newline. With fewer, the old text stays but the view is still made
                        // visible.
                        if (detail.length() > 1) {
                            holder.suitability.text = detail.get(0).toString() + "\n" + detail.get(1).toString()
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    holder.suitability.visibility = View.VISIBLE
                })
                // The doubled percent sign is a literal, so a rate of 85 shows as "85%".
                val string = String.format(Locale.ENGLISH, "%s%%", rate)
                holder.matchingRate.text = string
            } catch (e: Exception) {
                e.printStackTrace()
                holder.suitability.visibility = View.GONE
            }
        } else {
            holder.suitability.visibility = View.GONE
        }
        // The click handler is attached only if a listener exists at bind time, and it reads
        // listener again when tapped.
        listener?.let {
            holder.suitabilityLayout.setOnClickListener { listener?.onDetailClick() }
        }
    }

    private fun bindTime(holder: TimeHolder, position: Int) {
        val chatMessage = messages!![position]
        // An empty body leaves the row untouched.
        if (StringUtils.isEmpty(chatMessage.body)) {
            return
        }
        val msgType = chatMessage.type
        // Only type-7 messages are filled in. Unmatched messages that were given a time row are
        // skipped here.
        if (7 == msgType) {
            // The body holds the timestamp, which is shown as a relative time, and the system
            // prompt is hidden.
            val createTime = EmojiUtils.parseTime(chatMessage.body)
            holder.time.text = ChatTimeUtils.formatRelativeTime(context, createTime)
            holder.time.visibility = View.VISIBLE
            holder.prompt.visibility = View.GONE
        }
    }

    class SystemMessageHolder(root: View) : RecyclerView.ViewHolder(root) {
        /**
         * Views are looked up once when the holder is created, so each rebind reuses these
         * references.
         */
        var userImage: ImageView = itemView.findViewById(R.id.iv_user_image)
        var systemImage: RoundCornerImageView = itemView.findViewById(R.id.iv_system_message)
        var title: TextView = itemView.findViewById(R.id.tv_system_message_title)
        private var rightInfo: LinearLayout = itemView.findViewById(R.id.ll_right_system_info)
        var pageLink: LinearLayout = itemView.findViewById(R.id.ll_page_link)
    }

    /** ViewHolder for say hello */
    class SayHelloHolder(root: View) : RecyclerView.ViewHolder(root) {
        var userImage: ImageView = itemView.findViewById(R.id.iv_user_image)
        var suitability: TextView = itemView.findViewById(R.id.tv_suitability)
        var matchingRate: TextView = itemView.findViewById(R.id.tv_matching_rate)
        private var progressBg: View = itemView.findViewById(R.id.view_suitability_progress_bg)
        /**
         * Its background switches to the submit-button shape once a say-hello body parses.
         */
        var progress: View = itemView.findViewById(R.id.view_suitability_progress)
        var suitabilityLayout: ViewGroup = itemView.findViewById(R.id.rl_suitability)


    }

    /** ViewHolder for time messages */
    class TimeHolder(root: View) : RecyclerView.ViewHolder(root) {
        var time: TextView = itemView.findViewById(R.id.tv_time)
        var prompt: TextView = itemView.findViewById(R.id.tv_system_prompt)
    }

    /** System message page click listener */
    interface OnItemActionListener {

        /**
         * Receives the value of the tapped link's map entry.
         */
        fun onJumpPage(value: String)

        /**
         * Fired by an avatar tap in a system row or a suitability tap in a say-hello row.
         */
        fun onDetailClick()

    }

    /**
     * TYPE_TIME is 0, the same as the adapter's default view type, which is why unmatched messages
     * get the time layout.
     */
    companion object {
        /** Time message */
        private val TYPE_TIME = 0
        /** System message type */
        private val TYPE_SYSTEM = 1
        /** Say hello */
        private val TYPE_SAY_HELLO = 2
    }


}
