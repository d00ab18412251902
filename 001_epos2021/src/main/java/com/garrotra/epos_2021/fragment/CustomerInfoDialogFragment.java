/*
 * A customer details dialog. It decodes the argument JSON into a Customer and fills two fields. In
 * edit mode, Save checks the name, writes the trimmed text back onto that same object and passes
 * it to the listener.
 */
package com.garrotra.epos_2021.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.garrotra.R;
import com.garrotra.epos_2021.base.BaseFragment;
import com.garrotra.epos_2021.comman.Validators;
import com.garrotra.epos_2021.models.Customer;
import com.google.gson.Gson;

/**
 * Shows a customer's name and mobile (argument "customer", as JSON); with "edit" true they can be
 * changed. Save hands the Customer, with the typed values, to the dismiss listener.
 */
public class CustomerInfoDialogFragment extends DialogFragment {

    private BaseFragment.DialogDismissListener dialogDismissListener;

    public void setDialogDismissListener(BaseFragment.DialogDismissListener dialogDismissListener) {
        this.dialogDismissListener = dialogDismissListener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_customer_info, container, false);
        // A fresh Customer decoded from the argument; the listener gets this copy, not the
        // caller's object.
        Customer customer = new Gson().fromJson(requireArguments().getString("customer"), Customer.class);
        // False when the key is absent, so the dialog opens read-only by default.
        boolean edit = requireArguments().getBoolean("edit");
        EditText etName = view.findViewById(R.id.etName);
        EditText etMobile = view.findViewById(R.id.etMobile);
        etName.setText(customer.name);
        etMobile.setText(customer.mobile);
        etName.setEnabled(edit);
        etMobile.setEnabled(edit);
        view.findViewById(R.id.btnCancel).setOnClickListener(v -> dismiss());
        View btnSave = view.findViewById(R.id.btnSave);
        // In view mode Save is gone and Cancel only dismisses, so the listener is never called.
        btnSave.setVisibility(edit ? View.VISIBLE : View.GONE);
        btnSave.setOnClickListener(v -> {
            // Only the name is required, and a whitespace-only name counts as empty. The error
            // shows on the field and the dialog stays open. The mobile may be left blank.
            if (Validators.isNullOrEmpty(etName.getText().toString().trim())) {
                etName.setError("Enter a name");
                return;
            }
            customer.name = etName.getText().toString().trim();
            customer.mobile = etMobile.getText().toString().trim();
            dismiss();
            if (dialogDismissListener != null) dialogDismissListener.onDismiss(customer);
        });
        return view;
    }
}
