/*
 * A generic confirm dialog drawn from its argument bundle. The caller sets the listener before
 * showing it, and either button closes the dialog and then reports a fixed answer string.
 */
package com.garrotra.epos_2021.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.garrotra.R;
import com.garrotra.epos_2021.base.BaseFragment;

/**
 * Title, message and up to two buttons (arguments "title", "message", "positive", "negative"; no
 * "negative" text means one button). The listener gets "confirm" for the first button, "cancel" for the second.
 */
public class ConfirmationDialogFragment extends DialogFragment {

    /**
     * Held only in this field, so a dialog the system recreates comes back without it and its
     * answers are dropped.
     */
    private BaseFragment.DialogDismissListener dialogDismissListener;

    public void setDialogDismissListener(BaseFragment.DialogDismissListener dialogDismissListener) {
        this.dialogDismissListener = dialogDismissListener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_confirmation, container, false);
        // Throws IllegalStateException when the dialog was shown without an arguments bundle.
        Bundle args = requireArguments();
        ((TextView) view.findViewById(R.id.tvTitle)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.tvMessage)).setText(args.getString("message"));
        TextView btnPositive = view.findViewById(R.id.btnPositive);
        TextView btnNegative = view.findViewById(R.id.btnNegative);
        btnPositive.setText(args.getString("positive"));
        btnPositive.setOnClickListener(v -> close("confirm"));
        String negative = args.getString("negative");
        // A missing "negative" key hides the second button with GONE, so it takes no layout space.
        if (negative == null) {
            btnNegative.setVisibility(View.GONE);
        } else {
            btnNegative.setText(negative);
            btnNegative.setOnClickListener(v -> close("cancel"));
        }
        return view;
    }

    private void close(String answer) {
        // Dismisses before notifying, so the listener runs with this dialog already closing; with
        // no listener the answer is lost.
        dismiss();
        if (dialogDismissListener != null) dialogDismissListener.onDismiss(answer);
    }
}
