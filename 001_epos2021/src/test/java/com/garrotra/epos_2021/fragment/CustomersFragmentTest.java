/*
 * Drives the customers screen through MainActivity's menu, using MyApp's own database so that rows
 * seeded here show on the screen. Helpers click buttons on the add, edit and confirmation dialogs.
 * Because loading happens off the main thread, until polls the main looper until a condition
 * holds. In auto sync mode, the last test plays the sync service over LocalBroadcastManager: it
 * answers the screen's connection question, then checks the add and delete events the screen sends
 * in place of local writes.
 */
package com.garrotra.epos_2021.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garrotra.R;
import com.garrotra.epos_2021.MainActivity;
import com.garrotra.epos_2021.MyApp;
import com.garrotra.epos_2021.daos.AppDatabase;
import com.garrotra.epos_2021.models.Customer;
import com.garrotra.epos_2021.models.Order;
import com.garrotra.epos_2021.utils.Constants;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The customers screen as the launcher's menu opens it, with MyApp's own database. */
@RunWith(RobolectricTestRunner.class)
public class CustomersFragmentTest {

    /**
     * This is the same database the screen reads, so rows inserted here before open() appear in
     * the list.
     */
    private final AppDatabase db = MyApp.getInstance().appDatabase;
    private MainActivity activity;
    private CustomersFragment screen;

    @Test
    public void addsFindsEditsAndDeletesLocally() throws Exception {
        open();
        add("Alice Smith");
        add("Bob Jones");
        until(() -> rows().size() == 2);

        ((EditText) screen.requireView().findViewById(R.id.etSearch)).setText("ice");
        until(() -> rows().equals(List.of("Alice Smith")));

        click("Alice Smith", R.id.btnEdit);
        // The edit dialog is in the screen's child fragment manager under the tag "edit". The add
        // dialog is in the activity's manager under "customer_info".
        save((DialogFragment) screen.getChildFragmentManager().findFragmentByTag("edit"), "Alice Brown");
        until(() -> rows().contains("Alice Brown") && rows().size() == 2);
        // The DAO's filtered list takes a LIKE pattern, so the % signs are part of the argument.
        assertEquals(1, db.customerDao().list("%Brown%").size());

        click("Bob Jones", R.id.btnDelete);
        answer("confirm");
        until(() -> rows().equals(List.of("Alice Brown")));
        assertEquals("Customer deleted successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(1, db.customerDao().list().size());
    }

    @Test
    public void refusesToDeleteCustomerWithOrder() throws Exception {
        Customer customer = new Customer();
        customer.name = "Carol";
        int id = (int) db.customerDao().insert(customer);
        Order order = new Order();
        order._customer_id = id;
        // The order points at the customer through _customer_id. This link is what makes the later
        // delete be refused.
        db.orderDao().insert(order);
        open();
        until(() -> rows().equals(List.of("Carol")));

        click("Carol", R.id.btnDelete);
        answer("confirm");
        // The refusal reuses the "confirm" tag with a different title, so the test waits for that
        // title instead of for the dialog alone.
        until(() -> dialogTitle().equals("Cannot Delete"));
        assertEquals("Carol", db.customerDao().view(id).name);
    }

    @Test
    public void autoModeHandsCreateAndDeleteToSyncService() throws Exception {
        // Auto sync mode makes the screen hand creates and deletes to the sync service over
        // broadcasts.
        MyApp.getInstance().myPreferences.setOrderSyncMode("auto");
        Customer synced = new Customer();
        // Dan carries a server id, srv-2, which is what the delete event later has to send.
        synced.id = "srv-2";
        synced.name = "Dan";
        db.customerDao().insert(synced);
        List<Intent> sent = new ArrayList<>();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(MyApp.getInstance());
        lbm.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter(Constants.SOCKET_BROADCAST_TOPIC));
        open();
        until(() -> rows().size() == 1);

        add("Eve");
        // The screen first asks on SOCKET_BROADCAST_TOPIC whether the socket is connected. Only
        // after connected() answers does it send ADD_CUSTOMER_EVENT with the customer as JSON.
        until(() -> sent.size() == 1);
        assertEquals(Constants.IS_SOCKET_CONNECTED, sent.get(0).getStringExtra(Constants.SOCKET_TOPIC));
        connected(lbm, false);
        until(() -> sent.size() == 2);
        assertEquals(Constants.ADD_CUSTOMER_EVENT, sent.get(1).getStringExtra(Constants.SOCKET_TOPIC));
        assertEquals("Eve", new Gson().fromJson(sent.get(1).getStringExtra(Constants.SOCKET_DATA), Customer.class).name);
        // This plays the service's echo of the created customer, now holding server id srv-3. The
        // screen adds the Eve row from it.
        lbm.sendBroadcast(new Intent(Constants.ADD_CUSTOMER_EVENT)
                .putExtra(Constants.ORDER_OBJECT, "{\"id\":\"srv-3\",\"name\":\"Eve\"}"));
        until(() -> rows().contains("Eve"));

        click("Dan", R.id.btnDelete);
        answer("confirm");
        // The delete's connection question carries IS_FROM_DELETE_CUSTOMER. The reply sets the
        // same flag, and the screen then sends DELETE_CUSTOMER_EVENT with Dan's server id.
        until(() -> sent.size() == 3);
        assertTrue(sent.get(2).getBooleanExtra(Constants.IS_FROM_DELETE_CUSTOMER, false));
        connected(lbm, true);
        until(() -> sent.size() == 4);
        assertEquals(Constants.DELETE_CUSTOMER_EVENT, sent.get(3).getStringExtra(Constants.SOCKET_TOPIC));
        assertEquals("srv-2", new Gson().fromJson(sent.get(3).getStringExtra(Constants.SOCKET_DATA), Customer.class).id);
        // Nothing was written locally: the service owns both changes.
        assertEquals(List.of("Dan"), names(db.customerDao().list()));
    }

    private void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_customers);
        idle();
        screen = (CustomersFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // The menu click has to leave a CustomersFragment in the container, or every later helper
        // would fail on a null screen.
        assertFalse(screen == null);
    }

    private void add(String name) throws Exception {
        screen.requireView().findViewById(R.id.btnAddCustomer).performClick();
        idle();
        save((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("customer_info"), name);
        idle();
    }

    private void save(DialogFragment dialog, String name) {
        ((EditText) dialog.requireView().findViewById(R.id.etName)).setText(name);
        dialog.requireView().findViewById(R.id.btnSave).performClick();
        idle();
    }

    /** Answers the open confirmation dialog with its first button. */
    private void answer(String tag) {
        idle();
        // The dialog is looked up by tag in the screen's child fragment manager, so this helper
        // only finds dialogs the screen itself shows.
        DialogFragment dialog = (DialogFragment) screen.getChildFragmentManager().findFragmentByTag(tag);
        dialog.requireView().findViewById(R.id.btnPositive).performClick();
        idle();
    }

    private String dialogTitle() {
        DialogFragment dialog = (DialogFragment) screen.getChildFragmentManager().findFragmentByTag("confirm");
        // Gives "" while the dialog or its view does not exist yet. until then keeps polling
        // instead of failing on a null.
        return dialog == null || dialog.getView() == null ? ""
                : ((TextView) dialog.getView().findViewById(R.id.tvTitle)).getText().toString();
    }

    /** Replies to the screen's question as the sync service does. */
    private void connected(LocalBroadcastManager lbm, boolean fromDelete) {
        // The reply always reports the socket as connected. The fromDelete flag tells the screen
        // whether the pending action is a delete or an add.
        lbm.sendBroadcast(new Intent(Constants.SOCKET_CONNECTION_UPDATE)
                .putExtra(Constants.IS_SOCKET_CONNECTED1, true)
                .putExtra(Constants.IS_FROM_DELETE_CUSTOMER, fromDelete));
    }

    private void click(String name, int button) {
        RecyclerView rv = screen.requireView().findViewById(R.id.rvCustomers);
        // Only rows attached to the RecyclerView are searched. A name that is not laid out ends in
        // the AssertionError below.
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tvName)).getText().toString().equals(name)) {
                row.findViewById(button).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private List<String> rows() {
        // Reads the names of the attached rows in display order. After a change, the list only
        // equals the expected names once the looper has rebound it.
        RecyclerView rv = screen.requireView().findViewById(R.id.rvCustomers);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            names.add(((TextView) rv.getChildAt(i).findViewById(R.id.tvName)).getText().toString());
        }
        return names;
    }

    private static List<String> names(List<Customer> customers) {
        List<String> names = new ArrayList<>();
        for (Customer c : customers) names.add(c.name);
        return names;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void until(BooleanSupplier condition) throws InterruptedException {
        // The loop runs at most 250 rounds with a 20 ms sleep, about 5 seconds, idling the looper
        // after each sleep. The assertion after it fails the test if the condition never held.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
