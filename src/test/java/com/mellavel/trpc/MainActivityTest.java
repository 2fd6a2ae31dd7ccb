/*
 * Robolectric tests that start the Cordova main activity, find its system web view and drive
 * PlayerPlugin through the plugin manager, as calls from the page would. Play actions are checked
 * through the intent the main activity starts for VideoPlayerActivity, and that intent can then
 * open a real player activity to test pause and event forwarding. A recording callback context
 * keeps plugin results in a list instead of sending them to a page. Each test builds a fresh main
 * activity in start, and tearDown destroys whatever was opened.
 */
package com.mellavel.trpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.wg.obvaza.activities.VideoPlayerActivity;
import com.wg.obvaza.plugins.player.PlayerPlugin;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> main;
    /**
     * Set only by openPlayer, so tearDown destroys a player only in tests that opened one.
     */
    private ActivityController<VideoPlayerActivity> player;
    private PluginManager pluginManager;

    /** Keeps what the plugin sends back, which Cordova's bridge would hand to the page. */
    private final List<PluginResult> results = new ArrayList<>();
    /**
     * Passed straight to execute, so a test can read its results from the list rather than from
     * the web view.
     */
    private CallbackContext recorder;

    @Before
    public void start() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // The web view is found by walking the decor view, and its Cordova view supplies the
        // plugin manager.
        SystemWebView webView = find(main.get().getWindow().getDecorView());
        pluginManager = webView.getCordovaWebView().getPluginManager();
        // Overriding sendPluginResult records each result in the order sent and delivers nothing
        // to the page.
        recorder = new CallbackContext("cb", webView.getCordovaWebView()) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                results.add(pluginResult);
            }
        };
    }

    @After
    public void tearDown() {
        if (player != null) {
            // The player goes through pause, stop and destroy before the main activity does.
            player.pause().stop().destroy();
        }
        main.pause().stop().destroy();
    }

    /**
     * Depth-first search that returns the first SystemWebView under the given view, or null when
     * there is none.
     */
    private static SystemWebView find(View view) {
        if (view instanceof SystemWebView) {
            return (SystemWebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SystemWebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Intent exec(String action, String args) {
        // Goes through the plugin manager with callback id cb1, so results do not reach recorder;
        // returns the next activity the main activity started, or null if it started none.
        pluginManager.exec("PlayerPlugin", action, "cb1", args);
        return shadowOf(main.get()).getNextStartedActivity();
    }

    private VideoPlayerActivity openPlayer(Intent intent) {
        // Runs the player built from the plugin's intent through setup, so it is created, started
        // and resumed.
        player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        return player.get();
    }

    @Test
    public void startInitializesPushAndRegistersPlayerPlugin() {
        // Start-up must make the application the app's ObvaZaApp and log push initialization under
        // the PushPlugin tag.
        assertTrue(RuntimeEnvironment.getApplication() instanceof com.mellavel.tr.ObvaZaApp);
        assertTrue(ShadowLog.getLogsForTag("PushPlugin").stream()
                .anyMatch(log -> log.msg.equals("Push Plugin initialized")));
        assertTrue(pluginManager.getPlugin("PlayerPlugin") instanceof PlayerPlugin);
    }

    @Test
    public void playMDefinitionStartsPlayerWithDefinitions() {
        // Only HD and QVGA are given, so the normal-definition extra is expected to be an empty
        // string, not null.
        Intent intent = exec("playMDefinition", "[{\"allowSeek\":true,\"seekTo\":90,\"title\":\"Lesson\","
                + "\"urls\":{\"HD\":\"http://v/hd.mp4\",\"QVGA\":\"http://v/qvga.mp4\"}}]");
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://v/hd.mp4", intent.getStringExtra(VideoPlayerActivity.HIGH_SOURCE_KEY));
        assertEquals("", intent.getStringExtra(VideoPlayerActivity.NORMAL_SOURCE_KEY));
        assertEquals("http://v/qvga.mp4", intent.getStringExtra(VideoPlayerActivity.FLUENCY_SOURCE_KEY));
        assertEquals("Lesson", intent.getStringExtra(VideoPlayerActivity.VIDEO_TITLE));
        // seekTo and allowSeek pass through unchanged as int 90 and true.
        assertEquals(90, intent.getIntExtra(VideoPlayerActivity.SEEKTO, 0));
        assertTrue(intent.getBooleanExtra(VideoPlayerActivity.SEEKABLE, false));
        assertEquals("MultiDefinition", intent.getStringExtra(VideoPlayerActivity.VIDEO_TYPE_KEY));
    }

    @Test
    public void playMSourceKeepsSourceOrder() {
        // The URLs are out of sorted order, so the test shows the array extra keeps the page's
        // order.
        Intent intent = exec("playMSource", "[{\"allowSeek\":false,\"seekTo\":0,\"title\":\"Lesson\","
                + "\"urls\":[\"http://v/b.mp4\",\"http://v/a.mp4\",\"http://v/c.mp4\"]}]");
        assertEquals(List.of("http://v/b.mp4", "http://v/a.mp4", "http://v/c.mp4"),
                List.of(intent.getStringArrayExtra(VideoPlayerActivity.VIDEO_SOURCES_KEY)));
        assertEquals("MultiSource", intent.getStringExtra(VideoPlayerActivity.VIDEO_TYPE_KEY));
        assertFalse(intent.getBooleanExtra(VideoPlayerActivity.SEEKABLE, true));
    }

    @Test
    public void pauseFinishesOpenPlayer() {
        VideoPlayerActivity opened = openPlayer(exec("playMSource",
                "[{\"allowSeek\":true,\"seekTo\":0,\"title\":\"Lesson\",\"urls\":[\"http://v/a.mp4\"]}]"));
        // pause takes an empty argument array and must finish the player that is already open.
        exec("pause", "[]");
        assertTrue(opened.isFinishing());
    }

    @Test
    public void unknownActionAndMissingKeyAreErrors() throws JSONException {
        CordovaPlugin plugin = pluginManager.getPlugin("PlayerPlugin");
        // An action the plugin does not handle returns false and sends one error result whose
        // message is the JSON-quoted text.
        assertFalse(plugin.execute("stop", new JSONArray(), recorder));
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(0).getStatus());
        assertEquals("\"plugin action error\"", results.get(0).getMessage());
        // A play action without the urls key throws JSONException out of execute instead of
        // sending an error result.
        assertThrows(JSONException.class, () -> plugin.execute("playMSource",
                new JSONArray("[{\"allowSeek\":true,\"seekTo\":0,\"title\":\"Lesson\"}]"), recorder));
    }

    @Test
    public void playerEventsReachLastCallback() throws JSONException {
        // Calling execute directly with recorder makes it the callback that the player's later
        // events go to.
        pluginManager.getPlugin("PlayerPlugin").execute("playMSource", new JSONArray(
                "[{\"allowSeek\":true,\"seekTo\":0,\"title\":\"Lesson\",\"urls\":[\"http://v/a.mp4\"]}]"), recorder);
        VideoPlayerActivity opened = openPlayer(shadowOf(main.get()).getNextStartedActivity());
        VideoView video = opened.findViewById(R.id.videoview);
        // The player is never prepared, so the click below starts playback from the 2.5 s
        // position.
        video.seekTo(2500);
        opened.findViewById(R.id.play_btn).performClick();

        // Two results: the play event sent when the player opened at 0, and the one from the
        // click; currentTime is in seconds, so 2500 ms reads 2.5.
        assertEquals(2, results.size());
        for (PluginResult result : results) {
            assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
            // Each result keeps the callback open so the same callback can receive later events.
            assertTrue(result.getKeepCallback());
        }
        assertEquals("{\"type\":\"play\",\"currentTime\":0}", results.get(0).getMessage());
        assertEquals("{\"type\":\"play\",\"currentTime\":2.5}", results.get(1).getMessage());
    }
}
