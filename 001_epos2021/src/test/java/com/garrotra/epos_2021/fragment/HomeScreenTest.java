/*
 * Checks MainActivity's home screen under several home_theme values, and the order lists it fills
 * from the local database. Setup writes a sample login state, one vacant table 7 and one order
 * made now; each test then picks a theme through home(), which edits the stored site settings
 * before building a fresh activity. Views are read back through texts(), which flattens the
 * visible TextViews in layout order. waitFor() idles the main looper between short sleeps so that
 * background loads can post their results. The last test calls the history loader directly and
 * waits on its callbacks through latches.
 */
package com.garrotra.epos_2021.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrotra.R;
import com.garrotra.epos_2021.LoggedInState;
import com.garrotra.epos_2021.MainActivity;
import com.garrotra.epos_2021.MyApp;
import com.garrotra.epos_2021.models.Customer;
import com.garrotra.epos_2021.models.Header;
import com.garrotra.epos_2021.models.Order;
import com.garrotra.epos_2021.models.SiteSetting;
import com.garrotra.epos_2021.models.Table;
import com.garrotra.epos_2021.socket_manage.OrderSyncInDatabaseManager;
import com.garrotra.epos_2021.utils.Constants;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import kotlin.Unit;

/** The home screen's panes per home_theme and the order lists built from the local database. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * Formats created_at in the app's PHP date-time pattern; the fixed US locale keeps the text
     * independent of the machine's default locale.
     */
    private static final SimpleDateFormat AT = new SimpleDateFormat(Constants.PHP_DATE_TIME_FORMAT, Locale.US);
    private MyApp app;
    /**
     * The order made in setup with today's date and status "1"; tests find it in lists by "#"
     * followed by its _id.
     */
    private Order collection;

    @Before
    public void logInWithATableAndAnOrder() throws Exception {
        app = MyApp.getInstance();
        // Written before any activity is built, so every home() call starts from this saved state.
        LoggedInState.write(app, new File("001_epos2021/sample-state.json"));
        Table table = new Table();
        table.id = "7";
        table.number = "7";
        table.status = "Vacant";
        app.appDatabase.tableDao().insert(table);
        // This order is the one counted by the "Collection Orders (1)" header, and table 7 shows
        // as "7\nVacant" in the tables pane.
        collection = order("1", new Date());
    }

    /**
     * Inserts an order of type "2" for Ann and keeps the row id that the insert returns as _id, so
     * "#id" labels can be matched to the stored row.
     */
    private Order order(String status, Date createdAt) {
        Order order = new Order();
        order.order_type_id = "2";
        order.order_status_id = status;
        order.customer_name = "Ann";
        order.created_at = AT.format(createdAt);
        order._id = (int) app.appDatabase.orderDao().insert(order);
        return order;
    }

    private MainActivity home(String theme) {
        List<SiteSetting> settings = app.myPreferences.getSiteSettings();
        // Only an existing home_theme entry is changed; if the stored settings lack one, the theme
        // stays as it was.
        for (SiteSetting setting : settings) if (setting.key.equals("home_theme")) setting.value = theme;
        app.myPreferences.setSiteSettings(settings);
        // A new activity per call, so the theme is read when that activity is created.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The condition is never true, so all five rounds run, which is about 250 ms of sleeps
        // plus idling, letting startup work settle.
        waitFor(() -> false, 5);
        return activity;
    }

    private static Fragment pane(MainActivity activity, int id) {
        // Panes are children of the fragment in R.id.container, so a missing container fragment
        // throws, while a missing pane only gives null.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager().findFragmentById(id);
    }

    /**
     * Stops as soon as done holds or after the given number of rounds; each round idles the main
     * looper and then sleeps 50 ms. A final idle runs either way, and a timeout is not an error
     * here, so callers assert afterwards.
     */
    private static void waitFor(BooleanSupplier done, int rounds) {
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Walks the tree depth first and returns texts in layout order; a view that is not VISIBLE is
     * skipped together with its whole subtree, so hidden rows never count.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    @Test
    public void eachThemeShowsItsPanesAndExpandResizesThem() {
        MainActivity home = home("theme2");
        assertTrue(pane(home, R.id.flTable) instanceof DineInFragment);
        assertEquals(OrdersAllFragment.class, pane(home, R.id.flOrders).getClass());
        assertTrue(texts(home.findViewById(R.id.rvTables)).contains("7\nVacant"));
        View llTable = home.findViewById(R.id.llTable);
        // The first click collapses the tables pane to weight 0, and the second click restores
        // 0.545.
        home.findViewById(R.id.tvExpand).performClick();
        assertEquals(0f, ((LinearLayout.LayoutParams) llTable.getLayoutParams()).weight, 0);
        home.findViewById(R.id.tvExpand).performClick();
        assertEquals(0.545f, ((LinearLayout.LayoutParams) llTable.getLayoutParams()).weight, 0);

        // Each later call rebuilds the activity, so every theme is checked on a fresh screen.
        home = home("theme4");
        assertTrue(pane(home, R.id.flTable) instanceof DineInFragment);
        assertTrue(pane(home, R.id.flOrders) instanceof EposOrdersFragmentTheme4);

        home = home("theme5");
        // Themes 5 and 6 add no tables pane and hide its layout.
        assertNull(pane(home, R.id.flTable));
        assertEquals(View.GONE, home.findViewById(R.id.llTable).getVisibility());
        assertTrue(pane(home, R.id.flOrders) instanceof EposOrdersFragmentTheme4);

        home = home("theme6");
        assertNull(pane(home, R.id.flTable));
        assertEquals(View.GONE, home.findViewById(R.id.llTable).getVisibility());
        assertTrue(pane(home, R.id.flOrders) instanceof EposOrdersFragmentTheme6);
    }

    @Test
    public void allOrdersListShowsHeaderThenItsOrdersAndTheCompletedToggle() throws Exception {
        // A second order with status "5": the header counts only setup's order until the completed
        // toggle is clicked, and then it counts both.
        order("5", new Date());
        MainActivity home = home("theme2");
        View rvOrders = home.findViewById(R.id.rvOrders);
        // Up to 40 rounds, about 2 s of sleeps, for the background load to fill the list.
        waitFor(() -> texts(rvOrders).contains("Collection Orders (1)"), 40);
        List<String> rows = texts(rvOrders);
        // The header comes first, and the setup order's row comes right after it.
        assertEquals("Collection Orders (1)", rows.get(0));
        assertEquals("#" + collection._id, rows.get(1));

        home.findViewById(R.id.cbCompletedOrders).performClick();
        waitFor(() -> texts(rvOrders).contains("Collection Orders (2)"), 40);
        assertTrue(texts(rvOrders).contains("Collection Orders (2)"));
    }

    @Test
    public void theme4ListShowsOrderSectionsWithTheirOrders() {
        MainActivity home = home("theme4");
        // The theme 4 list is awaited through rvOrders; the order's label is then looked for
        // inside llSectionOrders.
        waitFor(() -> texts(home.findViewById(R.id.rvOrders)).contains("Collection Orders (1)"), 40);
        View section = home.findViewById(R.id.llSectionOrders);
        assertTrue(texts(section).contains("#" + collection._id));
    }

    @Test
    public void theme6ButtonAddsAnOrderThatTheListShowsAndInAutoModeSendsIt() {
        // In auto mode the new order is expected to go out as a broadcast on
        // SOCKET_BROADCAST_TOPIC, which the receiver below records.
        app.myPreferences.setOrderSyncMode("auto");
        List<Intent> sent = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter(Constants.SOCKET_BROADCAST_TOPIC));
        home("theme6").findViewById(R.id.btnNewOrderTheme6).performClick();
        waitFor(() -> !sent.isEmpty(), 40);
        assertEquals(Constants.CREATE_ORDER_TOPIC, sent.get(0).getStringExtra(Constants.SOCKET_TOPIC));
        assertTrue(sent.get(0).getBooleanExtra(Constants.IS_FROM_CREATE_ORDER, false));
        // The payload is the order as JSON, and a non-empty unique_id shows that one was assigned
        // before sending.
        Order created = new Gson().fromJson(sent.get(0).getStringExtra(Constants.SOCKET_DATA), Order.class);
        assertFalse(created.unique_id.isEmpty());

        // Back on theme 2, the list counts both setup's order and the new one.
        View rvOrders = home("theme2").findViewById(R.id.rvOrders);
        waitFor(() -> texts(rvOrders).contains("Collection Orders (2)"), 40);
        assertTrue(texts(rvOrders).contains("#" + created._id));
    }

    @Test
    public void historyOverThreeDaysGivesAHeaderAndItsOrdersPerDayWithOrders() throws Exception {
        Calendar calendar = Calendar.getInstance();
        // first is ten days ago and third is eight days ago, so the day between them has no
        // orders.
        calendar.add(Calendar.DATE, -10);
        Date first = calendar.getTime();
        calendar.add(Calendar.DATE, 2);
        Date third = calendar.getTime();
        Order firstDay = order("5", first);
        Order thirdDay = order("10", third);

        List<Object> history = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        // The callback is a Kotlin function and so returns Unit.INSTANCE; the latch holds the test
        // until it runs or 5 s pass.
        new OrderSyncInDatabaseManager().orderHistory(1, first, third, "", app, false, false, (list, failed) -> {
            history.addAll(list);
            done.countDown();
            return Unit.INSTANCE;
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));

        // Header titles are compared in this day format with the default locale.
        SimpleDateFormat title = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        // Two headers and two orders: the empty middle day gets no header, and each order follows
        // its own day's header.
        assertEquals(4, history.size());
        assertEquals(title.format(first), ((Header) history.get(0)).title);
        assertEquals(firstDay, history.get(1));
        assertEquals(title.format(third), ((Header) history.get(2)).title);
        assertEquals(-2, ((Header) history.get(2)).id);
        assertEquals(thirdDay, history.get(3));

        // A phone-number search finds the orders of every day; ten, each started from the last one's answer, all answer.
        Customer customer = new Customer();
        customer.mobile = "07555123";
        // The mobile contains "555", the text searched for below, and both orders are linked to
        // this customer.
        int customerId = (int) app.appDatabase.customerDao().insert(customer);
        for (Order order : new Order[]{firstDay, thirdDay}) {
            order._customer_id = customerId;
            app.appDatabase.orderDao().update(order);
        }
        List<List<Object>> searches = new ArrayList<>();
        CountDownLatch all = new CountDownLatch(10);
        OrderSyncInDatabaseManager manager = new OrderSyncInDatabaseManager();
        // A one-slot array lets the lambda start itself again from inside its own callback.
        Runnable[] search = new Runnable[1];
        search[0] = () -> manager.orderHistory(1, first, third, "555", app, false, false, (list, failed) -> {
            searches.add(new ArrayList<>(list));
            all.countDown();
            // Checked after the add, so exactly ten searches run, each begun from the previous
            // one's callback.
            if (searches.size() < 10) search[0].run();
            return Unit.INSTANCE;
        });
        search[0].run();
        assertTrue(all.await(5, TimeUnit.SECONDS));
        // Every one of the ten answers must hold both days' orders.
        for (List<Object> found : searches) assertTrue(found.contains(firstDay) && found.contains(thirdDay));
    }
}
