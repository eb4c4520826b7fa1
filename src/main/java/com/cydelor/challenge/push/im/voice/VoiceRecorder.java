/*
 * Records voice clips from the microphone into AAC/MPEG-4 files, naming each file from a key and a
 * timestamp, and plays clips back either from a local file or after downloading them. Recorder
 * work (start, stop, pause, resume, and release on cancel) runs in submission order on a
 * single-thread executor owned by each instance. State and timing fields are set on the caller's
 * thread, so length queries answer at once, and the reported length leaves out time spent paused.
 * Playback is static: one shared MediaPlayer and listener serve every instance, and starting a
 * recording first stops any playback.
 */
package com.cydelor.challenge.push.im.voice;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;

import com.cydelor.challenge.push.im.server.ChatMessageModel;
import com.cydelor.challenge.push.im.server.ChatMsgVoice;
import com.cydelor.challenge.util.AppConfig;
import com.cydelor.common.network.download.DownloadListener;
import com.cydelor.common.network.download.DownloadManager;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.StringUtils;
import com.cydelor.common.utils.UriUtils;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VoiceRecorder {
    /**
     * Shared by every instance. At most one playback runs at a time, because startPlayback returns
     * early while this is non-null, and each end path releases it and sets it back to null.
     */
    public static MediaPlayer player;
    /**
     * Kept so that stopPlayback can tell the current caller when playback is cut short; it is not
     * cleared afterwards.
     */
    public static MediaPlayer.OnCompletionListener completionListener;

    /**
     * Prefix of every voice file path. buildFilePath appends the file name with no separator, so
     * this value must carry its own trailing separator for files to land inside the directory.
     */
    private static String voiceDir = AppConfig.StorageConfig.recordDir;

    private MediaRecorder recorder;

    // 0 created, 1 idle, 2 recording, 3 stopped, 4 failed, 5 cancelled, 6 paused
    private int state;

    /**
     * Wall-clock ms at which start() succeeded; cancelRecord sets it to 0.
     */
    private long startTime;

    /**
     * Set by stopAsync on the caller thread and again by stopRecording on the executor thread, so
     * the later write wins.
     */
    private long stopTime;

    // 1 file creation failed, 2 recorder setup or start failed, 3 record too short
    private int errorCode = 0;

    private String fileKey = "";

    private File recordFile;

    /**
     * A single worker thread, so recorder calls run one at a time in submission order; for
     * example, a pause queued after a start runs only after prepare and start.
     */
    private ExecutorService executor;

    private long pauseTime;

    /**
     * Total ms spent paused since the last successful start; getRecordLength subtracts it from the
     * elapsed time.
     */
    private long pausedDuration;

    public VoiceRecorder(String fileKey) {
        state = 0;
        this.fileKey = fileKey;
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Queues a fresh start. The previous recorder is released first, so startRecording always
     * builds a new one, and a failed start deletes the file through markRecordFailed.
     */
    public void startAsync() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                releaseRecorder();
                if (!startRecording()) {
                    markRecordFailed();
                }
            }
        });
    }

    /**
     * State moves to 3 only when a recorder existed; with none, it is left unchanged.
     */
    public void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            state = 3;
            recorder = null;
        }
    }

    public boolean startRecording() {
        // Ends any running playback, notifying its listener, before recording begins.
        stopPlayback();
        // A new recorder and file are set up unless one is already recording; when called through
        // startAsync, the recorder is always null here.
        if (recorder == null || state != 2) {
            try {
                LogUtils.debug("UfotoRecorder", "create recorder");
                recorder = new MediaRecorder();

                // The name uses the current time in whole seconds, so two starts with the same key
                // within the same second get the same path.
                recordFile = new File(getCachePath(fileKey));
                if (!recordFile.getParentFile()
                    .exists()) {
                    recordFile.getParentFile()
                        .mkdirs();
                }
                recordFile.createNewFile();
            } catch (Exception ex) {
                errorCode = 1;
                state = 4;
                return false;
            }

            try {

                // MediaRecorder needs the source set before the output format, and the format
                // before the encoder; calling them in another order throws IllegalStateException.
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setAudioSamplingRate(32000);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setAudioEncodingBitRate(32000);
                recorder.setOutputFile(recordFile.getAbsolutePath());
            } catch (Exception ex) {
                ex.printStackTrace();
                errorCode = 2;
                state = 4;
                return false;
            }
        }

        // The clock starts only after start() returns, so setup time is not counted, and paused
        // time is reset for the new take.
        try {
            recorder.prepare();
            recorder.start();
            startTime = System.currentTimeMillis();
            pausedDuration = 0;
            state = 2;
            LogUtils.debug("UfotoRecorder", "start recording");
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            errorCode = 2;
            // stop() on a recorder that never started throws, so the inner catch still releases it
            // and drops the reference.
            try {
                recorder.stop();
                recorder.reset();
                recorder.release();
                recorder = null;
            } catch (Exception ex1) {
                recorder.release();
                recorder = null;
            }

            state = 4;
            return false;
        }
    }

    public int getState() {
        return state;
    }

    public boolean stopRecording() {
        try {
            LogUtils.debug("UfotoRecorder", "stop recording start ... ...");
            state = 3;
            // If the recorder is null, as after cancelRecord, the NullPointerException goes to the
            // catch below and false is returned.
            recorder.stop();
            recorder.reset();
            recorder.release();
            recorder = null;
            stopTime = System.currentTimeMillis();

            //make sure that record time is at least 1 second
            if ((int) (stopTime - startTime) / 1000 < 1) {
                // The cast applies to the ms difference before the division: 999 ms gives 0 and
                // fails with code 3, while 1,000 ms gives 1 and passes. Paused time is not
                // subtracted in this check.
                errorCode = 3;
                LogUtils.debug("UfotoRecorder", "recording cancel");
                return false;
            }

            LogUtils.debug("UfotoRecorder", "stop recording");
        } catch (Exception ex) {
            releaseRecorder();
            ex.printStackTrace();
            return false;
        }
        // The too-short check and an exception above return false.
        return true;
    }

    public String getRecordPath() {
        // Returns "" rather than null when there is no file, for example after cancelRecord or
        // markRecordFailed.
        if (recordFile == null || !recordFile.exists()) {
            return "";
        }

        LogUtils.debug("UfotoRecorder", "record file : " + recordFile.getAbsolutePath());

        return recordFile.getAbsolutePath();
    }

    public int getRecordLength() {
        int recordLength = 0;
        // States 1 and 4 report 0. State 5 also reports 0, because cancelRecord zeroes startTime,
        // and so does state 0, where startTime is still 0.
        if (state == 1 || state == 4) {
            LogUtils.debug("UfotoRecorder", "record length : " + 0);
            return 0;
        }

        if (startTime == 0) {
            return recordLength;
        }

        // Elapsed time ends at now while recording, at stopTime once stopped and at pauseTime
        // while paused, minus paused time. For example, 10,000 ms since start with 3,000 ms paused
        // gives 7.
        if (state == 2) {
            recordLength = (int) ((System.currentTimeMillis() - startTime - pausedDuration) / 1000);
        } else if (state == 3) {
            recordLength = (int) ((stopTime - startTime - pausedDuration) / 1000);
        } else if (state == 6) {
            recordLength = (int) ((pauseTime - startTime - pausedDuration) / 1000);
        }

        // A negative value, such as after a clock change, falls back to file size / 4000, e.g.
        // 16,000 bytes gives 4.
        if (recordLength < 0 && recordFile != null) {
            recordLength = (int) recordFile.length() / 4000;
        }

        LogUtils.debug("UfotoRecorder", "record length : " + recordLength);

        return recordLength;
    }

    /**
     * Needs recordFile to be set. The file is deleted and the reference dropped, so getRecordPath
     * returns "" afterwards.
     */
    public void markRecordFailed() {
        state = 4;
        UriUtils.deleteFile(recordFile.getPath());
        recordFile = null;
        LogUtils.debug("UfotoRecorder", "record fail");
    }

    public void stopAsync() {
        // When stopping from pause, the open pause span is added first, so a length read right
        // after this call leaves it out.
        long now = System.currentTimeMillis();
        if (state == 6) {
            pausedDuration += now - pauseTime;
        }
        // State and stopTime are set on the caller thread, so getRecordLength gives its final
        // value before the queued stop runs.
        state = 3;
        stopTime = now;
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // A stop that is too short or that fails deletes the file and leaves state at 4.
                if (!stopRecording()) {
                    markRecordFailed();
                }

                releaseRecorder();
            }
        });
    }

    public static void playRecord(String netPath, String localPath, final MediaPlayer.OnCompletionListener listener) {
        if (StringUtils.isEmpty(netPath) && StringUtils.isEmpty(localPath)) {
            return;
        }

        // localPath may be a bare file name or a full path; a bare name such as "a.scv" becomes
        // voiceDir + "a.scv".
        if (!localPath.contains(voiceDir)) {
            localPath = voiceDir + localPath;
        }

        File file = new File(localPath);
        // A local copy plays at once on the UI thread. Otherwise an http or https URL (checked
        // case-insensitively) is downloaded to localPath and played once the download succeeds.
        if (file.exists()) {
            final String tempPath = localPath;
            DisplayUtils.runOnUiThread(() -> startPlayback(tempPath, listener));
        } else if (!StringUtils.isEmpty(netPath) && netPath.toLowerCase()
            .startsWith("http")) {
            LogUtils.debug("UfotoRecorder", "play record download start");
            final String tempPath = localPath;
            DownloadManager.download(netPath, localPath, new DownloadListener() {
                @Override
                public void onSuccess(String path) {
                    LogUtils.debug("UfotoRecorder", "play record download success");
                    DisplayUtils.runOnUiThread(() -> startPlayback(tempPath, listener));
                }

                @Override
                public void onFail(String path, int errorCode, String msg) {
                    LogUtils.debug("UfotoRecorder", "play record download fail");
                    // On download failure the listener is told that playback ended, with a null
                    // player, so it must accept null.
                    listener.onCompletion(null);
                }
            });
        } else {
            LogUtils.debug("UfotoRecorder", "file is not exit");
        }
    }

    private static void startPlayback(String path, final MediaPlayer.OnCompletionListener listener) {
        // A second request while a player exists returns without playing and without calling its
        // listener.
        if (player != null) {
            return;
        }

        LogUtils.debug("UfotoRecorder", "play record create");

        File file = new File(path);
        player = new MediaPlayer();
        completionListener = listener;

        try {

            player.setDataSource(file.getAbsolutePath());
            player.setVolume(1.0f, 1.0f);
            player.setLooping(false);
            // Error and completion both notify the listener before releasing and nulling the
            // shared player; the null check makes this happen once per player.
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    if (player != null) {
                        listener.onCompletion(player);

                        player.release();
                        player = null;
                        LogUtils.debug("UfotoRecorder", "play record fail");
                    }
                    return true;
                }

            });
            // prepare() is synchronous, so start() follows it directly; the completion listener is
            // attached only after start.
            player.prepare();
            player.start();

            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (player != null) {
                        listener.onCompletion(player);

                        player.release();
                        player = null;
                    }
                }
            });

            LogUtils.debug("UfotoRecorder", "play record start");
        } catch (Exception ex) {
            ex.printStackTrace();
            // A setup failure still notifies the listener, so the caller can reset its state.
            if (player != null) {
                listener.onCompletion(player);
                player.release();
            }
            player = null;
            LogUtils.debug("UfotoRecorder", "play record fail");
        }
    }

    public static boolean stopPlayback() {
        // The stored listener hears of the stop before the player is released. Returns true only
        // when a player was actually stopped.
        if (completionListener != null && player != null) {
            completionListener.onCompletion(player);
        }
        try {
            if (player != null) {
                player.stop();
                player.release();
                player = null;
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return false;
    }

    public static boolean isPlaying() {
        try {
            // isPlaying() throws on a player in an invalid state; that case is reported as not
            // playing.
            return player != null && player.isPlaying();
        } catch (Exception ex) {
            return false;
        }
    }

    public void release() {
        if (executor != null) {
            // shutdownNow drops queued recorder tasks and interrupts a running one, so this
            // instance cannot record afterwards. Playback and the recorder are then freed on the
            // caller thread.
            executor.shutdownNow();
        }

        // Acts on the shared static player, so this ends playback started by any instance.
        stopPlayback();
        releaseRecorder();
    }

    public boolean isFailed() {
        return (state == 4);
    }


    public void cancelRecord() {
        LogUtils.debug("UfotoRecorder", "cancel record");

        // Zeroing startTime makes getRecordLength return 0 and isRecordInvalid return true.
        state = 5;
        startTime = 0;
        pauseTime = 0;
        if (recordFile != null) {
            UriUtils.deleteFile(recordFile.getPath());
        }
        // The recorder is released on the executor without a stop, after any queued start or pause
        // has run; the file was already deleted on this thread.
        if (recorder != null) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    if (recorder != null) {
                        recorder.release();
                        recorder = null;
                    }
                }
            });
        }
        recordFile = null;
    }

    public void pauseRecord() {
        // MediaRecorder.pause needs API 24; on older versions this call does nothing and state
        // stays as it was.
        if (Build.VERSION.SDK_INT < 24) {
            return;
        }
        state = 6;
        pauseTime = System.currentTimeMillis();
        LogUtils.debug("UfotoRecorder", "pause record");
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    recorder.pause();
                }
            }
        });
    }

    public void resumeRecord() {
        if (Build.VERSION.SDK_INT < 24) {
            return;
        }
        state = 2;
        // Adds the span just spent paused; for example, a pause at 5,000 ms and a resume at 8,000
        // ms adds 3,000.
        pausedDuration += System.currentTimeMillis() - pauseTime;
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    recorder.resume();
                }
            }
        });
        LogUtils.debug("UfotoRecorder", "resume record");
    }

    public boolean isRecordInvalid() {
        // Invalid when there is no file, when the file is missing, or when less than 1 s has
        // passed from startTime to now; paused time counts toward that second.
        return recordFile == null
            || StringUtils.isEmpty(getRecordPath())
            || (System.currentTimeMillis() - startTime) / 1000 < 1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public static String getMessageVoicePath(ChatMessageModel message) {
        // A voice message with a local path uses that path as is. Any other message gets a path
        // built from its sender id and send time, using the same scheme as recorded files.
        if (message.mChatMsg instanceof ChatMsgVoice
            && !StringUtils.isEmpty(((ChatMsgVoice) message.mChatMsg).mLocalPath)) {
            return ((ChatMsgVoice) message.mChatMsg).mLocalPath;
        }

        return buildFilePath(message.fromUid, message.sendTime);
    }

    private static String getCachePath(String fileKey) {
        return buildFilePath(fileKey, System.currentTimeMillis() / 1000);
    }

    private static String buildFilePath(String fileKey, long time) {
        // Plain concatenation: for example, key "u7" and time 1000 give voiceDir + "u71000.scv".
        return voiceDir + fileKey + time + ".scv";
    }
}
