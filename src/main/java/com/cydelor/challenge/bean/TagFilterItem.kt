package com.cydelor.challenge.bean

/**
 * One tag of a filter strip: its label (a string resource), the type it filters by, whether it can
 * be chosen and whether it is chosen.
 */
open class TagFilterItem {
    var nameID: Int = 0
    var type: Int = 0
    var enable: Boolean = false
    var selected: Boolean = false
}
