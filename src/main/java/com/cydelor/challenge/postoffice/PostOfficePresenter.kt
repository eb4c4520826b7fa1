/*
 * Drives the post office screen by sending server requests for the current user's letter count, a
 * received letter, a reply, a new letter and a translation, and pushing each result into a
 * PostOfficeView. Each public method builds a per-user URL from the current user's uid, enqueues
 * an asynchronous call, and handles three outcomes: success, a non-success server code, and
 * transport failure. Most callbacks first check isViewFinishing so a closing screen is left alone.
 * The letter kept by receiveLetter is the one replyToLetter answers, so a reply is only sent after
 * a letter has been received.
 */
package com.cydelor.challenge.postoffice

import android.content.Context
import android.content.res.Resources
import android.text.TextUtils
import com.cydelor.challenge.R
import com.cydelor.challenge.bean.Letter
import com.cydelor.challenge.base.ResponseCallback
import com.cydelor.challenge.data.UserManager
import com.cydelor.challenge.database.UserEventTable
import com.cydelor.challenge.server.ServerApiFactory
import com.cydelor.challenge.server.response.BaseResponseModel
import com.cydelor.challenge.util.ToastUtils
import com.cydelor.common.utils.DisplayUtils
import com.cydelor.common.utils.LogUtils
import java.util.Locale

class PostOfficePresenter {
    companion object {
        /**
         * One tag shared by all presenter instances and used for every log line in the callbacks
         * below.
         */
        private var logTag = "PostOfficeMainPresenter"

        fun getLogTag(): String {
            return Companion.logTag;
        }
    }

    var view: PostOfficeView
        private set

    var context: Context
        private set
    /**
     * Set only when receiveLetter gets code 200; replyToLetter checks isInitialized first, because
     * reading an unset lateinit property throws.
     */
    lateinit var letter: Letter

    constructor(context: Context, view: PostOfficeView) {
        this.context = context
        this.view = view;
    }

    /**
     * The new-letter flag comes at once from locally counted messages, while the server count
     * reaches the view later through the fetch callback.
     */
    fun checkLetterState() {
        view.setHasNewLetter(UserManager.getInstance().countNewMessagesByType(4) > 0)
        fetchLetterCount()
    }

    private fun fetchLetterCount() {
        // The uid goes both into the URL path and into separate arguments; currentUser!! throws
        // when no user is signed in.
        val url =
            UserManager.buildApiUrl("/letter/%s/count".format(Locale.US, UserManager.getInstance().currentUser!!.uid))
        ServerApiFactory.getApi().getLetterCount(
            UserManager.getInstance().currentUser!!.uid,
            UserManager.getInstance().currentUser!!.uid,
            url
        ).enqueue(object : ResponseCallback<BaseResponseModel<String>>() {
            override fun onSuccess(model: BaseResponseModel<String>?) {
                if (view.isViewFinishing()) {
                    return
                }
                if (model != null && model.code == 200) {
                    // The count arrives as a String, so toInt converts it: "3" gives 3, and
                    // non-numeric text throws NumberFormatException.
                    view.updateLetterCount(model.data.toInt())
                }
            }

            override fun onOtherCode(response: BaseResponseModel<String>) {
                if (view.isViewFinishing()) {
                    return
                }
                LogUtils.log(logTag, "refreshLetterCount onOtherCode" + response.data)
                // Only codes accepted by isAccountException produce the token-invalid toast; any
                // other code is just logged.
                if (isAccountException(response.code)) {
                    ToastUtils.showShort(context, DisplayUtils.getString(context, R.string.text_token_invalid))
                }
            }

            override fun onFail(i: Int, s: String?) {
                if (view.isViewFinishing()) {
                    return
                }
                LogUtils.log(logTag, "refreshLetterCount onFail$s$i")
            }
        })
    }

    fun receiveLetter() {
        val resource: Resources = context.getResources()
        // The language code of the current configuration locale, such as "en", is sent with the
        // request.
        val locale: Locale = resource.configuration.locale
        val url = UserManager.buildApiUrl("/letter/%s/receive".format(Locale.US, UserManager.getInstance().currentUser!!.uid))
        ServerApiFactory.getApi()
            .getReceivedLetter(
                UserManager.getInstance().currentUser!!.uid,
                locale.language,
                UserManager.getInstance().currentUser!!.uid,
                url
            )
            .enqueue(object : ResponseCallback<BaseResponseModel<Letter>>() {
                override fun onSuccess(response: BaseResponseModel<Letter>) {
                    LogUtils.log(logTag, "receiveLetter onSuccess" + response.data)
                    if (response.code == 200) {
                        // Keeping the letter here is what later gives replyToLetter a sender uid,
                        // language, text and msgId to answer with.
                        letter = response.data
                        view?.showLetter(response.data)
                    }
                }

                override fun onOtherCode(response: BaseResponseModel<Letter>) {
                    if (view.isViewFinishing()) {
                        return
                    }
                    LogUtils.log(logTag, "receiveLetter onOtherCode" + response.data)
                    if (isAccountException(response.code)) {
                        ToastUtils.showShort(context, DisplayUtils.getString(context, R.string.text_token_invalid))
                    } else if (response.code == 8009 || response.code == 8008) {
                        if (response.code == 8009) {
                            ToastUtils.showShort(context, response.message)
                        } else if (response.code == 8008) {
                            ToastUtils.showShort(context, R.string.snap_chat_mysterious_post_office_wanna_receive)
                        }
                        view.updateLetterCount(0)
                        view.showNoLetter()
                    }
                }

                override fun onFail(i: Int, s: String?) {
                    if (view.isViewFinishing()) {
                        return
                    }
                    LogUtils.log(logTag, "receiveLetter onFail$s$i")
                }
            })
    }

    fun replyToLetter() {
        // The event is saved before the checks below, so it is recorded even when no reply is
        // sent.
        UserEventTable.saveEvent(UserManager.getInstance().currentUser.uid, "join_post_office")
        // The checks and reads of letter happen while holding this presenter's monitor, but the
        // enqueued callback runs later, outside it.
        synchronized(this) {
            if (!this::letter.isInitialized) {
                return
            }
            // A letter with a null or empty sender uid has no one to reply to, so the method
            // returns without sending.
            if (TextUtils.isEmpty(letter!!.uid)) {
                return
            }
            val repliedUid = letter!!.uid
            val url = UserManager.buildApiUrl("/letter/%s/reply/%s".format(Locale.US, UserManager.getInstance().currentUser!!.uid, letter!!.uid))
            // The reply repeats the received letter's uid, language, text and msgId, with msgId
            // converted to a String.
            ServerApiFactory.getApi().replyToLetter(
                UserManager.getInstance().currentUser!!.uid,
                letter!!.uid, letter!!.lang,
                letter!!.msg, letter!!.msgId.toString(), UserManager.getInstance().currentUser!!.uid, url
            ).enqueue(object : ResponseCallback<BaseResponseModel<Boolean>>() {
                override fun onSuccess(response: BaseResponseModel<Boolean>) {
                    if (view.isViewFinishing()) {
                        return
                    }
                    LogUtils.log(logTag, "receiveLetter onSuccess" + response.data)
                    // A sent reply needs both code 200 and a true payload; a 200 with false data
                    // changes nothing.
                    if (response.code == 200 && response.data) {
                        // The uid is the one captured when the reply was sent, not a letter
                        // received in the meantime.
                        view.onReplySent(repliedUid)
                    }
                }

                override fun onOtherCode(response: BaseResponseModel<Boolean>) {
                    if (view.isViewFinishing()) {
                        return
                    }
                    LogUtils.log(logTag, "receiveLetter onOtherCode" + response.data)
                    if (isAccountException(response.code)) {
                        ToastUtils.showShort(context, DisplayUtils.getString(context, R.string.text_token_invalid))
                    }
                }

                override fun onFail(i: Int, s: String?) {
                    if (view.isViewFinishing()) {
                        return
                    }
                    LogUtils.log(logTag, "receiveLetter onFail$s$i")
                }
            })
        }
    }

    fun sendLetter(msg: String, gender: Int) {
        val resources: Resources = context.getResources()
        val locale: Locale = resources.configuration.locale
        // Sending and translating build their URLs with buildSignedUrl and "v2", while the count,
        // receive and reply requests use buildApiUrl.
        val url =
            UserManager.buildSignedUrl("/letter/%s/send".format(Locale.US, UserManager.getInstance().currentUser!!.uid), "v2")
        ServerApiFactory.getApi().sendLetter(
            UserManager.getInstance().currentUser!!.uid, msg, locale.language, gender,
            UserManager.getInstance().currentUser!!.uid, url
        ).enqueue(object : ResponseCallback<BaseResponseModel<String>>() {
            override fun onSuccess(response: BaseResponseModel<String>) {
                if (view.isViewFinishing()) {
                    return
                }
                LogUtils.log(logTag, "sendLetter onSuccess" + response.data)
                if (response.code == 200) {
                    // A 200 with null or empty data counts as a failed send and shows a literal
                    // "Send failed" toast instead of the success string.
                    if (!response.data.isNullOrEmpty()) {
                        ToastUtils.showShort(context, R.string.sc_dialog_swipe_gift_send_successfully)
                        view.clearInput()
                        // The count is set directly to 1 instead of being fetched again from the
                        // server.
                        view.updateLetterCount(1)
                    } else {
                        ToastUtils.showShort(context, "Send failed")
                    }
                }
            }

            override fun onOtherCode(response: BaseResponseModel<String>) {
                if (view.isViewFinishing()) {
                    return
                }
                LogUtils.log(logTag, "sendLetter onOtherCode" + response.data)
                if (isAccountException(response.code)) {
                    ToastUtils.showShort(context, DisplayUtils.getString(context, R.string.text_token_invalid))
                }
            }

            override fun onFail(i: Int, s: String?) {
                if (view.isViewFinishing()) {
                    return
                }
                LogUtils.log(logTag, "sendLetter onFail$s$i")
            }
        })
    }

    fun translate(source: String) {
        val params = HashMap<String, Any>()
        // The request body pairs the source text with the device language, for example {"text":
        // "Hola", "target": "en"}.
        params["text"] = source
        val resource: Resources = context.getResources()
        val locale: Locale = resource.configuration.locale
        params["target"] = locale.language.toString()
        val url =
            UserManager.buildSignedUrl("/chatmsg/%s/translate".format(Locale.US, UserManager.getInstance().currentUser!!.uid), "v2")
        ServerApiFactory.getApi()
            .translateChatMessage(
                UserManager.getInstance().currentUser!!.uid, params,
                UserManager.getInstance().currentUser!!.uid, url
            )
            .enqueue(object : ResponseCallback<BaseResponseModel<HashMap<String, String>>>() {
                override fun onSuccess(response: BaseResponseModel<HashMap<String, String>>) {
                    // A success callback with any code other than 200 leaves the view unchanged,
                    // whereas onOtherCode and onFail both report a failed translation.
                    if (response.code == 200) {
                        val translation: HashMap<String, String>? = response.data
                        view.showTranslation(translation!!)
                    }
                }

                override fun onOtherCode(response: BaseResponseModel<HashMap<String, String>>) {
                    // Every non-success code is reported the same way, without looking at the code
                    // or checking isViewFinishing.
                    view.onTranslationFailed()
                }

                override fun onFail(i: Int, errorMsg: String) {
                    view.onTranslationFailed()
                }
            })
    }
}
