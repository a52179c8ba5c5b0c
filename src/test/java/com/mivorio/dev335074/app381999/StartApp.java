package com.mivorio.dev335074.app381999;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The README's start command: starts the stub server, launches the manifest's launcher activity
 * as a user's tap would, and prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer.start();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MivorioActivity home = (MivorioActivity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(MivorioActivity.class), launch)
                .setup().get();
        System.out.println("== " + home.getTitle() + " (stub server on " + StubServer.url("/") + ")");
        ListAdapter screens = ((ListView) home.findViewById(R.id.list)).getAdapter();
        for (int i = 0; i < screens.getCount(); i++) {
            System.out.println("  " + screens.getItem(i));
        }
    }
}
