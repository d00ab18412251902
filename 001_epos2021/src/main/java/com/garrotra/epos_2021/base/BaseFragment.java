package com.garrotra.epos_2021.base;

import androidx.fragment.app.Fragment;

import com.garrotra.epos_2021.MyApp;
import com.garrotra.epos_2021.daos.AppDatabase;
import com.garrotra.epos_2021.storageutils.MyPreferences;

/** Base of the app's fragments: the app, its preferences and database, and a dismiss listener. */
public class BaseFragment extends Fragment {

    /** Told when a fragment or dialog closes or changes state; the Object is its result. */
    public interface DialogDismissListener {
        void onDismiss(Object o);
    }

    public MyApp myApp = MyApp.getInstance();
    public MyPreferences myPreferences = myApp.myPreferences;
    public AppDatabase appDatabase = myApp.appDatabase;
    protected DialogDismissListener dialogDismissListener;

    public void setDialogDismissListener(DialogDismissListener dialogDismissListener) {
        this.dialogDismissListener = dialogDismissListener;
    }
}
