/*
 * Tests OrderDao queries and the insert and update behaviour of other DAOs on an in-memory
 * AppDatabase created fresh for each test. The order helper inserts an Order with a type, status,
 * creation time and archived flag, and returns its row id. ids turns a query result into those ids
 * so it can be compared in order.
 */
package com.garrotra.epos_2021.daos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import androidx.room.Room;

import com.garrotra.epos_2021.models.CallLogs;
import com.garrotra.epos_2021.models.Customer;
import com.garrotra.epos_2021.models.Order;
import com.garrotra.epos_2021.models.Table;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrderDaoTest {
    private AppDatabase db;

    @Before
    public void open() {
        // The database lives in memory and is closed after each test. allowMainThreadQueries lets
        // the test thread call the DAOs directly.
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase.class)
                .allowMainThreadQueries().build();
    }

    @After
    public void close() {
        db.close();
    }

    private int order(String type, String status, String createdAt, boolean archived) {
        Order o = new Order();
        o.order_type_id = type;
        o.order_status_id = status;
        o.created_at = createdAt;
        o.is_archived = archived;
        // The unique_id is built from every argument, so orders that differ only in the archived
        // flag still get distinct ids, for example ending in false and in true.
        o.unique_id = type + status + createdAt + archived;
        return (int) db.orderDao().insert(o);
    }

    private static int[] ids(List<Order> orders) {
        return orders.stream().mapToInt(o -> o._id).toArray();
    }

    @Test
    public void allPendingOrdersWithDateAddsOnlyThatDaysCompletedOrders() {
        int pending = order("2", "1", "2024-05-01 09:00:00", false);
        int completedToday = order("2", "5", "2024-05-02 10:00:00", false);
        order("2", "5", "2024-05-01 10:00:00", false);  // completed on another day
        order("3", "1", "2024-05-02 10:00:00", false);  // another order type
        order("2", "9", "2024-05-02 10:00:00", false);  // status in neither list

        List<Order> found = db.orderDao().allPendingOrders("2", "2024-05-02",
                Arrays.asList("1", "2"), Arrays.asList("5", "10"), false);

        // A pending status matches on any date, but a completed status matches only on the given
        // day. Of the five orders, only the pending one from 05-01 and the completed one from
        // 05-02 come back, with the completed one first.
        assertArrayEquals(new int[]{completedToday, pending}, ids(found));
    }

    @Test
    public void isArchivedPicksArchivedOrLiveOrders() {
        int live = order("1", "1", "2024-05-02 09:00:00", false);
        int archived = order("1", "1", "2024-05-02 09:00:00", true);
        List<String> statuses = Arrays.asList("1");

        // This overload takes no date. Here the archived flag alone decides which of two otherwise
        // equal orders is returned.
        assertArrayEquals(new int[]{live}, ids(db.orderDao().allPendingOrders("1", statuses, false)));
        assertArrayEquals(new int[]{archived}, ids(db.orderDao().allPendingOrders("1", statuses, true)));
    }

    @Test
    public void insertOverwritesAnExistingCustomerAndTable() {
        Customer customer = new Customer();
        customer.name = "Ann";
        customer._id = (int) db.customerDao().insert(customer);
        customer.name = "Anna";
        db.customerDao().insert(customer);
        // Inserting the same Customer again with its _id set replaces the row rather than adding
        // one. The count stays at 1 and the name becomes Anna, and the table keyed by t1 behaves
        // the same way.
        assertEquals(1, db.customerDao().list().size());
        assertEquals("Anna", db.customerDao().view(customer._id).name);

        Table table = new Table();
        table.id = "t1";
        table.status = "Vacant";
        db.tableDao().insert(table);
        table.status = "Order Taken";
        db.tableDao().insert(table);
        assertEquals("Order Taken", db.tableDao().view("t1").status);
    }

    @Test
    public void calllogUpdateReturnsTheRowId() {
        CallLogs first = new CallLogs();
        first.number = "0123";
        // The first row takes id 1. That lets the assertion on update's result tell the row id
        // apart from a changed-row count of 1.
        db.calllogDao().insert(first);
        CallLogs log = new CallLogs();
        log.number = "0777";
        log._id = (int) db.calllogDao().insert(log);
        assertNotEquals(1, log._id);

        log.status = "pending";
        assertEquals(log._id, db.calllogDao().update(log));
        assertEquals("pending", db.calllogDao().selectByNumber("0777").status);
    }
}
