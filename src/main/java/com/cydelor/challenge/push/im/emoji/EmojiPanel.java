/*
 * Every user action leaves through OnPanelActionListener, so setOnPanelActionListener must be
 * called before the view can be touched. Setters store their value in a field and push it into the
 * views once they exist; onViewCreated applies all the stored values once. Voice clips run on the
 * main-thread handler: onRecordTouch starts a VoiceRecorder, recordTicker polls until it reaches
 * state 2 and then ticks each second, and endRecord either cancels the clip or stops it on
 * TaskExecutor and posts the result back. The ViewPager shows the emoji pages first, then GIF
 * pages built from the GIPHY result cached in ChallengePrefs. The game strip chooses which card
 * the game card list shows.
 */
package com.cydelor.challenge.push.im.emoji;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.base.IntPairListener;
import com.cydelor.challenge.chat.EmotionGifAdapter;
import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.playland.GameModel;
import com.cydelor.challenge.push.im.ChatActionCallback;
import com.cydelor.challenge.push.im.server.EmotionImageInfo;
import com.cydelor.challenge.push.im.server.GiphyApi;
import com.cydelor.challenge.push.im.voice.VoiceRecorder;
import com.cydelor.challenge.server.model.GameInviteInfo;
import com.cydelor.challenge.util.AppUtils;
import com.cydelor.challenge.util.PermissionUtils;
import com.cydelor.challenge.util.TaskExecutor;
import com.cydelor.common.network.RetrofitFactory;
import com.cydelor.common.network.TimeUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Input area of the chat screen: text input with emoji, a hold-to-talk voice recorder, the
 * emoji and GIF pages, the tool buttons (photo, camera, game, voice call, gift) and the game card
 * with the current game invite. Setters may be called before the view exists; their values are
 * applied once it does.
 */
public class EmojiPanel extends Fragment {

    /**
     * getPanelState values: the input row shows the text box, or the hold-to-talk button.
     */
    public static final int PANEL_STATE_TEXT = 0;
    public static final int PANEL_STATE_VOICE = 1;

    /**
     * Each of the four emoji pages is a 7-column grid, so cell 27 is the last cell of its fourth
     * row.
     */
    private static final int EMOJI_PAGE_COUNT = 4;
    private static final int EMOJI_DELETE_CELL = 27;
    /**
     * endRecord runs as soon as getRecordLength reaches this value.
     */
    private static final int MAX_RECORD_SECONDS = 30;
    /**
     * This request code is sent with the microphone permission request.
     */
    private static final int REQUEST_RECORD_AUDIO = 4097;
    /**
     * The cached GIF list is fetched again once a day, GIPHY_FETCH_COUNT (three pages) at a time.
     */
    private static final long GIPHY_FETCH_INTERVAL = 24 * 60 * 60 * 1000L;
    private static final int GIPHY_FETCH_COUNT = 24;

    /**
     * False while the chat is closed to input: taps then only report onInputClick or
     * onInvalidClick.
     */
    public boolean inputEnabled = true;

    /**
     * Whether the current game invite was sent by me.
     */
    public boolean isMyGameInvite;

    /**
     * This value goes to each new VoiceRecorder and stays empty until setMyUid runs.
     */
    private String myUid = "";
    private int chatType;
    private boolean gameEnabled;
    private boolean voiceEnabled;
    private boolean giftEnabled;
    /**
     * When true, the input row shows the hold-to-talk button in place of the text box.
     */
    private boolean voiceMode;
    /**
     * This is set by the first sent text or by markTextMessageExists. Once set, showGameCard with
     * no game type does nothing.
     */
    private boolean hasTextMessage;
    /**
     * The invite is kept so initGames can show one that arrived before the view existed.
     */
    private GameInviteInfo gameInvite;

    private OnPanelActionListener panelActionListener;
    private ChatActionCallback gameActionListener;

    private ClipboardEditText inputView;
    private TextView recordView;
    private TextView voiceToggleView;
    private TextView gameView;
    private TextView voiceCallView;
    private TextView giftView;
    private View emotionPanel;
    private View gamePanel;
    private IndicatorView indicatorView;
    private RecyclerView gameStripList;
    private RecyclerView gameCardList;
    private GameAdapter gameAdapter;
    private GameEmojiAdapter gameStripAdapter;
    /**
     * showEmotionPages replaces this list from the cache, and GIF click positions index into it.
     */
    private List<EmotionImageInfo> gifs = new ArrayList<>();

    /**
     * The ticker and the end-of-record result both run on this handler, so the recorder fields are
     * read and written on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private VoiceRecorder recorder;
    /**
     * recordStarted means the recorder reached state 2 and onRecordStart was sent. recordReleased
     * means the finger lifted, possibly before that happened. recordCanceling means the finger is
     * past the cancel line.
     */
    private boolean recordStarted;
    private boolean recordReleased;
    private boolean recordCanceling;

    /**
     * While recording: waits for the recorder to start, then reports the length every second and
     * ends the clip at 30 seconds.
     */
    private final Runnable recordTicker = new Runnable() {
        @Override
        public void run() {
            // A tick posted for a recorder that has since been ended or replaced stops here.
            if (recorder == null) {
                return;
            }
            // The field is cleared first so later ticks and endRecord find no recorder. The error
            // code is then read from the kept reference.
            if (recorder.isFailed()) {
                VoiceRecorder failed = recorder;
                recorder = null;
                failed.release();
                panelActionListener.onRecordFail(failed.getErrorCode());
                return;
            }
            if (!recordStarted) {
                // The ticker polls every 100 ms until the recorder reports state 2, and the
                // one-second ticks begin only after that.
                if (recorder.getState() != 2) {
                    handler.postDelayed(this, 100L);
                    return;
                }
                recordStarted = true;
                panelActionListener.onRecordStart();
                // Released while the recorder was still starting.
                if (recordReleased) {
                    // onRecordStart has already gone out, so the host sees a start before this
                    // end.
                    endRecord();
                    return;
                }
            }
            int length = recorder.getRecordLength();
            // Each tick sends the length together with the cancel flag, so the host can update
            // both the counter and the cancel hint.
            panelActionListener.onRecording(length, recordCanceling);
            // Example: when the length reaches 30 the clip ends, and it is kept unless it is
            // marked for cancel. No further tick is posted.
            if (length >= MAX_RECORD_SECONDS) {
                endRecord();
                return;
            }
            handler.postDelayed(this, 1000L);
        }
    };

    public static Fragment newInstance(Class<? extends Fragment> fragmentClass, Bundle args) {
        try {
            // Any fragment class is built through its no-argument constructor. A class without
            // one, or an abstract class, ends in IllegalStateException.
            Fragment fragment = fragmentClass.getDeclaredConstructor().newInstance();
            fragment.setArguments(args);
            return fragment;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_emoji_panel, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        inputView = view.findViewById(R.id.et_panel_input);
        recordView = view.findViewById(R.id.tv_panel_record);
        voiceToggleView = view.findViewById(R.id.tv_panel_voice_toggle);
        gameView = view.findViewById(R.id.tv_panel_game);
        voiceCallView = view.findViewById(R.id.tv_panel_voice_call);
        giftView = view.findViewById(R.id.tv_panel_gift);
        emotionPanel = view.findViewById(R.id.ll_panel_emotion);
        gamePanel = view.findViewById(R.id.ll_panel_game);
        indicatorView = view.findViewById(R.id.indicator_panel_emotion);
        gameStripList = view.findViewById(R.id.rv_panel_game_strip);
        gameCardList = view.findViewById(R.id.rv_panel_game_card);

        // This is a plain listener, so it reports onInputClick even while input is disabled, and
        // it closes both panels so the keyboard takes their place.
        inputView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideEmotionPanel();
                gamePanel.setVisibility(View.GONE);
                panelActionListener.onInputClick();
            }
        });
        voiceToggleView.setOnClickListener(new ToolClickListener() {
            @Override
            void onToolClick() {
                // Everything is collapsed first, so switching modes also closes the keyboard and
                // both panels.
                collapsePanel();
                voiceMode = !voiceMode;
                refreshInputMode();
            }
        });
        view.findViewById(R.id.tv_panel_emotion).setOnClickListener(new ToolClickListener() {
            @Override
            void onToolClick() {
                // A second tap closes the emoji panel. Opening it hides the keyboard and the game
                // card and returns to text mode, because emoji go into the text box.
                if (emotionPanel.getVisibility() == View.VISIBLE) {
                    hideEmotionPanel();
                    return;
                }
                hideSoftInput();
                gamePanel.setVisibility(View.GONE);
                voiceMode = false;
                refreshInputMode();
                emotionPanel.setVisibility(View.VISIBLE);
                panelActionListener.onEmotionClick();
            }
        });
        view.findViewById(R.id.tv_panel_send).setOnClickListener(new ToolClickListener() {
            @Override
            void onToolClick() {
                String text = inputView.getText().toString();
                // Text made only of whitespace is not sent, but other text is sent untrimmed.
                if (TextUtils.isEmpty(text.trim())) {
                    return;
                }
                // The box is cleared before the callback, and hasTextMessage is set so
                // showGameCard without a game type no longer opens the card.
                inputView.setText("");
                hasTextMessage = true;
                panelActionListener.onSendText(text);
            }
        });
        view.findViewById(R.id.tv_panel_image).setOnClickListener(new ToolClickListener() {
            @Override
            void onToolClick() {
                panelActionListener.onImageClick();
            }
        });
        view.findViewById(R.id.tv_panel_camera).setOnClickListener(new ToolClickListener() {
            @Override
            void onToolClick() {
                trackClick("camera");
                panelActionListener.onCameraClick();
            }
        });
        gameView.setOnClickListener(new ToolClickListener() {
            @Override
            void onToolClick() {
                // The game button toggles the card: a tap while it is open only closes it.
                if (gamePanel.getVisibility() == View.VISIBLE) {
                    gamePanel.setVisibility(View.GONE);
                    return;
                }
                trackClick("game");
                openGameCard();
            }
        });
        voiceCallView.setOnClickListener(new ToolClickListener() {
            @Override
            void onToolClick() {
                panelActionListener.onVoiceCallClick();
            }
        });
        giftView.setOnClickListener(new ToolClickListener() {
            @Override
            void onToolClick() {
                panelActionListener.onGiftClick();
            }
        });
        // Touch is used rather than click, so press, drag and release each drive recording through
        // onRecordTouch.
        recordView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onRecordTouch(event);
            }
        });

        // These calls need the views found above. The refreshes at the end apply setter values
        // that were stored before the view existed.
        initEmotionPages((ViewPager) view.findViewById(R.id.vp_panel_emotion));
        initGames();
        refreshInputMode();
        refreshTools();
        setInputEnabled(inputEnabled);
    }

    @Override
    public void onDestroyView() {
        // The ticker is stopped and a live recorder is dropped without a report. An endRecord
        // already running on TaskExecutor still posts its result.
        handler.removeCallbacks(recordTicker);
        if (recorder != null) {
            recorder.cancelRecord();
            recorder.release();
            recorder = null;
        }
        super.onDestroyView();
    }

    private void initEmotionPages(ViewPager pager) {
        showEmotionPages(pager);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                indicatorView.setIndex(position);
            }
        });
        // The GIFs are fetched only when 24 hours or more have passed since the saved fetch time.
        // Otherwise the cached list alone is shown.
        if (TimeUtils.currentTimeMillis() - ChallengePrefs.getGiphyFetchTime(getContext()) >= GIPHY_FETCH_INTERVAL) {
            fetchTrendingGifs(pager);
        }
    }

    private void showEmotionPages(ViewPager pager) {
        List<View> pages = new ArrayList<>();
        for (int i = 0; i < EMOJI_PAGE_COUNT; i++) {
            final EmojiGridAdapter emojiAdapter = new EmojiGridAdapter(getContext(), i);
            GridView grid = newGrid(7);
            grid.setAdapter(emojiAdapter);
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The delete cell sends a DEL key to the text box, so it acts like the
                    // keyboard's delete key.
                    if (position == EMOJI_DELETE_CELL) {
                        inputView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                    } else {
                        insertEmoji(emojiAdapter.getEmojiText(position));
                    }
                }
            });
            pages.add(grid);
        }
        // GIFs come from the cached GIPHY result, 8 to a page.
        String cached = ChallengePrefs.getGiphyFetchResult(getContext());
        if (!StringUtils.isEmpty(cached)) {
            // Cached JSON replaces gifs. With no cache, the list keeps whatever it already held.
            gifs = new Gson().fromJson(cached, new TypeToken<List<EmotionImageInfo>>() {
            }.getType());
        }
        // There is one page per 8 GIFs, and the last page may be partial. Example: 20 GIFs give
        // pages 0, 1 and 2, holding 8, 8 and 4.
        for (int page = 0; page * 8 < gifs.size(); page++) {
            EmotionGifAdapter gifAdapter = new EmotionGifAdapter(getContext(), page, gifs);
            gifAdapter.setOnGifClickListener(new EmotionGifAdapter.OnGifClickListener() {
                @Override
                public void onGifClick(View parent, int position) {
                    // position is used as an index into the whole gifs list, and a position
                    // outside that list is dropped.
                    if (!inputEnabled) {
                        panelActionListener.onInvalidClick();
                    } else if (position < gifs.size()) {
                        panelActionListener.onSendEmotion(gifs.get(position));
                    }
                }
            });
            GridView grid = newGrid(4);
            grid.setAdapter(gifAdapter);
            pages.add(grid);
        }
        // A new adapter is set each time, so after a fetch the pager and the indicator count
        // follow the new GIF pages.
        pager.setAdapter(new EmojiPagerAdapter(pages));
        indicatorView.setSize(pages.size());
    }

    /**
     * Loads GIPHY's trending GIFs and caches them with the time of the fetch; the pages are shown
     * again with them while the panel's view is there.
     */
    private void fetchTrendingGifs(final ViewPager pager) {
        // The application context is kept so the result can still be saved after the fragment is
        // gone.
        final Context context = getContext().getApplicationContext();
        RetrofitFactory.getRetrofit(GiphyApi.BASE_URL).create(GiphyApi.class)
                .trending(getString(R.string.giphy_api_key), GIPHY_FETCH_COUNT)
                .enqueue(new Callback<GiphyApi.Trending>() {
                    @Override
                    public void onResponse(Call<GiphyApi.Trending> call, Response<GiphyApi.Trending> response) {
                        // A missing body leaves the cache and its fetch time unchanged, so the
                        // next initEmotionPages tries again.
                        if (response.body() == null || response.body().data == null) {
                            return;
                        }
                        List<EmotionImageInfo> list = new ArrayList<>();
                        for (GiphyApi.Gif gif : response.body().data) {
                            list.add(toEmotion(gif));
                        }
                        ChallengePrefs.saveGiphyFetchResult(context, new Gson().toJson(list));
                        ChallengePrefs.saveGiphyFetchTime(context, TimeUtils.currentTimeMillis());
                        // The pages refresh only while the view exists. Otherwise the new cache is
                        // shown the next time the view is created.
                        if (getView() != null) {
                            showEmotionPages(pager);
                        }
                    }

                    @Override
                    public void onFailure(Call<GiphyApi.Trending> call, Throwable t) {
                        // A failure is only logged. The fetch time is not saved, so the next
                        // initEmotionPages retries.
                        LogUtils.e("EmojiPanel", "trending gifs failed: " + t);
                    }
                });
    }

    /**
     * The GIF as a chat message shows it: the fixed-width rendition with its size, plus the still,
     * downsized and original urls.
     */
    private static EmotionImageInfo toEmotion(GiphyApi.Gif gif) {
        EmotionImageInfo info = new EmotionImageInfo();
        info.type = gif.type;
        info.mediaId = gif.id;
        info.url = gif.images.fixedWidth.url;
        info.width = gif.images.fixedWidth.width;
        info.height = gif.images.fixedWidth.height;
        info.size = gif.images.fixedWidth.size;
        info.stillUrl = gif.images.fixedWidthStill.url;
        info.downsizedUrl = gif.images.downsized.url;
        info.originUrl = gif.images.original.url;
        return info;
    }

    private GridView newGrid(int columns) {
        GridView grid = new GridView(getContext());
        grid.setNumColumns(columns);
        return grid;
    }

    private void initGames() {
        // Both adapters take GameModel.getGameList(), and a strip position is passed unchanged to
        // the card list.
        gameAdapter = new GameAdapter(GameModel.getGameList());
        gameAdapter.setActionListener(gameActionListener);
        gameCardList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        gameCardList.setAdapter(gameAdapter);
        gameStripAdapter = new GameEmojiAdapter(GameModel.getGameList());
        // A tapped game becomes the card shown, and the strip scrolls it to the middle.
        gameStripAdapter.setClickListener(new IntPairListener() {
            @Override
            public void onRangeChanged(int position, int count) {
                gameStripList.smoothScrollBy((int) -gameStripAdapter.mOffsetX, 0);
                selectGame(position);
            }
        });
        gameStripList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        gameStripList.setAdapter(gameStripAdapter);
        // This shows an invite that setGameInvite stored before the view existed.
        gameAdapter.refreshInvite(gameInvite);
    }

    private void selectGame(int position) {
        gameAdapter.setSelectedIndex(position);
        gameCardList.scrollToPosition(position);
    }

    private void insertEmoji(String emoji) {
        if (StringUtils.isEmpty(emoji)) {
            return;
        }
        // With no cursor the selection start is -1, so the emoji goes in at 0.
        int index = Math.max(inputView.getSelectionStart(), 0);
        Editable text = inputView.getText();
        text.insert(index, emoji);
        // Setting the whole text again, with spans applied, moves the cursor, so the cursor is put
        // back just after the emoji. Example: a cursor at 3 and a 2-character emoji end at 5,
        // limited by the new length.
        inputView.setText(EmojiUtil.applyEmojiSpans(getContext(), inputView, text.toString()));
        inputView.setSelection(Math.min(index + emoji.length(), inputView.length()));
    }

    /**
     * Press starts a clip, sliding more than 50dp up marks it for cancel, release ends it.
     */
    private boolean onRecordTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false on ACTION_DOWN drops the rest of this gesture, so no MOVE or UP
                // event reaches this method and nothing records.
                if (!inputEnabled) {
                    panelActionListener.onInvalidClick();
                    return false;
                }
                // When requestPermission returns false, this press is dropped and no recorder is
                // created.
                if (!PermissionUtils.requestPermission(getActivity(), Manifest.permission.RECORD_AUDIO, REQUEST_RECORD_AUDIO)) {
                    return false;
                }
                startRecord();
                return true;
            case MotionEvent.ACTION_MOVE:
                // y is measured from the record button's top, so negative values lie above it.
                // Example: a drag 60dp above the top is canceling, while 40dp is not.
                boolean canceling = event.getY() < -DisplayUtils.dp2px(getContext(), 50f);
                // Only a change of side is reported here, and only after the start. The ticker
                // resends the flag on every tick anyway.
                if (canceling != recordCanceling && recorder != null) {
                    recordCanceling = canceling;
                    if (recordStarted) {
                        panelActionListener.onRecording(recorder.getRecordLength(), recordCanceling);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The release is marked even before the start, so the ticker ends the clip as soon
                // as the recorder reaches state 2.
                recordReleased = true;
                if (recordStarted) {
                    endRecord();
                }
                return true;
        }
        return false;
    }

    private void startRecord() {
        // A press while an earlier recorder still lives drops that recorder without a report, and
        // all three flags are reset for the new clip.
        handler.removeCallbacks(recordTicker);
        if (recorder != null) {
            recorder.cancelRecord();
            recorder.release();
        }
        recordStarted = false;
        recordReleased = false;
        recordCanceling = false;
        recorder = new VoiceRecorder(myUid);
        panelActionListener.onRecordCreate();
        recorder.startAsync();
        // The first tick runs at once and starts polling for the recorder's start.
        handler.post(recordTicker);
    }

    /**
     * Cancels, or stops the recorder off the main thread and reports the clip (or too short).
     */
    private void endRecord() {
        handler.removeCallbacks(recordTicker);
        final VoiceRecorder ended = recorder;
        // The field is cleared first, so the ticker and onDestroyView no longer see this recorder.
        recorder = null;
        if (ended == null) {
            return;
        }
        // recordCanceling holds the last drag state, so lifting above the cancel line discards the
        // clip.
        if (recordCanceling) {
            ended.cancelRecord();
            ended.release();
            panelActionListener.onRecordCanceled();
            return;
        }
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Stopping, and reading the length and the path, run on TaskExecutor. The callback
                // is posted back to the handler's main thread.
                final boolean recorded = ended.stopRecording();
                final int length = ended.getRecordLength();
                final String path = ended.getRecordPath();
                if (!recorded) {
                    ended.markRecordFailed();
                }
                ended.release();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (recorded) {
                            panelActionListener.onRecordEnd(length, path);
                        } else {
                            panelActionListener.onRecordFail(ended.getErrorCode());
                        }
                    }
                });
            }
        });
    }

    private void trackClick(String from) {
        HashMap<String, String> eventMap = new HashMap<>();
        // chatType goes into the tracking event under the key "state".
        eventMap.put("state", String.valueOf(chatType));
        eventMap.put("from", from);
        ChallengeSdk.trackEventMap("chat_chat_user_click", eventMap);
    }

    private void refreshInputMode() {
        if (inputView == null) {
            return;
        }
        inputView.setVisibility(voiceMode ? View.GONE : View.VISIBLE);
        recordView.setVisibility(voiceMode ? View.VISIBLE : View.GONE);
        voiceToggleView.setText(voiceMode ? R.string.im_panel_keyboard : R.string.im_panel_voice);
    }

    private void refreshTools() {
        if (inputView == null) {
            return;
        }
        gameView.setVisibility(gameEnabled ? View.VISIBLE : View.GONE);
        voiceCallView.setVisibility(voiceEnabled ? View.VISIBLE : View.GONE);
        giftView.setVisibility(giftEnabled ? View.VISIBLE : View.GONE);
        // Turning games off also closes an open game card.
        if (!gameEnabled) {
            gamePanel.setVisibility(View.GONE);
        }
    }

    public void setMyUid(String uid) {
        myUid = uid;
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    /**
     * Disabled input can't take focus; the panels are closed.
     */
    public void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
        if (inputView == null) {
            return;
        }
        // While input is not focusable, a tap cannot bring up the keyboard, but the click listener
        // still reports onInputClick.
        inputView.setFocusable(enabled);
        inputView.setFocusableInTouchMode(enabled);
        if (!enabled) {
            collapsePanel();
        }
    }

    /**
     * Closes the keyboard and the emoji and game panels; true when a panel was open.
     */
    public boolean collapsePanel() {
        if (inputView == null) {
            return false;
        }
        hideSoftInput();
        // This is read before hiding, so the return value tells whether anything was closed.
        boolean wasOpen = emotionPanel.getVisibility() == View.VISIBLE || gamePanel.getVisibility() == View.VISIBLE;
        emotionPanel.setVisibility(View.GONE);
        gamePanel.setVisibility(View.GONE);
        return wasOpen;
    }

    public void hideSoftInput() {
        if (inputView != null) {
            AppUtils.hideSoftInput(inputView.getContext(), inputView);
        }
    }

    public void hideEmotionPanel() {
        if (emotionPanel != null) {
            emotionPanel.setVisibility(View.GONE);
        }
    }

    public void setGameEnabled(boolean enabled) {
        gameEnabled = enabled;
        refreshTools();
    }

    public void setVoiceEnabled(boolean enabled) {
        voiceEnabled = enabled;
        refreshTools();
    }

    public void setGiftEnabled(boolean enabled) {
        giftEnabled = enabled;
        refreshTools();
    }

    /**
     * Shows the invite on the game card (null clears it); an invite still waiting for an answer
     * opens the card on its game.
     */
    public void setGameInvite(GameInviteInfo info) {
        gameInvite = info;
        // The invite and the flag are stored even before the view exists.
        isMyGameInvite = info != null && info.isMyInvite;
        if (gameAdapter == null) {
            return;
        }
        gameAdapter.refreshInvite(info);
        // The card opens on the invite's game only when games are enabled and the state is 1.
        // Otherwise the card stays as it is.
        if (info != null && info.state == 1 && gameEnabled) {
            showGameCard(info.gameId);
        }
    }

    public void cancelGameInvite() {
        gameInvite = null;
        isMyGameInvite = false;
        if (gameAdapter != null) {
            gameAdapter.clearInvite();
        }
    }

    /**
     * True while my own invite waits for an answer.
     */
    public boolean hasPendingGameInvite() {
        // This is false before initGames, because there is no adapter to ask.
        return isMyGameInvite && gameAdapter != null && gameAdapter.isInviteInProgress();
    }

    /**
     * Opens the game card, on gameType's game when given. Without a game type the card only opens
     * while the chat has no text message yet.
     */
    public void showGameCard(String gameType) {
        // This also does nothing before the view exists.
        if (gamePanel == null || (StringUtils.isEmpty(gameType) && hasTextMessage)) {
            return;
        }
        openGameCard();
        if (!StringUtils.isEmpty(gameType)) {
            // indexOfGame's result goes to selectGame unchanged.
            selectGame(gameAdapter.indexOfGame(gameType));
        }
    }

    private void openGameCard() {
        hideSoftInput();
        hideEmotionPanel();
        gamePanel.setVisibility(View.VISIBLE);
    }

    public void markTextMessageExists() {
        hasTextMessage = true;
    }

    public int getPanelState() {
        return voiceMode ? PANEL_STATE_VOICE : PANEL_STATE_TEXT;
    }

    public void setGameActionListener(ChatActionCallback listener) {
        gameActionListener = listener;
        // The listener is passed on at once when the adapter exists; otherwise initGames hands it
        // over.
        if (gameAdapter != null) {
            gameAdapter.setActionListener(listener);
        }
    }

    public void setOnPanelActionListener(OnPanelActionListener listener) {
        panelActionListener = listener;
    }

    /**
     * A tool tap while input is disabled reports onInvalidClick instead.
     */
    private abstract class ToolClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // inputEnabled is read at tap time, so a later setInputEnabled applies to listeners
            // already attached.
            if (!inputEnabled) {
                panelActionListener.onInvalidClick();
                return;
            }
            onToolClick();
        }

        abstract void onToolClick();
    }

    /**
     * A clip reports onRecordCreate, then onRecordStart once the recorder reaches state 2, then
     * onRecording on ticks and drag changes. It ends with onRecordEnd, onRecordFail or
     * onRecordCanceled, unless the view is destroyed or a new press replaces it first. A failure
     * can arrive before onRecordStart.
     */
    public interface OnPanelActionListener {
        void onSendText(String text);

        void onSendEmotion(EmotionImageInfo info);

        void onImageClick();

        void onInputClick();

        void onEmotionClick();

        void onRecordCreate();

        void onRecordStart();

        void onRecording(int duration, boolean isCancel);

        void onRecordFail(int errorCode);

        void onRecordCanceled();

        void onRecordEnd(int duration, String filePath);

        void onInvalidClick();

        void onVoiceCallClick();

        void onGiftClick();

        void onCameraClick();
    }
}
