/*
 * Plays a video full screen from URLs passed in the launching intent, with a play/pause button, a
 * seek bar, a definition or numbered source picker, and swipe gestures for volume and position.
 * onCreate binds the views, wires the listeners, reads the intent in init and then calls autoPlay,
 * which picks the first URL and hands it to playVideo. Once the player is prepared, the prepared
 * listener starts playback, seeks to the saved position and starts two timers. The timers post
 * messages to mHandler, so progress updates and the stall check run on the main thread. Playback
 * changes (play, pause, seek, progress tick, end, destroy) are posted on the default EventBus
 * through one shared EventBean, whose type and time are overwritten before each post.
 */
package com.wg.obvaza.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wg.obvaza.model.EventBean;
import com.wg.obvaza.utils.DensityUtil;
import com.wg.obvaza.utils.LightnessController;
import com.wg.obvaza.views.FullScreenVideoView;
import com.mellavel.trpc.R;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CordovaInterface;

/**
 * Acts as the click listener for the play button, the source/definition toggle and the three
 * definition labels; onClick routes each one by view id.
 */
public class VideoPlayerActivity extends Activity implements View.OnClickListener {
    private final static String TAG = "Plugin";

    /**
     * Intent extra keys. In multi-source mode this key holds a String array of URLs. In definition
     * mode the three *_SOURCE_KEY extras hold one URL each, and an empty string marks that
     * definition as unavailable.
     */
    public static final String VIDEO_SOURCES_KEY = "video_sources";
    /**
     * Defaults to false. When false, forward moves on the seek bar or by swipe never reach the
     * player; backward seeks still work.
     */
    public static final String SEEKABLE = "seekable";
    /**
     * Start offset in seconds; the prepared listener multiplies it by 1000 before seeking.
     */
    public static final String SEEKTO = "seek_to";
    public static final String FLUENCY_SOURCE_KEY = "fluency_source_url";
    public static final String NORMAL_SOURCE_KEY = "normal_source_url";
    public static final String HIGH_SOURCE_KEY = "high_source_url";
    /**
     * Holds a VideoType name. Any other value, including a missing extra, selects definition mode.
     */
    public static final String VIDEO_TYPE_KEY = "video_type";
    public static final String VIDEO_TITLE = "video_title";

    /**
     * When a swipe would land past the end, the player seeks this many milliseconds before the end
     * instead.
     */
    private final int RESERVE_PLAY_TIME = 3 * 1000;
    private View topView;
    private View bottomView;
    private TextView tvPlayTime;
    private TextView tvVideoTitle;
    private ImageView ivPlayButton;
    private SeekBar seekBar;
    private CheckedTextView tvVideoSource;
    private LinearLayout llayoutDefinitionSelector;
    private TextView tvDefinitionHigh;
    private TextView tvDefinitionNormal;
    private TextView tvDefinitionFluency;
    private FullScreenVideoView videoView;
    private ImageView ivGestureVolume;
    private ImageView ivGestureProgress;
    private RelativeLayout rlayoutGestureVolume;
    private RelativeLayout rlayoutGestureProgress;
    private TextView tvGesturePlayTime;
    private TextView tvGestureVolumePercent;
    private View loadingView;
    private LayoutInflater mInflater;
    /**
     * Both timers are scheduled once in startTimer and cancelled in onDestroy.
     */
    private Timer timer = new Timer();
    private Timer loadingCheckTimer = new Timer();
    private LinearLayout llayoutSourceSelector;
    private AudioManager mAudioManager;
    /**
     * Screen brightness read in init and written back in onPause.
     */
    private int orginalLight;
    private boolean isPaused;
    /**
     * Position in ms to seek to after the next prepare. playVideo stores the current position here
     * so a switch of definition or source continues from the same point; resetProgress sets it to
     * 0.
     */
    private int playTime;
    private int pauseAtTime;
    /**
     * Last seek bar percentage seen by the listener. It is compared with the new value to detect
     * forward drags when seeking is not allowed.
     */
    private int currentProgress = 0;
    /**
     * Intent start offset in seconds; it is used by the first prepare only and then set to 0.
     */
    private int seekTo = 0;
    private String videoUrlFluency = "";
    private String videoUrlNormal = "";
    private String videoUrlHigh = "";
    /**
     * URL last passed to playVideo. It is used to skip reloading the same URL and to highlight the
     * current item in the source grid.
     */
    private String currentPlayVideoUrl = "";
    /**
     * Screen size in px; gesture deltas are divided by these to scale the seek and volume steps.
     */
    private float width, height;
    private boolean seekable;

    /**
     * Message codes sent by the timer tasks and dispatched in mHandler.
     */
    private final static int UPDATE_PLAY_PROGRESS = 1;
    private final static int LOADING_CHECK = 2;
    private final static int DISMISS_DIALOG = 3;
    /**
     * Delay in ms after which hideRunnable hides the controls.
     */
    private final static int AUTO_HIDE_TIME = 5000;

    /**
     * Set in onCreate so the static pause method can reach the running activity.
     */
    private static VideoPlayerActivity self;
    private ScrollView scrollVideoSource;

    /**
     * Touch-down point; actionUp compares the lift point with it to tell a tap from a swipe.
     */
    private int startX;
    private int startY;
    /**
     * Minimum movement in px, on either axis, before a move is applied as a gesture step.
     */
    private int threshold;
    private boolean isClick = true;
    /**
     * Point of the last applied gesture step. actionMove updates it only after the threshold is
     * crossed, so each step is measured from the previous applied step rather than from the
     * previous move event.
     */
    private float mLastMotionX;
    private float mLastMotionY;
    /**
     * Position seen by the previous stall check; an unchanged value while playing means playback
     * has stalled.
     */
    private int oldPlayProgress;
    /**
     * Set by the completion listener and cleared by prepare and the play button. While true,
     * progress ticks are skipped and the stall check hides the spinner.
     */
    private boolean isPlayComplete = false;
    private boolean isMultiSource = true;
    /**
     * A single instance is reused for every post, so each post sets both the type and the time
     * first.
     */
    private EventBean eventBean;
    private EventBus eventBus = EventBus.getDefault();

    /**
     * Each of these values are passed as extras to the activity intent.
     */
    public static enum VideoType {
        /**
         * Indicates that more than one video URL will be passed with the intent,
         * allowing the user to select a video definition.
         */
        MultiDefinition,
        /**
         * Indicates that several video sources will be passed with the intent,
         * allowing the user to select the video source.
         */
        MultiSource
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setupViews must run before setupViewListeners and init, which use the bound views; init
        // must run before autoPlay, which reads isMultiSource and the URLs.
        super.onCreate(savedInstanceState);
        self = this;
        setContentView(R.layout.layout_video_player);
        eventBus.register(self);
        setupViews();
        setupViewListeners();
        init();
        autoPlay();
    }

    private void autoPlay() {
        // Multi-source mode plays the first array entry. Definition mode simulates a click on the
        // first available definition in the order normal, fluency, high, so the label colours and
        // selector text update as if the user had tapped it. For example, an empty normal URL with
        // a fluency URL set plays fluency. If all three are empty, the high click does nothing
        // because switch2HighVideo rejects an empty URL.
        if (isMultiSource) {
            String[] sources = getIntent().getStringArrayExtra(VIDEO_SOURCES_KEY);
            if(sources.length > 0) {
                playVideo(sources[0]);
            }
        } else {
            if(!videoUrlNormal.equals("")) {
                tvDefinitionNormal.performClick();
            } else if (!videoUrlFluency.equals("")){
                tvDefinitionFluency.performClick();
            } else {
                tvDefinitionHigh.performClick();
            }
        }

        // A Play event at time 0 is posted whether or not a URL was loaded.
        eventBean.setType(EventBean.EventType.Play);
        eventBean.setCurrentTime(0);
        eventBus.post(eventBean);
    }

    private void init() {
        eventBean = new EventBean();
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        threshold = DensityUtil.dip2px(this, 18); // 拖动的阈值

        // Saved so onPause can restore it after any brightness change.
        orginalLight = LightnessController.getLightness(this);

        // 获取屏幕宽高
        width = DensityUtil.getWidthInPx(this);
        height = DensityUtil.getHeightInPx(this);

        Intent intent = getIntent();
        String videoType = intent.getStringExtra(VIDEO_TYPE_KEY);
        tvVideoTitle.setText(intent.getStringExtra(VIDEO_TITLE));

        // The match is by enum name; a null or unknown type falls through to definition mode.
        if (VideoType.MultiSource.name().equals(videoType)) {
            isMultiSource = true;
        } else {
            isMultiSource = false;
            videoUrlFluency = intent.getStringExtra(FLUENCY_SOURCE_KEY);
            videoUrlNormal = intent.getStringExtra(NORMAL_SOURCE_KEY);
            videoUrlHigh = intent.getStringExtra(HIGH_SOURCE_KEY);

            // Grey marks a missing definition. The switch2* methods keep grey labels grey and
            // refuse empty URLs.
            if (videoUrlFluency.equals("")) {
                tvDefinitionFluency.setTextColor(Color.GRAY);
            }
            if (videoUrlNormal.equals("")) {
                tvDefinitionNormal.setTextColor(Color.GRAY);
            }
            if (videoUrlHigh.equals("")) {
                tvDefinitionHigh.setTextColor(Color.GRAY);
            }
        }

        // Without these extras, seeking is disabled and playback starts at the saved or zero
        // position.
        seekable = intent.getBooleanExtra(SEEKABLE, false);
        seekTo = intent.getIntExtra(SEEKTO, 0);
    }

    private void setupViewListeners() {
        ivPlayButton.setOnClickListener(this);

        seekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);

        tvVideoSource.setOnClickListener(this);
        tvDefinitionHigh.setOnClickListener(this);
        tvDefinitionNormal.setOnClickListener(this);
        tvDefinitionFluency.setOnClickListener(this);

        videoView.setOnPreparedListener(videoPreparedListener);
        videoView.setOnCompletionListener(videoCompleteListener);
        videoView.setOnTouchListener(mTouchListener);
        videoView.setOnErrorListener(videoOnErrorListener);
        }

    private MediaPlayer.OnErrorListener videoOnErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.i("onErrorListener", "what: " + what);
            Log.i("onErrorListener","extra: " + extra);
            // Restart the stream after an error. stopPlayback releases the player, so resume opens
            // the same source again before start. Returning true marks the error as handled, so
            // MediaPlayer does not go on to call the completion listener.
            videoView.stopPlayback();
            videoView.resume();
            videoView.start();
            eventBean.setType(EventBean.EventType.Play);
            eventBean.setCurrentTime(videoView.getCurrentPosition());
            eventBus.post(eventBean);
            return true;
        }
    };

    /**
     * The bar works in percent (0–100), matching the position*100/duration value that
     * updateProgress sets every second.
     */
    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        // Progress at the start of a drag, kept so onStopTrackingTouch can tell a forward drag.
        private int progressOnStart = 0;

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Re-arms the auto-hide that onStartTrackingTouch cancelled, so the controls stay
            // visible during the drag and hide five seconds after it.
            mHandler.postDelayed(hideRunnable, AUTO_HIDE_TIME);
            if (!seekable && seekBar.getProgress() > progressOnStart) {
                Toast.makeText(VideoPlayerActivity.this,
                        R.string.unseekable_toast, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mHandler.removeCallbacks(hideRunnable);
            progressOnStart = seekBar.getProgress();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
            // Runs on every progress change, including changes made by updateProgress, so the
            // toast can repeat while offline.
            if (!isNetworkConnected()) {
                Toast.makeText(VideoPlayerActivity.this,
                        R.string.network_fail_toast, Toast.LENGTH_SHORT).show();
            }
            // 不可调节进度条
            if (!seekable && progress > currentProgress) {
                // Both branches record the new value; the first one only skips the player seek, so
                // an unseekable forward move changes the bar but not the playback position.
                currentProgress = progress;
            } else {
                currentProgress = progress;
                if (fromUser) {
                    // Percent to milliseconds. For example, a duration of 120000 ms at progress 25
                    // gives 30000 ms. Only user changes seek, so timer-driven setProgress calls
                    // never feed back into the player.
                    int time = videoView.getDuration() * progress / 100;
                    videoView.seekTo(time);

                    eventBean.setType(EventBean.EventType.Seek);
                    eventBean.setCurrentTime(time);
                    eventBus.post(eventBean);
                }
            }
        }
    };

    private MediaPlayer.OnPreparedListener videoPreparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {
            // Passes the stream dimensions to the custom view so it can size the picture.
            videoView.setVideoWidth(mp.getVideoWidth());
            videoView.setVideoHeight(mp.getVideoHeight());
            videoView.start();
            ivPlayButton.setImageResource(R.drawable.video_btn_on);

            // When the video size becomes known, playback is started and the spinner hidden.
            mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width,
                        int height) {
                    mp.start();
                    dismissLoadingDialog();
                    }
            });

            // The intent offset takes priority over the saved position once: 90 seconds becomes
            // playTime 90000, and seekTo is zeroed so later prepares resume from the last position
            // instead.
            if (seekTo != 0) {
                playTime = seekTo * 1000;
                seekTo = 0;
            }

            // After a seek the spinner stays up until the size listener or the stall check hides
            // it; without a seek it is hidden at once.
            if (playTime != 0) {
                videoView.seekTo(playTime);
            } else {
                dismissLoadingDialog();
            }
            mHandler.removeCallbacks(hideRunnable);
            mHandler.postDelayed(hideRunnable, AUTO_HIDE_TIME);
            tvPlayTime.setText(formatTime(videoView.getCurrentPosition()) + "/"
                    + formatTime(videoView.getDuration()));
            isPlayComplete = false;
            // Timers are scheduled only once; later prepares reuse the running tasks.
            if (!isTimerRunning) startTimer();

            // 播放开始2s后才允许检查加载状态
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isNeedCheckLoading = true;
                }
            }, 2000);
        }

    };

    /**
     * Set by startTimer; it stops the prepared listener from scheduling the timers again.
     */
    private boolean isTimerRunning = false;

    /**
     * Created during activity construction, so it runs on the main thread. The timer tasks send
     * messages here so all view updates happen on that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case UPDATE_PLAY_PROGRESS:
                updateProgress();
                break;
            case LOADING_CHECK:
                checkLoading();
                break;
            case DISMISS_DIALOG:
                    dismissLoadingDialog();
                break;
                default:break;
            }
        };
    };

    private MediaPlayer.OnCompletionListener videoCompleteListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Shows the play icon, posts Ended with the full duration, then rewinds through
            // resetProgress.
            Log.d(TAG, "video play complete");
            isPlayComplete = true;
            ivPlayButton.setImageResource(R.drawable.video_btn_down);
            eventBean.setType(EventBean.EventType.Ended);
            eventBean.setCurrentTime(videoView.getDuration());
            eventBus.post(eventBean);
            resetProgress();
        }
    };

    /**
     * Set false by playVideo and back to true two seconds after prepare, so the stall check
     * ignores the load period.
     */
    private boolean isNeedCheckLoading = true;

    /**
     * Progress is refreshed every 1000 ms and stalls are checked every 500 ms; both tasks fire
     * immediately on scheduling.
     */
    private void startTimer() {
        isTimerRunning = true;
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                mHandler.sendEmptyMessage(UPDATE_PLAY_PROGRESS);
            }
        }, 0, 1000);
        loadingCheckTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                mHandler.sendEmptyMessage(LOADING_CHECK);
            }
        }, 0, 500); // 使用每500ms检查一次的时间
    }

    /**
     * Stall detection between two checks 500 ms apart. A position of 12000 followed by 12000 while
     * isPlaying shows the spinner; 12000 followed by 12480 hides it. Position 0 and the exact
     * duration are skipped and do not update oldPlayProgress.
     */
    private void checkLoading() {
        if (isNeedCheckLoading) {
            if (isPlayComplete) {
                dismissLoadingDialog();
            } else {
                int currentPositon = videoView.getCurrentPosition();
                if (currentPositon == 0
                        || currentPositon == videoView.getDuration()) {
                    // do nothing
                } else {
                    if (oldPlayProgress == currentPositon
                            && videoView.isPlaying()) {
                        showLoadingDialog();
                    } else {
                        dismissLoadingDialog();
                    }
                    oldPlayProgress = currentPositon;
                }
            }
        }
    }

    private void updateProgress() {
        // A Playing event is posted on every tick that is not after completion, even at position
        // 0; the views are updated only once the position is non-zero.
        if (!isPlayComplete) {
            int currentPositon = videoView.getCurrentPosition();
            eventBean.setType(EventBean.EventType.Playing);
            eventBean.setCurrentTime(currentPositon);
            eventBus.post(eventBean);
            if (currentPositon != 0) {
                tvPlayTime.setText(formatTime(currentPositon) + "/"
                        + formatTime(videoView.getDuration()));

                // Integer percent: 30000 ms of 120000 ms gives 25. The buffered percentage is
                // shown as the bar's secondary progress.
                int progress = currentPositon * 100 / videoView.getDuration();
                int bufferProgress = videoView.getBufferPercentage();
                seekBar.setProgress(progress);
                seekBar.setSecondaryProgress(bufferProgress);
            }
        }
    }

    // SimpleDataFormate不是线程安全的
    @SuppressLint("SimpleDateFormat")
    private String formatTime(long time) {
        // A new formatter is built on each call, since one instance would not be thread-safe.
        DateFormat formatter;
        // Longer than an hour shows hours: 3725000 ms gives 01:02:05, while 125000 ms gives 02:05.
        // UTC keeps the time-zone offset out, so the epoch-based Date prints as a plain duration.
        if (time > 60 * 60 * 1000) {
            formatter = new SimpleDateFormat("HH:mm:ss");
        } else {
            formatter = new SimpleDateFormat("mm:ss");
        }
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(time));
    }

    private void resetProgress() {
        // Rewinds the player and the bar; zeroing playTime keeps the next prepare from seeking
        // back to the old spot.
        videoView.seekTo(0);
        seekBar.setProgress(0);
        tvPlayTime.setText(formatTime(videoView.getCurrentPosition()) + "/"
                + formatTime(videoView.getDuration()));
        playTime = 0;
    }

    private void setupViews() {
        // Must run before any method that uses these fields; every listener and init rely on them.
        videoView = findViewById(R.id.videoview);

        tvPlayTime = findViewById(R.id.play_time);
        ivPlayButton = findViewById(R.id.play_btn);
        seekBar = findViewById(R.id.seekbar);

        topView = findViewById(R.id.top_layout);
        bottomView = findViewById(R.id.bottom_layout);

        tvVideoSource = findViewById(R.id.tv_video_source);
        tvVideoTitle = findViewById(R.id.video_title);

        llayoutDefinitionSelector = findViewById(R.id.llayout_definition_selector);
        tvDefinitionHigh = findViewById(R.id.tv_source_high);
        tvDefinitionNormal = findViewById(R.id.tv_source_normal);
        tvDefinitionFluency = findViewById(R.id.tv_source_fluency);

        llayoutSourceSelector = findViewById(R.id.llayout_source_container);
        scrollVideoSource = findViewById(R.id.scrollview_video_source);

        rlayoutGestureProgress = findViewById(R.id.rlayout_gesture_progress);
        ivGestureProgress = findViewById(R.id.iv_gesture_progress);
        tvGesturePlayTime = findViewById(R.id.tv_gesture_progress_time);

        rlayoutGestureVolume = findViewById(R.id.rlayout_gesture_volume);
        ivGestureVolume = findViewById(R.id.iv_gesture_volume);
        tvGestureVolumePercent = findViewById(R.id.tv_gesture_volume_percent);

        loadingView = findViewById(R.id.loading_view);
        }

    /**
     * 判断当前和屏幕方向，调节宽高值
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // width and height feed the gesture scaling in adjustProgress and adjustVolume. In
        // landscape the DensityUtil readings are assigned crosswise; in portrait they are assigned
        // directly.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            height = DensityUtil.getWidthInPx(this);
            width = DensityUtil.getHeightInPx(this);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            width = DensityUtil.getWidthInPx(this);
            height = DensityUtil.getHeightInPx(this);
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * 在此处恢复屏幕亮度值
     */
    @Override
    protected void onPause() {
        super.onPause();
        LightnessController.setLightness(this, orginalLight);
    }

    @Override
    protected void onDestroy() {
        // The Destroy event is posted while still registered, before unregistering and stopping
        // the timers.
        eventBean.setType(EventBean.EventType.Destroy);
        eventBean.setCurrentTime(0);
        eventBus.post(eventBean);
        super.onDestroy();
        eventBus.unregister(this);
        // Cancelling both timers and clearing all handler callbacks and messages stops pending
        // ticks and hideRunnable from touching views after destroy.
        timer.cancel();
        timer = null;
        loadingCheckTimer.cancel();
        loadingCheckTimer = null;
        mHandler.removeMessages(0);
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.play_btn:
            // 播放和暂停
            clickPlayButton();
            break;
        case R.id.tv_video_source:
            clickVideoSelector();
            break;
        case R.id.tv_source_high:
            switch2HighVideo();
            break;
        case R.id.tv_source_normal:
            switch2NormalVideo();
            break;
        case R.id.tv_source_fluency:
            switch2FlencyVideo();
            break;
        default:
            break;
        }
    }

    /**
     * Has the single View-parameter signature that an XML android:onClick handler requires.
     */
    public void close(View view) {
        finish();
    }

    private void clickPlayButton() {
        // Clearing the flag lets progress ticks resume when play is pressed after completion,
        // starting from the rewound position.
        isPlayComplete = false;
        if (videoView.isPlaying()) {
            videoView.pause();
            ivPlayButton.setImageResource(R.drawable.video_btn_down);
            eventBean.setType(EventBean.EventType.Pause);
        } else {
            videoView.start();
            ivPlayButton.setImageResource(R.drawable.video_btn_on);
            eventBean.setType(EventBean.EventType.Play);
        }

        eventBean.setCurrentTime(videoView.getCurrentPosition());
        eventBus.post(eventBean);
    }

    private void clickVideoSelector() {
        // The toggle is checked before showing; the show methods uncheck it when they close the
        // panel.
        tvVideoSource.setChecked(true);
        if(isMultiSource) {
            showSourceSelector();
        } else {
            showDefinitionSelector();
        }
    }

    private void showDefinitionSelector() {
        // Second press closes the definition list and restores the white label; the first press
        // opens it with the highlight colour.
        if (llayoutDefinitionSelector.getVisibility() == View.VISIBLE) {
            tvVideoSource.setTextColor(Color.WHITE);
            llayoutDefinitionSelector.setVisibility(View.GONE);
            tvVideoSource.setChecked(false);
        } else {
            tvVideoSource.setTextColor(Color.parseColor("#25e7e8"));
            llayoutDefinitionSelector.setVisibility(View.VISIBLE);
        }
    }

    private void showSourceSelector() {
        // Second press closes the grid and returns early. Opening rebuilds the grid from the
        // intent array each time, so the highlight follows currentPlayVideoUrl.
        if (scrollVideoSource.getVisibility() != View.VISIBLE) {
            tvVideoSource.setTextColor(Color.parseColor("#25e7e8"));
            scrollVideoSource.setVisibility(View.VISIBLE);
        } else {
            tvVideoSource.setTextColor(Color.WHITE);
            scrollVideoSource.setVisibility(View.GONE);
            tvVideoSource.setChecked(false);
            return;
        }

        llayoutSourceSelector.removeAllViews(); // 清除之前选择的所有视频

        final String[] sources = getIntent().getStringArrayExtra(
                VIDEO_SOURCES_KEY);
        int length = sources.length;
        // Two sources per row, rounding up: 5 sources give 3 rows.
        int rows = length / 2 + length % 2;
        for (int i = 0; i < rows; i++) {
            View sourceItems = getInflater().inflate(
                    R.layout.item_video_source, null);

            // Labels are 1-based positions in the array, and the tag carries the URL for
            // videoSourceClickListener.
            final String source0 = sources[i * 2];
            TextView item0 = sourceItems
                    .findViewById(R.id.tv_source_item_0);
            item0.setText("" + (i * 2 + 1));
            item0.setTag(source0);
            item0.setOnClickListener(videoSourceClickListener);
            // Marks the source that is playing now.
            if (source0.equals(currentPlayVideoUrl)) {
                item0.setTextColor(Color.parseColor("#1BB6B7"));
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    DensityUtil.dip2px(this, 50f));
            llayoutSourceSelector.addView(sourceItems, params);

            TextView item1 = sourceItems.findViewById(R.id.tv_source_item_1);
            int source1Index = i * 2 + 1;
            // With an odd count, the last row hides its second cell; the break ends the loop,
            // which was on its last row anyway.
            if (source1Index >= length) {
                item1.setVisibility(View.INVISIBLE);
                break;
            } else {
                String source1 = sources[i * 2 + 1];
                item1.setText("" + (i * 2 + 2));
                item1.setTag(source1);
                if (source1.equals(currentPlayVideoUrl)) {
                    item1.setTextColor(Color.parseColor("#1BB6B7"));
                }
                item1.setOnClickListener(videoSourceClickListener);
            }
        }
    }

    private View.OnClickListener videoSourceClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View item) {
            // The tag holds the URL. Tapping the current source does nothing and leaves the grid
            // open; any other source closes the grid and starts loading.
            String source = item.getTag().toString();
            if (!currentPlayVideoUrl.equals(source)) {
                scrollVideoSource.setVisibility(View.GONE);
                playVideo(source);
            }
        }
    };

    /**
     * Created on first use and cached for later grid rebuilds.
     */
    private LayoutInflater getInflater() {
        if (mInflater == null) {
            mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }
        return mInflater;
    }

    private void switch2HighVideo() {
        // Ignored when the URL is empty or already playing. Otherwise the other available labels
        // go white (grey missing ones stay grey), this label is highlighted, the toggle shows its
        // name, and the URL is loaded.
        if (!videoUrlHigh.equals("")
                && !currentPlayVideoUrl.equals(videoUrlHigh)) {
            if (!videoUrlFluency.equals("")) {
                tvDefinitionFluency.setTextColor(Color.WHITE);
            }
            if (!videoUrlNormal.equals("")) {
                tvDefinitionNormal.setTextColor(Color.WHITE);
            }
            tvDefinitionHigh.setTextColor(Color.parseColor("#25e7e8"));
            tvVideoSource.setText(getStringFromR(R.string.high_quality));
            playVideo(videoUrlHigh);
        }
    }

    private void switch2NormalVideo() {
        // Same rule as switch2HighVideo, for the normal URL.
        if (!videoUrlNormal.equals("")
                && !currentPlayVideoUrl.equals(videoUrlNormal)) {
            if (!videoUrlFluency.equals("")) {
                tvDefinitionFluency.setTextColor(Color.WHITE);
            }
            if (!videoUrlHigh.equals("")) {
                tvDefinitionHigh.setTextColor(Color.WHITE);
            }
            tvDefinitionNormal.setTextColor(Color.parseColor("#25e7e8"));
            tvVideoSource.setText(getStringFromR(R.string.normal_quality));
            playVideo(videoUrlNormal);
        }
    }

    private void switch2FlencyVideo() {
        // Same rule as switch2HighVideo, for the fluency URL.
        if (!videoUrlFluency.equals("")
                && !currentPlayVideoUrl.equals(videoUrlFluency)) {
            if (!videoUrlHigh.equals("")) {
                tvDefinitionHigh.setTextColor(Color.WHITE);
            }
            if (!videoUrlNormal.equals("")) {
                tvDefinitionNormal.setTextColor(Color.WHITE);
            }
            tvDefinitionFluency.setTextColor(Color.parseColor("#25e7e8"));
            tvVideoSource.setText(getStringFromR(R.string.fluency_quality));
            playVideo(videoUrlFluency);
        }
    }

    private void playVideo(String url) {
        currentPlayVideoUrl = url;
        llayoutDefinitionSelector.setVisibility(View.GONE);
        scrollVideoSource.setVisibility(View.GONE);
        // The current position is captured before the path changes, so the prepared listener can
        // seek the new stream to the same point.
        playTime = videoView.getCurrentPosition();
        videoView.setVideoPath(url);
        videoView.requestFocus();
        showLoadingDialog();
        // Turns the stall check off until two seconds after the prepared listener runs.
        isNeedCheckLoading = false;
    }

    private void showLoadingDialog() {
        showLoadingDialog("Loading...");
    }

    private void showLoadingDialog(String msg) {
        // Only shown while the activity is not finishing.
        if (!isFinishing()) {
            if (loadingView.getVisibility() == View.GONE)
                loadingView.setVisibility(View.VISIBLE);
        }
    }

    private void dismissLoadingDialog() {
        try {
            if (loadingView.getVisibility() == View.VISIBLE) {
                loadingView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Posted AUTO_HIDE_TIME after the controls appear, after prepare and after a seek drag;
     * showing the controls again or starting a drag cancels it first.
     */
    private Runnable hideRunnable = new Runnable() {

        @Override
        public void run() {
            if (topView.getVisibility() == View.VISIBLE) {
                hideTopAndBottomView();
            }
        }
    };

    private void showOrHide() {
        // The controls' state is read from topView alone.
        if (topView.getVisibility() == View.VISIBLE) {
            hideTopAndBottomView();
        } else {
            showTopAndBottomView();
        }
    }

    private void hideTopAndBottomView() {
        // Visibility changes happen in the animation end callbacks, so both bars stay on screen
        // while they slide out.
        topView.clearAnimation();
        Animation topLeaveAnimation = AnimationUtils.loadAnimation(this,
                R.anim.option_leave_from_top);
        topLeaveAnimation.setAnimationListener(new AnimationImp() {
            @Override
            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);
                topView.setVisibility(View.GONE);
            }
        });
        topView.startAnimation(topLeaveAnimation);

        bottomView.clearAnimation();
        Animation bottomLeaveAnimation = AnimationUtils.loadAnimation(this,
                R.anim.option_leave_from_bottom);
        bottomLeaveAnimation.setAnimationListener(new AnimationImp() {
            @Override
            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);
                // When the bottom bar finishes hiding, any open definition or source panel is
                // closed and the toggle reset with it.
                tvVideoSource.setChecked(false);
                tvVideoSource.setTextColor(Color.WHITE);
                bottomView.setVisibility(View.GONE);
                llayoutDefinitionSelector.setVisibility(View.GONE);
                scrollVideoSource.setVisibility(View.GONE);
            }
            });
        bottomView.startAnimation(bottomLeaveAnimation);
        }


    private void showTopAndBottomView() {
        // Views are made visible before the entry animations start, and the auto-hide is re-armed
        // so the controls disappear again after five seconds.
        topView.setVisibility(View.VISIBLE);
        topView.clearAnimation();
        Animation topEntryAnimation = AnimationUtils.loadAnimation(this,
                R.anim.option_entry_from_top);
        topView.startAnimation(topEntryAnimation);

        bottomView.setVisibility(View.VISIBLE);
        bottomView.clearAnimation();
        Animation bottomEntryAnimation = AnimationUtils.loadAnimation(this,
                R.anim.option_entry_from_bottom);
        bottomView.startAnimation(bottomEntryAnimation);

        mHandler.removeCallbacks(hideRunnable);
        mHandler.postDelayed(hideRunnable, AUTO_HIDE_TIME);
    }

    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                actionDown(event);
                break;
            case MotionEvent.ACTION_UP:
                actionUp(event);
                break;
            case MotionEvent.ACTION_MOVE:
                actionMove(event);
                break;

            default:
                break;
            }
            // Consumes every event, so the video view delivers the full down–move–up sequence
            // here.
            return true;
        }
    };

    private void actionDown(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Both the step origin and the gesture start are set to the touch-down point.
        mLastMotionX = x;
        mLastMotionY = y;

        startX = (int) x;
        startY = (int) y;
    }

    private void actionMove(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        float deltaX = x - mLastMotionX;
        float deltaY = y - mLastMotionY;

        float absDeltaX = Math.abs(deltaX);
        float absDeltaY = Math.abs(deltaY);

        // Moves below the threshold on both axes are dropped without moving the step origin, so
        // small movements add up until one axis passes 18 dp.
        if (absDeltaX < threshold && absDeltaY < threshold) {
            return;
        }

        mLastMotionX = x;
        mLastMotionY = y;

        // The larger axis decides the gesture. deltaY is negated because screen y grows downward,
        // so an upward swipe raises the volume.
        if (absDeltaX < absDeltaY) {
            // y方向大于x方向，调节音量
            adjustVolume(-deltaY);
        } else {
            // x方向大于y方向，调节播放位置
            adjustProgress(deltaX);
        }
    }

    private void actionUp(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // A tap is a gesture whose lift point stays within the threshold of the down point on both
        // axes. The unseekable toast uses only the movement since the last applied step.
        if ((Math.abs(x - startX) > threshold || Math.abs(y - startY) > threshold)) {
            isClick = false;
            float deltaX = x - mLastMotionX;
            if (!seekable && deltaX > 0) {
                Toast.makeText(this, R.string.unseekable_toast,
                        Toast.LENGTH_SHORT).show();
            }
        }

        mLastMotionX = 0;
        mLastMotionY = 0;
        startX = 0;

        // Only taps toggle the controls. isClick is reset for the next gesture, and the gesture
        // overlays are hidden on every lift.
        if (isClick) {
            showOrHide();
        }
        isClick = true;
        rlayoutGestureProgress.setVisibility(View.GONE);
        rlayoutGestureVolume.setVisibility(View.GONE);
    }

    /**
     * 调节视频播放进度
     *
     * @param delataX
     */
    private void adjustProgress(float delataX) {
        // Forward steps stop here when seeking is off; backward steps still apply.
        if (!seekable && delataX > 0) {
            return;
        }
        int duration = videoView.getDuration();
        int current = videoView.getCurrentPosition();
        // A swipe across the full screen width maps to the whole duration. For example, width 1080
        // px, delta 108 px and duration 600000 ms move 60000 ms forward.
        int forwardTime = (int) (delataX / width * duration);
        int currentTime = current + forwardTime;
        // Below zero clamps to the start; beyond the end lands RESERVE_PLAY_TIME before the end.
        if (currentTime < 0) {
            currentTime = 0;
        } else if (currentTime > duration) {
            currentTime = duration - RESERVE_PLAY_TIME;
        }

        videoView.seekTo(currentTime);
        // The bar, time label and Seek event all use the clamped time.
        seekBar.setProgress(currentTime * 100 / duration);
        tvPlayTime.setText(formatTime(currentTime) + "/" + formatTime(duration));
        rlayoutGestureProgress.setVisibility(View.VISIBLE);
        if (delataX > 0) { // 快进
            ivGestureProgress.setImageResource(R.drawable.ic_gesture_forward);
        } else { // 后退
            ivGestureProgress.setImageResource(R.drawable.ic_gesture_backward);
        }

        eventBean.setType(EventBean.EventType.Seek);
        eventBean.setCurrentTime(currentTime);
        eventBus.post(eventBean);
        tvGesturePlayTime.setText(formatTime(currentTime));
    }

    /**
     * 调节音量
     *
     * @param delatY
     */
    private void adjustVolume(float delatY) {
        // A swipe over the full screen height spans three times the volume range. For example,
        // height 1920 px, delta 160 px and max 15 give 3.75, truncated to 3 steps; small deltas
        // can truncate to 0 steps.
        int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int current = mAudioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);
        int up = (int) (delatY / height * max * 3);
        int targetVolume = current + up;

        // Clamped to 0..max; 0 shows the muted icon. The percent is integer: 3 of 15 shows 20%.
        int volume = Math.min(Math.max(targetVolume, 0), max);
        if (volume == 0) {
            ivGestureVolume.setImageResource(R.drawable.ic_gesture_volume_muted);
        } else {
            ivGestureVolume.setImageResource(R.drawable.ic_gesture_volume);
        }
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        tvGestureVolumePercent.setText(String.format("%d%%", volume * 100
                / max));
        rlayoutGestureVolume.setVisibility(View.VISIBLE);
    }

    /**
     * 动画实现
     *
     */
    private class AnimationImp implements Animation.AnimationListener {
        /**
         * No-op listener so the hide animations can override only onAnimationEnd.
         */
        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    public String getStringFromR(int resId) {
        return getResources().getString(resId);
    }

    /**
     * 在此方法监听EventBus，注意：这个方法名不可修改 否则将不能接收到事件
     * Main方法内容会在主线程执行，Background内容会在新线程执行
     * @param bundle
     */
    public void onEventMainThread(Bundle bundle) {
    }

    /**
     * 判断网络是否可用，返回true如果GPRS或者wifi可用
     * @return
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        // Returns false when there is no active network; otherwise returns the connected state of
        // the active network.
        return activeInfo != null && activeInfo.isConnected();
    }

    /**
     * 判断网络是否真实有效，有些可能因为网络状态不稳定对导致操作的错误判断
     * @return
     */
    public boolean isNetworkOnline() {
        // Runs an external ping with three packets and blocks the calling thread until it exits.
        // Exit code 0 gives true; a non-zero exit or any exception gives false.
        boolean status = false;
        try {
            Process process = Runtime.getRuntime().exec("ping -c 3 www.baidu.com");
            int exitValue = process.waitFor();
            Log.i("Avalible", "Process:" + exitValue);
            if (exitValue == 0) {
                status = true;
            } else {
                status = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    public static void pause(CordovaInterface cordova) {
        // Finishes the instance stored in self by onCreate; its onPause and onDestroy then run,
        // and onDestroy posts the Destroy event.
        self.finish();
    }

}
