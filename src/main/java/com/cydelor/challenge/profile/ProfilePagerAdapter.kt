/*
 * Shows fragments from the given list in the pager by position. A null list gives a page count of
 * zero.
 */
package com.cydelor.challenge.profile

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.cydelor.challenge.base.BaseFragment

class ProfilePagerAdapter(fm: FragmentManager, private val fragments: List<BaseFragment>?): FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return fragments!![position]
    }

    override fun getCount(): Int {
        return fragments?.size ?: 0
    }
}
