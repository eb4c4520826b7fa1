/*
 * Binds a list of chat messages to a RecyclerView, turning each ChatMessageModel into one of four
 * row layouts: a time or system prompt, a sent bubble, a received bubble, or a matching card.
 * getItemViewType picks the layout from the message's type and direction, onCreateViewHolder
 * inflates and styles it, and the bind methods branch on msgType to show text, images or emotion
 * images, voice clips, gifts or a fallback for unknown kinds. Image rows track each message's load
 * progress in mImageLoadedState and compare asynchronous Glide and transfer-progress results
 * against a URL tag on the image view, so a recycled row's views are not overwritten. Voice
 * playback, translation payloads and long presses go through adapter-wide state (the selected
 * message, a shared spinner, a cached avatar) and through the MessageItemListener. Bubble
 * backgrounds are fixed when a holder is inflated, so setChatMode has to run before the rows are
 * created.
 */
package com.cydelor.challenge.push.im.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.SparseArrayCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cydelor.challenge.ChallengeRouter;
import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.base.ActivityLauncher;
import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.gift.GiftBean;
import com.cydelor.challenge.push.im.voice.VoiceRecorder;
import com.cydelor.challenge.push.im.emoji.EmojiUtil;
import com.cydelor.challenge.push.im.server.ChatMessageModel;
import com.cydelor.challenge.push.im.server.ChatMsgImage;
import com.cydelor.challenge.push.im.server.ChatMsgText;
import com.cydelor.challenge.push.im.server.ChatMsgVoice;
import com.cydelor.challenge.push.im.server.EmotionImageInfo;
import com.cydelor.challenge.push.pushCore.FireBaseMessage;
import com.cydelor.challenge.server.progress.ProgressCallback;
import com.cydelor.challenge.server.progress.TransferManager;
import com.cydelor.challenge.util.AppUtils;
import com.cydelor.challenge.util.ChatTimeUtils;
import com.cydelor.challenge.util.EmojiUtils;
import com.cydelor.challenge.util.MediaUtils;
import com.cydelor.challenge.util.PackageHelper;
import com.cydelor.challenge.widget.CircleImageView;
import com.cydelor.challenge.widget.CoinImageSpan;
import com.cydelor.challenge.widget.ExpandTextView;
import com.cydelor.challenge.widget.SectorProgressView;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.JsonUtils;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.NetworkUtils;
import com.cydelor.common.utils.StringUtils;
import com.cydelor.common.utils.bitmap.BitmapServerUtil;
import com.cydelor.common.utils.glide.GlideBitmapLoader;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Receives panel, delete, selection, insert and long-press callbacks. Most uses check it for
     * null at click time; the say-hello card only attaches its click listener when a listener is
     * already set at bind time.
     */
    private MessageItemListener itemListener;
    /**
     * The caller's list itself, not a copy: the constructor and setMessages store the reference,
     * and removeMessage mutates it in place, so the caller sees removals and must notify the
     * adapter after its own edits.
     */
    private List<ChatMessageModel> messages;
    private Context context;
    private SparseArrayCompat<View> headerViews = new SparseArrayCompat<>();
    private SparseArrayCompat<View> footerViews = new SparseArrayCompat<>();
    /**
     * When true, received rows show the super-like icon; it is read only while binding, so a
     * change appears on the next rebind.
     */
    private boolean showRead = false;
    /**
     * The message whose voice clip playVoice last started; tapping the same message again while
     * audio is playing stops it instead of restarting it.
     */
    private ChatMessageModel selectedMessage = null;
    /**
     * Display density divided by 3, used by setImageSize to scale reported image sizes; at density
     * 3.0 sizes are kept as they are, at 2.0 they shrink to two thirds.
     */
    private float density;
    /**
     * Read once from the user settings in the constructor; an emotion image whose preload failed
     * is downloaded on a non-Wi-Fi network only when this is true, otherwise the download
     * placeholder is shown.
     */
    private boolean loadImageOnMobile;
    /**
     * 208/360 of the screen width in pixels; received rows use it as their content width.
     */
    private int imageMaxWidth;
    /**
     * Content width for sent rows: imageMaxWidth plus 35dp.
     */
    private int bubbleWidth;
    /**
     * Main-looper handler used to apply upload completion to views whatever thread the progress
     * callback runs on.
     */
    private Handler mainHandler;
    /**
     * Shared infinite spin for sending indicators, created lazily on first need and started on
     * every sending icon, so all spinners run the same animation instance.
     */
    private RotateAnimation rotateAnimation;
    /**
     * First avatar bitmap loaded for a received row; once set, every received row shows it without
     * loading again, whatever that row's own imageUrl is.
     */
    private Bitmap cachedBitmap;
    /**
     * Selects themed backgrounds; the value 4 switches bubbles and prompts to the letter and
     * penfriend drawables.
     */
    private int chatMode;

    /**
     * Reads display metrics and the mobile-data image setting once, so a later change to that
     * setting needs a new adapter to take effect.
     */
    public ChatListAdapter(Context context, List<ChatMessageModel> messages) {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.messages = messages;
        this.context = context;
        this.density = this.context.getResources().getDisplayMetrics().density / 3f;
        this.loadImageOnMobile = ChallengePrefs.getUserSettingConfig(this.context).loadImageNonWifi == 1;
        // For a 1080 px wide screen this gives 208 * 1080 / 360 = 624 px, truncated to int.
        imageMaxWidth = (int) (208f * DisplayUtils.getScreenWidth(context) / 360f);
        // At density 3.0, 35dp is 105 px, so the example above becomes 624 + 105 = 729 px.
        this.bubbleWidth = imageMaxWidth + DisplayUtils.dp2px(context, 35f);
    }

    @Override
    public int getItemCount() {
        // A null or empty list counts as zero rows, so the adapter can be created before messages
        // arrive.
        return CollectionUtils.isEmpty(messages) ? 0 : messages.size();
    }

    public ChatMessageModel getMessage(int position) {
        // Bounds-checked access used by the bind methods to look at the previous message;
        // out-of-range positions, including -1, return null instead of throwing.
        if (messages.size() != 0 && position >= 0 && position < messages.size()) {
            return messages.get(position);
        } else {
            return null;
        }
    }

    // View types: 0 time / system prompt, 1 sent message, 2 received message, 3 say hello card
    @Override
    public int getItemViewType(int position) {
        // Checks run in order: type 0 wins over direction, so a say-hello message is never drawn
        // as a bubble; anything that is neither sent nor received, a position past the end, or a
        // null list falls back to the time/prompt layout.
        if (messages != null && position < messages.size()) {
            ChatMessageModel message = messages.get(position);
            if (message.type == 0) {
                return 3;
            } else if (message.isSendMessage()) {
                return 1;
            } else if (message.isReceiveMessage()) {
                return 2;
            } else if (message.type == 7) {
                return 0;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Affects only holders created and rows bound after the call; holders already inflated keep
     * the bubble background they were given.
     */
    public void setChatMode(int chatMode) {
        this.chatMode = chatMode;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View view;
        // The default label is written first but still only catches view types other than 1, 2 and
        // 3, which all get the time/prompt layout.
        switch (viewType) {
            default:
                LogUtils.beginTrace("TimeHolder init");
                view = LayoutInflater.from(context).inflate(R.layout.item_message_time_in_chat_list, parent, false);
                viewHolder = new ChatListAdapter.TimeHolder(view);
                LogUtils.endTrace("TimeHolder init");
                return viewHolder;
            case 1:
                LogUtils.beginTrace("SendMessageHolder init");
                view = LayoutInflater.from(context).inflate(R.layout.item_message_send_in_chat_list, parent, false);
                final SendHolder holder = new SendHolder(view);

                // The package-specific bubble is set first and then overridden by the letter
                // background in chat mode 4, so mode 4 wins whatever the package.
                if (PackageHelper.isSnapPackage()) {
                    holder.messageContainer.setBackgroundResource(R.drawable.background_yellow_send);
                    holder.voiceBackground.setImageResource(R.drawable.background_yellow_send);
                } else {
                    holder.messageContainer.setBackgroundResource(R.drawable.background_red_send);
                    holder.voiceBackground.setImageResource(R.drawable.background_red_send);
                }

                if (chatMode == 4) {
                    holder.messageContainer.setBackgroundResource(R.drawable.background_letter_send);
                    holder.voiceBackground.setImageResource(R.drawable.background_letter_send);
                }

                LogUtils.endTrace("SendMessageHolder init");

                // Fixes the content width once per holder, so every sent row shares bubbleWidth;
                // the layout params are changed and reassigned so the view requests a new layout.
                ViewGroup.LayoutParams params = holder.contentContainer.getLayoutParams();
                params.width = bubbleWidth;
                holder.contentContainer.setLayoutParams(params);

                // The sender's avatar is loaded once per holder rather than on each bind, since
                // every sent row shows the current user; the callback applies a bitmap only when
                // its url still equals the user's current headImg, so a result for an avatar that
                // has changed since is ignored.
                GlideBitmapLoader.of(context).setUrl(UserManager.getInstance().getCurrentUser().headImg).setScale(BitmapServerUtil.Scale.C_100_100).setCallback(new GlideBitmapLoader.LoadCallback() {
                    @Override
                    public void onResourceReady(Bitmap resource, String url) {
                        if (url.equals(UserManager.getInstance().getCurrentUser().headImg)) {
                            holder.avatarImage.setImageBitmap(resource);
                        }
                    }

                    @Override
                    public void onLoadFailed() {
                        holder.avatarImage.setImageResource(R.drawable.sc_image_default_place_hold_100);
                    }
                }).load();
                viewHolder = holder;
                break;
            case 2:
                LogUtils.beginTrace("ReceiveMessageHolder init");
                view = LayoutInflater.from(context).inflate(R.layout.item_message_recive_in_chat_list, parent, false);
                final ReceiveHolder holder1 = new ReceiveHolder(view);
                LogUtils.endTrace("ReceiveMessageHolder init");

                // Received rows use the narrower imageMaxWidth, and their bubble background
                // depends only on the chat mode.
                ViewGroup.LayoutParams params1 = holder1.contentContainer.getLayoutParams();
                params1.width = imageMaxWidth;
                holder1.contentContainer.setLayoutParams(params1);
                if (chatMode == 4) {
                    holder1.messageContainer.setBackgroundResource(R.drawable.background_letter_recieve);
                    holder1.voiceBackground.setImageResource(R.drawable.background_letter_recieve);
                } else {
                    holder1.messageContainer.setBackgroundResource(R.drawable.background_white);
                    holder1.voiceBackground.setImageResource(R.drawable.background_white);
                }
                viewHolder = holder1;
                break;
            case 3:
                view = LayoutInflater.from(context).inflate(R.layout.item_message_say_hello_in_chat_list, parent, false);
                final SayHelloHolder holder2 = new SayHelloHolder(view);
                LogUtils.endTrace("SayHelloHolder init");
                viewHolder = holder2;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // Payloads carry partial updates such as translation state; with none, the call goes to
        // the adapter default, which does a full bind through the two-argument method.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            if (holder instanceof ReceiveHolder) {
                // Only the first payload is read, and it must be a Pair whose first element is one
                // of the three key strings below. The key is compared with ==, so a caller must
                // pass these same string literals rather than equal strings built at runtime.
                final Pair payload = (Pair) payloads.get(0);
                if ("PAYLOAD_TRANSLATE_LOADING" == payload.first) {
                    ReceiveHolder receiveHolder = (ReceiveHolder) holder;
                    // Loading state: clears any old translation text, shows the spinner and hides
                    // the engine icon until a result arrives.
                    receiveHolder.translateText.setText(null);
                    receiveHolder.translateLoading.setVisibility(View.VISIBLE);
                    receiveHolder.translateText.setVisibility(View.VISIBLE);
                    receiveHolder.translateIcon.setVisibility(View.GONE);

                    // Sizes the translation line to match the bubble above it; a 400 px message
                    // with a visible 48 px voice-call icon gives 400 + 48 + 8 = 456 px. Widths
                    // come from the current layout, so they are 0 if the row has not been laid out
                    // yet.
                    boolean isVoiceVisible = receiveHolder.voiceCallIcon.getVisibility() == View.VISIBLE;
                    int voiceWidth = isVoiceVisible ? receiveHolder.voiceCallIcon.getWidth() : 0;
                    int translateTextWidth = receiveHolder.messageText.getWidth();
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) receiveHolder.translateText.getLayoutParams();
                    layoutParams.width = translateTextWidth + (isVoiceVisible ? voiceWidth + 8 : 0);
                    receiveHolder.translateText.setLayoutParams(layoutParams);

                    // A fresh spinner for each loading payload: one full turn per second around
                    // the view's centre, repeating until the success payload clears it.
                    RotateAnimation rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    rotateAnimation.setRepeatCount(Animation.INFINITE);
                    rotateAnimation.setDuration(1000L);
                    rotateAnimation.setRepeatMode(Animation.RESTART);
                    receiveHolder.translateLoading.setAnimation(rotateAnimation);
                } else if ("PAYLOAD_TRANSLATE_SUCCESS" == payload.first) {
                    ReceiveHolder receiveHolder = (ReceiveHolder) holder;
                    receiveHolder.translateLoading.clearAnimation();
                    receiveHolder.translateLoading.setVisibility(View.GONE);
                    // The result is applied 300 ms later through the item view's message queue.
                    // payload.second must be a HashMap with "text" and "origin" keys, and the
                    // width uses the same rule as the loading state plus 2dp.
                    holder.itemView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            HashMap<String, String> map = (HashMap<String, String>) payload.second;
                            String translator = map.get("text");
                            String origin = map.get("origin");
                            ((ReceiveHolder) holder).translateText.setVisibility(View.VISIBLE);
                            // Origin "g" or "m" chooses one of two engine icons; any other origin
                            // keeps whatever icon the view already had.
                            if ("g".equals(origin)) {
                                ((ReceiveHolder) holder).translateIcon.setImageResource(R.drawable.icon_google_translate);
                            } else if ("m".equals(origin)) {
                                ((ReceiveHolder) holder).translateIcon.setImageResource(R.drawable.icon_microsoft_translate);
                            }
                            ((ReceiveHolder) holder).translateIcon.setVisibility(View.VISIBLE);

                            boolean isVoiceVisible = ((ReceiveHolder) holder).voiceCallIcon.getVisibility() == View.VISIBLE;
                            int voiceWidth = isVoiceVisible ? ((ReceiveHolder) holder).voiceCallIcon.getWidth() : 0;
                            int translateTextWidth = ((ReceiveHolder) holder).messageText.getWidth() + DisplayUtils.dp2px(context, 2);
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ((ReceiveHolder) holder).translateText.getLayoutParams();
                            layoutParams.width = translateTextWidth + (isVoiceVisible ? voiceWidth + 8 : 0);
                            ((ReceiveHolder) holder).translateText.setLayoutParams(layoutParams);
                            ((ReceiveHolder) holder).translateText.setText(translator, false);
                        }
                    }, 300L);

                } else if ("PAYLOAD_TRANSLATE_ERROR" == payload.first) {
                    // On error the whole translation area is hidden and the message itself is left
                    // as it was.
                    ReceiveHolder receiveHolder = (ReceiveHolder) holder;
                    receiveHolder.translateLoading.setVisibility(View.GONE);
                    receiveHolder.translateText.setVisibility(View.GONE);
                    receiveHolder.translateIcon.setVisibility(View.GONE);
                }
            } else {
                // Rows other than received ones ignore payloads and get a full bind.
                super.onBindViewHolder(holder, position, payloads);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type is recomputed from the current data, so each cast below holds only while it
        // matches the type the holder was created for; a list changed without notifying the
        // adapter can break that.
        switch (getItemViewType(position)) {
            case 1:
                bindSend((SendHolder) holder, position);
                break;
            case 2:
                bindReceive((ReceiveHolder) holder, position);
                break;
            case 3:
                bindSayHello((SayHelloHolder) holder, position);
                break;
            default:
                bindTime((TimeHolder) holder, position);
                break;
        }
    }

    private void bindReceive(final ReceiveHolder holder, int position) {
        final ChatMessageModel message = messages.get(position);
        // With no cached bitmap the row loads the message's imageUrl at 100x100 and caches the
        // first successful result; the callback checks the url, so a bitmap for a different url is
        // not applied.
        if (cachedBitmap == null) {
            GlideBitmapLoader.of(context).setUrl(message.imageUrl).setScale(BitmapServerUtil.Scale.C_100_100).setCallback(new GlideBitmapLoader.LoadCallback() {
                @Override
                public void onResourceReady(Bitmap resource, String url) {
                    if (url.equals(message.imageUrl)) {
                        holder.avatarImage.setImageBitmap(resource);
                        cachedBitmap = resource;
                    }
                }

                @Override
                public void onLoadFailed() {
                    holder.avatarImage.setImageResource(R.drawable.sc_image_default_place_hold_100);
                }
            }).load();
        } else {
            holder.avatarImage.setImageBitmap(cachedBitmap);
        }
        // Built once per bind and attached to whichever view the branch below uses, carrying the
        // bind-time position.
        LongClickListener listener = new LongClickListener(holder.contentContainer, position, message);
        if (chatMode == 4) {
            holder.failText.setBackgroundResource(R.drawable.sc_shape_penfriend_system_msg_prompt_bg);
        } else {
            holder.failText.setBackgroundResource(R.drawable.sc_shape_system_msg_prompt_bg);
        }
        // Tapping the avatar closes any open panel and records a profile-view event.
        holder.avatarImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (itemListener != null) {
                    itemListener.onPanelHide();
                }
                HashMap<String, String> props = new HashMap<>(1);
                props.put("from", "chat_page");
                ChallengeSdk.trackEvent("social_homepage_other_profile_pv");
            }
        });
        // Holders are recycled, so the optional sections are reset here and each branch below
        // turns on only what it needs.
        holder.superLikeIcon.setVisibility(showRead ? View.VISIBLE : View.GONE);
        holder.voiceTimeText.setVisibility(View.GONE);
        holder.voiceContainer.setVisibility(View.GONE);
        holder.giftContainer.setVisibility(View.GONE);
        holder.timeText.setVisibility(View.GONE);
        // Time header rule: always on the first row; otherwise when sendTime exceeds the previous
        // message's by more than 600, or when the second row follows a msgType 904 item. With a
        // previous sendTime of 1000, a current 1601 shows a header and 1600 does not.
        if (position > 0) {
            ChatMessageModel previous = getMessage(position - 1);
            if (previous != null && (message.sendTime - previous.sendTime > 600 || (position == 1 && previous.msgType == 904))) {
                holder.timeText.setVisibility(View.VISIBLE);
                holder.timeText.setText(ChatTimeUtils.formatRelativeTime(context, message.sendTime));
            }
        } else {
            holder.timeText.setVisibility(View.VISIBLE);
            holder.timeText.setText(ChatTimeUtils.formatRelativeTime(context, message.sendTime));
        }
        // msgType 4 carries a ChatMsgImage and 7 an EmotionImageInfo in the body; both draw into
        // userImage with download, loading and error placeholders.
        if (message.msgType == 4 || message.msgType == 7) {
            holder.messageText.setTag(false);
            holder.messageContainer.setVisibility(View.GONE);
            holder.failText.setVisibility(View.GONE);
            holder.imageContainer.setVisibility(View.VISIBLE);

            boolean isEmotionImage = message.msgType == 7;
            ChatMsgImage imageInfo;
            EmotionImageInfo emotionImage;
            // The Glide tag holds the key last loaded into this view; the load restarts only when
            // the key changes, so rebinding the same message keeps the picture and the placeholder
            // state.
            String currentKey = (String) holder.userImage.getTag(R.id.sc_glide_tag);
            String key;
            String clickUrl;
            if (!isEmotionImage) {
                if (!(message.mChatMsg instanceof ChatMsgImage)) {
                    return;
                }
                imageInfo = (ChatMsgImage) message.mChatMsg;
                String imageUrl = imageInfo.mUrl;
                // The key is the server URL resized to 300x300 WebP; progress callbacks are
                // matched on it, while the click target stays the original mUrl.
                key = BitmapServerUtil.buildUrl(imageUrl, BitmapServerUtil.Scale.C_300_300, BitmapServerUtil.Type.WEBP);
                if (!key.equals(currentKey)) {
                    setImageSize(holder.imageContainer, imageInfo.mImageWidth, imageInfo.mImageHeight);
                    setImageSize(holder.userImage, imageInfo.mImageWidth, imageInfo.mImageHeight);
                    // Both placeholders retry the same load when tapped.
                    holder.gifDownloadPlaceholder.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            loadReceiveImage(holder, key, message);
                        }
                    });
                    holder.gifErrorPlaceholder.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            loadReceiveImage(holder, key, message);
                        }
                    });
                    holder.userImage.setTag(R.id.sc_glide_tag, key);
                    // Preload success marks the message loaded (state 1) so loadReceiveImage skips
                    // the progress UI; a failed preload still starts a normal load, which shows
                    // its own progress and error state.
                    MediaUtils.preloadImage(context, key, new MediaUtils.BooleanCallback() {

                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                message.mImageLoadedState = 1;
                            }
                            loadReceiveImage(holder, key, message);
                        }
                    });
                }
                clickUrl = imageUrl;
            } else {
                // The emotion descriptor is JSON in the message body; if it does not parse,
                // binding stops here.
                String gifInfoString = message.body;
                emotionImage = JsonUtils.fromJson(gifInfoString, EmotionImageInfo.class);
                if (emotionImage == null) {
                    return;
                }
                key = emotionImage.url;
                if (!key.equals(currentKey)) {
                    setImageSize(holder.imageContainer, emotionImage.width, emotionImage.height);
                    setImageSize(holder.userImage, emotionImage.width, emotionImage.height);
                    holder.gifDownloadPlaceholder.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            loadReceiveImage(holder, key, message);
                        }
                    });
                    holder.gifErrorPlaceholder.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            loadReceiveImage(holder, key, message);
                        }
                    });
                    holder.userImage.setTag(R.id.sc_glide_tag, key);
                    // Unlike plain images, a failed emotion preload is handled by network: no
                    // network sets state 2 and shows the retry placeholder; a mobile connection
                    // with mobile loading off sets state 3 and shows the download placeholder with
                    // the file size; otherwise the image loads at once.
                    MediaUtils.preloadImage(context, key, new MediaUtils.BooleanCallback() {

                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                message.mImageLoadedState = 1;
                                loadReceiveImage(holder, key, message);
                            } else if (!NetworkUtils.isNetworkAvailable(context)) {
                                message.mImageLoadedState = 2;
                                holder.gifDownloadPlaceholder.setVisibility(View.GONE);
                                holder.gifErrorPlaceholder.setVisibility(View.VISIBLE);
                                holder.gifLoadingPlaceholder.setVisibility(View.GONE);
                            } else if (!NetworkUtils.isWifi(context) && !loadImageOnMobile) {
                                message.mImageLoadedState = 3;
                                holder.gifDownloadPlaceholder.setVisibility(View.VISIBLE);
                                holder.gifSizeText.setText(EmojiUtils.formatSize(emotionImage.size));
                                holder.gifErrorPlaceholder.setVisibility(View.GONE);
                                holder.gifLoadingPlaceholder.setVisibility(View.GONE);
                            } else {
                                loadReceiveImage(holder, key, message);
                            }
                        }
                    });
                }
                clickUrl = key;
            }

            // A tap passes the URL and whether it is an emotion image to onTextInsert.
            final String url = clickUrl;
            final boolean type = isEmotionImage;
            holder.userImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (itemListener != null) {
                        itemListener.onTextInsert(url, type);
                    }
                }
            });
            holder.userImage.setOnLongClickListener(listener);
        } else if (message.msgType == 1) {
            ChatMsgText textMessage;
            if (!(message.mChatMsg instanceof ChatMsgText)) {
                return;
            }
            textMessage = (ChatMsgText) message.mChatMsg;
            holder.messageText.setTag(false);
            holder.messageContainer.setVisibility(View.VISIBLE);
            holder.messageText.setVisibility(View.VISIBLE);
            holder.voiceContainer.setVisibility(View.GONE);
            holder.imageContainer.setVisibility(View.GONE);
            holder.failText.setVisibility(View.GONE);
            // Message type 10 shows the voice-call icon and the raw content, without emoji spans
            // or the sensitive-word notice.
            if (message.type == 10) {
                holder.voiceCallIcon.setVisibility(View.VISIBLE);
                holder.messageText.setText(textMessage.mContent);
            } else {
                if (textMessage.mHasSensitiveWords == 1) {
                    holder.failText.setVisibility(View.VISIBLE);
                    holder.failText.setText(R.string.sc_text_chat_message_inappropriate_words);
                } else {
                    holder.failText.setVisibility(View.GONE);
                }
                holder.voiceCallIcon.setVisibility(View.GONE);
                // Emoji spans are built from message.body, and the text is set as SPANNABLE so
                // spans on it can be changed later.
                holder.messageText.setText(EmojiUtil.applyEmojiSpans(context, holder.messageText, message.body), TextView.BufferType.SPANNABLE);
            }

            holder.messageContainer.setOnLongClickListener(listener);
            // A translation already stored in mTranslate is shown directly on every bind; the
            // payload path only changes views, so after recycling the row shows what this field
            // holds.
            if (TextUtils.isEmpty(textMessage.mTranslate)) {
                holder.translateText.setVisibility(View.GONE);
                holder.translateIcon.setVisibility(View.GONE);
                holder.translateLoading.setVisibility(View.GONE);
            } else {
                holder.translateText.setVisibility(View.VISIBLE);
                holder.translateIcon.setVisibility(View.VISIBLE);
                holder.translateText.setText(textMessage.mTranslate);
                if ("g".equals(textMessage.mOrigin)) {
                    holder.translateIcon.setImageResource(R.drawable.icon_google_translate);
                } else if ("m".equals(textMessage.mOrigin)) {
                    holder.translateIcon.setImageResource(R.drawable.icon_microsoft_translate);
                }
                holder.translateLoading.setVisibility(View.GONE);
            }
        } else if (message.msgType == 6) {
            ChatMsgVoice voiceInfo;
            if (message.mChatMsg instanceof ChatMsgVoice) {
                voiceInfo = (ChatMsgVoice) message.mChatMsg;
            } else {
                return;
            }
            holder.messageText.setTag(false);
            holder.messageContainer.setVisibility(View.GONE);
            holder.messageText.setVisibility(View.GONE);
            holder.imageContainer.setVisibility(View.GONE);
            holder.voiceContainer.setVisibility(View.VISIBLE);
            holder.failText.setVisibility(View.GONE);
            // Duration label such as 12" built from mLength.
            holder.voiceTimeText.setText(String.format("%s\"", voiceInfo.mLength));
            holder.voiceTimeText.setVisibility(View.VISIBLE);
            // Bubble width grows with duration: screen width minus 190dp, scaled by length/30,
            // plus 50dp. On a 1080 px screen at density 3, maxWidth is 1080 - 570 = 510, and
            // length 12 gives 510 * 12 / 30 + 150 = 354 px; the multiply happens before the
            // integer division.
            int maxWidth = DisplayUtils.getScreenWidth(context) - DisplayUtils.dp2px(context, 190);
            int voiceWidth = maxWidth * voiceInfo.mLength / 30 + DisplayUtils.dp2px(context, 50);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.voiceReceiveContainer.getLayoutParams();
            params.width = voiceWidth;
            holder.voiceReceiveContainer.setLayoutParams(params);
            final ChatMsgVoice voiceInfoFinal = voiceInfo;
            // Tapping plays or stops this clip with the receive animation.
            holder.voiceReceiveContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    playVoice(message, holder.voiceReceiveIcon, voiceInfoFinal.mUrl, true);
                }
            });
            holder.voiceReceiveContainer.setOnLongClickListener(listener);
        } else if (message.msgType == 905 || message.msgType == 906) {
            holder.messageText.setTag(false);
            holder.messageContainer.setVisibility(View.GONE);
            holder.imageContainer.setVisibility(View.GONE);
            holder.gifLoadingPlaceholder.setVisibility(View.GONE);
            holder.giftContainer.setVisibility(View.VISIBLE);
            try {
                GiftBean giftBean = JsonUtils.fromJson(message.body, GiftBean.class);
                if (giftBean != null) {
                    if (!TextUtils.isEmpty(giftBean.targetDesc)) {
                        holder.giftNameText.setText(String.format(context.getString(R.string.sc_text_gift_ranking_send_a_xx), giftBean.targetDesc));
                    } else {
                        holder.giftNameText.setText(String.format(context.getString(R.string.sc_text_gift_ranking_send_a_xx), giftBean.mGoodsName));
                    }
                    Glide.with(context).load(giftBean.getStaticUrl()).apply(new RequestOptions().placeholder(R.drawable.sc_placeholder_gift).error(R.drawable.sc_placeholder_gift)).into(holder.giftIcon);
                    // One goods id adds a fixed notice and makes the gift icon call
                    // ChallengeRouter.openParty; every other gift clears the icon's click listener
                    // so a recycled row does not keep it.
                    if (giftBean.mGoodsId != null && giftBean.mGoodsId.equals("story_activity_2019")) {
                        holder.failText.setText("You received a lottery ticket, click the ticket to find more details");
                        holder.failText.setVisibility(View.VISIBLE);
                        holder.giftIcon.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                ChallengeRouter.openParty(context);
                            }
                        });
                    } else {
                        holder.failText.setVisibility(View.GONE);
                        holder.giftIcon.setOnClickListener(null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Unknown kinds show fallback text. The true tag marks the row so the click handler
            // acts only while this fallback is on screen, since every other branch sets the tag to
            // false.
            holder.imageContainer.setVisibility(View.GONE);
            holder.messageContainer.setVisibility(View.VISIBLE);
            holder.voiceContainer.setVisibility(View.GONE);
            holder.failText.setVisibility(View.GONE);
            holder.translateText.setVisibility(View.GONE);
            holder.messageText.setTag(true);
            holder.messageText.setText(DisplayUtils.getString(context, R.string.text_unknown_message_type));
            holder.messageText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The tag is read at click time rather than at bind time, so a holder later
                    // rebound to a known kind ignores the listener left on it.
                    if (holder.messageText.getTag() != null && (Boolean) holder.messageText.getTag()) {
                        ActivityLauncher.isFlagEnabled(context, context.getPackageName());
                    }
                }
            });
        }
        // Reached by every branch that did not return early; a branch that returns on bad data
        // skips this line.
        holder.messageText.setOnLongClickListener(listener);
    }

    /**
     * Sizes a view from a reported width and height, using 198 for a zero dimension and then
     * scaling by density; at density 2.0 a 0 x 0 image becomes 198 * 2/3 = 132 px square. The
     * results are pixels, not dp.
     */
    private void setImageSize(View imageContainer, int width, int height) {
        ViewGroup.LayoutParams params = imageContainer.getLayoutParams();
        params.width = width == 0 ? 198 : width;
        params.height = height == 0 ? 198 : height;
        params.width *= density;
        params.height *= density;
        imageContainer.setLayoutParams(params);
    }

    /**
     * Loads one image into a sent row and records progress in mImageLoadedState: 0 while loading,
     * 1 loaded, 2 failed; the bind code also uses 3 for waiting on a manual download. Callbacks
     * always update the message but touch views only while the holder's image tag still equals
     * this url.
     */
    private void loadSendImage(final SendHolder holder, final String url, final ChatMessageModel message) {
        // Already loaded messages skip the loading UI; others show the loading placeholder and
        // register a progress listener keyed by url, which moves the sector progress only for the
        // row still showing that url.
        if (message.mImageLoadedState == 1) {
            holder.gifDownloadPlaceholder.setVisibility(View.GONE);
            holder.gifErrorPlaceholder.setVisibility(View.GONE);
            holder.gifLoadingPlaceholder.setVisibility(View.GONE);
        } else {
            holder.gifDownloadPlaceholder.setVisibility(View.GONE);
            holder.gifErrorPlaceholder.setVisibility(View.GONE);
            holder.gifLoadingPlaceholder.setVisibility(View.VISIBLE);
            TransferManager.registerDownloadListener(url, new ProgressCallback() {

                @Override
                public void onProgress(boolean success, int progress, long current, long total) {
                    String currentUrl = (String) holder.image.getTag(R.id.sc_glide_tag);
                    if (url.equals(currentUrl)) {
                        message.mImageProgress = progress;
                        holder.chatProgress.setProgress(progress);
                    }
                }
            });
        }
        // The state goes back to 0 even for a loaded message; a successful load sets it to 1
        // again.
        message.mImageLoadedState = 0;
        holder.image.setImageDrawable(null);
        // Glide throws when a load is started for a destroyed activity, so the call is skipped in
        // that case.
        if (context instanceof Activity && AppUtils.isActivityDestroyed((Activity) context)) {
            return;
        }
        // A SimpleTarget receives the drawable first so missing sizes can be filled in and the
        // progress listener completed before drawing.
        Glide.with(context).load(url).into(new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                showResource(resource, transition);
            }

            public void showResource(Drawable resource, Transition<? super Drawable> transition) {
                if (message.msgType == 4) {
                    ChatMsgImage imageInfo = (ChatMsgImage) message.mChatMsg;
                    // The sizes are replaced by the drawable's intrinsic size only when both are
                    // 0, so later binds size the container from real dimensions.
                    if (imageInfo.mImageWidth == 0 && imageInfo.mImageHeight == 0) {
                        imageInfo.mImageWidth = resource.getIntrinsicWidth();
                        imageInfo.mImageHeight = resource.getIntrinsicHeight();
                    }
                }
                message.mImageLoadedState = 1;
                // Sends a final 100% and unregisters, so the registered listener is not called
                // again for this url after completion.
                ProgressCallback callback = TransferManager.getDownloadListener(url);
                if (callback != null) {
                    callback.onProgress(true, 100, 0, 0);
                    TransferManager.unregisterDownloadListener(url);
                }

                // Draws only if the holder still shows this url; the second Glide request applies
                // center-crop with 8dp rounded corners straight into the view.
                String currentUrl = (String) holder.image.getTag(R.id.sc_glide_tag);
                if (url.equals(currentUrl)) {
                    holder.gifDownloadPlaceholder.setVisibility(View.GONE);
                    holder.gifErrorPlaceholder.setVisibility(View.GONE);
                    holder.gifLoadingPlaceholder.setVisibility(View.GONE);
                    if (message.msgType == 4) {
                        ChatMsgImage imageInfo = (ChatMsgImage) message.mChatMsg;
                        setImageSize(holder.imageContainer, imageInfo.mImageWidth, imageInfo.mImageHeight);
                        setImageSize(holder.image, imageInfo.mImageWidth, imageInfo.mImageHeight);
                    }
                    if (context instanceof Activity && AppUtils.isActivityDestroyed((Activity) context)) {
                        return;
                    }
                    Glide.with(context).load(url).apply(RequestOptions.bitmapTransform(new MultiTransformation<>(new CenterCrop(), new RoundedCorners(DisplayUtils.dp2px(context, 8f))))).into(holder.image);
                }
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                // Failure sets state 2, completes and removes the progress listener as success
                // does, and shows the retry placeholder if the row still shows this url.
                message.mImageLoadedState = 2;
                ProgressCallback callback = TransferManager.getDownloadListener(url);
                if (callback != null) {
                    callback.onProgress(true, 100, 0, 0);
                    TransferManager.unregisterDownloadListener(url);
                }

                String currentUrl = (String) holder.image.getTag(R.id.sc_glide_tag);
                if (url.equals(currentUrl)) {
                    holder.gifDownloadPlaceholder.setVisibility(View.GONE);
                    holder.gifErrorPlaceholder.setVisibility(View.VISIBLE);
                    holder.gifLoadingPlaceholder.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Same flow as loadSendImage for received rows, matched against userImage's tag instead of
     * image's.
     */
    private void loadReceiveImage(final ReceiveHolder holder, final String url, final ChatMessageModel message) {
        if (message.mImageLoadedState == 1) {
            holder.gifDownloadPlaceholder.setVisibility(View.GONE);
            holder.gifErrorPlaceholder.setVisibility(View.GONE);
            holder.gifLoadingPlaceholder.setVisibility(View.GONE);
        } else {
            holder.gifDownloadPlaceholder.setVisibility(View.GONE);
            holder.gifErrorPlaceholder.setVisibility(View.GONE);
            holder.gifLoadingPlaceholder.setVisibility(View.VISIBLE);
            TransferManager.registerDownloadListener(url, new ProgressCallback() {

                @Override
                public void onProgress(boolean success, int progress, long current, long total) {
                    String currentUrl = (String) holder.userImage.getTag(R.id.sc_glide_tag);
                    if (url.equals(currentUrl)) {
                        message.mImageProgress = progress;
                        holder.chatProgress.setProgress(progress);
                    }
                }
            });
        }
        // As on the sent side, the state is reset to 0 and the old picture cleared before the
        // request starts.
        message.mImageLoadedState = 0;
        holder.userImage.setImageDrawable(null);
        if (context instanceof Activity && AppUtils.isActivityDestroyed((Activity) context)) {
            return;
        }
        Glide.with(context).load(url).into(new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                showResource(resource, transition);
            }

            public void showResource(Drawable resource, Transition<? super Drawable> transition) {
                if (message.msgType == 4) {
                    ChatMsgImage imageInfo = (ChatMsgImage) message.mChatMsg;
                    if (imageInfo.mImageWidth == 0 && imageInfo.mImageHeight == 0) {
                        imageInfo.mImageWidth = resource.getIntrinsicWidth();
                        imageInfo.mImageHeight = resource.getIntrinsicHeight();
                    }
                }
                message.mImageLoadedState = 1;
                ProgressCallback callback = TransferManager.getDownloadListener(url);
                if (callback != null) {
                    callback.onProgress(true, 100, 0, 0);
                    TransferManager.unregisterDownloadListener(url);
                }

                String currentUrl = (String) holder.userImage.getTag(R.id.sc_glide_tag);
                // The tag check keeps a row recycled for another message from receiving this
                // picture or these placeholder changes.
                if (url.equals(currentUrl)) {
                    holder.gifDownloadPlaceholder.setVisibility(View.GONE);
                    holder.gifErrorPlaceholder.setVisibility(View.GONE);
                    holder.gifLoadingPlaceholder.setVisibility(View.GONE);
                    if (message.msgType == 4) {
                        ChatMsgImage imageInfo = (ChatMsgImage) message.mChatMsg;
                        setImageSize(holder.imageContainer, imageInfo.mImageWidth, imageInfo.mImageHeight);
                        setImageSize(holder.userImage, imageInfo.mImageWidth, imageInfo.mImageHeight);
                    }
                    if (context instanceof Activity && AppUtils.isActivityDestroyed((Activity) context)) {
                        return;
                    }
                    Glide.with(context).load(url).apply(RequestOptions.bitmapTransform(new MultiTransformation<>(new CenterCrop(), new RoundedCorners(DisplayUtils.dp2px(context, 8f))))).into(holder.userImage);
                }
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                message.mImageLoadedState = 2;
                ProgressCallback callback = TransferManager.getDownloadListener(url);
                if (callback != null) {
                    callback.onProgress(true, 100, 0, 0);
                    TransferManager.unregisterDownloadListener(url);
                }

                String currentUrl = (String) holder.userImage.getTag(R.id.sc_glide_tag);
                if (url.equals(currentUrl)) {
                    holder.gifDownloadPlaceholder.setVisibility(View.GONE);
                    holder.gifErrorPlaceholder.setVisibility(View.VISIBLE);
                    holder.gifLoadingPlaceholder.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Acts as a toggle shared by all rows: tapping the message that is playing stops it, and
     * tapping any other stops the current audio and starts the new clip. The icon's drawable
     * resource must be an AnimationDrawable, since it is cast and started.
     */
    private void playVoice(ChatMessageModel message, ImageView icon, String voiceUrl, boolean isReceive) {
        if (VoiceRecorder.isPlaying() && selectedMessage != null && selectedMessage == message) {
            VoiceRecorder.stopPlayback();
            selectedMessage = null;
        } else {
            if (VoiceRecorder.isPlaying()) {
                VoiceRecorder.stopPlayback();
            }
            if (isReceive) {
                icon.setImageResource(R.drawable.animation_play_voice_receive);
            } else {
                icon.setImageResource(R.drawable.animation_play_voice_send);
            }
            AnimationDrawable drawable = (AnimationDrawable) icon.getDrawable();
            drawable.start();
            LogUtils.debug("ExampleRecorder", "play recorder " + icon);
            selectedMessage = message;
            // Plays from the remote url with a per-message local path; on completion the selection
            // is cleared and the icon reset to its first frame, with the view change posted to the
            // UI thread because views may only be changed there.
            VoiceRecorder.playRecord(voiceUrl, VoiceRecorder.getMessageVoicePath(message), new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    selectedMessage = null;
                    DisplayUtils.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            LogUtils.debug("ExampleRecorder", "stop recorder " + icon);
                            if (isReceive) {
                                icon.setImageResource(R.drawable.image_voice_receive_1);
                            } else {
                                icon.setImageResource(R.drawable.image_voice_send_1);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Binds a sent row in the same order as bindReceive: status indicators from message.type, the
     * shared time-header rule, then content by msgType; images may come from a local file that is
     * still uploading.
     */
    private void bindSend(final SendHolder holder, int position) {
        final ChatMessageModel message = messages.get(position);
        // Tapping the sender's avatar calls onDelete.
        holder.avatarImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (itemListener != null) {
                    itemListener.onDelete();
                }
            }
        });
        // Caps the text width at the screen width minus 140dp, e.g. 1080 - 420 = 660 px at density
        // 3.
        holder.messageText.setMaxWidth(DisplayUtils.getScreenWidth(context) - DisplayUtils.dp2px(context, 140));
        if (chatMode == 4) {
            holder.failText.setBackgroundResource(R.drawable.sc_shape_penfriend_system_msg_prompt_bg);
        } else {
            holder.failText.setBackgroundResource(R.drawable.sc_shape_system_msg_prompt_bg);
        }
        // Status: types 3 and 8 are failures with their own notice and a retry icon that hands the
        // message to onMessageSelected; type 1 shows the sending spinner; any other type hides all
        // three indicators.
        if (message.type == 3 || message.type == 8) {
            holder.sendFailIcon.setVisibility(View.VISIBLE);
            holder.sendingIcon.setVisibility(View.GONE);
            holder.failText.setVisibility(View.VISIBLE);
            if (message.type == 3) {
                holder.failText.setText(DisplayUtils.getString(context, R.string.toast_network_error_and_retry));
            } else {
                holder.failText.setText(DisplayUtils.getString(context, R.string.text_not_friend));
            }
            holder.sendFailIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (itemListener != null) {
                        itemListener.onMessageSelected(message);
                    }
                }
            });
        } else if (message.type == 1) {
            holder.sendFailIcon.setVisibility(View.GONE);
            holder.sendingIcon.setVisibility(View.VISIBLE);
            holder.failText.setVisibility(View.GONE);
            // The spinner is built once and shared: linear, 1.5 s per turn, repeating forever,
            // with fillAfter keeping the last rotation.
            if (rotateAnimation == null) {
                rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                LinearInterpolator lir = new LinearInterpolator();
                rotateAnimation.setInterpolator(lir);
                rotateAnimation.setDuration(1500);
                rotateAnimation.setRepeatCount(Animation.INFINITE);
                rotateAnimation.setFillAfter(true);
            }
            holder.sendingIcon.startAnimation(rotateAnimation);
        } else {
            holder.sendFailIcon.setVisibility(View.GONE);
            holder.sendingIcon.setVisibility(View.GONE);
            holder.failText.setVisibility(View.GONE);
        }
        holder.giftContainer.setVisibility(View.GONE);
        holder.voiceTimeText.setVisibility(View.GONE);
        holder.voiceContainer.setVisibility(View.GONE);
        holder.timeText.setVisibility(View.GONE);
        if (position > 0) {
            ChatMessageModel previous = getMessage(position - 1);
            if (previous != null && (message.sendTime - previous.sendTime > 600 || (position == 1 && previous.msgType == 904))) {
                holder.timeText.setVisibility(View.VISIBLE);
                holder.timeText.setText(ChatTimeUtils.formatRelativeTime(context, message.sendTime));
            }
        } else {
            holder.timeText.setVisibility(View.VISIBLE);
            holder.timeText.setText(ChatTimeUtils.formatRelativeTime(context, message.sendTime));
        }
        if (message.msgType == 4 || message.msgType == 7) {
            holder.messageText.setTag(false);
            holder.messageContainer.setVisibility(View.GONE);
            holder.imageContainer.setVisibility(View.VISIBLE);

            boolean isEmotionImage = message.msgType == 7;
            ChatMsgImage imageInfo;
            EmotionImageInfo emotionImage;
            String currentKey = (String) holder.image.getTag(R.id.sc_glide_tag);
            String key;
            String clickUrl;
            if (!isEmotionImage) {
                if (message.mChatMsg instanceof ChatMsgImage) {
                    imageInfo = (ChatMsgImage) message.mChatMsg;
                } else {
                    return;
                }
                // A local file that still exists is preferred over the server URL, so the picture
                // shows before the upload ends; it loads directly, without preload or download
                // progress.
                if (!StringUtils.isEmpty(imageInfo.mLocalPath) && new File(imageInfo.mLocalPath).exists()) {
                    key = imageInfo.mLocalPath;
                    holder.gifDownloadPlaceholder.setVisibility(View.GONE);
                    holder.gifErrorPlaceholder.setVisibility(View.GONE);
                    // While sending, the sector progress replaces the spinner and follows upload
                    // progress registered under the file path; on success it is set to 100, then
                    // on the main thread it is hidden and the spinner returns until the status
                    // changes.
                    if (message.type == 1) {
                        holder.gifLoadingPlaceholder.setVisibility(View.VISIBLE);
                        holder.chatProgress.setVisibility(View.VISIBLE);
                        holder.sendingIcon.clearAnimation();
                        holder.sendingIcon.setVisibility(View.GONE);
                        TransferManager.registerUploadListener(key, new ProgressCallback() {

                            @Override
                            public void onProgress(boolean success, int progress, long current, long total) {
                                if (success) {
                                    holder.chatProgress.setProgress(100);
                                    mainHandler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            holder.chatProgress.setVisibility(View.GONE);
                                            holder.sendingIcon.setVisibility(View.VISIBLE);
                                            if (rotateAnimation == null) {
                                                rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                                LinearInterpolator lir = new LinearInterpolator();
                                                rotateAnimation.setInterpolator(lir);
                                                rotateAnimation.setDuration(1500);
                                                rotateAnimation.setRepeatCount(Animation.INFINITE);
                                                rotateAnimation.setFillAfter(true);
                                            }
                                            holder.sendingIcon.startAnimation(rotateAnimation);
                                        }
                                    });
                                } else {
                                    holder.chatProgress.setProgress(progress);
                                }
                            }
                        });
                    } else if (message.type == 2) {
                        // Type 2 hides the loading placeholder; other types leave it as it was.
                        holder.gifLoadingPlaceholder.setVisibility(View.GONE);
                    }
                    if (!key.equals(currentKey)) {
                        setImageSize(holder.imageContainer, imageInfo.mImageWidth, imageInfo.mImageHeight);
                        setImageSize(holder.image, imageInfo.mImageWidth, imageInfo.mImageHeight);
                        holder.image.setTag(R.id.sc_glide_tag, key);
                        Glide.with(context).load(key).apply(RequestOptions.bitmapTransform(new MultiTransformation<>(new CenterCrop(), new RoundedCorners(DisplayUtils.dp2px(context, 8f))))).into(holder.image);
                    }
                    clickUrl = key;
                } else {
                    String imageUrl = imageInfo.mUrl;
                    // Without a local file the server URL at 300x300 WebP is used, as on received
                    // rows; with an empty URL nothing is loaded.
                    if (!StringUtils.isEmpty(imageUrl)) {
                        key = BitmapServerUtil.buildUrl(imageUrl, BitmapServerUtil.Scale.C_300_300, BitmapServerUtil.Type.WEBP);
                        if (!key.equals(currentKey)) {
                            setImageSize(holder.imageContainer, imageInfo.mImageWidth, imageInfo.mImageHeight);
                            setImageSize(holder.image, imageInfo.mImageWidth, imageInfo.mImageHeight);
                            holder.gifDownloadPlaceholder.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    loadSendImage(holder, key, message);
                                }
                            });
                            holder.gifErrorPlaceholder.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    loadSendImage(holder, key, message);
                                }
                            });
                            holder.image.setTag(R.id.sc_glide_tag, key);
                            MediaUtils.preloadImage(context, key, new MediaUtils.BooleanCallback() {

                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        message.mImageLoadedState = 1;
                                    }
                                    loadSendImage(holder, key, message);
                                }
                            });
                        }
                    }
                    clickUrl = imageUrl;
                }
            } else {
                // Emotion images follow the received-row logic, with retries going through
                // loadSendImage.
                String gifInfoString = message.body;
                emotionImage = JsonUtils.fromJson(gifInfoString, EmotionImageInfo.class);
                if (emotionImage == null) {
                    return;
                }
                key = emotionImage.url;
                if (!key.equals(currentKey)) {
                    setImageSize(holder.imageContainer, emotionImage.width, emotionImage.height);
                    setImageSize(holder.image, emotionImage.width, emotionImage.height);
                    holder.gifDownloadPlaceholder.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            loadSendImage(holder, key, message);
                        }
                    });
                    holder.gifErrorPlaceholder.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            loadSendImage(holder, key, message);
                        }
                    });
                    holder.image.setTag(R.id.sc_glide_tag, key);
                    MediaUtils.preloadImage(context, key, new MediaUtils.BooleanCallback() {

                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                message.mImageLoadedState = 1;
                                loadSendImage(holder, key, message);
                            } else if (!NetworkUtils.isNetworkAvailable(context)) {
                                holder.gifDownloadPlaceholder.setVisibility(View.GONE);
                                holder.gifErrorPlaceholder.setVisibility(View.VISIBLE);
                                holder.gifLoadingPlaceholder.setVisibility(View.GONE);
                                message.mImageLoadedState = 2;
                            } else if (!NetworkUtils.isWifi(context) && !loadImageOnMobile) {
                                holder.gifDownloadPlaceholder.setVisibility(View.VISIBLE);
                                holder.gifSizeText.setText(EmojiUtils.formatSize(emotionImage.size));
                                holder.gifErrorPlaceholder.setVisibility(View.GONE);
                                holder.gifLoadingPlaceholder.setVisibility(View.GONE);
                                message.mImageLoadedState = 3;
                            } else {
                                loadSendImage(holder, key, message);
                            }
                        }
                    });
                }
                clickUrl = key;
            }

            final String url = clickUrl;
            final boolean type = isEmotionImage;
            holder.image.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (itemListener != null) {
                        itemListener.onTextInsert(url, type);
                    }
                }
            });
            // The long press for image rows targets the image view itself.
            LongClickListener listener = new LongClickListener(holder.image, position, message);
            holder.image.setOnLongClickListener(listener);
        } else if (message.msgType == 1) {
            ChatMsgText messageInfo;
            if (!(message.mChatMsg instanceof ChatMsgText)) {
                return;
            }
            messageInfo = (ChatMsgText) message.mChatMsg;
            holder.messageText.setTag(false);
            holder.imageContainer.setVisibility(View.GONE);
            holder.voiceContainer.setVisibility(View.GONE);
            holder.messageContainer.setVisibility(View.VISIBLE);
            // Message type 11 marks a voice-call text on this side; emoji spans here are built
            // from mContent rather than body.
            if (message.type == 11) {
                holder.voiceCallIcon.setVisibility(View.VISIBLE);
                holder.messageText.setText(messageInfo.mContent);
            } else {
                if (messageInfo.mHasSensitiveWords == 1) {
                    holder.failText.setVisibility(View.VISIBLE);
                    holder.failText.setText(R.string.sc_text_chat_message_inappropriate_words);
                } else {
                    holder.failText.setVisibility(View.GONE);
                }
                holder.voiceCallIcon.setVisibility(View.GONE);
                holder.messageText.setText(EmojiUtil.applyEmojiSpans(context, holder.messageText, messageInfo.mContent), TextView.BufferType.SPANNABLE);
            }

            holder.messageText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A tap selects the whole text.
                    holder.messageText.setSelectAllOnFocus(true);
                    holder.messageText.setSelected(true);
                }
            });
            LongClickListener listener = new LongClickListener(holder.messageText, position, message);
            holder.messageText.setOnLongClickListener(listener);
        } else if (message.msgType == 6) {
            ChatMsgVoice voiceInfo;
            if (message.mChatMsg instanceof ChatMsgVoice) {
                voiceInfo = (ChatMsgVoice) message.mChatMsg;
            } else {
                return;
            }
            holder.messageText.setTag(false);
            holder.imageContainer.setVisibility(View.GONE);
            holder.voiceContainer.setVisibility(View.VISIBLE);
            holder.messageContainer.setVisibility(View.GONE);
            // Lengths over 30 are clamped and written back to the message, so the width below
            // never exceeds maxWidth plus 50dp.
            if (voiceInfo.mLength > 30) {
                voiceInfo.mLength = 30;
            }
            // The duration label shows only for type 2.
            if (message.type == 2) {
                holder.voiceTimeText.setText(String.format("%s\"", voiceInfo.mLength));
                holder.voiceTimeText.setVisibility(View.VISIBLE);
            } else {
                holder.voiceTimeText.setVisibility(View.GONE);
            }
            int maxWidth = DisplayUtils.getScreenWidth(context) - DisplayUtils.dp2px(context, 190);
            int voiceWidth = maxWidth * voiceInfo.mLength / 30 + DisplayUtils.dp2px(context, 50);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.voiceSendContainer.getLayoutParams();
            params.width = voiceWidth;
            holder.voiceSendContainer.setLayoutParams(params);
            final ChatMsgVoice voiceInfoFinal = voiceInfo;
            holder.voiceSendContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    playVoice(message, holder.voiceSendIcon, voiceInfoFinal.mUrl, false);
                }
            });
            LongClickListener listener = new LongClickListener(holder.voiceSendContainer, position, message);
            holder.voiceSendContainer.setOnLongClickListener(listener);
        } else if (message.msgType == 905 || message.msgType == 906) {
            holder.messageText.setTag(false);
            holder.messageContainer.setVisibility(View.GONE);
            holder.imageContainer.setVisibility(View.GONE);
            holder.gifLoadingPlaceholder.setVisibility(View.GONE);
            holder.giftContainer.setVisibility(View.VISIBLE);
            // A null GiftBean stops binding; the caption here always uses the goods name.
            try {
                GiftBean giftBean = JsonUtils.fromJson(message.body, GiftBean.class);
                if (giftBean == null) {
                    return;
                }

                holder.giftNameText.setText(String.format(context.getString(R.string.sc_text_gift_ranking_send_a_xx), giftBean.mGoodsName));
                Glide.with(context).load(giftBean.getStaticUrl()).apply(new RequestOptions().placeholder(R.drawable.sc_placeholder_gift).error(R.drawable.sc_placeholder_gift)).into(holder.giftIcon);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Unknown kinds show the fallback text with the network-retry notice, and the same
            // tag-checked click handler as received rows.
            holder.sendingIcon.setVisibility(View.GONE);
            holder.imageContainer.setVisibility(View.GONE);
            holder.voiceContainer.setVisibility(View.GONE);
            holder.messageContainer.setVisibility(View.VISIBLE);
            holder.voiceCallIcon.setVisibility(View.GONE);
            holder.messageText.setTag(true);
            holder.messageText.setText(DisplayUtils.getString(context, R.string.text_unknown_message_type));
            holder.failText.setVisibility(View.VISIBLE);
            holder.failText.setText(R.string.toast_network_error_and_retry);
            holder.messageText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (holder.messageText.getTag() != null && (Boolean) holder.messageText.getTag()) {
                        ActivityLauncher.isFlagEnabled(context, context.getPackageName());
                    }
                }
            });
            LongClickListener listener = new LongClickListener(holder.messageText, position, message);
            holder.messageText.setOnLongClickListener(listener);
        }
    }

    /**
     * Binds a time or system-prompt row; with an empty body it returns before touching any view.
     */
    private void bindTime(TimeHolder holder, int position) {
        final ChatMessageModel message = messages.get(position);
        if (StringUtils.isEmpty(message.body)) {
            return;
        }
        if (chatMode == 4) {
            holder.promptText.setBackgroundResource(R.drawable.sc_shape_penfriend_system_msg_prompt_bg);
        } else {
            holder.promptText.setBackgroundResource(R.drawable.sc_shape_system_msg_prompt_bg);
        }
        holder.timeText.setVisibility(View.GONE);
        if (position > 0) {
            ChatMessageModel previous = getMessage(position - 1);
            if (previous != null && (message.sendTime - previous.sendTime > 600 || (position == 1 && previous.msgType == 904))) {
                holder.timeText.setVisibility(View.VISIBLE);
                holder.timeText.setText(ChatTimeUtils.formatRelativeTime(context, message.sendTime));
            }
        } else {
            holder.timeText.setVisibility(View.VISIBLE);
            holder.timeText.setText(ChatTimeUtils.formatRelativeTime(context, message.sendTime));
        }
        // Type 7 rows hide the prompt, so only the time header can show.
        if (message.type == 7) {
            EmojiUtils.parseTime(message.body);
            holder.promptText.setVisibility(View.GONE);
        } else if (message.msgType == 601) {
            holder.promptText.setVisibility(View.VISIBLE);
            holder.promptText.setText(message.body);
            SpannableString spanString = new SpannableString("  " + message.body);
            Drawable d = context.getResources().getDrawable(R.drawable.icon_type_voicecall_tips_no_call);
            CoinImageSpan span = new CoinImageSpan(d);
            spanString.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.promptText.setText(spanString);
            holder.promptText.setPadding(DisplayUtils.dp2px(context, 8), DisplayUtils.dp2px(context, 8), DisplayUtils.dp2px(context, 8), DisplayUtils.dp2px(context, 12));
        } else if (message.msgType == 602) {
            holder.promptText.setVisibility(View.VISIBLE);
            holder.promptText.setText(message.body);
            SpannableString spanString = new SpannableString("  " + message.body);
            Drawable d = context.getResources().getDrawable(R.drawable.icon_type_voice_call_end_tips);
            CoinImageSpan span = new CoinImageSpan(d);
            spanString.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.promptText.setText(spanString);
            holder.promptText.setPadding(DisplayUtils.dp2px(context, 8), DisplayUtils.dp2px(context, 8), DisplayUtils.dp2px(context, 8), DisplayUtils.dp2px(context, 12));
        } else if (FireBaseMessage.isNotSupport(message.msgType)) {
            holder.promptText.setText(DisplayUtils.getString(context, R.string.text_unknown_message_type));
            holder.promptText.setVisibility(View.VISIBLE);
        } else {
            holder.promptText.setText(EmojiUtil.applyEmojiSpans(context, holder.promptText, message.body));
            holder.promptText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the matching card from the message's avatar url and a JSON body holding an integer
     * "rate" and a "similar" array.
     */
    private void bindSayHello(final SayHelloHolder holder, int position) {

        final ChatMessageModel message = messages.get(position);
        // Loaded only when imageUrl is non-empty; a failed load shows the default avatar.
        if (!StringUtils.isEmpty(message.imageUrl)) {
            GlideBitmapLoader.of(context).setUrl(message.imageUrl).setScale(BitmapServerUtil.Scale.C_100_100).setCallback(new GlideBitmapLoader.LoadCallback() {
                @Override
                public void onResourceReady(Bitmap resource, String url) {
                    if (url.equals(message.imageUrl)) {
                        holder.avatarImage.setImageBitmap(resource);
                    }
                }

                @Override
                public void onLoadFailed() {
                    holder.avatarImage.setImageResource(R.drawable.icon_default_avator);
                }
            }).load();
        }

        if (!StringUtils.isEmpty(message.body)) {
            try {
                final JSONObject object = new JSONObject(message.body);
                final int rate = object.getInt("rate");
                final JSONArray similar = object.getJSONArray("similar");
                // The bar is sized after layout by posting to the text view, because widths are 0
                // until the row is measured; rate 75 on a 400 px track gives 0.75 * 400 = 300 px.
                // Only when similar has at least two entries are the first two shown on separate
                // lines.
                holder.suitabilityText.post(new Runnable() {

                    @Override
                    public void run() {
                        float maxWidth = holder.progressBackground.getWidth();
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.progressFill.getLayoutParams();
                        params.width = (int) ((rate / 100.0f) * maxWidth);
                        holder.progressFill.setLayoutParams(params);
                        holder.progressFill.setBackgroundResource(R.drawable.sc_shape_like_app_dialog_submit_btn);
                        try {
                            if (similar.length() > 1) {
                                holder.suitabilityText.setText(similar.get(0).toString() + "\n" + similar.get(1).toString());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        holder.suitabilityText.setVisibility(View.VISIBLE);
                    }
                });
                // Locale.ENGLISH keeps Western digits in labels such as 75%, where %% writes a
                // literal percent sign.
                holder.matchingRateText.setText(String.format(Locale.ENGLISH, "%s%%", rate));
            } catch (Exception e) {
                e.printStackTrace();
                holder.suitabilityText.setVisibility(View.GONE);
            }
        } else {
            holder.suitabilityText.setVisibility(View.GONE);
        }
        // The click listener is attached only if a listener exists at bind time.
        if (itemListener != null) {
            holder.suitabilityContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    itemListener.onPanelHide();
                }
            });
        }
    }

    /**
     * Removes the first item whose msgId equals the given message's, matching by id rather than by
     * identity, and reports a single removal so RecyclerView can animate it.
     */
    public void removeMessage(ChatMessageModel message) {
        int pos = -1;
        for (int i = 0, size = messages.size(); i < size; i++) {
            if (message.msgId.equals(messages.get(i).msgId)) {
                pos = i;
                break;
            }
        }
        if (pos >= 0) {
            messages.remove(pos);
            notifyItemRemoved(pos);
        }
        // Also drop the time item placed right before the removed message
        if (pos >= 1 && messages.get(pos - 1).type == 7) {
            // For [text, time(type 7), A], removing A at 2 leaves [text, time]; the item now at 1
            // is type 7 and is removed too, leaving [text].
            messages.remove(pos - 1);
            notifyItemRemoved(pos - 1);
        }
    }

    /**
     * Swaps in a new list reference and rebinds every row; adapter state such as the cached avatar
     * and the selected voice message is kept.
     */
    public void setMessages(List<ChatMessageModel> messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }

    public void setMessageItemListener(MessageItemListener listener) {
        itemListener = listener;
    }

    public void setShowRead(boolean showRead) {
        this.showRead = showRead;
    }

    /**
     * Ids equal positions, so they shift when items are inserted or removed and do not identify a
     * message.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Forwards a long press on any bubble to onItemClick with the bind-time view, position and
     * message, and returns true so the press is consumed and no click follows it.
     */
    class LongClickListener implements View.OnLongClickListener {

        View targetView;
        int position;
        ChatMessageModel message;

        LongClickListener(View v, int p, ChatMessageModel msg) {
            targetView = v;
            position = p;
            message = msg;
        }

        @Override
        public boolean onLongClick(View v) {
            if (itemListener != null) {
                itemListener.onItemClick(targetView, position, message);
            }
            return true;
        }
    }

    /**
     * Holds the time header and prompt text of a system row.
     */
    public static class TimeHolder extends RecyclerView.ViewHolder {

        TextView timeText;
        TextView promptText;

        TimeHolder(View itemView) {
            super(itemView);
            timeText = itemView.findViewById(R.id.tv_time);
            promptText = itemView.findViewById(R.id.tv_system_prompt);
        }
    }

    /**
     * Looks up each view of the sent-row layout once; the bind code switches their visibility per
     * message kind.
     */
    public static class SendHolder extends RecyclerView.ViewHolder {

        TextView timeText;
        ImageView sendFailIcon;
        ImageView sendingIcon;
        public CircleImageView avatarImage;
        public View contentContainer;
        FrameLayout imageContainer;
        ImageView image;
        View gifDownloadPlaceholder, gifLoadingPlaceholder, gifErrorPlaceholder, giftContainer;
        SectorProgressView chatProgress;
        TextView gifSizeText, giftNameText;
        public TextView failText;
        ImageView giftIcon;
        LinearLayout voiceContainer;
        ImageView voiceBackground;
        FrameLayout voiceSendContainer;
        ImageView voiceSendIcon;
        TextView voiceTimeText;
        RelativeLayout messageContainer;
        TextView messageText;
        ImageView voiceCallIcon;

        SendHolder(View itemView) {
            super(itemView);
            timeText = itemView.findViewById(R.id.tv_time);
            sendFailIcon = itemView.findViewById(R.id.iv_send_fail);
            sendingIcon = itemView.findViewById(R.id.iv_loading);
            avatarImage = itemView.findViewById(R.id.iv_user_image);
            contentContainer = itemView.findViewById(R.id.ll_item_msg_content);
            imageContainer = itemView.findViewById(R.id.fl_chat_send_image_container);
            image = itemView.findViewById(R.id.iv_image);
            gifDownloadPlaceholder = itemView.findViewById(R.id.ll_gif_placeholder_download);
            gifSizeText = itemView.findViewById(R.id.tv_gif_size);
            gifErrorPlaceholder = itemView.findViewById(R.id.ll_gif_placeholder_error);
            gifLoadingPlaceholder = itemView.findViewById(R.id.ll_gif_placeholder_loading);
            chatProgress = itemView.findViewById(R.id.progress_view_chat_list);
            giftContainer = itemView.findViewById(R.id.ll_item_chat_gift_container);
            giftNameText = itemView.findViewById(R.id.tv_item_chat_gift_name);
            giftIcon = itemView.findViewById(R.id.iv_item_chat_gift_icon);
            voiceContainer = itemView.findViewById(R.id.ll_message_voice_container);
            voiceBackground = itemView.findViewById(R.id.iv_chat_voice_bg);
            voiceSendContainer = itemView.findViewById(R.id.fl_message_voice_send);
            voiceSendIcon = itemView.findViewById(R.id.iv_message_voice_send);
            voiceTimeText = itemView.findViewById(R.id.tv_voice_time_send);
            messageContainer = itemView.findViewById(R.id.rl_message_and_phone);
            messageText = itemView.findViewById(R.id.tv_message);
            voiceCallIcon = itemView.findViewById(R.id.iv_voice_call);
            failText = itemView.findViewById(R.id.tv_fail);
        }
    }

    /**
     * Received-row views, including the translation line, spinner and engine icon driven by
     * payloads.
     */
    public static class ReceiveHolder extends RecyclerView.ViewHolder {

        TextView timeText;
        public FrameLayout avatarContainer;
        CircleImageView avatarImage;
        ImageView superLikeIcon;
        public FrameLayout contentContainer;
        FrameLayout imageContainer;
        ImageView userImage;
        View gifDownloadPlaceholder, gifLoadingPlaceholder, gifErrorPlaceholder;
        SectorProgressView chatProgress;
        TextView gifSizeText;
        View giftContainer;
        TextView giftNameText;
        ExpandTextView translateText;
        ImageView translateLoading;
        ImageView translateIcon;
        ImageView giftIcon;
        LinearLayout voiceContainer;
        ImageView voiceBackground;
        FrameLayout voiceReceiveContainer;
        TextView voiceTimeText;
        RelativeLayout messageContainer;
        TextView messageText;
        ImageView voiceCallIcon;
        ImageView voiceReceiveIcon;
        public TextView failText;

        ReceiveHolder(View itemView) {
            super(itemView);
            timeText = itemView.findViewById(R.id.tv_time);
            avatarContainer = itemView.findViewById(R.id.fl_item_avatar);
            avatarImage = itemView.findViewById(R.id.riv_image_user_photo);
            superLikeIcon = itemView.findViewById(R.id.iv_super_like);
            contentContainer = itemView.findViewById(R.id.fl_item_msg_content);
            imageContainer = itemView.findViewById(R.id.fl_chat_receive_image_container);
            userImage = itemView.findViewById(R.id.iv_user_image);
            gifDownloadPlaceholder = itemView.findViewById(R.id.ll_gif_placeholder_download);
            gifSizeText = itemView.findViewById(R.id.tv_gif_size);
            gifErrorPlaceholder = itemView.findViewById(R.id.ll_gif_placeholder_error);
            gifLoadingPlaceholder = itemView.findViewById(R.id.ll_gif_placeholder_loading);
            chatProgress = itemView.findViewById(R.id.progress_view_chat_list);
            giftContainer = itemView.findViewById(R.id.ll_item_chat_gift_container);
            giftNameText = itemView.findViewById(R.id.tv_item_chat_gift_name);
            giftIcon = itemView.findViewById(R.id.iv_item_chat_gift_icon);
            voiceContainer = itemView.findViewById(R.id.ll_message_voice_container);
            voiceBackground = itemView.findViewById(R.id.iv_chat_voice_bg);
            voiceReceiveContainer = itemView.findViewById(R.id.fl_message_voice_receive);
            voiceReceiveIcon = itemView.findViewById(R.id.iv_message_voice_receive);
            voiceTimeText = itemView.findViewById(R.id.tv_voice_time_receive);
            messageContainer = itemView.findViewById(R.id.rl_receive_message);
            messageText = itemView.findViewById(R.id.tv_message);
            voiceCallIcon = itemView.findViewById(R.id.iv_voice_call);
            translateIcon = itemView.findViewById(R.id.iv_translate_icon);
            translateText = itemView.findViewById(R.id.tv_message_translate);
            translateLoading = itemView.findViewById(R.id.iv_translate_loadong);
            failText = itemView.findViewById(R.id.tv_fail);
        }
    }

    /**
     * Matching-card views; progressFill is sized relative to progressBackground's measured width.
     */
    public static class SayHelloHolder extends RecyclerView.ViewHolder {

        ImageView avatarImage;
        View progressBackground;
        View progressFill;
        TextView suitabilityText;
        TextView matchingRateText;
        ViewGroup suitabilityContainer;

        SayHelloHolder(View itemView) {
            super(itemView);
            avatarImage = itemView.findViewById(R.id.iv_user_image);
            progressBackground = itemView.findViewById(R.id.view_suitability_progress_bg);
            progressFill = itemView.findViewById(R.id.view_suitability_progress);
            suitabilityText = itemView.findViewById(R.id.tv_suitability);
            matchingRateText = itemView.findViewById(R.id.tv_matching_rate);
            suitabilityContainer = itemView.findViewById(R.id.rl_suitability);
        }
    }
}
