/*
 * Reads the system brightness on a 0–255 scale and sets brightness for just the activity's window.
 */
package com.wg.obvaza.utils;

import android.app.Activity;
import android.provider.Settings;
import android.view.WindowManager;

public class LightnessController {

    /**
     * 读取系统屏幕亮度，0 到 255
     */
    public static int getLightness(Activity act) {
        // Yields 255 when the setting is absent.
        return Settings.System.getInt(act.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 255);
    }

    /**
     * 设置当前窗口的亮度，0 到 255
     */
    public static void setLightness(Activity act, int value) {
        WindowManager.LayoutParams lp = act.getWindow().getAttributes();
        // Window brightness takes a 0–1 fraction: 100 becomes about 0.39.
        lp.screenBrightness = value / 255f;
        act.getWindow().setAttributes(lp);
    }
}
