/*
 * Lists payment methods in a RecyclerView, one row per PaymentItem, each with an icon, a label,
 * optional offer text and a divider between rows. Every row forwards taps to one shared listener,
 * which tells methods apart because each row's parent view gets the payment method id as its view
 * id.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.payment.PaymentItem;
import com.dordavia.sling.ui.utils.views.TextView;
import com.dordavia.sling.util.StringUtils;

import java.util.ArrayList;

class PaymentMethodAdapter extends RecyclerView.Adapter<PaymentMethodAdapter.PaymentMethodViewHolder> {

    Context context;
    /**
     * Held by reference, so changes made to the list elsewhere show only after the adapter is
     * notified.
     */
    ArrayList<PaymentItem> items;
    View.OnClickListener itemClickListener;
    /**
     * One offer string is shared by all rows; each item only decides whether it appears.
     */
    String offerText;

    public PaymentMethodAdapter(Context context, ArrayList<PaymentItem> items, String offerText, View.OnClickListener itemClickListener) {
        this.context = context;
        this.items = items;
        this.offerText = offerText;
        this.itemClickListener = itemClickListener;

    }

    @Override
    public PaymentMethodViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.payment_method_item, parent, false);
        PaymentMethodViewHolder holder = new PaymentMethodViewHolder(convertView);

        return holder;
    }

    @Override
    public void onBindViewHolder(PaymentMethodViewHolder holder, int position) {

        PaymentItem item = items.get(position);
        holder.icon.setImageResource(item.getPaymentMethodIconResId());
        holder.text.setText(item.getPaymentMethodTextResId());
        // The offer shows only when the item asks for it and offerText is non-blank. Otherwise it
        // is hidden, which also hides it on a recycled row that showed it before.
        if (item.isShowOffertext() && StringUtils.isNotBlank(offerText)) {
            holder.offerText.setVisibility(View.VISIBLE);
            holder.offerText.setText(offerText);
        } else {
            holder.offerText.setVisibility(View.GONE);
        }

        // There is no divider under the last row. With 3 items, positions 0 and 1 show one and
        // position 2 does not.
        holder.divider.setVisibility(position == (items.size() - 1) ? View.GONE : View.VISIBLE);
        // The shared listener reads v.getId() to learn which method was tapped, because the same
        // listener serves every row.
        holder.parent.setId(item.getPaymentMethodId());
        holder.parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener, taps do nothing.
                if (itemClickListener != null) itemClickListener.onClick(v);
            }
        });

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Finds the row's views once, when the holder is created, so binding does not search the view
     * tree again.
     */
    class PaymentMethodViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView text;
        TextView offerText;
        View divider;
        RelativeLayout parent;

        public PaymentMethodViewHolder(View convertView) {
            super(convertView);

            icon = (ImageView) convertView.findViewById(R.id.ivPaymentMethodIcon);
            text = (TextView) convertView.findViewById(R.id.tvPaymentMethodText);
            offerText = (TextView) convertView.findViewById(R.id.tvPaymentMethodOfferText);
            divider = convertView.findViewById(R.id.bottomDiv);
            parent = (RelativeLayout) convertView.findViewById(R.id.rlPaymentMethodParent);


        }
    }
}
