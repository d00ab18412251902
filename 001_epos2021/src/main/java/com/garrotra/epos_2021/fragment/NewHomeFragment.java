/*
 * Builds a home screen split into a table pane and an orders pane, filled with child fragments
 * chosen by the "home_theme" site setting. When the view is created, initViews reads that setting
 * and shows the orders pane only if new orders are enabled. It then queues fragment replacements
 * into one child transaction and commits it at the end. A dine-in fragment is always created and
 * given a listener that reweights both panes, but it is placed only when the theme is neither
 * theme5 nor theme6.
 */
package com.garrotra.epos_2021.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentTransaction;

import com.garrotra.R;
import com.garrotra.epos_2021.base.BaseFragment;
import com.garrotra.epos_2021.comman.Validators;
import com.garrotra.epos_2021.models.SiteSetting;

public class NewHomeFragment extends BaseFragment {
    /**
     * Both panes are bound in initViews and read again later by the dine-in listener to change
     * their weights.
     */
    private LinearLayout llTable, llOrder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);
    }

    private void initViews(View view) {
        llTable = view.findViewById(R.id.llTable);
        llOrder = view.findViewById(R.id.llOrderNewHome);

        // Any exception during setup is printed and swallowed, so the transaction may never be
        // committed and the screen may be left partly filled.
        try {
            SiteSetting homeTheme = myApp.findSetting("home_theme");
            llOrder.setVisibility(myApp.isNewOrderVisible() ? View.VISIBLE : View.GONE);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

            DineInFragment dineInFragment = getInstanceDineIn(true);
            // Resizes the table and order panes when the dine-in panel expands or collapses
            dineInFragment.setDialogDismissListener(o -> {
                // A message that is not a String throws ClassCastException, and a null message
                // throws on equalsIgnoreCase; the catch below absorbs both.
                String msg = (String) o;
                try {
                    if (msg.equalsIgnoreCase("Expand")) {
                        // On "Expand" the weights 0.545 and 0.455 split the weighted space about
                        // 55:45 between the table and orders panes.
                        LinearLayout.LayoutParams llParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT, 0.545f);
                        llTable.setLayoutParams(llParms);

                        LinearLayout.LayoutParams llParmsOrders = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT, 0.455f);
                        llOrder.setLayoutParams(llParmsOrders);
                    } else {
                        // Any other message gives the table weight 0 and the orders pane weight 1,
                        // so the orders pane takes all the weighted space.
                        LinearLayout.LayoutParams llParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
                        llTable.setLayoutParams(llParms);

                        LinearLayout.LayoutParams llParmsOrders = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                        llOrder.setLayoutParams(llParmsOrders);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });

            // A missing setting or an empty value makes both flags false, which leads to the
            // default layout.
            boolean isThemeVisible5 = homeTheme != null && !Validators.isNullOrEmpty(homeTheme.value) && homeTheme.value.equalsIgnoreCase("theme5");
            boolean isThemeVisible6 = homeTheme != null && !Validators.isNullOrEmpty(homeTheme.value) && homeTheme.value.equalsIgnoreCase("theme6");
            if (!isThemeVisible5 && !isThemeVisible6) {
                transaction.replace(R.id.flTable, dineInFragment);
            }

            // The theme6 flag is stored on every view creation, so a theme change also resets it
            // to false.
            myPreferences.saveTheme6(isThemeVisible6);
            if (isThemeVisible6) {
                llTable.setVisibility(View.GONE);
                transaction.replace(R.id.flOrders, getInstanceEposOrderTheme6());
            } else if (homeTheme != null && !Validators.isNullOrEmpty(homeTheme.value) && homeTheme.value.equalsIgnoreCase("theme4")) {
                // The refresh-on-resume flag is raised only when no API call is already set for
                // resume.
                if (!myApp.isCallApiOnResume) {
                    myApp.isRefreshUiOnResumeOrder = true;
                }
                transaction.replace(R.id.flOrders, getInstanceEposOrderTheme4());
            } else {
                // Theme5 hides the table pane and reuses the theme4 orders fragment with the same
                // refresh handling.
                if (isThemeVisible5) {
                    llTable.setVisibility(View.GONE);
                    if (!myApp.isCallApiOnResume) {
                        myApp.isRefreshUiOnResumeOrder = true;
                    }
                    transaction.replace(R.id.flOrders, getInstanceEposOrderTheme4());
                } else {
                    // The default layout keeps the dine-in fragment in flTable and shows the
                    // all-orders list beside it.
                    transaction.replace(R.id.flOrders, getInstanceOrdersAll(true));
                }
            }
            // commit() schedules the replacements to run later rather than applying them
            // immediately.
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public EposOrdersFragmentTheme4 getInstanceEposOrderTheme4() {
        EposOrdersFragmentTheme4 eposOrdersFragment = new EposOrdersFragmentTheme4();
        Bundle bundle = new Bundle();
        // The fragment is given order type id "0" and a from_theme2 flag of true.
        bundle.putString("order_type_id", "0");
        bundle.putBoolean("from_theme2", true);
        eposOrdersFragment.setArguments(bundle);
        return eposOrdersFragment;
    }

    public EposOrdersFragmentTheme6 getInstanceEposOrderTheme6() {
        EposOrdersFragmentTheme6 eposOrdersFragment = new EposOrdersFragmentTheme6();
        eposOrdersFragment.setArguments(new Bundle());
        return eposOrdersFragment;
    }

    public OrdersAllFragment getInstanceOrdersAll(boolean isHomeTheme2) {
        OrdersAllFragment ordersAllFragment = new OrdersAllFragment();
        Bundle bundle = new Bundle();
        // The caller's flag is passed through under the "from_theme2" key; initViews passes true.
        bundle.putBoolean("from_theme2", isHomeTheme2);
        ordersAllFragment.setArguments(bundle);
        return ordersAllFragment;
    }

    public OrdersAllTheme5Fragment getInstanceOrdersAllTheme5(boolean isHomeTheme2) {
        OrdersAllTheme5Fragment ordersAllFragment = new OrdersAllTheme5Fragment();
        ordersAllFragment.setArguments(new Bundle());
        return ordersAllFragment;
    }

    public DineInFragment getInstanceDineIn(boolean showTitle) {
        DineInFragment tableFragment = new DineInFragment();
        Bundle args = new Bundle();
        // initViews asks for the title to be shown.
        args.putBoolean("show_title", showTitle);
        tableFragment.setArguments(args);
        return tableFragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time this screen resumes, the app-wide reservation-open flag is cleared.
        myApp.isReservationOpen = false;
    }
}
