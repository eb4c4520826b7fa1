/*
 * Shows the current user's friends in a vertical RecyclerView, with an IndexBar and an
 * IndexTitleDecoration, or shows an empty placeholder when there are no friends. initViews reads
 * the friend list from UserManager once and hands that same list to the adapter, the decoration,
 * the index bar and both listeners. Scrolling moves the index bar's selection to the first visible
 * friend, and tapping a row opens ChatActivity for that friend. initData only toggles visibility
 * and reads the lateinit views, so it depends on initViews having run first.
 */
package com.cydelor.challenge.addressBook

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.challenge.ChallengeSdk
import com.cydelor.challenge.R
import com.cydelor.challenge.addressBook.IndexBar.bean.SimpleFriendBean
import com.cydelor.challenge.addressBook.IndexBar.widget.IndexBar
import com.cydelor.challenge.addressBook.decoration.IndexTitleDecoration
import com.cydelor.challenge.base.ActivityLauncher
import com.cydelor.challenge.base.BaseActivity
import com.cydelor.challenge.base.BaseActivityInfo
import com.cydelor.challenge.base.IntPairListener
import com.cydelor.challenge.chat.ChatActivity
import com.cydelor.challenge.data.UserManager
import com.cydelor.common.utils.CollectionUtils
import java.util.ArrayList

/**
 * Description: 通讯录
 */
class AddressBookActivity : BaseActivity<BaseActivityInfo?>() {

    private lateinit var mIndexBar: IndexBar

    private lateinit var rcvList: RecyclerView

    private lateinit var flEmpty: FrameLayout

    private var adapter: AddressBookAdapter? = null
    private var indexPressText: TextView? = null
    var layoutManager: LinearLayoutManager? = null
    private var itemDecoration: IndexTitleDecoration? = null
    /**
     * Starts empty and is replaced only in initViews. Rows, scroll positions and click positions
     * are all indexes into this one list.
     */
    private var friends: List<SimpleFriendBean> = ArrayList()

    override fun initLayout() {
        setContentView(R.layout.activity_address_book)
    }

    override fun initViews() {
        findViewById<View>(R.id.iv_back).also {
            // The "back" event is tracked before onBackPressed runs, so it is recorded even though
            // the activity is leaving.
            it!!.setOnClickListener { 
                ChallengeSdk.trackEventWithExtras("contacts_click", "type", "back")
                onBackPressed()
            }
        }
        rcvList = findViewById<View>(R.id.rcv_friend_list) as RecyclerView
        flEmpty = findViewById(R.id.fl_friend_empty)
        layoutManager = LinearLayoutManager(this,
            LinearLayoutManager.VERTICAL, false)
        rcvList.layoutManager = layoutManager

        indexPressText = findViewById(R.id.tv_index_press)
        // This snapshot is not reassigned later, including after the reload in onResume.
        friends = UserManager.getInstance().simpleFriends
        adapter = AddressBookAdapter(this, friends)
        rcvList.adapter = adapter
        itemDecoration = IndexTitleDecoration(this, friends)
        rcvList.addItemDecoration(itemDecoration!!)

        mIndexBar = findViewById<View>(R.id.index_bar) as IndexBar
        // The chain ends with invalidate() so the bar redraws once its source data and layout
        // manager are set.
        mIndexBar!!.setPressedIndexView(indexPressText)
                .setNeedRealIndex(true)
                .setLayoutManager(layoutManager)
                .setSourceData(friends)
                .invalidate()

        // The decoration gets the list a second time here, after it was already given to the
        // constructor.
        itemDecoration!!.setData(friends)
        // 添加滚动监听，查询数据中对应的索引传递给IndexBar；
        rcvList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // This override only calls the superclass, so state changes add no behaviour.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Moves the bar's highlight to the index tag of the first visible friend. That
                // position indexes friends directly; with no row laid out it is -1 and nothing moves.
                val first = layoutManager!!.findFirstVisibleItemPosition()
                if (first in friends.indices) {
                    mIndexBar!!.setSelectedPosition(mIndexBar!!.getIndexPosition(friends[first].getIndexTag()))
                }
                super.onScrolled(recyclerView, dx, dy)
            }
        })

        // The adapter reports a click as (position, 1). Only the first value, the row position, is
        // used here.
        adapter!!.setOnItemClickListener(object : IntPairListener {
            override fun onRangeChanged(first: Int, second: Int) {
                ChallengeSdk.trackEventWithExtras("contacts_click", "type", "chat")
                // A stale position outside the current list opens nothing, but the "chat" event
                // has already been tracked.
                if (first in 0 until friends.size) {
                    val bean: SimpleFriendBean = friends[first]
                    val info = ChatActivity.ActivityBundleInfo()
                    info.uid = bean.uid
                    info.fromEvent = "contacts"
                    info.userName = bean.userName
                    info.headImage = bean.headImage
                    ActivityLauncher.startActivity(this@AddressBookActivity, ChatActivity::class.java, info)
                }
            }

        })

        ChallengeSdk.trackEvent("contacts_show")
    }

    override fun onResume() {
        super.onResume()
        // Each resume asks UserManager to reload friends. This screen keeps reading the list it
        // captured in initViews.
        UserManager.getInstance().loadFriendListFromTim()
    }

    override fun initData() {
        // An empty friend list hides both the index bar and the list and shows the placeholder,
        // and a non-empty list does the opposite.
        if (CollectionUtils.isEmpty(friends)) {
            mIndexBar.visibility = View.GONE
            rcvList.visibility = View.GONE
            flEmpty.visibility = View.VISIBLE
        } else {
            mIndexBar.visibility = View.VISIBLE
            rcvList.visibility = View.VISIBLE
            flEmpty.visibility = View.GONE
        }
    }
}
