/*
 * Runs an anonymous letter screen with three states: a main screen with a mailbox, a send preview
 * where the user edits a template letter, and a receive preview that shows a letter with
 * translation, reply and pass. The activity implements PostOfficeView and creates a
 * PostOfficePresenter with itself as the view; clicks call the presenter (checkLetterState,
 * receiveLetter, sendLetter, replyToLetter, translate), and the presenter can call back through
 * the overridden view methods. Going back to the main screen means calling initLayout and then
 * initViews, which inflates a fresh layout and rebinds every view, listener, presenter and
 * template pool. Transitions are timed ObjectAnimators plus delayed runnables, and
 * tvGetAnonymousMsg.isEnabled is false while a transition runs, which onBackPressed reads.
 */
package com.cydelor.challenge.postoffice

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.airbnb.lottie.LottieAnimationView
import com.cydelor.challenge.ChallengeRouter
import com.cydelor.challenge.ChallengeSdk
import com.cydelor.challenge.R
import com.cydelor.challenge.base.ActivityLauncher
import com.cydelor.challenge.base.BaseActivity
import com.cydelor.challenge.base.BaseActivityInfo
import com.cydelor.challenge.base.WebViewActivity
import com.cydelor.challenge.bean.Letter
import com.cydelor.challenge.chat.ChatActivity
import com.cydelor.challenge.chat.FriendListActivity
import com.cydelor.challenge.data.UserManager
import com.cydelor.challenge.push.im.server.ChatMessageModel
import com.cydelor.challenge.server.model.MatchUser
import com.cydelor.challenge.util.AppConfig
import com.cydelor.challenge.util.AppUtils
import com.cydelor.challenge.util.EmojiUtils
import com.cydelor.challenge.util.PackageHelper
import com.cydelor.challenge.util.SensitiveWordFilter
import com.cydelor.challenge.widget.ExpandTextView
import com.cydelor.common.utils.ClickUtils
import com.cydelor.common.utils.DisplayUtils
import com.cydelor.common.utils.LogUtils
import com.cydelor.common.utils.StringUtils
import java.util.Random

class PostOfficeMainActivity : BaseActivity<PostOfficeMainActivity.ActivityBundleInfo>(),
    PostOfficeView {

    /**
     * Maximum letter length in UTF-16 chars, enforced by the TextWatcher in bindListeners, which
     * cuts the text back to this size.
     */
    private val maxLength = 500

    /**
     * Pool of templates not yet shown since the last reload. Each pick removes the chosen string,
     * so the same template does not come up twice until the pool is rebuilt.
     */
    private var letterTemplates: List<String> = ArrayList()

    /**
     * Full template set from the last loadLetterTemplates call. The send callback compares the
     * filtered text against it to tell whether the user changed the template.
     */
    private val sentLetters = mutableListOf<String>()

    private lateinit var postOfficePresenter: PostOfficePresenter

    /**
     * Set by showSendPreview and cleared by showLetter; onBackPressed only reads it to choose
     * which back event to track.
     */
    private var isSendPreview = false

    private var isReceivePreview = false

    /**
     * While true, the next time etLetter gains focus its template text is cleared so the user
     * starts from empty. The first focus sets it false, and picking a new template sets it true
     * again.
     */
    private var isFirstFocus = true

    /**
     * Set when back is pressed during a transition. The last delayed runnable of showLetter reads
     * it to rebuild the main screen, and resetPage clears it.
     */
    private var isBackPressed = false

    private lateinit var ivBack: ImageView
    private lateinit var tvGetAnonymousMsg: TextView
    private lateinit var tvPostOfficeRules: TextView

    private lateinit var rlBottom: ConstraintLayout
    private lateinit var tvReply: TextView
    private lateinit var tvPass: TextView

    private lateinit var rlUnreadMsg: ConstraintLayout
    private lateinit var ivMailboxOn: ImageView
    private lateinit var viewUnreadMsg: View
    private lateinit var ivMailbox: ImageView
    private lateinit var ivPostOfficeLabel: ImageView
    private lateinit var ivLetter: LottieAnimationView
    private lateinit var tvNewLetter: TextView

    private lateinit var rlWriteLetter: ConstraintLayout
    private lateinit var rlEditLetterOutside: ConstraintLayout
    private lateinit var tvSend: TextView
    private lateinit var tvSendTips: TextView
    private lateinit var etLetter: EditText
    private lateinit var ivEditLetter: ImageView
    private lateinit var viewChangeLetterContent: View

    private lateinit var rlLetter: ConstraintLayout
    private lateinit var tvNewReply: TextView
    private lateinit var rlLetterContent: ConstraintLayout
    private lateinit var tvLetterContent: TextView
    private lateinit var viewTranslateLine: View
    private lateinit var tvLetterTranslate: ExpandTextView
    private lateinit var flTranslateIcon: FrameLayout
    private lateinit var ivTranslateIcon: ImageView
    private lateinit var ivTranslateLoading: ImageView
    private lateinit var tvLetterNote: TextView
    private lateinit var rlLetterApproved: ConstraintLayout

    override fun isViewFinishing(): Boolean = isFinishing

    override fun initData() {
    }

    /**
     * Also used as a reset: each call inflates a new view tree in place of the old one. The
     * lateinit references still point at the detached old views until initViews runs, so initViews
     * must always follow.
     */
    override fun initLayout() {
        setContentView(R.layout.activity_post_office_main_test)
    }


    private fun resetPage() {
        // A new presenter is built on every reset, so it is always bound to the newly inflated
        // views through this activity.
        postOfficePresenter = PostOfficePresenter(this, this)
        postOfficePresenter.checkLetterState()
        isBackPressed = false
        loadLetterTemplates()
        // Picks a random template and removes it from the pool. With the 15 strings loaded above,
        // one goes into the editor and 14 stay available for the change button.
        val tmp = letterTemplates[Random().nextInt(letterTemplates.size)]
        etLetter.setText(tmp)
        letterTemplates = letterTemplates.minusElement(tmp)
    }

    /**
     * Runs on first setup and again after every initLayout call. It must come after
     * setContentView, because findViewById only finds views in the current layout. Listeners are
     * bound before resetPage puts the first template text into the editor.
     */
    override fun initViews() {
        rlLetterApproved = findViewById(R.id.rl_letter_approved)
        rlBottom = findViewById(R.id.rl_bottom)
        ivBack = findViewById(R.id.iv_back)
        tvGetAnonymousMsg = findViewById(R.id.tv_get_anonymous_msg)
        viewUnreadMsg = findViewById(R.id.view_unread_msg)
        tvNewLetter = findViewById(R.id.tv_new_letter)
        tvNewReply = findViewById(R.id.tv_new_reply)
        ivMailboxOn = findViewById(R.id.iv_mailbox_on)
        ivMailbox = findViewById(R.id.iv_mailbox)
        ivPostOfficeLabel = findViewById(R.id.iv_post_office_label)
        ivLetter = findViewById(R.id.iv_letter)
        tvLetterContent = findViewById(R.id.tv_letter_content)
        rlLetterContent = findViewById(R.id.rl_letter_content)

        rlUnreadMsg = findViewById(R.id.rl_unread_msg)
        tvPostOfficeRules = findViewById(R.id.tv_post_office_rules)
        tvReply = findViewById(R.id.tv_reply)
        tvPass = findViewById(R.id.tv_pass)
        rlLetter = findViewById(R.id.rl_letter)
        rlWriteLetter = findViewById(R.id.rl_write_letter)
        rlEditLetterOutside = findViewById(R.id.rl_edit_letter_outside)
        viewChangeLetterContent = findViewById(R.id.view_change_letter_content)
        tvSend = findViewById(R.id.tv_send)
        tvSendTips = findViewById(R.id.tv_send_tips)
        etLetter = findViewById(R.id.et_letter)
        ivEditLetter = findViewById(R.id.iv_edit_letter)
        viewTranslateLine = findViewById(R.id.view_translate_line)
        tvLetterTranslate = findViewById(R.id.tv_letter_translate)
        ivTranslateLoading = findViewById(R.id.iv_translate_loading)
        ivTranslateIcon = findViewById(R.id.iv_translate_icon)
        flTranslateIcon = findViewById(R.id.fl_translate_icon)
        tvLetterNote = findViewById(R.id.tv_letter_note)

        bindListeners()
        resetPage()
    }

    override fun onResume() {
        super.onResume()
        // The button becomes GONE in both previews, so this event is only tracked when resuming
        // onto the main screen.
        if (tvGetAnonymousMsg.visibility == View.VISIBLE) {
            ChallengeSdk.trackEvent("postoffice_preview_show")
        }
    }

    private fun bindListeners() {

        tvPostOfficeRules.setOnClickListener {
            val title = getString(R.string.snap_chat_mysterious_post_office)
            val url = AppConfig.UrlConfig.getPostOfficeUrl()
            WebViewActivity.start(this@PostOfficeMainActivity, title, url, 0)
        }
        // Hides the translate icon and clears any earlier translation, shows the divider and a
        // spinner, then asks the presenter to translate the letter text as shown.
        flTranslateIcon.setOnClickListener {
            ChallengeSdk.trackEventWithExtras("postoffice_receive_preview_click", "button", "translate")
            if (ClickUtils.isFastDoubleClick()) return@setOnClickListener
            ivTranslateIcon.visibility = View.GONE
            tvLetterTranslate.setText(null)
            // Spins the loading icon around its own centre, one turn per second, with no end.
            // showTranslation or onTranslationFailed clears it.
            val animation = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f)
            animation.repeatCount = Animation.INFINITE
            animation.duration = 1000
            animation.repeatMode = Animation.RESTART
            viewTranslateLine.visibility = View.VISIBLE
            ivTranslateLoading.visibility = View.VISIBLE
            ivTranslateLoading.animation = animation
            postOfficePresenter.translate(tvLetterContent.text.toString())
        }

        rlUnreadMsg.setOnClickListener {
            ChallengeSdk.trackEventWithExtras("postoffice_preview_click", "button", "history_messages")
            // 4: pen-friend type
            val friends = UserManager.getInstance().getFriendsByType(4)
            // With no friends of this type the list screen is not opened; only a toast is shown.
            if (!friends.isEmpty()) {
                val info = FriendListActivity.ActivityBundleInfo().apply {
                    friendType = 4
                    groupType = 1
                }
                ActivityLauncher.startActivity(this@PostOfficeMainActivity, FriendListActivity::class.java, info)
            } else {
                showToast(R.string.snap_chat_mysterious_post_office_dont_history)
            }
        }
        // Tapping the letter area hides the keyboard and drops focus only if the text is not
        // blank. Dropping focus makes the focus listener show the edit icon again. With blank text
        // the keyboard stays up.
        rlWriteLetter.setOnClickListener {
            // Blank means empty, or empty once spaces and newlines are removed; other whitespace
            // such as tabs still counts as content. The same test is used by the send button and
            // the focus listener.
            if (etLetter.text.toString().isNotEmpty() && !StringUtils.isEmpty(etLetter.text.toString().replace(" ", "").replace("\n", ""))) {
                AppUtils.hideSoftInput(this@PostOfficeMainActivity, etLetter)
                etLetter.clearFocus()
            }
        }
        ivEditLetter.setOnClickListener {
            // requestFocusFromTouch also takes focus when the window is in touch mode. The caret
            // is then put at the end before the keyboard is shown.
            etLetter.requestFocus()
            etLetter.requestFocusFromTouch()
            etLetter.setSelection(etLetter.length())
            AppUtils.showSoftInput(this@PostOfficeMainActivity, etLetter)
        }
        ivBack.setOnClickListener {
            onBackPressed()
        }
        // Checks run in this order: debounce, a minor account gets a toast, then a profile missing
        // gender or age is sent to the profile flow. Only a user who passes all three is tracked
        // and reaches receiveLetter.
        tvGetAnonymousMsg.setOnClickListener {
            if (ClickUtils.isFastDoubleClick()) {
                return@setOnClickListener
            }

            if (UserManager.getInstance().isMinor) {
                showToast(R.string.sc_toast_complete_profile_age)
                return@setOnClickListener
            }

            if (PackageHelper.isSnapPackage()) {
                if (UserManager.lacksGenderOrAge(UserManager.getInstance().currentUser)) {
                    // 4131: request code checked in onActivityResult
                    ChallengeRouter.onActivityEvent(
                        this@PostOfficeMainActivity,
                        3,
                        4131
                    )
                    return@setOnClickListener
                }
            }
            ChallengeSdk.trackEventWithExtras("postoffice_preview_click", "button", "get_message")
            postOfficePresenter.receiveLetter()
        }
        // The reply button stays disabled after one tap. Nothing in this class enables it again;
        // onReplySent and clearInput inflate a fresh layout with new views instead.
        tvReply.setOnClickListener {
            if (ClickUtils.isFastDoubleClick()) return@setOnClickListener
            tvReply.isEnabled = false
            ChallengeSdk.trackEventWithExtras("postoffice_receive_preview_click", "button", "postoffice_receive_preview_receive_click_reply")
            postOfficePresenter.replyToLetter()
        }
        // Pass rebuilds the main screen in the same way as a reset, then shows the new-reply
        // marker by passing a count of 1.
        tvPass.setOnClickListener {
            ChallengeSdk.trackEventWithExtras("postoffice_receive_preview_click", "button", "postoffice_receive_preview_receive_click_pass")
            initLayout()
            initViews()
            updateLetterCount(1)
        }
        viewChangeLetterContent.setOnClickListener {
            ChallengeSdk.trackEventWithExtras("postoffice_send_preview_click", "button", "postoffice_send_preview_replace_click_replace")
            // When the pool is empty this click only refills it and leaves the text unchanged.
            // After the reset pick and 14 changes the pool is empty, so the 15th click refills and
            // the 16th shows a template again.
            if (letterTemplates.isNotEmpty()) {
                val tmp = letterTemplates[Random().nextInt(letterTemplates.size)]
                etLetter.setText(tmp)
                etLetter.setSelection(etLetter.length())
                // 提升用户体验 random 期间不能包含之前已经给予用户的模版
                letterTemplates = letterTemplates.minusElement(tmp)
                // 更改邮件模版 需要重新判断输入框的行为
                isFirstFocus = true
            } else {
                loadLetterTemplates()
            }
        }
        // Order of checks: debounce, then blank text gets a toast, then text that EmojiUtils sees
        // as containing a domain is dropped with only a log line. Only text that passes both is
        // filtered and sent.
        tvSend.setOnClickListener {
            if (ClickUtils.isFastDoubleClick()) return@setOnClickListener
            ChallengeSdk.trackEventWithExtras("postoffice_send_preview_click", "button", "postoffice_send_preview_replace_click_send")
            if (etLetter.text.toString().isEmpty() || StringUtils.isEmpty(etLetter.text.toString().replace(" ", "").replace("\n", ""))) {
                showToast(getString(R.string.snap_chat_personal_center_edit_error_say_something))
                return@setOnClickListener
            }
            if (EmojiUtils.containsDomain(etLetter.text.toString())) {
                LogUtils.log("isDomain", "true")
                return@setOnClickListener
            }
            // Sensitive words are masked with '*'. Only the text callback is used, and the
            // presenter gets the masked text.
            SensitiveWordFilter.filterText(etLetter.text.toString(), '*', 1,
                object : SensitiveWordFilter.SensitiveWordCallback {
                    override fun onTextFiltered(txt: String) {
                        // Sends 1 when the filtered text matches none of the templates and 0 when
                        // it equals one exactly. A template sent unchanged gives 0; adding one
                        // character, or masking a word inside a template, gives 1.
                        val isContentIsChanged = if (!sentLetters.contains(txt)) 1 else 0
                        postOfficePresenter.sendLetter(txt, isContentIsChanged)
                    }

                    override fun onChatMessagesFiltered(chatMessageList: List<ChatMessageModel>) {
                        // do nothing.
                    }

                    override fun onMatchUsersFiltered(matchUsers: List<MatchUser>) {
                        // do nothing.
                    }
                })
        }
        etLetter.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // 超过最大字数时截断
                val content = s.toString()
                // setText re-enters this watcher. On the second pass the length is at most 500, so
                // it stops. Pasting 520 chars keeps the first 500 and shows one toast.
                if (content.length > maxLength) {
                    // If the char at index 499 is the first half of a surrogate pair, the cut is
                    // made at 499 so no half pair is left behind. An emoji at indices 499 and 500
                    // is dropped whole, leaving 499 chars.
                    val end = if (Character.isHighSurrogate(content[maxLength - 1])) maxLength - 1 else maxLength
                    val subContent = content.substring(0, end)
                    etLetter.setText(subContent)
                    etLetter.requestFocus()
                    etLetter.setSelection(etLetter.text.length)
                    showToast(R.string.toast_message_too_long)
                }
            }
        })
        // On focus the edit icon is hidden and the cursor shown. On losing focus the icon comes
        // back and the cursor is hidden only for non-blank text, so a blank editor keeps its
        // cursor and no icon.
        etLetter.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                if (isFirstFocus) {
                    isFirstFocus = false
                    etLetter.setText("")
                }
                ivEditLetter.visibility = View.GONE
                etLetter.isCursorVisible = true
            } else {
                if (etLetter.text.toString().isNotEmpty() && !StringUtils.isEmpty(etLetter.text.toString().replace(" ", "").replace("\n", ""))) {
                    ivEditLetter.visibility = View.VISIBLE
                    etLetter.isCursorVisible = false
                }
            }
        }
    }

    /**
     * Having no letter to receive shows a toast and moves straight to the send preview.
     */
    override fun showNoLetter() {
        showToast(R.string.snap_chat_mysterious_post_office_wanna_receive)
        showSendPreview()
    }

    override fun onBackPressed() {
        // The button is disabled only during a running transition. In that state back does not
        // leave the screen; it is recorded, and only the receive transition acts on it later by
        // rebuilding the main screen. Outside a transition the activity handles back as usual and
        // then tracks it.
        if (tvGetAnonymousMsg.isEnabled) {
            super.onBackPressed()
            ChallengeSdk.trackEventWithExtras("postoffice_preview_click", "button", "back")
        } else {
            isBackPressed = true
            if (isSendPreview) {
                ChallengeSdk.trackEventWithExtras("postoffice_send_preview_click", "button", "back")
            }
            if (isReceivePreview) {
                ChallengeSdk.trackEventWithExtras("postoffice_receive_preview_click", "button", "back")
            }
        }
    }

    /**
     * Builds 15 template strings from resources, in a fixed order.
     */
    private fun loadLetterTemplates() {
        // Replaces whatever is still in the list with the full set, then resets
        // sentLetters to the result.
        letterTemplates = listOf(getString(R.string.snap_chat_mysterious_post_office_where_are))
        letterTemplates = letterTemplates.plus(getString(R.string.snap_chat_mysterious_post_office_make_friend))
        letterTemplates = letterTemplates.plus(getString(R.string.snap_chat_mysterious_post_office_how_old_are_you))
        letterTemplates = letterTemplates.plus(getString(R.string.snap_chat_mysterious_post_office_my_ex))
        letterTemplates = letterTemplates.plus(getString(R.string.snap_chat_mysterious_post_office_believe_stranger))
        letterTemplates = letterTemplates.plus(getString(R.string.snap_chat_mysterious_post_office_hate_somebody))
        letterTemplates = letterTemplates.plus(getString(R.string.snap_chat_mysterious_post_office_makeup))
        letterTemplates = letterTemplates.plus(getString(R.string.snap_chat_mysterious_post_office_make_friends_stranger))
        letterTemplates = letterTemplates.plus(getString(R.string.snap_chat_mysterious_post_office_being_hated))
        letterTemplates = letterTemplates.plus(getString(R.string.snap_chat_mysterious_post_office_opposite))
        letterTemplates = letterTemplates.plus(getString(R.string.snap_chat_mysterious_post_office_what_are_you))
        letterTemplates = letterTemplates.plus(getString(R.string.snap_chat_mysterious_post_office_exchange))
        letterTemplates = letterTemplates.plus(getString(R.string.snap_chat_mysterious_post_office_like_somebody))
        letterTemplates = letterTemplates.plus(getString(R.string.snap_chat_mysterious_post_office_happy))
        letterTemplates = letterTemplates.plus(getString(R.string.snap_chat_mysterious_post_office_join))
        sentLetters.clear()
        sentLetters.addAll(letterTemplates)
    }

    /**
     * Resets the screen to its main state first, then opens a chat with the letter's sender,
     * marked as coming from this screen.
     */
    override fun onReplySent(fromUid: String) {
        initLayout()
        initViews()
        val info = ChatActivity.ActivityBundleInfo()
        info.uid = fromUid
        info.friendType = 4
        info.fromEvent = "postoffice"
        ActivityLauncher.startActivity(this, ChatActivity::class.java, info)
    }

    override fun clearInput() {
        initLayout()
        initViews()
    }

    /**
     * Timeline: for 500 ms the mailbox, letter and labels fade out while the mailbox and letter
     * move down 98dp, and the bottom bar moves down over 1000 ms. At 500 ms the buttons are
     * swapped and the editor slides up 200dp into place while fading in. tvGetAnonymousMsg stays
     * disabled for those 500 ms.
     */
    fun showSendPreview() {
        tvGetAnonymousMsg.isEnabled = false

        isSendPreview = true
        isReceivePreview = false
        ChallengeSdk.trackEvent("postoffice_send_preview_show")

        // 整行融合需要解决焦点 问题
        rlEditLetterOutside.requestFocus()
        rlEditLetterOutside.requestFocusFromTouch()
        // Puts the caret at the end of the template, so a later focus lands after the existing
        // text.
        etLetter.setSelection(etLetter.length())

        val propertyFadeOut = PropertyValuesHolder.ofFloat("alpha", 1f, 0f)
        val animFadeOut: Animator = ObjectAnimator.ofPropertyValuesHolder(rlUnreadMsg, propertyFadeOut).setDuration(500L)
        animFadeOut.start()
        val animFadeOut1: Animator = ObjectAnimator.ofPropertyValuesHolder(tvNewLetter, propertyFadeOut).setDuration(500L)
        animFadeOut1.start()
        val animFadeOut3: Animator = ObjectAnimator.ofPropertyValuesHolder(ivPostOfficeLabel, propertyFadeOut).setDuration(500L)
        animFadeOut3.start()

        // 邮箱下移并淡出
        val propertyTranslate = PropertyValuesHolder.ofFloat("translationY", 0f, DisplayUtils.dp2px(this@PostOfficeMainActivity, 98.0f).toFloat())
        val zoomAnim: Animator = ObjectAnimator.ofPropertyValuesHolder(ivMailboxOn, propertyTranslate, propertyFadeOut).setDuration(500L)
        zoomAnim.start()
        val zoomAnim1: Animator = ObjectAnimator.ofPropertyValuesHolder(ivMailbox, propertyTranslate, propertyFadeOut).setDuration(500L)
        zoomAnim1.start()
        val zoomAnim2: Animator = ObjectAnimator.ofPropertyValuesHolder(ivLetter, propertyTranslate, propertyFadeOut).setDuration(500L)
        zoomAnim2.start()

        val propertyFadeIn = PropertyValuesHolder.ofFloat("alpha", 0f, 1f)
        val fadeInAnim: Animator = ObjectAnimator.ofPropertyValuesHolder(tvGetAnonymousMsg, propertyFadeOut).setDuration(500L)
        fadeInAnim.start()
        val fadeInAnim1: Animator = ObjectAnimator.ofPropertyValuesHolder(tvPostOfficeRules, propertyFadeOut).setDuration(500L)
        fadeInAnim1.start()

        val propertyTranslateBottom = PropertyValuesHolder.ofFloat("translationY", 0f
                , resources.getDimension(R.dimen.post_office_bottom_down_translation_y))
        val animTranslateBottom = ObjectAnimator.ofPropertyValuesHolder(rlBottom, propertyTranslateBottom).setDuration(1000L)
        animTranslateBottom.start()

        DisplayUtils.runDelayed(Runnable {
            rlWriteLetter.visibility = View.VISIBLE
            tvSend.visibility = View.VISIBLE
            tvSendTips.visibility = View.VISIBLE

            tvGetAnonymousMsg.visibility = View.GONE
            tvPostOfficeRules.visibility = View.GONE
            tvGetAnonymousMsg.isEnabled = true
            tvReply.visibility = View.GONE
            tvPass.visibility = View.GONE

            // 整行融合
            val propertyTranslateUp = PropertyValuesHolder.ofFloat("translationY", DisplayUtils.dp2px(this@PostOfficeMainActivity, 200f).toFloat(), 0f)
            val animTranslateUp = ObjectAnimator.ofPropertyValuesHolder(rlEditLetterOutside, propertyTranslateUp, propertyFadeIn).setDuration(500L)
            animTranslateUp.start()
            ObjectAnimator.ofPropertyValuesHolder(tvSend, propertyFadeIn).setDuration(500L).start()
            ObjectAnimator.ofPropertyValuesHolder(tvSendTips, propertyFadeIn).setDuration(500L).start()
        }, 500L)
    }

    /**
     * Timeline in ms: 0 fades out and moves the mailbox and slides the letter 64dp right; 340
     * centres, lifts and enlarges the letter; 500 fades out the left controls; 1000 shows the
     * approved stamp and swaps in reply and pass; 1500 plays the letter's Lottie animation; 2000
     * slides in the content; 2667 ends the busy state.
     */
    override fun showLetter(letter: Letter) {
        // Pass is disabled until the 2667 ms step, so it cannot rebuild the layout while the
        // delayed steps still point at these views.
        tvPass.isEnabled = false
        isSendPreview = false
        isReceivePreview = true
        tvGetAnonymousMsg.isEnabled = false
        ChallengeSdk.trackEvent("postoffice_receive_preview_show")
        LogUtils.log("letter.msg", letter.msg)

        tvLetterContent.text = letter.msg
        tvLetterNote.text = letter.note

        val propertyFadeOut = PropertyValuesHolder.ofFloat("alpha", 1f, 0f)
        val propertyFadeIn = PropertyValuesHolder.ofFloat("alpha", 0f, 1f)
        val propertyZoomIn1 = PropertyValuesHolder.ofFloat("scaleX", .33f, .8f)
        val propertyZoomIn2 = PropertyValuesHolder.ofFloat("scaleY", .33f, .8f)
        val propertyTranslateDown = PropertyValuesHolder.ofFloat("translationY", 0f, DisplayUtils.dp2px(this@PostOfficeMainActivity, 98.0f).toFloat())
        val propertyTranslateRight = PropertyValuesHolder.ofFloat("translationX", 0f, DisplayUtils.dp2px(this@PostOfficeMainActivity, 64.0f).toFloat())
        val propertyTranslateDown2 = PropertyValuesHolder.ofFloat("translationY", 0f, -DisplayUtils.dp2px(this@PostOfficeMainActivity, 31.0f).toFloat())

        val animFadeOut: Animator = ObjectAnimator.ofPropertyValuesHolder(rlUnreadMsg, propertyFadeOut).setDuration(500L)
        animFadeOut.start()
        val animFadeOut1: Animator = ObjectAnimator.ofPropertyValuesHolder(tvNewLetter, propertyFadeOut).setDuration(500L)
        animFadeOut1.start()
        val animFadeOut3: Animator = ObjectAnimator.ofPropertyValuesHolder(ivPostOfficeLabel, propertyFadeOut).setDuration(500L)
        animFadeOut3.start()

        // 邮箱下移并淡出
        val zoomAnim: Animator = ObjectAnimator.ofPropertyValuesHolder(ivMailboxOn, propertyTranslateDown, propertyFadeOut).setDuration(333L)
        zoomAnim.start()
        val zoomAnim1: Animator = ObjectAnimator.ofPropertyValuesHolder(ivMailbox, propertyTranslateDown, propertyFadeOut).setDuration(500L)
        zoomAnim1.start()
        // 信飞到跟前
        val letterAnim1: Animator = ObjectAnimator.ofPropertyValuesHolder(ivLetter, propertyTranslateRight).setDuration(333L)
        letterAnim1.start()

        val propertyTranslateBottom = PropertyValuesHolder.ofFloat("translationY", 0f, resources.getDimension(R.dimen.post_office_bottom_down_translation_y))
        val animTranslateBottom = ObjectAnimator.ofPropertyValuesHolder(rlBottom, propertyTranslateBottom).setDuration(1000L)
        animTranslateBottom?.start()

        // 信放大
        DisplayUtils.runDelayed(Runnable {
            // The end offset puts the letter's centre at the screen's centre. With width 200, left
            // 100 and screen width 1080, the offset is -(100 + 100 - 540) = 340 px, so the centre
            // moves from 200 to 540.
            val propertyTranslateLeft = PropertyValuesHolder.ofFloat("translationX", 0f, -(ivLetter.width / 2 + ivLetter.left - DisplayUtils.getScreenWidth(this@PostOfficeMainActivity) / 2).toFloat())
            // Over 667 ms the letter moves 31dp up and scales from 0.33 to 0.8 on both axes.
            ObjectAnimator.ofPropertyValuesHolder(ivLetter, propertyTranslateLeft, propertyTranslateDown2, propertyZoomIn1, propertyZoomIn2).setDuration(667L).start()
        }, 340L)

        //Letter Approved
        DisplayUtils.runDelayed(Runnable {
            // Ties the stamp's top to the letter view's top, with a margin from resources, so it
            // appears on the letter wherever the letter was laid out. It is shown, then fades out
            // over 200 ms starting 200 ms later.
            val params = rlLetterApproved.layoutParams as ConstraintLayout.LayoutParams
            params.topToTop = ivLetter.id
            params.topMargin = resources.getDimension(R.dimen.post_office_icon_letter_approved_bottom_margin).toInt()
            rlLetterApproved.layoutParams = params

            rlLetterApproved.visibility = View.VISIBLE
            DisplayUtils.runDelayed(Runnable {
                ObjectAnimator.ofPropertyValuesHolder(rlLetterApproved, propertyFadeOut).setDuration(200L).start()
            }, 200L)
        }, 1000L)

        //Letter Animation
        DisplayUtils.runDelayed(Runnable {
            ivLetter.playAnimation()
        }, 1500L)

        //信内容的显示 - 翻译按钮
        DisplayUtils.runDelayed(Runnable {
            // The content and translate button slide in from a resource-defined offset down to
            // their layout position while fading in.
            val propertyTextLetterContent = PropertyValuesHolder.ofFloat("translationY", resources.getDimension(R.dimen.post_office_tv_letter_content_down_translation_y), 0f)
            ObjectAnimator.ofPropertyValuesHolder(rlLetterContent, propertyTextLetterContent, propertyFadeIn).setDuration(667L).start()
            ObjectAnimator.ofPropertyValuesHolder(flTranslateIcon, propertyTextLetterContent, propertyFadeIn).setDuration(667L).start()
        }, 2000L)

        // Left Mail Box
        DisplayUtils.runDelayed(Runnable {
            val animFadeIn: Animator = ObjectAnimator.ofPropertyValuesHolder(tvGetAnonymousMsg, propertyFadeOut).setDuration(500L)
            animFadeIn.start()
            val animFadeIn1: Animator = ObjectAnimator.ofPropertyValuesHolder(tvNewReply, propertyFadeOut).setDuration(500L)
            animFadeIn1.start()
            val animFadeIn2: Animator = ObjectAnimator.ofPropertyValuesHolder(tvPostOfficeRules, propertyFadeOut).setDuration(500L)
            animFadeIn2.start()
        }, 500L)

        //Bottom Buttons Show
        DisplayUtils.runDelayed(Runnable {
            tvReply.visibility = View.VISIBLE
            tvPass.visibility = View.VISIBLE

            tvGetAnonymousMsg.visibility = View.GONE
            tvPostOfficeRules.visibility = View.GONE
            tvSend.visibility = View.GONE
            tvSendTips.visibility = View.GONE

            ObjectAnimator.ofPropertyValuesHolder(tvReply, propertyFadeIn).setDuration(500L).start()
            ObjectAnimator.ofPropertyValuesHolder(tvPass, propertyFadeIn).setDuration(500L).start()
        }, 1000L)

        // 2667 ms is the 2000 ms start plus the 667 ms length of the content animation, so both
        // buttons come back once every step has finished. A back press during that time resets to
        // the main screen here.
        DisplayUtils.runDelayed(Runnable {
            tvGetAnonymousMsg.isEnabled = true
            tvPass.isEnabled = true
            if (isBackPressed) {
                initLayout()
                initViews()
            }
        }, 2667L)
    }

    /**
     * Stops and hides the spinner, then picks an icon from the "origin" value: "g" or "m". Any
     * other value leaves whatever image the icon already had. The text comes from the "text" key.
     */
    override fun showTranslation(translate: HashMap<String, String>) {
        ivTranslateLoading.clearAnimation()
        ivTranslateLoading.visibility = View.GONE
        if (translate["origin"] == "g") {
            ivTranslateIcon.setImageResource(R.drawable.icon_google_translate)
        } else if (translate["origin"] == "m") {
            ivTranslateIcon.setImageResource(R.drawable.icon_microsoft_translate)
        }
        ivTranslateIcon.visibility = View.VISIBLE
        tvLetterTranslate.setText(translate["text"])
    }

    /**
     * Also hides the divider that the translate click showed, so the letter returns to its look
     * before the request.
     */
    override fun onTranslationFailed() {
        ivTranslateLoading.clearAnimation()
        ivTranslateLoading.visibility = View.GONE
        ivTranslateIcon.visibility = View.GONE
        viewTranslateLine.visibility = View.GONE
        showToast(R.string.toast_network_error_and_retry)
    }

    override fun updateLetterCount(count: Int) {
        // A count of zero or less hides the marker, and any positive count shows it.
        tvNewReply.visibility = if (count > 0) View.VISIBLE else View.GONE
    }

    override fun setHasNewLetter(bHaveNewLetter: Boolean) {
        viewUnreadMsg.visibility = if (bHaveNewLetter) View.VISIBLE else View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Pan mode shifts the window to keep the focused editor visible instead of resizing the
        // layout. It is set before the base class's onCreate runs.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        super.onCreate(savedInstanceState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 4131 is the request started by the profile check on the receive button. Any result other
        // than OK, including a cancel, closes this screen.
        if (requestCode == 4131) {
            if (resultCode != Activity.RESULT_OK) {
                finish()
            }
        }
    }

    /**
     * Bundle type required by BaseActivity's type parameter; it adds no fields.
     */
    class ActivityBundleInfo : BaseActivityInfo() {
        companion object {
            /**
             * A const in a companion object becomes a static field of ActivityBundleInfo on the
             * JVM, so it fixes that class's serial version.
             */
            const val serialVersionUID: Long = 1L
        }
    }
}
