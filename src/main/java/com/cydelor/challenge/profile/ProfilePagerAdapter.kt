package com.cydelor.challenge.profile

import androidx.fragment.app.Fragment
import androidx.fragment.app.f
import androidx.fragment.app.i
import com.cydelor.challenge.base.BaseFragment

/**
 * Pages are read from the fragments list passed in at construction.
 */
class ProfilePagerAdapter(fm: f, private val fragments: List<BaseFragment>?): i(fm) {

    override fun a(position: Int): Fragment {
        return fragments!![position]
    }

    override fun b(): Int {
        // A null list gives zero pages.
        return fragments?.size ?: 0
    }
}
