package com.wg.obvaza.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;
import android.widget.VideoView;

import com.mellavel.trpc.R;
import com.wg.obvaza.model.EventBean;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    private final List<String> events = new ArrayList<>();
    private ActivityController<VideoPlayerActivity> controller;

    /** Reads the player's events as PlayerPlugin does. */
    public void onEventMainThread(EventBean bean) {
        events.add(bean.getType().getName() + "@" + bean.getCurrentTime());
    }

    @Before
    public void register() {
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        EventBus.getDefault().unregister(this);
    }

    private static Intent sources(String... urls) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class);
        i.putExtra(VideoPlayerActivity.VIDEO_SOURCES_KEY, urls);
        i.putExtra(VideoPlayerActivity.VIDEO_TYPE_KEY, VideoPlayerActivity.VideoType.MultiSource.name());
        i.putExtra(VideoPlayerActivity.SEEKABLE, true);
        i.putExtra(VideoPlayerActivity.SEEKTO, 0);
        i.putExtra(VideoPlayerActivity.VIDEO_TITLE, "Lesson 1");
        return i;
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
        VideoPlayerActivity activity = open(sources("http://v/1.mp4", "http://v/2.mp4"));
        assertEquals("Lesson 1", text(activity, R.id.video_title).getText().toString());
        assertEquals("http://v/1.mp4", shadowOf(video(activity)).getVideoPath());
        assertEquals(List.of("play@0"), events);
    }
}
