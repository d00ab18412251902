/*
 * Shows the customers stored in the local Room database, filters them by the search text, and lets
 * the user add, edit and delete them. Each FetchCustomersAsync reads rows into its own buffer off
 * the UI thread, then copies them into the shared `customers` list that the adapter displays. Adds
 * in "auto" sync mode, and deletes in that mode of customers with an `id`, park the customer in
 * `tempCustomerSelected` and ask the socket service whether it is connected through a local
 * broadcast. The `socketIsConnected` receiver then either forwards the change as a socket event or
 * applies it locally. Server replies come back through `addCustomerBroadcastReceiver`, and both
 * receivers listen only between onResume and onPause.
 */
package com.garrotra.epos_2021.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.gson.Gson;
import com.garrotra.R;
import com.garrotra.epos_2021.adapters.CustomersAdapter;
import com.garrotra.epos_2021.base.BaseFragment;
import com.garrotra.epos_2021.comman.CommonFunctions;
import com.garrotra.epos_2021.comman.Validators;
import com.garrotra.epos_2021.models.Customer;
import com.garrotra.epos_2021.utils.AddCustomerUtils;
import com.garrotra.epos_2021.utils.Constants;
import com.garrotra.epos_2021.utils.ToastUtils;

import java.util.ArrayList;

import kotlin.Unit;

public class CustomersFragment extends BaseFragment {

    private Chip chipBack;
    private EditText etSearch;
    private MaterialButton btnSearch;
    private ImageView ivCancel;
    private RecyclerView rvCustomers;
    private MaterialButton btnAddCustomer;
    private CustomersAdapter customersAdapter;
    /**
     * Backing list the adapter reads. It is only changed on the UI thread, each time followed by
     * notifyDataSetChanged.
     */
    private ArrayList<Customer> customers = new ArrayList<>();
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The customer waiting for the socket connection reply. Each add or delete request overwrites
     * it, so only the latest request is acted on.
     */
    private Customer tempCustomerSelected;
    /**
     * One dialog shared by the add, refresh and socket-check paths. It is shown before waiting and
     * dismissed when a result arrives.
     */
    private AlertDialog progressBarDialog;

    public static CustomersFragment getInstance() {
        return new CustomersFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_customers, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            progressBarDialog = CommonFunctions.customProgressDialog(getContext());
            initViews(view);
            // With no keyword, the first fetch loads every customer.
            new FetchCustomersAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            btnAddCustomer.setOnClickListener((view12) -> openAddCustomerDialog());
            // Passes the current search text, and the fetch runs on the thread pool. Several pool
            // fetches can therefore run at the same time.
            btnSearch.setOnClickListener((view1) -> new FetchCustomersAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, etSearch.getText().toString()));
            swipeRefreshLayout.setOnRefreshListener(() -> new FetchCustomersAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, etSearch.getText().toString()));
            etSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // The cancel icon shows only when the text is not blank. Every edit, including
                    // clearing, starts a new fetch; fetches run one after another, so the last
                    // edit's results are shown last.
                    if (etSearch.getText().toString().trim().isEmpty()) {
                        ivCancel.setVisibility(View.GONE);
                    } else {
                        ivCancel.setVisibility(View.VISIBLE);
                    }
                    new FetchCustomersAsync().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, etSearch.getText().toString());
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Passes the customer as JSON under "customer" and the edit flag under "edit" in the dialog's
     * arguments.
     */
    public CustomerInfoDialogFragment getInstanceCustomerInfoDialog(Customer customer, boolean edit) {
        CustomerInfoDialogFragment customerInfoDialogFragment = new CustomerInfoDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("customer", new Gson().toJson(customer));
        bundle.putBoolean("edit", edit);
        customerInfoDialogFragment.setArguments(bundle);
        return customerInfoDialogFragment;
    }

    private void initViews(View view) {
        try {
            chipBack = view.findViewById(R.id.chipBack);
            ivCancel = view.findViewById(R.id.ivCancel);
            rvCustomers = view.findViewById(R.id.rvCustomers);
            etSearch = view.findViewById(R.id.etSearch);
            btnSearch = view.findViewById(R.id.btnSearch);
            btnAddCustomer = view.findViewById(R.id.btnAddCustomer);
            swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);

            // The first callback handles a tapped row for editing, and the second handles a delete
            // request.
            customersAdapter = new CustomersAdapter(customers, (integer, o) -> {
                Customer item = (Customer) o;
                CustomerInfoDialogFragment customerInfoDialogFragment = getInstanceCustomerInfoDialog(item, true);
                customerInfoDialogFragment.show(getChildFragmentManager(), "edit");
                customerInfoDialogFragment.setDialogDismissListener(o1 -> {
                    try {
                        if (o1 instanceof Customer) {
                            Customer editedCustomer = (Customer) o1;
                            // The dialog returns a new object, so the stored identifiers are
                            // copied back. Without them the update would not reach the row that
                            // was opened.
                            editedCustomer._id = item._id;
                            editedCustomer.id = item.id;
                            // Clearing the text fires afterTextChanged, which starts a full fetch
                            // of its own.
                            etSearch.setText(null);
                            // Room by default refuses queries on the main thread, so the update
                            // runs on a new thread, followed by a reload.
                            new Thread(() -> {
                                appDatabase.customerDao().update(editedCustomer);
                                new FetchCustomersAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }).start();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }, (integer, o) -> {
                ConfirmationDialogFragment confirmationDialogFragment = myApp.getInstanceConfirmationDialog(
                        "Delete customer?", "Are you sure you want to delete customer", 2, "Confirm", "Cancel");

                confirmationDialogFragment.show(getChildFragmentManager(), "confirm");
                confirmationDialogFragment.setDialogDismissListener(o1 -> {
                    // Only the "confirm" result, in any letter case, goes on to delete. Any other
                    // result, or a non-string one, does nothing.
                    if (o1 instanceof String && ((String) o1).equalsIgnoreCase("confirm")) {
                        Customer item = (Customer) o;
                        checkAndDeleteCustomer(item);
                    }
                });
            });
            rvCustomers.setLayoutManager(new LinearLayoutManager(getActivity()));
            rvCustomers.setAdapter(customersAdapter);
            // Tapping the back chip acts like the system back button.
            chipBack.setOnClickListener(view1 -> getActivity().onBackPressed());
            ivCancel.setOnClickListener((view1) -> {
                // Setting empty text makes the watcher hide this icon and reload the full list.
                etSearch.setText("");
                CommonFunctions.hideKeyboard(getActivity(), etSearch);
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void checkAndDeleteCustomer(Customer customer) {
        try {
            tempCustomerSelected = customer;
            // The socket path is taken only in "auto" mode for a customer with a server `id`. For
            // example, a customer with an empty `id` in auto mode is deleted locally straight
            // away.
            if ("auto".equalsIgnoreCase(myPreferences.getOrderSyncMode()) && !Validators.isNullOrEmpty(customer.id)) {
                checkSocketConnection(true);
            } else {
                deleteCustomerLocal(customer);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void deleteCustomerLocal(Customer customer) {
        new Thread(() -> {
            try {
                // Counts the orders and reservations linked by the local `_id`. Deletion goes
                // ahead only when both counts are 0. For example, 0 orders and 1 reservation shows
                // the "Cannot Delete" dialog instead.
                int customersTotalOrder = appDatabase.orderDao().customersTotalOrder(customer._id);
                int customersTotalReservation = appDatabase.reservationDao().customersTotalReservation(customer._id);
                if (customersTotalOrder == 0 && customersTotalReservation == 0) {
                    appDatabase.customerDao().delete(customer._id);
                    // requireActivity throws IllegalStateException if the fragment is detached.
                    // The catch below absorbs it.
                    requireActivity().runOnUiThread(() -> {
                        ToastUtils.makeToast(getContext(), "Customer deleted successfully");
                        new FetchCustomersAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    });
                } else {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            ConfirmationDialogFragment confirmationDialog = myApp.getInstanceConfirmationDialog(
                                    "Cannot Delete", "This customer have already orders/reservations", 2, "Okay", null);
                            confirmationDialog.show(getChildFragmentManager(), "confirm");
                        });
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }).start();
    }

    private void openAddCustomerDialog() {
        if (getActivity() == null) return;
        Customer newCustomer = new Customer();
        CustomerInfoDialogFragment customerInfoDialogFragment = myApp.getInstanceCustomerInfoDialog(newCustomer, "3", true);
        // Shown through the activity's fragment manager, unlike the edit dialog, which uses the
        // child manager.
        customerInfoDialogFragment.show(getActivity().getSupportFragmentManager(), "customer_info");
        customerInfoDialogFragment.setDialogDismissListener(o -> {
            if (o instanceof Customer) {
                tempCustomerSelected = (Customer) o;
                // In auto mode every new customer goes through the socket check. In other modes it
                // is saved locally at once behind the progress dialog.
                if ("auto".equalsIgnoreCase(myPreferences.getOrderSyncMode())) {
                    checkSocketConnection(false);
                } else {
                    progressBarDialog.show();
                    addCustomerLocal((Customer) o);
                }
            }
        });
    }

    private void addCustomerLocal(Customer customer) {
        // The callback receives the saved customer and its index in `customers`. Index -1 means it
        // was not in the list, so it goes to the top; any other index replaces the entry at that
        // position. It returns null to satisfy the Kotlin function type.
        new AddCustomerUtils().addCustomer(customer, customers, appDatabase, (o, integer) -> {
            Customer customer1 = o;
            progressBarDialog.show();
            if (integer == -1) {
                customers.add(0, customer1);
            } else {
                customers.set(integer, customer1);
            }
            customersAdapter.notifyDataSetChanged();
            progressBarDialog.dismiss();
            return null;
        });
    }

    private void refreshCustomer(Customer customer) {
        // Merges a customer received from the server into the visible list, using the same index
        // rule as addCustomerLocal.
        new AddCustomerUtils().checkExistingCustomer(customer, customers, (o, integer) -> {
            Customer customer1 = o;
            progressBarDialog.show();
            if (integer == -1) {
                customers.add(0, customer1);
            } else {
                customers.set(integer, customer1);
            }
            customersAdapter.notifyDataSetChanged();
            progressBarDialog.dismiss();
            return null;
        });
    }

    class FetchCustomersAsync extends AsyncTask<String, String, String> {

        /**
         * Each task has its own buffer, so the background work never touches the list the adapter
         * is reading.
         */
        private ArrayList<Customer> customerArrayList = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // Skips the spinner when the fragment is no longer attached to an activity.
                if (getActivity() != null)
                    getActivity().runOnUiThread(() -> swipeRefreshLayout.setRefreshing(true));
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(String... keywords) {
            try{
            customerArrayList.clear();
            // A non-empty keyword is wrapped for a substring match. For example, "ann" becomes
            // "%ann%" and matches "Joanna". A null, empty or missing keyword lists everything.
            if (keywords.length > 0 && !Validators.isNullOrEmpty(keywords[0])) {
                customerArrayList.addAll(appDatabase.customerDao().list("%" + keywords[0] + "%"));
            } else {
                customerArrayList.addAll(appDatabase.customerDao().list());
            }
            }catch (Exception e){
                // On a database error the buffer may be empty or partial, and onPostExecute still
                // shows whatever it holds.
                e.printStackTrace();
            }
            // The return value is unused, because onPostExecute reads the buffer instead.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // Replaces the whole list, not merging, so the latest completed fetch decides what
                // is shown.
                customers.clear();
                customers.addAll(customerArrayList);
                customersAdapter.notifyDataSetChanged();
                swipeRefreshLayout.setRefreshing(false);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    // Asks the socket service whether it is connected; the answer arrives in socketIsConnected.
    private void checkSocketConnection(boolean isFromDeleteCustomer) {
        progressBarDialog.show();
        Intent intent = new Intent(Constants.SOCKET_BROADCAST_TOPIC);
        intent.putExtra(Constants.SOCKET_TOPIC, Constants.IS_SOCKET_CONNECTED);
        intent.putExtra(Constants.IS_FROM_DELETE_CUSTOMER, isFromDeleteCustomer);
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
    }

    // Sends the pending add/delete over the socket when connected, otherwise applies it locally.
    private final BroadcastReceiver socketIsConnected = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            progressBarDialog.dismiss();
            // A reply with no pending customer is ignored, apart from dismissing the dialog.
            if (intent != null && tempCustomerSelected != null) {
                // The connected flag chooses between the socket and the local database.
                // IS_FROM_DELETE_CUSTOMER, read from the reply, chooses delete or add.
                if (intent.getBooleanExtra(Constants.IS_SOCKET_CONNECTED1, false)) {
                    try {
                        if (intent.getBooleanExtra(Constants.IS_FROM_DELETE_CUSTOMER, false)) {
                            Log.e("CustomersFragment", "Socket is connected, deleting customer: "+new Gson().toJson(tempCustomerSelected));
                            Intent intent1 = new Intent(Constants.SOCKET_BROADCAST_TOPIC);
                            // The delete is sent as a socket event carrying the customer JSON. Its
                            // confirmation arrives in addCustomerBroadcastReceiver with the delete
                            // flag set.
                            intent1.putExtra(Constants.SOCKET_TOPIC, Constants.DELETE_CUSTOMER_EVENT);
                            intent1.putExtra(Constants.SOCKET_DATA, new Gson().toJson(tempCustomerSelected));
                            LocalBroadcastManager.getInstance(myApp).sendBroadcast(intent1);
                        } else {
                            Intent intent1 = new Intent(Constants.SOCKET_BROADCAST_TOPIC);
                            // The add is sent the same way. The server's copy of the customer
                            // comes back as JSON under ORDER_OBJECT.
                            intent1.putExtra(Constants.SOCKET_TOPIC, Constants.ADD_CUSTOMER_EVENT);
                            intent1.putExtra(Constants.SOCKET_DATA, new Gson().toJson(tempCustomerSelected));
                            LocalBroadcastManager.getInstance(myApp).sendBroadcast(intent1);
                        }
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
                else {
                    // Not connected, so the pending change is applied locally.
                    if(tempCustomerSelected!=null) {
                        if (intent.getBooleanExtra(Constants.IS_FROM_DELETE_CUSTOMER, false)) {
                            deleteCustomerLocal(tempCustomerSelected);
                        } else {
                            addCustomerLocal(tempCustomerSelected);
                        }
                    }
                }
            }
        }
    };

    private final BroadcastReceiver addCustomerBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without ORDER_OBJECT are ignored.
            if (intent.hasExtra(Constants.ORDER_OBJECT)) {
                // A delete confirmation reloads the whole list rather than removing a single row.
                if (intent.getBooleanExtra(Constants.IS_FROM_DELETE_CUSTOMER, false)) {
                    progressBarDialog.dismiss();
                    ToastUtils.makeToast(getContext(), "Customer deleted successfully");
                    new FetchCustomersAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // Any other reply is parsed as a customer and merged in. It is skipped when
                    // the JSON yields null.
                    Customer newCustomer = new Gson().fromJson(intent.getStringExtra(Constants.ORDER_OBJECT), Customer.class);
                    if (newCustomer != null) {
                        refreshCustomer(newCustomer);
                    }

                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Both receivers are registered on resume and removed on pause, so replies that arrive
        // while the fragment is paused are lost.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(socketIsConnected, new IntentFilter(Constants.SOCKET_CONNECTION_UPDATE));
        LocalBroadcastManager.getInstance(myApp).registerReceiver(addCustomerBroadcastReceiver, new IntentFilter(Constants.ADD_CUSTOMER_EVENT));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(socketIsConnected);
        LocalBroadcastManager.getInstance(myApp).unregisterReceiver(addCustomerBroadcastReceiver);
    }

}
