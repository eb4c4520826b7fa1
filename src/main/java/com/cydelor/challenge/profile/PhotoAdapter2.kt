/*
 * Binds a list of photos into RecyclerView rows, showing each photo's creation time, a public or
 * private label, a warning banner for status codes 4 and 2, and an image loaded asynchronously
 * through GlideBitmapLoader. Edit mode decides whether the label and menu icon appear and whether
 * menu taps reach the listener. Both tap handlers store the tapped row in selectedPosition before
 * calling PhotoClickListener. Each row's ImageView is tagged with its URL, and PhotoImageCallback
 * applies a result only while that tag still matches the URL it was created for.
 */
package com.cydelor.challenge.profile

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.challenge.R
import com.cydelor.challenge.bean.PhotoList
import com.cydelor.common.utils.CollectionUtils
import com.cydelor.common.utils.DateUtils
import com.cydelor.common.utils.glide.GlideBitmapLoader

/**
 * 照片列表adapter
 */
class PhotoAdapter2(private val context: Context, data: List<PhotoList.Photo>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * getItemCount reports 0 for this list when CollectionUtils.isEmpty says it is empty.
     */
    var photos: List<PhotoList.Photo>? = data

    private var editMode: Boolean = false

    /**
     * -1 until a row is tapped; both click handlers overwrite it with the position captured at
     * bind time.
     */
    var selectedPosition: Int = -1


    /**
     * Only stores the flag; rows already on screen keep their old state until they are bound
     * again.
     */
    fun setEditMode(editMode: Boolean) {
        this.editMode = editMode
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_user_profile_photo, parent, false)
        return PhotoViewHolder(view)
    }

    override fun getItemCount(): Int {
        return if (CollectionUtils.isEmpty(photos)) 0 else photos!!.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        //时间戳单位转换
        val time = normalizeTimestamp(photos?.get(position)?.mCreateTime)

        // The cast holds because onCreateViewHolder only ever creates PhotoViewHolder.
        val viewHolder = holder as PhotoViewHolder
        viewHolder.dateText.text = DateUtils.format(time, "yyyy-MM-dd HH:mm:ss")
        // mIsVisible equal to 1 picks the public text; any other value, null included, picks the
        // private text.
        viewHolder.visibleText.text = context.getString(
            if (photos?.get(position)?.mIsVisible == 1) {
                R.string.snap_public
            } else {
                R.string.snap_privaty
            }
        )
        // 非编辑模式不显示
        viewHolder.visibleText.visibility = if (editMode) View.VISIBLE else View.GONE
        viewHolder.menuIcon.visibility =
            if (editMode) View.VISIBLE else View.GONE

        // Status 4 shows the appealing banner and status 2 the abusive one. Any other status hides
        // the banner, which a recycled row may still show from an earlier bind.
        if (photos?.get(position)?.mStatus == 4) {
            viewHolder.warningLayout.visibility = View.VISIBLE
            viewHolder.statusIcon.setImageResource(R.drawable.icon_photo_status_appealling)
            viewHolder.statusText.text = context.getString(R.string.snap_photo_appealling)
        } else if (photos?.get(position)?.mStatus == 2) {
            viewHolder.warningLayout.visibility = View.VISIBLE
            viewHolder.statusIcon.setImageResource(R.drawable.icon_photo_status_abusive)
            viewHolder.statusText.text = context.getString(R.string.snap_abusive_photo)
        } else {
            viewHolder.warningLayout.visibility = View.GONE
        }

        // Menu
        viewHolder.menuLayout.setOnClickListener {
            if (null != clickListener && editMode) {
                // Uses the position from this bind, so the listener must be rebound if rows move.
                selectedPosition = position
                // The second argument is true only for status 2.
                clickListener?.onMenuClick(
                    photos!![position].mIsVisible,
                    photos!![position].mStatus == 2
                )
            }
        }

        // Photo
        viewHolder.photoImage.setOnClickListener {
            if (null != clickListener) {
                selectedPosition = position
                clickListener?.onPhotoClick(position)
            }
        }
        // load image
        viewHolder.photoImage.setImageResource(R.drawable.sc_image_default_place_hold_432)
        val url = photos?.get(position)?.mUrl
        // This tag is what PhotoImageCallback compares against; rebinding the row to another URL
        // makes any older pending callback ignore its result.
        viewHolder.photoImage.setTag(R.id.iv_user_image, url)
        GlideBitmapLoader.of(context).setUrl(url)
            .setCallback(PhotoImageCallback(holder).apply { expectedUrl = url }).load()
    }

    /**
     * 时间戳单位转换
     */
    private fun normalizeTimestamp(mCreateTime: Long?): Long? {
        var createTime: Long?
        createTime = mCreateTime
        //时间戳科学计数后长度为10位，单位为秒，转毫秒做处理
        if (createTime?.toString()?.length == 10) {
            // A 10-digit value is taken as seconds, so 1700000000 becomes 1700000000000
            // milliseconds. Values of any other length pass through unchanged, and null stays
            // null.
            createTime = mCreateTime?.times(1000)
        }
        return createTime
    }


    /**
     * 点击事件回调
     */
    private var clickListener: PhotoClickListener? = null

    fun setPhotoClickListener(listener: PhotoClickListener) {
        clickListener = listener
    }


    /**
     * 加载图片的回调
     */
    class PhotoImageCallback(private val holder: RecyclerView.ViewHolder) : GlideBitmapLoader.LoadCallback {
        /**
         * Set through apply right after construction, and compared by equality with the view's
         * tag.
         */
        var expectedUrl: Any? = null

        override fun onResourceReady(bitmap: Bitmap, url: String) {
            val photoHolder = holder as PhotoViewHolder
            // Returns when the row has since been rebound to a different URL, so a late load
            // cannot overwrite the newer image.
            if (photoHolder.photoImage.getTag(R.id.iv_user_image) != expectedUrl) return
            photoHolder.photoImage.setImageBitmap(bitmap)
        }

        override fun onLoadFailed() {
            val photoHolder = holder as PhotoViewHolder
            if (photoHolder.photoImage.getTag(R.id.iv_user_image) != expectedUrl) return
            // On failure the placeholder is restored, but only while the row still expects this
            // URL.
            photoHolder.photoImage.setImageResource(R.drawable.sc_image_default_place_hold_432)
        }
    }

    /**
     * viewHolder for list
     */
    class PhotoViewHolder(root: View) : RecyclerView.ViewHolder(root) {
        /**
         * Each view is looked up once per holder, and every bind reuses it.
         */
        val photoImage: ImageView = root.findViewById(R.id.iv_user_image)
        val dateText: TextView = root.findViewById(R.id.tv_date)
        val visibleText: TextView = root.findViewById(R.id.tv_visible)
        val menuIcon: ImageView = root.findViewById(R.id.iv_menu)
        val warningLayout: RelativeLayout = root.findViewById(R.id.rl_photo_warning)
        val statusIcon: ImageView = root.findViewById(R.id.iv_photp_status)
        val statusText: TextView = root.findViewById(R.id.tv_photo_status)
        val menuLayout: LinearLayout = root.findViewById(R.id.ll_menu)
    }

    /**
     * onMenuClick receives the photo's visibility code and whether its status is 2. onPhotoClick
     * receives the bound position.
     */
    interface PhotoClickListener {
        fun onMenuClick(visibility: Int, isAbuse: Boolean)
        fun onPhotoClick(position: Int)
    }
}
