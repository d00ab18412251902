/*
 * Checks that the application the manifest names starts with its notification channel registered.
 * It also checks that setting up MainActivity records it as the app's current activity and
 * inflates the container that screens are placed in.
 */
package com.garrotra.epos_2021;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appFromManifestStartsLauncherActivity() {
        MyApp app = MyApp.getInstance();
        assertNotNull(app);
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(app.CHANNEL_ID));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // assertSame demands the very same activity instance, not just an equal one.
        assertSame(activity, app.currentActivity);
        assertNotNull(activity.findViewById(com.garrotra.R.id.container));
    }
}
