/*
 * Robolectric tests that open VideoPlayerActivity with intents shaped like PlayerPlugin's and
 * drive it through its views, touches and MediaPlayer listeners. The test object registers on the
 * default EventBus, so each player event is recorded as type@time in events, which tests compare
 * or clear. Robolectric's shadow video view replaces real playback: prepare gives a 200 s duration
 * and fires the prepared listener, and tests read the video path and position back from the
 * shadow. A test keeps at most one player open; closePlayer destroys it before another is opened
 * and again in tearDown.
 */
package com.wg.obvaza.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.mellavel.trpc.R;
import com.wg.obvaza.model.EventBean;

import de.greenrobot.event.EventBus;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    /**
     * Filled in arrival order by onEventMainThread, with entries such as play@0 or seek@50000.
     */
    private final List<String> events = new ArrayList<>();
    private ActivityController<VideoPlayerActivity> controller;

    /** Reads the player's events as PlayerPlugin does. */
    public void onEventMainThread(EventBean bean) {
        // EventBus finds this method by its onEventMainThread name and calls it on the main
        // thread.
        events.add(bean.getType().getName() + "@" + bean.getCurrentTime());
    }

    @Before
    public void register() {
        // Registered before the player opens, so the play event sent while opening is caught.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        closePlayer();
        // The player is destroyed while this object is still registered, so its destroy event is
        // recorded too.
        EventBus.getDefault().unregister(this);
    }

    private void closePlayer() {
        if (controller != null) {
            controller.pause().stop().destroy();
            // Cleared so that tearDown does not destroy the same controller again.
            controller = null;
        }
    }

    /** An intent like the one PlayerPlugin sends. */
    private static Intent intent(VideoPlayerActivity.VideoType type, boolean seekable, int seekTo) {
        // The type travels as the enum constant's name string, and the title is always Lesson 1.
        return new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra(VideoPlayerActivity.VIDEO_TYPE_KEY, type.name())
                .putExtra(VideoPlayerActivity.SEEKABLE, seekable)
                .putExtra(VideoPlayerActivity.SEEKTO, seekTo)
                .putExtra(VideoPlayerActivity.VIDEO_TITLE, "Lesson 1");
    }

    /**
     * Source intents always start at position 0.
     */
    private static Intent sources(boolean seekable, String... urls) {
        return intent(VideoPlayerActivity.VideoType.MultiSource, seekable, 0)
                .putExtra(VideoPlayerActivity.VIDEO_SOURCES_KEY, urls);
    }

    /**
     * Definition intents are seekable and start at 90, which playback later checks as 90000 ms; an
     * empty URL marks that definition as unavailable.
     */
    private static Intent definitions(String hd, String vga, String qvga) {
        return intent(VideoPlayerActivity.VideoType.MultiDefinition, true, 90)
                .putExtra(VideoPlayerActivity.HIGH_SOURCE_KEY, hd)
                .putExtra(VideoPlayerActivity.NORMAL_SOURCE_KEY, vga)
                .putExtra(VideoPlayerActivity.FLUENCY_SOURCE_KEY, qvga);
    }

    private VideoPlayerActivity open(Intent intent) {
        controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        return controller.get();
    }

    private VideoView video(VideoPlayerActivity activity) {
        return activity.findViewById(R.id.videoview);
    }

    private TextView text(VideoPlayerActivity activity, int id) {
        return activity.findViewById(id);
    }

    @Test
    public void openingMultiSourceShowsTitleAndPlaysFirstSource() {
        VideoPlayerActivity activity = open(sources(true, "http://v/1.mp4", "http://v/2.mp4"));
        // Opening alone, before any prepare, posts one play event at position 0.
        assertEquals("Lesson 1", text(activity, R.id.video_title).getText().toString());
        assertEquals("http://v/1.mp4", shadowOf(video(activity)).getVideoPath());
        assertEquals(List.of("play@0"), events);
    }

    /** Prepares the player as MediaPlayer would, with a 200 s video. */
    private void prepare(VideoPlayerActivity activity) {
        // The 200000 ms duration is what every position, time label and progress check below is
        // based on.
        shadowOf(video(activity)).setDuration(200000);
        // Firing the prepared listener by hand is what lets the activity apply the start position
        // and begin playing.
        shadowOf(video(activity)).getOnPreparedListener().onPrepared(new MediaPlayer());
    }

    private void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * A drag of 0 by 0 acts as a tap, which the bar-toggling test relies on.
     */
    private void drag(View view, float dx, float dy) {
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy);
        touch(view, MotionEvent.ACTION_UP, 100 + dx, 100 + dy);
    }

    /** Touches the seek bar at the given share of its track, as a finger does. */
    private void touchSeekBar(SeekBar bar, float share) {
        // Maps the share onto the padded track: with padding p on each side and width w, share
        // 0.25 lands at p + 0.25 × (w − 2p).
        float x = bar.getPaddingLeft() + share * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        // Down and up at mid-height move the progress to that point, as a tap on the bar would.
        touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
    }

    private static int drawableOf(View imageView) {
        // Reads the resource id the drawable was created from, so assertions compare ids rather
        // than drawable objects.
        return shadowOf(((ImageView) imageView).getDrawable()).getCreatedFromResId();
    }

    /** Waits for the player's timers, which run on their own threads. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times with 30 ms sleeps, about 3 s, and between sleeps runs queued
        // main-looper tasks, which Robolectric's paused looper would not run by itself.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(30);
            while (!condition.getAsBoolean() && !looper.isIdle()) {
                looper.runOneTask();
            }
        }
        // Fails when the condition still does not hold after the last poll.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void openingMultiDefinitionPrefersNormalThenFluencyThenHigh() {
        // Normal is present, so it is chosen over high; the empty fluency option shows grey while
        // the available high stays white.
        VideoPlayerActivity activity = open(definitions("http://v/hd.mp4", "http://v/vga.mp4", ""));
        assertEquals("http://v/vga.mp4", shadowOf(video(activity)).getVideoPath());
        assertEquals("Normal", text(activity, R.id.tv_video_source).getText().toString());
        assertEquals(Color.GRAY, text(activity, R.id.tv_source_fluency).getCurrentTextColor());
        assertEquals(Color.WHITE, text(activity, R.id.tv_source_high).getCurrentTextColor());
        // Each case needs a fresh activity, so the previous one is closed first.
        closePlayer();

        // With no normal, fluency is chosen over high.
        activity = open(definitions("http://v/hd.mp4", "", "http://v/qvga.mp4"));
        assertEquals("http://v/qvga.mp4", shadowOf(video(activity)).getVideoPath());
        assertEquals("Fluency", text(activity, R.id.tv_video_source).getText().toString());
        closePlayer();

        // With only high, it plays, and the empty normal shows grey.
        activity = open(definitions("http://v/hd.mp4", "", ""));
        assertEquals("http://v/hd.mp4", shadowOf(video(activity)).getVideoPath());
        assertEquals("High", text(activity, R.id.tv_video_source).getText().toString());
        assertEquals(Color.GRAY, text(activity, R.id.tv_source_normal).getCurrentTextColor());
    }

    @Test
    public void definitionSwitchPlaysFromSamePositionAndIgnoresGreyOne() {
        VideoPlayerActivity activity = open(definitions("http://v/hd.mp4", "http://v/vga.mp4", ""));
        // The 30 s position set here is what the definition switch must carry over to the new
        // source.
        prepare(activity);
        video(activity).seekTo(30000);

        // The source label opens the definition selector.
        activity.findViewById(R.id.tv_video_source).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llayout_definition_selector).getVisibility());
        // Fluency has an empty URL, so clicking it changes nothing and the normal path stays.
        activity.findViewById(R.id.tv_source_fluency).performClick();
        assertEquals("http://v/vga.mp4", shadowOf(video(activity)).getVideoPath());

        activity.findViewById(R.id.tv_source_high).performClick();
        assertEquals("http://v/hd.mp4", shadowOf(video(activity)).getVideoPath());
        assertEquals(View.GONE, activity.findViewById(R.id.llayout_definition_selector).getVisibility());
        // The chosen definition is highlighted in #25e7e8, the others return to white, and the
        // label shows the new name.
        assertEquals(Color.parseColor("#25e7e8"), text(activity, R.id.tv_source_high).getCurrentTextColor());
        assertEquals(Color.WHITE, text(activity, R.id.tv_source_normal).getCurrentTextColor());
        assertEquals("High", text(activity, R.id.tv_video_source).getText().toString());

        // The position is reset to 0 and the new source's prepared listener is fired; the activity
        // must seek back to the saved 30000 ms.
        video(activity).seekTo(0);
        shadowOf(video(activity)).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(30000, video(activity).getCurrentPosition());
    }

    @Test
    public void sourceListShowsTwoARowAndSwitchesSource() {
        // Three sources fill two rows of two cells, with the second cell of the last row left
        // invisible.
        VideoPlayerActivity activity = open(sources(true, "http://v/1.mp4", "http://v/2.mp4", "http://v/3.mp4"));
        activity.findViewById(R.id.tv_video_source).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scrollview_video_source).getVisibility());
        ViewGroup list = activity.findViewById(R.id.llayout_source_container);
        assertEquals(2, list.getChildCount());
        TextView first = list.getChildAt(0).findViewById(R.id.tv_source_item_0);
        TextView second = list.getChildAt(0).findViewById(R.id.tv_source_item_1);
        TextView third = list.getChildAt(1).findViewById(R.id.tv_source_item_0);
        assertEquals("1", first.getText().toString());
        assertEquals("2", second.getText().toString());
        assertEquals("3", third.getText().toString());
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.tv_source_item_1).getVisibility());
        // The playing source, the first, is shown in #1BB6B7 and the rest in white.
        assertEquals(Color.parseColor("#1BB6B7"), first.getCurrentTextColor());
        assertEquals(Color.WHITE, second.getCurrentTextColor());

        // Clicking the source already playing keeps the list open.
        first.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scrollview_video_source).getVisibility());
        // Picking another source switches the path and closes the list.
        third.performClick();
        assertEquals("http://v/3.mp4", shadowOf(video(activity)).getVideoPath());
        assertEquals(View.GONE, activity.findViewById(R.id.scrollview_video_source).getVisibility());
    }

    @Test
    public void playButtonPausesAndStarts() {
        VideoPlayerActivity activity = open(sources(true, "http://v/1.mp4"));
        prepare(activity);
        // Earlier events are dropped so only the two clicks' events, both at 4000 ms, are
        // compared.
        video(activity).seekTo(4000);
        events.clear();

        // After prepare the video is playing, so the first click pauses with video_btn_down and
        // the second restarts with video_btn_on.
        activity.findViewById(R.id.play_btn).performClick();
        assertFalse(video(activity).isPlaying());
        assertEquals(R.drawable.video_btn_down, drawableOf(activity.findViewById(R.id.play_btn)));
        activity.findViewById(R.id.play_btn).performClick();
        assertTrue(video(activity).isPlaying());
        assertEquals(R.drawable.video_btn_on, drawableOf(activity.findViewById(R.id.play_btn)));
        assertEquals(List.of("pause@4000", "play@4000"), events);
    }

    @Test
    public void seekBarSeeksAndUnseekableRefusesForward() {
        VideoPlayerActivity activity = open(sources(true, "http://v/1.mp4"));
        prepare(activity);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // A quarter of the track gives progress 25 of 100, and 25% of 200000 ms seeks to 50000.
        touchSeekBar(bar, 0.25f);
        assertEquals(25, bar.getProgress());
        assertEquals(50000, video(activity).getCurrentPosition());
        assertTrue(events.contains("seek@50000"));
        closePlayer();

        // Unseekable case: at 100000 ms, a touch at 75% asks for 150000, which lies ahead, so the
        // position stays and the unseekable toast appears.
        activity = open(sources(false, "http://v/1.mp4"));
        prepare(activity);
        bar = activity.findViewById(R.id.seekbar);
        bar.setProgress(50);
        video(activity).seekTo(100000);
        touchSeekBar(bar, 0.75f);
        assertEquals(100000, video(activity).getCurrentPosition());
        assertEquals(activity.getString(R.string.unseekable_toast), ShadowToast.getTextOfLatestToast());
        // Seeking back is allowed; the expected position is computed from the progress the bar
        // actually ended at, as a percentage of 200000 ms.
        touchSeekBar(bar, 0.25f);
        assertEquals(200000 * bar.getProgress() / 100, video(activity).getCurrentPosition());

        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // With no active network, the next touch on the bar shows the network-failure toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        touchSeekBar(bar, 0.1f);
        assertEquals(activity.getString(R.string.network_fail_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void horizontalDragSeeksAndUnseekableRefusesForward() {
        VideoPlayerActivity activity = open(sources(false, "http://v/1.mp4"));
        prepare(activity);
        video(activity).seekTo(100000);
        // A tenth of the screen width moves the position by 20 s here: forward from 100000 is
        // refused for an unseekable video, while backward lands at 80000.
        int width = activity.getResources().getDisplayMetrics().widthPixels;

        drag(video(activity), width / 10f, 0);
        assertEquals(100000, video(activity).getCurrentPosition());

        drag(video(activity), -width / 10f, 0);
        assertEquals(80000, video(activity).getCurrentPosition());
        assertTrue(events.contains("seek@80000"));
        // A backward drag shows the backward gesture icon.
        assertEquals(R.drawable.ic_gesture_backward, drawableOf(activity.findViewById(R.id.iv_gesture_progress)));
    }

    @Test
    public void verticalDragSetsVolumeWithinRange() {
        VideoPlayerActivity activity = open(sources(true, "http://v/1.mp4"));
        AudioManager audio = activity.getSystemService(AudioManager.class);
        // Half the screen height upward from y 400 is enough to reach the maximum music volume,
        // shown as 100%.
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        View gesture = activity.findViewById(R.id.videoview);

        touch(gesture, MotionEvent.ACTION_DOWN, 100, 400);
        touch(gesture, MotionEvent.ACTION_MOVE, 100, 400 - height / 2f);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("100%", text(activity, R.id.tv_gesture_volume_percent).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlayout_gesture_volume).getVisibility());
        // Half the height below the start brings the volume down to 0, shows 0% and the muted
        // icon.
        touch(gesture, MotionEvent.ACTION_MOVE, 100, 400 + height / 2f);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("0%", text(activity, R.id.tv_gesture_volume_percent).getText().toString());
        assertEquals(R.drawable.ic_gesture_volume_muted, drawableOf(activity.findViewById(R.id.iv_gesture_volume)));
        // Lifting the finger hides the volume overlay.
        touch(gesture, MotionEvent.ACTION_UP, 100, 400 + height / 2f);
        assertEquals(View.GONE, activity.findViewById(R.id.rlayout_gesture_volume).getVisibility());
    }

    @Test
    public void tapTogglesBarsWhichHideAfterFiveSeconds() {
        VideoPlayerActivity activity = open(sources(true, "http://v/1.mp4"));
        prepare(activity);
        View top = activity.findViewById(R.id.top_layout);
        View bottom = activity.findViewById(R.id.bottom_layout);

        // Without a touch, the bars hide on their own once five seconds of looper time pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.GONE, top.getVisibility());
        assertEquals(View.GONE, bottom.getVisibility());

        // A zero-length drag is a tap, which shows both bars with an animation.
        drag(video(activity), 0, 0);
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(View.VISIBLE, bottom.getVisibility());
        assertTrue(top.getAnimation() != null);

        // A second tap hides them within a second.
        drag(video(activity), 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, top.getVisibility());
        assertEquals(View.GONE, bottom.getVisibility());
        // The auto-hide still pending from the show leaves the hidden bars hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, top.getVisibility());
    }

    @Test
    public void playbackStartsAtSeekToPostsPlayingAndShowsStall() throws InterruptedException {
        // Only normal is present, and the intent's seekTo 90 becomes 90000 ms once prepared.
        VideoPlayerActivity activity = open(definitions("", "http://v/vga.mp4", ""));
        prepare(activity);
        assertTrue(video(activity).isPlaying());
        assertEquals(90000, video(activity).getCurrentPosition());

        // The playing event comes from a timer thread, so the test waits for it instead of
        // asserting at once.
        waitFor(() -> events.contains("playing@90000"));
        // 01:30/03:20 is 90 s of the 200 s duration, and progress 45 is 90000 of 200000 as a
        // percentage.
        assertEquals("01:30/03:20", text(activity, R.id.play_time).getText().toString());
        assertEquals(45, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());

        View loading = activity.findViewById(R.id.loading_view);
        // The loading view is expected to go away and later show again, which the test name calls
        // a stall.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> loading.getVisibility() == View.GONE);
        waitFor(() -> loading.getVisibility() == View.VISIBLE);
    }

    @Test
    public void endPostsEndedAndRewindsAndErrorRestarts() {
        VideoPlayerActivity activity = open(sources(true, "http://v/1.mp4"));
        prepare(activity);
        events.clear();

        // Completion posts ended at the full 200000 ms, rewinds to 0 and shows the paused button
        // image.
        shadowOf(video(activity)).getOnCompletionListener().onCompletion(new MediaPlayer());
        assertEquals(List.of("ended@200000"), events);
        assertEquals(0, video(activity).getCurrentPosition());
        assertEquals(R.drawable.video_btn_down, drawableOf(activity.findViewById(R.id.play_btn)));

        // The error listener reports the error as handled, restarts playback and posts play at 0.
        assertTrue(shadowOf(video(activity)).getOnErrorListener().onError(new MediaPlayer(), 1, 0));
        assertTrue(video(activity).isPlaying());
        // The source is opened again before start, as stopPlayback released the player.
        assertEquals(ShadowVideoView.RESUME, shadowOf(video(activity)).getPrevVideoState());
        assertEquals(List.of("ended@200000", "play@0"), events);
    }

    @Test
    public void closeFinishesAndDestroyPostsEventAndPauseRestoresBrightness() {
        // The system brightness of 100 is what the window must return to on pause.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 100);
        VideoPlayerActivity activity = open(sources(true, "http://v/1.mp4"));
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        // Full window brightness makes the later restore visible.
        attributes.screenBrightness = 1f;
        activity.getWindow().setAttributes(attributes);

        ((ViewGroup) activity.findViewById(R.id.top_layout)).getChildAt(0).performClick();
        // The first child of the top bar is the close control, and clicking it must finish the
        // activity.
        assertTrue(activity.isFinishing());
        controller.pause();
        // Pausing sets the window back to 100/255, about 0.392.
        assertEquals(100 / 255f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        controller.stop().destroy();
        controller = null;
        // Destroy posts a destroy event at position 0, the last one recorded.
        assertEquals("destroy@0", events.get(events.size() - 1));
    }
}
