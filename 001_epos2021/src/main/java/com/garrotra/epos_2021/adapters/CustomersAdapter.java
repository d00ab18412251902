/*
 * Shows the caller's customer list, one row per customer with the name, the mobile number and edit
 * and delete buttons. A tap on either button calls the matching OnItemClick with the row's current
 * position and its customer. The list is held rather than copied, so the caller changes it and
 * notifies the adapter itself.
 */
package com.garrotra.epos_2021.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garrotra.R;
import com.garrotra.epos_2021.models.Customer;

import java.util.ArrayList;

/** One row per customer (name and mobile) with an edit and a delete action. */
public class CustomersAdapter extends RecyclerView.Adapter<CustomersAdapter.ViewHolder> {

    /** Told the row's position and its Customer. */
    public interface OnItemClick {
        void onClick(Integer position, Object item);
    }

    /**
     * The caller's own list; changes to it show only after the caller calls a notify method.
     */
    private final ArrayList<Customer> customers;
    private final OnItemClick onEdit, onDelete;

    public CustomersAdapter(ArrayList<Customer> customers, OnItemClick onEdit, OnItemClick onDelete) {
        this.customers = customers;
        this.onEdit = onEdit;
        this.onDelete = onDelete;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_customer, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Customer customer = customers.get(position);
        holder.tvName.setText(customer.name);
        holder.tvMobile.setText(customer.mobile);
        // Listeners are set again on each bind, so a recycled row reports the customer it now
        // shows. The position is read at tap time and can be RecyclerView.NO_POSITION (-1) while
        // the row's removal is still pending.
        holder.btnEdit.setOnClickListener(v -> onEdit.onClick(holder.getAdapterPosition(), customer));
        holder.btnDelete.setOnClickListener(v -> onDelete.onClick(holder.getAdapterPosition(), customer));
    }

    @Override
    public int getItemCount() {
        return customers.size();
    }

    /**
     * Finds the row's views once per inflated row, so a bind does not search the view tree.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvName, tvMobile;
        final View btnEdit, btnDelete;

        ViewHolder(View view) {
            super(view);
            tvName = view.findViewById(R.id.tvName);
            tvMobile = view.findViewById(R.id.tvMobile);
            btnEdit = view.findViewById(R.id.btnEdit);
            btnDelete = view.findViewById(R.id.btnDelete);
        }
    }
}
