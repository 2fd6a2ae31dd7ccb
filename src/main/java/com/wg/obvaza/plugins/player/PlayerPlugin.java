/*
 * Cordova plugin that starts VideoPlayerActivity from JavaScript actions and streams player events
 * back to the caller. execute copies the call's options into fields, and playVideo then packs
 * those fields into an Intent. The instance registers with the default EventBus in initialize and
 * unregisters in onDestroy. While registered, each posted EventBean is sent to the callback of the
 * most recent execute call, which is kept open for further results.
 */
package com.wg.obvaza.plugins.player;

import android.app.Activity;
import android.content.Intent;

import com.wg.obvaza.activities.VideoPlayerActivity;
import com.wg.obvaza.model.EventBean;

import de.greenrobot.event.EventBus;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerPlugin extends CordovaPlugin {

    private String fluencyUrl;
    private String normalSourceUrl;
    private String highSourceUrl;
    private String[] sources;
    private boolean isMSource = false;
    private String title;
    private int seekTo;
    private EventBus eventBus = EventBus.getDefault();
    /**
     * Replaced on every execute call, including pause and resume, so later events go only to the
     * latest caller.
     */
    private CallbackContext callback;
    private Boolean seekable = false;

    public PlayerPlugin() {
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.eventBus.register(this);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Reset on every call so that a definition absent from "urls" reaches the activity as an
        // empty string rather than as a value from an earlier call.
        fluencyUrl = "";
        normalSourceUrl = "";
        highSourceUrl = "";

        boolean result = true;
        this.callback = callbackContext;
        // The play actions need an object here; a missing key makes getBoolean, getInt or
        // getString throw JSONException out of execute.
        JSONObject options = args.optJSONObject(0);
        JSONObject urls;
        if(action.equals("playMDefinition")){
            seekable = options.getBoolean("allowSeek");
            seekTo = options.getInt("seekTo");
            title = options.getString("title");
            isMSource = false;
            urls = options.getJSONObject("urls");
            // Each definition is optional: urls {"HD":"a"} sends "a" as the high source and empty
            // strings for the other two.
            if(urls.has("HD")) {
                highSourceUrl = urls.getString("HD");
            }
            if (urls.has("VGA")) {
                normalSourceUrl = urls.getString("VGA");
            }
            if (urls.has("QVGA")) {
                fluencyUrl = urls.getString("QVGA");
            }
            this.playVideo();
        }else if(action.equals("playMSource")){
            seekable = options.getBoolean("allowSeek");
            seekTo = options.getInt("seekTo");
            title = options.getString("title");
            isMSource = true;
            // In this action "urls" is an array, copied in order into sources.
            JSONArray sourceUrls = options.getJSONArray("urls");
            int num = sourceUrls.length();
            sources = new String[num];
            for(int i = 0; i < num; i++) {
                sources[i] = sourceUrls.getString(i);
            }
            this.playVideo();
        }else if(action.equals("pause")){
            this.pauseVideo();
        }else if(action.equals("resume")){
            this.resumeVideo();
        }else{
            // Unknown actions report an error to the caller and return false to Cordova.
            result = false;
            callbackContext.error("plugin action error");
        }
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.eventBus.unregister(this);
    }

    /**
     * The isMSource flag set by execute decides whether the source array or the three definition
     * URLs are sent; the activity receives the video type as the enum constant's name.
     */
    public void playVideo(){
        Activity activity = this.cordova.getActivity();
        Intent i = new Intent();
        i.setClass(activity, VideoPlayerActivity.class);
        if(isMSource) {
            i.putExtra(VideoPlayerActivity.VIDEO_SOURCES_KEY, sources);
            i.putExtra(VideoPlayerActivity.VIDEO_TYPE_KEY, VideoPlayerActivity.VideoType.MultiSource.name());
        }else{
            i.putExtra(VideoPlayerActivity.FLUENCY_SOURCE_KEY, fluencyUrl);
            i.putExtra(VideoPlayerActivity.NORMAL_SOURCE_KEY, normalSourceUrl);
            i.putExtra(VideoPlayerActivity.HIGH_SOURCE_KEY, highSourceUrl);
            i.putExtra(VideoPlayerActivity.VIDEO_TYPE_KEY, VideoPlayerActivity.VideoType.MultiDefinition.name());
        }
        i.putExtra(VideoPlayerActivity.SEEKABLE, seekable);
        i.putExtra(VideoPlayerActivity.SEEKTO, seekTo);
        i.putExtra(VideoPlayerActivity.VIDEO_TITLE, title);
        activity.startActivity(i);
    }

    /**
     * EventBus invokes this on the main thread for each posted EventBean; it requires that execute
     * has already stored a callback.
     */
    public void onEventMainThread(EventBean bean) {
        JSONObject param = bean.getJsonObj();
        PluginResult result = new PluginResult(PluginResult.Status.OK, param);
        // Keeping the callback lets one JavaScript callback receive every later event instead of
        // only the first.
        result.setKeepCallback(true);
        this.callback.sendPluginResult(result);
    }

    public void pauseVideo() {
        // Delegates to a static method of the activity, passing the Cordova interface rather than
        // an activity instance.
        VideoPlayerActivity.pause(this.cordova);
    }

    public void resumeVideo(){}
}
