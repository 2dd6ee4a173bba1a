/*
 * Shows CarPosition entries as fence rows with an on/off switch. Clicks, long clicks and switch
 * toggles go to optional listeners, each given the row's current layout position. The adapter owns
 * its list: setItems and replaceItemsWithRemoval copy the caller's list into it, so later edits to
 * the caller's list are not seen. Listeners are read when an event fires, so they may be set
 * before or after rows are bound.
 */
package com.jaltato.huodicar.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltato.huodicar.R;
import com.jaltato.huodicar.bean.CarPosition;

import java.util.ArrayList;
import java.util.List;

public class FenceListAdapter extends RecyclerView.Adapter<FenceListAdapter.Indoor> {
    /**
     * This is the adapter's own list, cleared and refilled in place by both update methods and
     * never reassigned.
     */
    private List<CarPosition> items = new ArrayList<>();
    private OnItemClickListener clickListener = null;
    private OnItemLongClickListener longClickListener = null;
    private OnFenceValidListener fenceValidListener = null;

    @Override
    public void onBindViewHolder(@NonNull Indoor holder, int position) {
        CarPosition item = items.get(position);
        holder.nameView.setText(item.getCarId());
        // The type line is the car name followed by the fixed suffix "预警".
        holder.typeView.setText(item.getCarName() + "预警");
        // Appending an empty string turns the mileage into a String, so setText uses its
        // CharSequence overload.
        holder.radiusView.setText(item.getMileage() + "");
        // The listener left from this holder's previous bind must not see this setChecked.
        holder.switchView.setOnCheckedChangeListener(null);
        holder.switchView.setChecked(item.isSelected());
        holder.addressView.setText(item.getRemark());

        // A new listener is attached on every bind and replaces the one this holder had from its
        // previous item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null){
                    // This reads the live layout position, like the long-click handler, since the
                    // position captured at bind time goes stale after notifyItemRemoved.
                    clickListener.onClick(holder.getLayoutPosition());
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (longClickListener != null){
                    longClickListener.onLongClick(holder.getLayoutPosition());
                }
                // Returning true consumes the long press even when no listener is set, so a click
                // does not follow it.
                return true;
            }
        });
        // This listener is attached only after the setChecked above, so binding does not trigger
        // it. It reports the switch's new state together with the row's live layout position.
        holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                fenceValidListener.onCheckedChanged(isChecked, holder.getLayoutPosition());
            }
        });

    }

    @NonNull
    @Override
    public Indoor onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fence_list, parent, false);
        return new Indoor(view);
    }

    /**
     * Copies mItems into the owned list and tells RecyclerView that only the row at position went
     * away, so later rows shift up by one. Example: with 4 old entries, passing the 3-entry list
     * and 1 removes row 1, and old rows 2 and 3 become rows 1 and 2. The new list is expected to
     * equal the old one minus that entry, because no other row is rebound.
     */
    public void replaceItemsWithRemoval(List<CarPosition> mItems, int position) {
        items.clear();
        items.addAll(mItems);
        notifyItemRemoved(position);
    }


    /**
     * Copies mItems into the owned list and rebinds every visible row, with no per-item animation.
     */
    public void setItems(List<CarPosition> mItems) {
        items.clear();
        items.addAll(mItems);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setFenceValidListener(OnFenceValidListener fenceValidListener) {
        this.fenceValidListener = fenceValidListener;
    }

    public void setOnItemClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public interface OnItemClickListener {
        void onClick(int position);
    }

    public interface OnItemLongClickListener {
        void onLongClick(int position);
    }

    /**
     * isCheck is the switch's state after the toggle, and position is the row's layout position at
     * that moment.
     */
    public interface OnFenceValidListener {
        void onCheckedChanged(boolean isCheck, int position);
    }

    /**
     * Looks up the row's five child views once per holder. The casts assume item_fence_list
     * defines these ids with these types.
     */
    public class Indoor extends RecyclerView.ViewHolder {
        private TextView nameView, typeView, radiusView, addressView;
        private Switch switchView;

        public Indoor(@NonNull View itemView) {
            super(itemView);
            nameView = (TextView)itemView.findViewById(R.id.safe_area_name);
            typeView = (TextView)itemView.findViewById(R.id.report_type);
            radiusView = (TextView)itemView.findViewById(R.id.safe_area_radius);
            addressView = (TextView)itemView.findViewById(R.id.safe_area_address);
            switchView = (Switch)itemView.findViewById(R.id.safe_area_switch);
        }
    }
}
