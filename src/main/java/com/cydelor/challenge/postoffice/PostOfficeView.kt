/*
 * Callbacks through which PostOfficePresenter asks whether the screen is finishing and delivers
 * letter counts, letters, reply results and translations.
 */
package com.cydelor.challenge.postoffice

import com.cydelor.challenge.bean.Letter

interface PostOfficeView {
    fun isViewFinishing(): Boolean

    fun setHasNewLetter(hasNewLetter: Boolean)

    fun updateLetterCount(count: Int)

    fun clearInput()

    fun showLetter(letter: Letter)

    fun showNoLetter()

    fun onReplySent(uid: String)

    fun showTranslation(translations: HashMap<String, String>)

    fun onTranslationFailed()
}
