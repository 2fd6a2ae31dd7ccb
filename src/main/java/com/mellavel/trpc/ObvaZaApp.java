/*
 * Android Application subclass that adds nothing to the base Application behavior.
 */
package com.mellavel.trpc;

import android.app.Application;

public class ObvaZaApp extends Application {
}
