/*
 * Collects shared string keys, numeric codes, a port number and date patterns as static fields, so
 * callers share one copy of each value. Only some are final. The rest are plain static fields that
 * any code could reassign at run time, which would change the value for every reader. Fields are
 * grouped loosely by purpose rather than by kind.
 */
package com.garrotra.epos_2021.utils;

public class Constants {

    /**
     * These two are final, so they are compile-time constants that Java copies into each class
     * that reads them. A changed value reaches only callers that are recompiled, whereas the plain
     * static fields below are read at run time.
     */
    public static final String ONLINE_IS_EMAIL_VERIFY = "online_is_email_verify";
    public static final String ONLINE_IS_PHONE_VERIFY = "online_is_phone_verify";
    public static String PUSH_NOTIFICATION = "push_notification";
    public static String SOCKET_CONNECTION_UPDATE = "socket_connection_update";
    /**
     * The name and value differ here, as in several other fields (EPOS_ORDER_UPDATE holds
     * "single_order_upload"). Any code that matches a received string compares the value, so the
     * field can be renamed safely but the value must stay the same.
     */
    public static String ONLINE_ORDER_COUNT_TOPIC = "pending_count";
    public static String ORDER_DESCRIPTION = "order_description";
    public static String MERGE_ORDER_DIALOG = "merge_order_dialog";
    public static String PERCENTAGE = "percentage";
    public static String FLAT = "flat";
    public static String DAY_BEFORE_YESTERDAY_CLICKED = "day_before_yesterday_clicked";
    public static String YESTERDAY_CLICKED = "yesterday_clicked";
    public static String TODAY_CLICKED = "today_clicked";
    public static String _2_DAY_BEFORE_YESTERDAY_CLICKED = "_2_day_before_yesterday_clicked";
    public static String EPOS_ORDER_COUNT_UPDATE = "epos_order_count_update";
    public static String EPOS_NEW_ORDER = "epos_new_order";
    public static String EPOS_NEW_ORDER_FOR_KITCHEN_DEVICE = "epos_new_order_for_kitchen_device";
    public static String EPOS_ORDER_UPDATE = "single_order_upload";
    public static String RESERVATION_UPLOAD_UPDATE = "single_reservation_upload";
    public static String VOUCHER_UPLOAD_UPDATE = "single_voucher_upload";
    public static String EXTERNAL_CARD_READER_PAYMENT = "external_card_reader_payment";
    public static String CHECK_DISCONNECT_SNACK_BAR = "check_disconnect_snack_bar";
    public static String EPOS_CART_UPDATE = "cart_update";
    public static String EPOS_PUSH_NOTIFICATION = "epos_push_notification";
    public static String PROGRESS = "progress";
    public static String IS_ORDER_RESET_AUTO = "is_order_reset_auto";
    public static String CREATE_VOUCHER_SUCCESS = "create_voucher_success";
    public static String BOOK_TABLE_SUCCESS = "book_table_success";
    public static String DELETE_ORDER_SUCCESS = "delete_order_success";
    public static String IS_FROM_DELETE_CUSTOMER = "is_from_delete_customer";
    public static String IS_FROM_MERGE_ORDER = "is_from_merge_order";
    /**
     * The name is used as it stands. Its value differs from the name in wording and case, and
     * equals is case-sensitive, so the exact value text is what must match.
     */
    public static String ISFROMUBSIDIWALLET = "isFromGarrotraWallet";
    public static String IS_FROM_STATUS_CHANGE = "is_from_status_change";
    public static String ADD_CUSTOMER_EVENT = "createCustomer";
    public static String DELETE_CUSTOMER_EVENT = "delete_customer";
    public static String EXTERNAL_MOTO_PAYMENT = "external_moto_payment";
    public static String INTERNET_LOST = "internet_lost";
    public static String SOCKET_CONNECTION_CHECK_ON_RESTART = "socket_connection_check_on_restart";
    public static String SUCCESS_MESSAGE = "success_message";
    public static String IS_SOCKET_CONNECTED = "is_socket_connected";
    /**
     * This key differs from IS_SOCKET_CONNECTED by the trailing "1", so wherever strings serve as
     * keys the two name separate entries.
     */
    public static String IS_SOCKET_CONNECTED1 = "is_socket_connected1";
    public static String IS_SOCKET_ERROR_DIALOG = "is_socket_error_dialog";
    public static String IS_FROM_ERROR = "is_from_error";
    public static String CARD_READER_MESSAGE = "card_reader_status";
    public static String NOTIFICATION = "notification";
    public static String INTERNET_RE_CONNECT = "internet_re_connect";
    public static String EPOS_ORDER_TYPE_CLICK = "order_type_click";
    public static String LOGIN_UPDATE = "login_update";
    public static String FRAGMENT_CHANGE = "fragment_changed";
    public static String NET_UPDATE = "net_update";
    public static String FAILED_ORDER_COUNT = "failed_order_count";
    public static String FAILED_ORDER_RECEIVER = "failed_order_receiver";
    public static String CLEAR_ITEM_COUNT_SEND_ORDER = "clear_item_count_send_order";
    /**
     * Being final, this int can serve as a case label in a switch, which the non-final int fields
     * further down cannot.
     */
    public static final int CODE_ADMIN_LOGOUT = 6;
    public static String AUTO_ACCEPT = "auto_accept";

    public static String BUSINESS_EVENING_END_TIME = "business_evening_end_time";

    public static String BOOKING_ID = "booking_id";
    public static String BOOKING_AUTO_UPDATE = "BOOKING_AUTO_UPDATE";
    public static String CREATE_VOUCHER = "createVoucher";
    public static String DELETE_VOUCHER = "deleteVoucher";
    public static String ORDER_OBJECT = "ORDER_OBJECT";



    public static String DOWNLOAD_PROGRESS = "download_progress";

    public static String SOCKET_DATA = "socket_data";
    public static String SOCKET_TABLE_UPDATE = "socket_table_update";
    public static String SOCKET_ORDER_UPDATE = "socket_order_update";
    public static String SOCKET_UNLOCK_TABLE = "socket_unlock_table";
    public static String SOCKET_BROADCAST_TOPIC = "socket_broadcast_topic";
    public static String SOCKET_TOPIC = "socket_topic";
    public static String SOCKET_ERROR = "error";

    /**
     * A compile-time constant int, so its value is copied into every class that reads it, and a
     * change takes effect only in callers that are recompiled.
     */
    public static final int PORT = 1995;

    public static String ORDER_STATUS_CHANGE = "order_status_change";
    public static String ONLINE_ORDER_TOPIC = "onlineOrderCreate";
    public static String ONLINE_ORDER_STATUS_CHANGE = "tiffintom_order_change_status";
    public static String UPDATE_TABLE = "updateTable";
    public static String CREATE_ORDER_TOPIC = "createOrder";
    public static String IS_DELETE_DISPLAY_ON_SCREEN = "delete_item_visible";

    public static String POSITION = "position";

    public static final String QUANTITY_MODIFIED_CHANGE = "quantity_modified_change";
    public static final String QUANTITY_MODIFIED_MINUS = "quantity_modified_minus";
    public static final String QUANTITY_MODIFIED_ADD = "quantity_modified_add";
    public static String ORDER_STATUS_UPDATE = "updateOrderStatus";

    public static String VIEW_ONLINE_ORDER = "tiffintom_order_show";

    public static String IS_FROM_CREATE_ORDER = "isFromCreateOrder";
    public static String IS_FROM_UPLOAD_FAILED_ORDER = "IS_FROM_UPLOAD_FAILED_ORDER";
    public static String DELETE_ORDER = "deleteOrder";
    public static String _ORDER_ID = "_order_id";

    /**
     * This value, 15, is the same as PAYMENT_MPOS_CARDREADER below, so code that receives both
     * codes must tell them apart by something other than the number.
     */
    public static int CODE_IMAGE_PICKER = 15;
    public static int PERMISSION_CODE_STORAGE = 100;

    /**
     * This role id and CODE_REFRESH both hold 5. Like the other non-final ints here, they cannot
     * appear as switch case labels, so callers compare them with if statements.
     */
    public static int GO_GRUBZ_ROLE_ID = 5;

    public static int REJECT_REASON_TYPE_CANCEL_ORDER = 9;

    public static int CODE_REFRESH = 5;

    public static String PRINTORDER = "printorder";
    public static String PRINTCARDREADERRECEIPT = "printCardReaderReceipt";
    /**
     * KP80 and KP_80 hold different text, "kp80" and "kp-80", so a match against one never matches
     * the other.
     */
    public static String KP80 = "kp80";
    public static String DEFAULT_CASH_DRAWER_ID = "default_printer_for_cash_drawer";
    public static String PAYMENT_NOTIFICATION = "payment_link_notification";
    public static String DEFAULT_PRINTER_FOR_CARD_PAYMENT = "default_printer_for_card_payment";
    public static String TAPTOPAY = "TAPTOPAY";
    public static String HCC_POS80C = "HCC-POS80C";
    public static String PREPARATION_TIME = "preparation_time";

    public static String KP_80 = "kp-80";
    public static String KITCHEN_PROGRESS = "kitchen_progress";

    /*permission codes*/
    public static final int PERMISSION_CODE_LOCATION = 99;
    public static int PAYMENT_MPOS_CARDREADER = 15;
    public static int PAYMENT_WEBVIEW_CARDREADER = 14;
    public static int CODE_DATA_RECEIVE = 101;


    /**
     * Matching with equals is case-sensitive, so a received "approved" or "DECLINED" would not
     * match these capitalised values unless equalsIgnoreCase is used.
     */
    public static String APPROVED = "Approved";
    public static String DECLINED = "Declined";
    public static String PRINTORDEREPOS = "printOrderEpos";
    public static String PRINTORDEREPOSNEW = "printOrderEposNew";
    public static String PRINTMOTORECEIPT = "printMotoReceipt";

    /**
     * In these patterns yyyy is the calendar year, MM the month and dd the day of the month.
     * DATE_FORMAT below holds exactly the same text as this field.
     */
    public static String YYYY_MM_DD = "yyyy-MM-dd";
    public static String DDMMYYYY = "dd/MM/yyyy";
    /**
     * hh is the 12-hour clock (01 to 12) and a adds the AM/PM marker, so 13:05 prints as 01:05 PM,
     * and without the marker the hour would be ambiguous.
     */
    public static String DDMMYYYYHHMMA = "dd/MM/yyyy hh:mm a";


    /**
     * HH is the 24-hour clock, so 13:05:09 prints as 13:05:09 with no AM/PM marker.
     */
    public static String PHP_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * The quoted 'T' and 'Z' are literal letters, so no time-zone offset is read from the trailing
     * Z. The formatter's zone must be set separately for the time to be read as UTC.
     */
    public static String PHP_DATE_TIME_FORMAT_ZULU = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'";
    /**
     * Here Z is unquoted, so it is a numeric zone offset, and the time has no separators: 13:05:09
     * in UTC appears as T130509+0000.
     */
    public static String PHP_DATE_TIME_FORMAT_ZULU_SHORT = "yyyy-MM-dd'T'HHmmssZ";
    public static String HHMMA = "hh:mm a";
    /**
     * The field order matches DDMMYYYY but uses dashes instead of slashes, so a string written
     * with one pattern will not parse with the other.
     */
    public static String DD_MM_YYYY = "dd-MM-yyyy";
    public static String DD_MM_YYYY_HH_MM_A = "dd-MM-yyyy hh:mm a";

    public static String DATE_FORMAT = "yyyy-MM-dd";


}
