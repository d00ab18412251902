/*
 * receipt turns an Order into one ESC/POS byte array: reset and code page, title and header, order
 * line and date, a rule, the items, then for bills the totals and closing texts, then feed and
 * cut. It is static and reads only its arguments and the clock. Text is encoded as windows-1252,
 * the set that code page 16 prints.
 */
package com.garrotra.epos_2021.comman.printer;

import android.graphics.Bitmap;

import com.garrotra.epos_2021.comman.CommonFunctions;
import com.garrotra.epos_2021.models.Order;
import com.garrotra.epos_2021.models.OrderItem;
import com.garrotra.epos_2021.models.OrderItemAddon;
import com.garrotra.epos_2021.models.OrderItemIngredient;
import com.garrotra.epos_2021.models.PrintStructure;
import com.garrotra.epos_2021.storageutils.MyPreferences;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The one receipt layout of every printer, written as ESC/POS. Subclasses only decide where the
 * bytes go (send). Prep tickets carry the items in large print without prices; bills carry prices,
 * totals, the payment title and the footers.
 */
public abstract class EscPosPrinter {
    static final byte ESC = 0x1B, GS = 0x1D;
    /** Pulse on drawer pin 2: 50 ms on, 500 ms off. */
    public static final byte[] DRAWER_PULSE = {ESC, 'p', 0, 25, (byte) 250};
    /**
     * Characters per line that row pads to and rule fills.
     */
    private static final int WIDTH = 48;
    private static final Charset CP1252 = Charset.forName("windows-1252");

    protected abstract void send(byte[] data);

    /** The call the Sunmi, ZoneRich and iMin printers share; print structure and preferences are not read. */
    public void printOrderEposNew(Bitmap logo, String title, String ticketHeader, int headerAlignment, String tableOrOrderId,
                                  String dateTimeMode, Order order, PrintStructure printStructure, boolean printTotal,
                                  String footerA, String footerB, String footerHeading, HashMap<String, String> settings,
                                  boolean isPrepTicket, boolean reprint, MyPreferences myPreferences) {
        send(receipt(title, ticketHeader, headerAlignment, tableOrOrderId, dateTimeMode, order, printTotal,
                footerA, footerB, footerHeading, settings, isPrepTicket));
    }

    /**
     * tableOrOrderId: a value naming "table" prints the table number when the order has one, else
     * the order number. dateTimeMode: "none" prints no date, "print_time" the time of printing,
     * anything else the order's created_at.
     */
    public static byte[] receipt(String title, String ticketHeader, int headerAlignment, String tableOrOrderId,
                                 String dateTimeMode, Order order, boolean printTotal, String footerA, String footerB,
                                 String footerHeading, Map<String, String> settings, boolean isPrepTicket) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ESC @ resets the printer's modes; ESC t 16 selects the code page that matches the CP1252
        // bytes text writes.
        cmd(out, ESC, '@', ESC, 't', 16);
        if (!empty(title)) {
            // Centered, double width and height (GS ! 0x11) and bold; size and bold are reset
            // after the title, but centering lasts until the next ESC a.
            cmd(out, ESC, 'a', 1, GS, '!', 0x11, ESC, 'E', 1);
            text(out, title);
            cmd(out, GS, '!', 0, ESC, 'E', 0);
        }
        if (!empty(ticketHeader)) {
            // headerAlignment goes straight into ESC a: 0 left, 1 center, 2 right.
            cmd(out, ESC, 'a', headerAlignment);
            text(out, ticketHeader);
        }
        cmd(out, ESC, 'a', 0, ESC, 'E', 1);
        if (!empty(order.order_type)) text(out, order.order_type);
        // The check is a case-insensitive contains: any value with "table" in it, with a non-blank
        // table_number, prints e.g. "Table: 5"; otherwise the order number prints.
        boolean byTable = tableOrOrderId != null && tableOrOrderId.toLowerCase(Locale.ROOT).contains("table")
                && !empty(order.table_number);
        text(out, byTable ? "Table: " + order.table_number
                : "Order: " + (empty(order.display_order_id) ? (empty(order.id) ? String.valueOf(order._id) : order.id) : order.display_order_id));
        cmd(out, ESC, 'E', 0);
        if (!"none".equalsIgnoreCase(dateTimeMode)) {
            // A blank created_at also falls back to the time of printing, written as dd/MM/yyyy
            // HH:mm.
            text(out, "print_time".equalsIgnoreCase(dateTimeMode) || empty(order.created_at)
                    ? new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date()) : order.created_at);
        }
        if (!empty(order.customer_name)) text(out, order.customer_name);
        rule(out);

        // GS ! 0x01 doubles height only, for the prep ticket's item lines; it is reset after the
        // loop.
        if (isPrepTicket) cmd(out, GS, '!', 0x01);
        if (order.order_items != null) {
            for (OrderItem item : order.order_items) {
                String name = item.quantity + " x " + item.product_name;
                // On bills, quantity 2, "Cola" and total 3.5 give "2 x Cola" padded so that "3.50"
                // ends in the line's last column.
                text(out, isPrepTicket ? name : row(name, money(item.total)));
                if (item.order_item_addons != null) {
                    for (OrderItemAddon addon : item.order_item_addons) {
                        // Addon quantity shows only above 1: "  + Cheese" or "  + 2 x Cheese".
                        text(out, "  + " + (addon.quantity > 1 ? addon.quantity + " x " : "") + addon.addon_name);
                    }
                }
                if (item.order_item_ingredients != null) {
                    for (OrderItemIngredient ingredient : item.order_item_ingredients) {
                        text(out, "  " + (ingredient.without ? "without " : "with ") + ingredient.ingredient_name);
                    }
                }
                if (!empty(item.special_instruction)) text(out, "  * " + item.special_instruction);
            }
        }
        cmd(out, GS, '!', 0);
        if (!empty(order.comment)) text(out, "Note: " + order.comment);

        if (!isPrepTicket) {
            rule(out);
            if (printTotal) {
                text(out, row("Subtotal", money(order.sub_total)));
                // Zero charges are left out; the discount prints with a minus, e.g. 2.5 as -2.50.
                if (order.discount != 0) text(out, row("Discount", "-" + money(order.discount)));
                if (order.service_charge != 0) text(out, row("Service charge", money(order.service_charge)));
                if (order.delivery_charge != 0) text(out, row("Delivery charge", money(order.delivery_charge)));
                if (order.gratuity != 0) text(out, row("Gratuity", money(order.gratuity)));
                cmd(out, ESC, 'E', 1);
                text(out, row("Total", money(order.total)));
                cmd(out, ESC, 'E', 0);
            }
            int status = CommonFunctions.orderPaymentStatus(order.total, order.total_paid);
            // With null settings or no entry under the status key, no payment line prints.
            String payment = settings == null ? null
                    : settings.get(status == 1 ? "paid_payment_title" : status == 0 ? "partial_payment_title" : "unpaid_payment_title");
            cmd(out, ESC, 'a', 1);
            if (!empty(payment)) text(out, payment);
            if (!empty(footerHeading)) text(out, footerHeading);
            if (!empty(footerA)) text(out, footerA);
            if (!empty(footerB)) text(out, footerB);
        }
        // Left alignment back, four lines fed, then GS V 66 0 feeds and makes a partial cut.
        cmd(out, ESC, 'a', 0, ESC, 'd', 4, GS, 'V', 66, 0);
        return out.toByteArray();
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String money(float value) {
        // Two decimals with a dot whatever the device locale, and no currency sign: 3.5f gives
        // 3.50.
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * "Total" with "12.00" is padded to 42 characters, then a space and the value make 48; a left
     * part of 42 or more gets no padding and the line runs past WIDTH.
     */
    private static String row(String left, String right) {
        StringBuilder line = new StringBuilder(left);
        while (line.length() < WIDTH - right.length() - 1) line.append(' ');
        return line.append(' ').append(right).toString();
    }

    private static void rule(ByteArrayOutputStream out) {
        text(out, new String(new char[WIDTH]).replace('\0', '-'));
    }

    private static void text(ByteArrayOutputStream out, String line) {
        // Characters windows-1252 cannot encode are replaced by the encoder's replacement byte.
        byte[] bytes = (line + "\n").getBytes(CP1252);
        out.write(bytes, 0, bytes.length);
    }

    private static void cmd(ByteArrayOutputStream out, int... bytes) {
        for (int b : bytes) out.write(b);
    }
}
