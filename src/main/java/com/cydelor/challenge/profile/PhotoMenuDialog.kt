/*
 * Shows a full-width, top-anchored dialog for one photo, with a visibility switch and delete and
 * appeal actions. It is meant to be opened through showMenu, which first shows the dialog and then
 * sizes and dims the window, sets the switch from the visibility code and shows or hides the
 * appeal action. Closing it through the close icon, the blank area or the back key reports the
 * switch's current state through onVisibilityChanged. Delete and appeal report their action and
 * dismiss. Without a listener set through setMenuActionListener, every action only dismisses.
 */
package com.cydelor.challenge.profile

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import com.cydelor.challenge.R

/**
 * 照片菜单popup
 */
class PhotoMenuDialog(context: Context) : Dialog(context, R.style.Theme_chat_dialog) {

    init {
        setContentView(R.layout.dialog_user_photo_menu)
        setCancelable(true)
        setCanceledOnTouchOutside(true)
        // The window is taken with !!, so construction relies on the dialog having a window.
        window!!.setWindowAnimations(R.style.LoginDialogStyle)
        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            listener?.onVisibilityChanged(findViewById<Switch>(R.id.sw_visible_match).isChecked)
            dismiss()
        }
        findViewById<View>(R.id.view_empty_blank).setOnClickListener {
            listener?.onVisibilityChanged(findViewById<Switch>(R.id.sw_visible_match).isChecked)
            dismiss()
        }
        // Keeps the text label in step with the switch: checked shows the public string, unchecked
        // the private one.
        findViewById<Switch>(R.id.sw_visible_match).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked || findViewById<Switch>(R.id.sw_visible_match).isChecked) {
                findViewById<TextView>(R.id.tv_visible).setText(
                    context.getString(
                        R.string.
                        snap_public
                    )
                )
            } else {
                findViewById<Switch>(R.id.sw_visible_match).isChecked = false
                findViewById<TextView>(R.id.tv_visible).setText(
                    context.getString(
                        R.string.
                        snap_privaty
                    )
                )
            }
        }
        findViewById<TextView>(R.id.tv_delete).setOnClickListener {
            listener?.onDeleteClick()
            dismiss()
        }
        findViewById<TextView>(R.id.tv_appeal).setOnClickListener {
            listener?.onAppealClick()
            dismiss()
        }
    }

    fun setMenuActionListener(clickListeners: MenuActionListener) {
        listener = clickListeners
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Reports only on the first back-key press, so auto-repeat and key-up events do not report
        // again. super still handles closing the dialog.
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            listener?.onVisibilityChanged(findViewById<Switch>(R.id.sw_visible_match).isChecked)
        }
        return super.dispatchKeyEvent(event)
    }

    fun showMenu(visibility: Int, canAppeal: Boolean) {
        // Shows the dialog before changing the window attributes below, and those changes are then
        // written back through window.attributes.
        super.show()
        val window = window!!
        val params = window.attributes
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        // Removing the decor padding lets MATCH_PARENT width reach the screen edges.
        window.decorView.setPadding(0, 0, 0, 0)
        params.dimAmount = 0.8f
        window.attributes = params
        window.setGravity(Gravity.TOP)
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

        //set visibility
        findViewById<Switch>(R.id.sw_visible_match).isChecked = visibility == 1

        // set appeal
        findViewById<TextView>(R.id.tv_appeal).visibility = if (canAppeal) View.VISIBLE else View.GONE
    }

    //回调接口
    private var listener: MenuActionListener? = null

    /**
     * onVisibilityChanged gets the switch's checked state, where true corresponds to the public
     * label.
     */
    interface MenuActionListener {
        fun onDeleteClick()
        fun onVisibilityChanged(visibility: Boolean)
        fun onAppealClick()
    }
}
