/*
 * Hosts the app's screens in one container. On first creation it shows NewHomeFragment and starts
 * the real-time sync through MyApp. Each of three menu options replaces the container's screen
 * with a new fragment on the back stack, and menu choices not handled here go to the default
 * handling.
 */
package com.garrotra.epos_2021;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.garrotra.R;
import com.garrotra.epos_2021.fragment.CustomersFragment;
import com.garrotra.epos_2021.fragment.EposOrderKitchenDisplay;
import com.garrotra.epos_2021.fragment.NewHomeFragment;
import com.garrotra.epos_2021.fragment.QRCodeFragment;

/** The launcher: one container for the app's screens and one menu that opens each of them. */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Passes the auto-sync indicator view so MyApp can show or hide it by sync mode; this runs
        // on every creation of the activity, including recreation.
        MyApp.getInstance().startSocketService(findViewById(R.id.tvAuto));
        // Only on a fresh start: after recreation the fragment manager restores the shown screen,
        // and adding the home screen again would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new NewHomeFragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment screen = null;
        if (item.getItemId() == R.id.menu_customers) screen = new CustomersFragment();
        if (item.getItemId() == R.id.menu_qrcode) screen = new QRCodeFragment();
        if (item.getItemId() == R.id.menu_kitchen) screen = new EposOrderKitchenDisplay();
        // An id matching none of the three options leaves screen null and falls through to the
        // default handling.
        if (screen == null) return super.onOptionsItemSelected(item);
        // addToBackStack lets Back return to the previous screen; the home screen added in
        // onCreate is not on the back stack.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, screen)
                .addToBackStack(null).commit();
        return true;
    }
}
