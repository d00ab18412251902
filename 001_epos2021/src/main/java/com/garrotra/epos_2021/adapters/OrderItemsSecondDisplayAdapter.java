/*
 * Feeds a RecyclerView from one mixed list that holds order lines, split groups and any other
 * objects, and picks the row kind from each object's class. Split rows show the group's paid
 * amount against its total and switch a selected flag when tapped. Order-line rows show the name,
 * the price, the quantity and a summary of addons, ingredients and the special instruction, one
 * per line. Layout resource ids double as view-type values, so getItemViewType, onCreateViewHolder
 * and onBindViewHolder must agree on them. The list is held by reference and is replaced only
 * through notifyData.
 */
package com.garrotra.epos_2021.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.garrotra.R;
import com.garrotra.epos_2021.MyApp;
import com.garrotra.epos_2021.comman.Validators;
import com.garrotra.epos_2021.models.OrderItem;
import com.garrotra.epos_2021.models.OrderItemAddon;
import com.garrotra.epos_2021.models.OrderItemIngredient;
import com.garrotra.epos_2021.models.OrderSplit;

import java.util.ArrayList;

public class OrderItemsSecondDisplayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context activity;
    /**
     * Held by reference, not copied, so a change the caller makes to this list shows up on the
     * next bind. Its entries may be OrderItem, OrderSplit or any other object.
     */
    private ArrayList<Object> objects;

    public OrderItemsSecondDisplayAdapter(Context activity, ArrayList<Object> objects) {
        this.objects = objects;
        this.activity = activity;
    }

    /**
     * Swaps in the whole list and asks for a full rebind, so no per-row change animations run.
     */
    public void notifyData(ArrayList<Object> objects) {
        this.objects = objects;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view type is a layout id, so split rows inflate that id directly. Every other type,
        // including the item_cart_product id given to order lines and the empty id, gets the
        // second-display product layout and the plain ViewHolder.
        if (viewType == R.layout.item_cart_split) {
            return new SplitViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
        } else {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cart_product_second_display, parent, false));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is neither an OrderItem nor an OrderSplit maps to the empty layout id and
        // is later inflated as a product row that is never filled.
        Object obj = objects.get(position);
        if (obj instanceof OrderItem) {
            return R.layout.item_cart_product;
        } else if (obj instanceof OrderSplit) {
            return R.layout.item_cart_split;
        } else {
            return R.layout.item_cart_product_empty;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The cast below relies on onCreateViewHolder having built a SplitViewHolder for this same
        // type.
        if (getItemViewType(position) == R.layout.item_cart_split) {
            SplitViewHolder holder1 = (SplitViewHolder) holder;
            Object obj = objects.get(position);
            if (obj instanceof OrderSplit) {
                OrderSplit orderSplit = (OrderSplit) obj;
                // The label shows the paid amount over the total plus the service charge. For
                // example, paid 10 with a total of 20 and a service charge of 2 gives the name
                // followed by 10 over 22, each formatted with MyApp.df and prefixed by the
                // currency symbol.
                holder1.tvName.setText(orderSplit.group_name + " (" + MyApp.currencySymbol + MyApp.df.format(orderSplit.paid_amount) + "/" + MyApp.currencySymbol + MyApp.df.format(orderSplit.total + orderSplit.service_charge) + ")");
                holder1.cvSplit.setEnabled(true);
                Context context = holder1.itemView.getContext();
                // Both colours are set in both branches so that a recycled card never keeps the
                // colours of its previous row.
                if (orderSplit.selected) {
                    holder1.cvSplit.setCardBackgroundColor(ContextCompat.getColor(context, R.color.persian_green));
                    holder1.tvName.setTextColor(ContextCompat.getColor(context, R.color.white));
                } else {
                    holder1.cvSplit.setCardBackgroundColor(ContextCompat.getColor(context, R.color.white));
                    holder1.tvName.setTextColor(ContextCompat.getColor(context, R.color.persian_green));
                }
                // The click flips the model flag and rebinds the row, so the colours follow it.
                holder1.cvSplit.setOnClickListener(v -> {
                    orderSplit.selected = !orderSplit.selected;
                    // Uses the holder's current position rather than the one it was bound at,
                    // because that one can be out of date after the list changes.
                    notifyItemChanged(holder1.getAdapterPosition());
                });
            }
        } else {
            // Only OrderItem objects are bound here. Any other object leaves the inflated views
            // unfilled.
            Object obj = objects.get(position);
            if (obj instanceof OrderItem) {
                OrderItem orderItem = (OrderItem) obj;
                ViewHolder holder1 = (ViewHolder) holder;
                holder1.tvItemName.setText(orderItem.product_name);
                holder1.tvPrice.setText(MyApp.currencySymbol + MyApp.df.format(orderItem.price));
                // Counts the summary lines: one for each addon, one for each ingredient, and one
                // more if there is a special instruction.
                int valid_addons = 0;
                StringBuilder stringBuilder = new StringBuilder();
                if (orderItem.order_item_addons != null && !orderItem.order_item_addons.isEmpty()) {
                    for (OrderItemAddon oa : orderItem.order_item_addons) {
                        // A newline goes only between entries, so the text never starts or ends
                        // with a blank line.
                        if (stringBuilder.length() > 0) {
                            stringBuilder.append("\n");
                        }
                        stringBuilder.append(oa.addon_name).append(": ").append(MyApp.currencySymbol).append(MyApp.df.format(oa.price));
                        valid_addons += 1;
                    }

                }
                if (orderItem.order_item_ingredients != null && !orderItem.order_item_ingredients.isEmpty()) {
                    for (OrderItemIngredient oi : orderItem.order_item_ingredients) {
                        if (stringBuilder.length() > 0) {
                            stringBuilder.append("\n");
                        }
                        // With with=true, quantity 2 and the name Cheese, this line reads "Extra 2
                        // Cheese: " plus the symbol and total. With without=true it reads "No
                        // Cheese: ...". If both flags are set, both prefixes appear, as in "Extra
                        // 2 No Cheese".
                        if (oi.with)
                            stringBuilder.append("Extra ").append(oi.quantity).append(" ");
                        if (oi.without)
                            stringBuilder.append("No ");
                        stringBuilder.append(oi.ingredient_name).append(": ").append(MyApp.currencySymbol).append(MyApp.df.format(oi.total));
                        valid_addons += 1;
                    }
                }
                if (!Validators.isNullOrEmpty(orderItem.special_instruction)) {
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append("\n");
                    }
                    // The price is added only when it is positive. A zero or negative price shows
                    // the instruction text alone.
                    if (orderItem.instruction_price > 0) {
                        stringBuilder.append(orderItem.special_instruction).append(": ").append(MyApp.currencySymbol).append(MyApp.df.format(orderItem.instruction_price));
                    } else {
                        stringBuilder.append(orderItem.special_instruction);
                    }
                    valid_addons += 1;
                }
                holder1.tvSubAddons.setText(stringBuilder.toString());
                // GONE rather than INVISIBLE, so a row with no summary takes up no space for it.
                if (stringBuilder.length() > 0) {
                    holder1.tvSubAddons.setVisibility(View.VISIBLE);
                } else {
                    holder1.tvSubAddons.setVisibility(View.GONE);
                }

                // Appending an empty string turns the quantity into text before it is shown.
                holder1.tvModifyQty.setText(orderItem.quantity + "");

                // The view-more label appears at four or more summary lines. For example, two
                // addons, one ingredient and an instruction make 4 and show it, while three addons
                // alone do not.
                if (valid_addons > 3) {
                    holder1.tvViewMore.setVisibility(View.VISIBLE);
                } else {
                    holder1.tvViewMore.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }

    /**
     * Looks up the row's child views once per inflated row, so binding does not search the view
     * tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvItemName, tvPrice, tvSubAddons, tvModifyQty, tvViewMore;
        LinearLayout llMain, llEditQty, llProduct;
        RelativeLayout rlPlusModify, rlMinusModify;
        ImageView ivPlus, ivMinus;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvViewMore = itemView.findViewById(R.id.tvViewMore);
            tvItemName = itemView.findViewById(R.id.tvItemName);
            tvPrice = itemView.findViewById(R.id.tvPrice);
            llMain = itemView.findViewById(R.id.llMain);
            tvSubAddons = itemView.findViewById(R.id.tvSubAddons);
            llEditQty = itemView.findViewById(R.id.llEditQty);
            tvModifyQty = itemView.findViewById(R.id.tvModifiedQuantity);
            rlPlusModify = itemView.findViewById(R.id.rlPlusModified);
            rlMinusModify = itemView.findViewById(R.id.rlMinusModified);
            ivPlus = itemView.findViewById(R.id.ivPlusModified);
            ivMinus = itemView.findViewById(R.id.ivMinusModified);
            llProduct = itemView.findViewById(R.id.llProduct);
        }
    }


    /**
     * View holder for split rows
     */

    private static class SplitViewHolder extends RecyclerView.ViewHolder {

        private CardView cvSplit;
        private TextView tvName;

        public SplitViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            cvSplit = itemView.findViewById(R.id.cvSplit);
        }
    }
}
