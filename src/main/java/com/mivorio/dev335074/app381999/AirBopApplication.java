package com.mivorio.dev335074.app381999;

import android.app.Application;

/**
 * Stand-in for the AirBop push-service base application, which is not rebuilt here: a plain
 * Application, so the app runs without push messages.
 */
public class AirBopApplication extends Application {
}
