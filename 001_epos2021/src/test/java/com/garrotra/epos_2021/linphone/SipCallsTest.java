/*
 * Runs the app against a SIP core that is configured at startup from stored sign-in data, and
 * checks what incoming calls and account registration lead to. SipApp stores an admin with a SIP
 * host and username plus a registered device before MyApp starts. onCore() runs a step on the
 * core's thread and then drains the main looper, and the static core context is cleared after each
 * test. The call test feeds three callers and reads back broadcasts, call_logs rows and
 * notifications; the button test compares its tint before and after registration.
 */
package com.garrotra.epos_2021.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrotra.R;
import com.garrotra.epos_2021.MainActivity;
import com.garrotra.epos_2021.MyApp;
import com.garrotra.epos_2021.models.Admin;
import com.garrotra.epos_2021.models.Business;
import com.garrotra.epos_2021.models.CallLogs;
import com.garrotra.epos_2021.models.Customer;
import com.garrotra.epos_2021.models.Device;
import com.garrotra.epos_2021.storageutils.MyPreferences;
import com.garrotra.epos_2021.utils.ExtensionsKt;
import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Core;
import org.linphone.core.RegistrationState;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import kotlin.Unit;

/**
 * Config makes Robolectric create SipApp as the application for each test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SipCallsTest.SipApp.class)
public class SipCallsTest {
    /** The app started after sign-in to a business with SIP settings. */
    public static class SipApp extends MyApp {
        @Override
        public void onCreate() {
            // Preferences are written before super.onCreate(), so the app's startup finds the SIP
            // host, the username and the device already stored.
            Admin admin = new Admin();
            admin.selected_business = new Business();
            admin.selected_business.sip_hostname = "127.0.0.1";
            admin.selected_business.sip_username = "1001";
            Device till = new Device();
            till.id = "7";
            MyPreferences preferences = new MyPreferences(this);
            preferences.setLoggedInAdmin(admin);
            preferences.setRegisteredDevice(till);
            super.onCreate();
        }
    }

    @After
    public void forgetCore() {
        // coreContext is static, so without this the next test would reuse the previous
        // application's core.
        MyApp.coreContext = null;
    }

    /** Runs work on the SIP core's thread, after what is already queued there, and waits for it. */
    private static void onCore(Consumer<Core> work) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        MyApp.coreContext.postOnCoreThread(core -> {
            work.accept(core);
            done.countDown();
            return Unit.INSTANCE;
        });
        // The await result is not checked; the main looper is idled afterwards so that work the
        // core posted back to the main thread runs before the caller asserts.
        done.await(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void incomingCallsLeaveOneLogPerNumberShownByNotificationAndBroadcast() throws Exception {
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        Customer ann = new Customer();
        ann.id = "c1";
        ann.name = "Ann";
        ann.mobile = "07700900111";
        app.appDatabase.customerDao().insert(ann);
        List<CallLogs> received = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(new Gson().fromJson(intent.getStringExtra("calllogs"), CallLogs.class));
            }
        }, new IntentFilter("call_received"));

        // The first and last callers are the same number, and the middle one has a display name
        // and no matching customer.
        String[] callers = {"sip:+447700900111@127.0.0.1", "\"Bob\" <sip:02079460000@127.0.0.1>", "sip:+447700900111@127.0.0.1"};
        for (int i = 0; i < callers.length; i++) {
            String from = callers[i];
            onCore(core -> core.deliverIncomingCall(from));
            // Waits up to 5 s for this call's broadcast before delivering the next call, so the
            // calls are handled one at a time and in order.
            for (long end = System.currentTimeMillis() + 5_000; received.size() <= i && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }

        assertEquals(3, received.size());
        // The +44 form is matched to Ann's stored mobile, and the log keeps the 0-prefixed number.
        assertEquals("c1", received.get(0).customer_id);
        assertEquals("07700900111", received.get(0).number);
        assertNull(received.get(1).customer_id);
        assertEquals("Bob", received.get(1).customer_name);
        // The repeat caller reuses the first log's _id, so three calls leave two rows and two
        // notifications.
        assertEquals(received.get(0)._id, received.get(2)._id);
        try (Cursor rows = app.appDatabase.query("SELECT COUNT(*) FROM call_logs", null)) {
            rows.moveToFirst();
            assertEquals(2, rows.getInt(0));
        }
        assertEquals(2, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
    }

    @Test
    public void buttonTurnsGreenOnceTheAccountIsRegistered() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A bare fragment added by tag gives checkAccountAddSuccess a host that has no view.
        Fragment fragment = new Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "calls").commitNow();
        MaterialButton button = new MaterialButton(activity);
        int green = activity.getColor(R.color.chip_green_color);

        ExtensionsKt.checkAccountAddSuccess(fragment, button);
        // An empty step on the core thread acts as a barrier: anything the check queued there has
        // run, and its main-thread result has been applied.
        onCore(core -> { });
        assertNotEquals(green, button.getBackgroundTintList().getDefaultColor());

        // Registration Ok is delivered for the first account, and only after that does a new check
        // turn the button green.
        onCore(core -> core.deliverRegistration(core.getAccountList()[0], RegistrationState.Ok, "Registered"));
        ExtensionsKt.checkAccountAddSuccess(fragment, button);
        onCore(core -> { });
        assertEquals(green, button.getBackgroundTintList().getDefaultColor());
    }
}
