/*
 * Runs the QR payment-link screen and the kitchen display against a Node server started fresh for
 * each test on a free local port. Before each test, a logged-in admin is stored whose selected
 * business has the server's base URL as api_call_url. Each test opens MainActivity, selects a menu
 * item through open, and seeds data over HTTP with post. await then polls the main looper until
 * the screen reflects the change. texts flattens views into newline-separated text, and decode
 * reads the QR image back with ZXing.
 */
package com.garrotra.epos_2021;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garrotra.R;
import com.garrotra.epos_2021.fragment.EposOrderKitchenDisplay;
import com.garrotra.epos_2021.fragment.QRCodeFragment;
import com.garrotra.epos_2021.models.Admin;
import com.garrotra.epos_2021.models.Business;
import com.garrotra.epos_2021.utils.Constants;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The QR payment link screen and the kitchen display against the backend stand-in (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class BackendStandInTest {
    /**
     * Holds one server process per test: startStandIn starts it and stopStandIn destroys it.
     */
    private Process server;
    private String base;

    @Before
    public void startStandIn() throws Exception {
        int port;
        // Binding port 0 makes the system pick a free port. The socket is closed right away so the
        // Node server can bind that same port.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = free.getLocalPort();
        }
        // The port is passed as the script's argument. Stderr is merged into stdout, so a startup
        // error would be the first line read below and would fail the assertion with its text.
        server = new ProcessBuilder("node", "stubs/server/server.js", "" + port).redirectErrorStream(true).start();
        // readLine blocks until the server prints its first line. This makes the test wait until
        // the server is listening before anything calls it.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertEquals("listening on " + port, line);
        // The trailing slash lets post append relative paths such as "orders" or "online_orders"
        // directly.
        base = "http://127.0.0.1:" + port + "/";
        Business business = new Business();
        business.id = "b1";
        business.name = "Bistro";
        // The business's api_call_url is set to the server's base, so the screens in these tests
        // talk to it.
        business.api_call_url = base;
        Admin admin = new Admin();
        admin.selected_business = business;
        MyApp.getInstance().myPreferences.setLoggedInAdmin(admin);
        MyApp.getInstance().myPreferences.setConnectStripePrivateTest("sk_test_1");
        MyApp.getInstance().myPreferences.setConnectPublicTest("pk_test_1");
    }

    @After
    public void stopStandIn() {
        // Each test gets its own process, on a new port chosen in the next startStandIn.
        server.destroy();
    }

    @Test
    public void paymentLinksMadeOnTheScreenComeBackListedAndAsQrCodes() throws Exception {
        MainActivity activity = open(R.id.menu_qrcode, QRCodeFragment.class);
        EditText amount = activity.findViewById(R.id.etAmount);
        RecyclerView list = activity.findViewById(R.id.rvPaymentLinks);
        ImageView qr = activity.findViewById(R.id.img_qr_code);
        // The field treats typed digits as pence: "20" shows as 0.20, "1250" as 12.50 and "300" as
        // 3.00.
        amount.setText("20"); // the digits are pence
        assertEquals("0.20", amount.getText().toString());
        activity.findViewById(R.id.btnSend).performClick();
        // 0.20 is below the 0.50 minimum, so the field shows the error and no link is listed.
        assertEquals("The amount cannot be less than 0.50", amount.getError().toString());

        // listed is captured before each send. The wait therefore needs exactly one new row and a
        // visible QR image before the newest row, at position 0, is compared with the decoded
        // code.
        for (String pence : new String[]{"1250", "300"}) {
            int listed = list.getAdapter().getItemCount();
            amount.setText(pence);
            activity.findViewById(R.id.btnSend).performClick();
            await(() -> list.getAdapter().getItemCount() == listed + 1 && qr.getVisibility() == View.VISIBLE);
            assertEquals(text(row(list, 0), R.id.tvLink), decode(qr)); // newest first, drawn when made
        }
        // After both sends, row 1 holds the 12.50 link and row 0 holds the 3.00 link. Clicking row
        // 1 redraws the QR code for it and puts 12.50, with the currency symbol, back in the
        // amount display.
        String first = text(row(list, 1), R.id.tvLink);
        assertNotEquals(first, text(row(list, 0), R.id.tvLink));
        row(list, 1).performClick();
        assertEquals(first, decode(qr));
        assertEquals(MyApp.currencySymbol + "12.50", ((TextView) activity.findViewById(R.id.txtAmountDisplay)).getText().toString());
    }

    @Test
    public void seededOrdersShowOnTheKitchenDisplayAndRefreshShowsTheirChange() throws Exception {
        // The seeded orders carry an addon with addon_id ad1, so a matching addons row is inserted
        // into the app's own database with raw SQL first.
        MyApp.getInstance().appDatabase.getOpenHelper().getWritableDatabase()
                .execSQL("INSERT INTO addons (id, parent_id) VALUES (?, ?)", new Object[]{"ad1", "g1"});
        // The order is posted before the screen opens, so its first load finds #101.
        post("orders", order("k1", "101", 2));
        MainActivity activity = open(R.id.menu_kitchen, EposOrderKitchenDisplay.class);
        EposOrderKitchenDisplay display = (EposOrderKitchenDisplay)
                activity.getSupportFragmentManager().findFragmentById(R.id.container);
        await(() -> texts(display.rvItems).contains("#101"));
        // texts joins views with newlines, which is why the expected block spans lines. The
        // ingredient is posted with without=true, so it shows as "No Onion" under the indented
        // addon. The full dump is the failure message.
        assertTrue(texts(display.rvItems), texts(display.rvItems).contains("2x Burger\n    1x  Cheese\n    No Onion"));

        // k1 is posted again, now with quantity 3. onRefresh reloads the list, so the item line
        // changes from 2x Burger to 3x Burger.
        post("orders", order("k1", "101", 3));
        display.onRefresh();
        await(() -> texts(display.rvItems).contains("3x Burger"));

        // The server answers the post with a JSON array, and the first element's id becomes the
        // order_id of the local broadcast. The display adds #102 on that broadcast, with no
        // refresh call.
        String id = new JSONArray(post("orders", order("k2", "102", 1))).getJSONObject(0).getString("id");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent(Constants.EPOS_NEW_ORDER_FOR_KITCHEN_DEVICE).putExtra("order_id", id));
        await(() -> texts(display.rvItems).contains("#102"));

        // The replace turns the JSON builder's fixed status 1 into 5. Under the Paid filter, #103
        // shows and #101, still at status 1, drops out.
        post("orders", order("k3", "103", 1).replace("\"order_status_id\":\"1\"", "\"order_status_id\":\"5\""));
        activity.findViewById(R.id.cbPaid).performClick(); // statuses 5 and 10 only
        await(() -> texts(display.rvItems).contains("#103") && !texts(display.rvItems).contains("#101"));

        // No seeded order has status 10 or 14, so the Completed filter leaves the list empty. The
        // error text shows and the list is hidden.
        activity.findViewById(R.id.cbCompleted).performClick(); // statuses 10 and 14 only
        await(() -> display.tvErrorMessage.getVisibility() == View.VISIBLE);
        assertEquals("No orders found!", display.tvErrorMessage.getText().toString());
        assertEquals(View.GONE, display.rvItems.getVisibility());

        // Online orders go to a separate path and appear in rvOnlineItems, not in rvItems.
        post("online_orders", "{\"status\":\"accepted\",\"order_number\":\"W7\",\"is_kitchen_ready\":true}");
        activity.findViewById(R.id.cbOnline).performClick();
        await(() -> display.rvOnlineItems.getVisibility() == View.VISIBLE);
        assertTrue(texts(display.rvOnlineItems).contains("#W7"));
        assertTrue(texts(display.rvOnlineItems).contains("Kitchen ready"));
    }

    /**
     * Builds one order JSON with status 1, customer c1 and a single Burger at price 5. The order's
     * unique_id also prefixes the item, addon and ingredient ids, for example k1i, k1a and k1n, so
     * orders from different calls never share child ids.
     */
    private static String order(String uniqueId, String number, int quantity) {
        return "{\"unique_id\":\"" + uniqueId + "\",\"display_order_id\":\"" + number + "\",\"order_status_id\":\"1\","
                + "\"customer_id\":\"c1\",\"customer\":{\"id\":\"c1\",\"name\":\"Ann\"},\"order_items\":[{\"item_unique_id\":\""
                + uniqueId + "i\",\"product_name\":\"Burger\",\"quantity\":" + quantity + ",\"price\":5,"
                + "\"order_item_addons\":[{\"id\":\"" + uniqueId + "a\",\"addon_id\":\"ad1\",\"addon_name\":\"Cheese\",\"quantity\":1,\"price\":1}],"
                + "\"order_item_ingredients\":[{\"id\":\"" + uniqueId + "n\",\"ingredient_name\":\"Onion\",\"quantity\":1,\"without\":true}]}]}";
    }

    /**
     * setDoOutput makes the request a POST. For an error status, HttpURLConnection throws from
     * getInputStream, so a failed seed fails the test.
     */
    private String post(String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static MainActivity open(int menuItem, Class<?> screen) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(menuItem);
        // Waits until the container holds a fragment of the requested class, since the menu click
        // may replace the fragment only after the looper runs.
        await(() -> screen.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.container)));
        return activity;
    }

    /** Lets the main looper run until done holds: the network answers arrive there. */
    private static void await(BooleanSupplier done) throws Exception {
        // The loop runs at most 100 rounds with a 50 ms sleep, about 5 seconds. It stops as soon
        // as done holds, and the assertion after it fails the test if done never held.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private static View row(RecyclerView list, int position) {
        // Only laid-out rows have a view holder, so the row asked for has to be on screen.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String texts(View view) {
        // A TextView gives its text plus a newline, and a ViewGroup gives its children's texts in
        // depth-first order. Any other view gives "". Unlike Start.printTexts, hidden views are
        // included.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    private static String decode(ImageView view) throws Exception {
        // Expects the ImageView to hold a BitmapDrawable. Its ARGB pixels become a luminance
        // source, and HybridBinarizer turns that into black and white. The PURE_BARCODE hint lets
        // the reader take the image as nothing but an upright code.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        return new QRCodeReader().decode(binary, Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
    }
}
