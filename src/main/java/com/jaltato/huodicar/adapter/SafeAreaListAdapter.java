/*
 * Shows CarPosition entries as safe-area rows, each with a name, a radius, an address and an
 * on/off switch. Clicks, long clicks and switch toggles go to optional listeners, each given the
 * row's current layout position. The adapter keeps its own list: setItems replaces it wholesale,
 * and replaceItemsWithRemoval swaps in a list that is one entry shorter and animates only that
 * removal. Listeners are read when an event fires, so they can be registered at any time.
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

public class SafeAreaListAdapter extends RecyclerView.Adapter<SafeAreaListAdapter.Indoor> {
    /**
     * This list is owned by the adapter and is never null. Both update methods refill it in place
     * instead of keeping the caller's list.
     */
    private List<CarPosition> items = new ArrayList<>();
    private OnItemClickListener clickListener = null;
    private OnItemLongClickListener longClickListener = null;
    private OnFenceValidListener fenceValidListener = null;

    @Override
    public void onBindViewHolder(@NonNull Indoor holder, int position) {
        CarPosition item = items.get(position);
        holder.nameView.setText(item.getCarId());
        // Appending an empty string turns the mileage into a String, so the CharSequence overload
        // of setText is used.
        holder.radiusView.setText(item.getMileage() + "");
        // The listener left from this holder's previous bind must not see this setChecked.
        holder.switchView.setOnCheckedChangeListener(null);
        holder.switchView.setChecked(item.isSelected());
        holder.addressView.setText(item.getRemark());

        // A holder gets fresh listeners on every bind, and each one replaces the previous one.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null){
                    // Reports the holder's current layout position, which stays correct after a
                    // removal.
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
                // Returning true consumes the long press whether or not a listener is set, so no
                // click is delivered after it.
                return true;
            }
        });
        // This listener is attached after setChecked, so the state restored during binding is not
        // reported. Only later changes reach fenceValidListener, along with the live layout
        // position.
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
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_safe_area_list, parent, false);
        return new Indoor(view);
    }

    /**
     * Copies mItems in and tells RecyclerView that only the row at position was removed. Example:
     * removing index 2 from 5 entries means passing the 4-entry list and 2, and old rows 3 and 4
     * slide up to 2 and 3. Other rows are not rebound, so mItems must otherwise match the old
     * list.
     */
    public void replaceItemsWithRemoval(List<CarPosition> mItems, int position) {
        items.clear();
        items.addAll(mItems);
        notifyItemRemoved(position);
    }


    /**
     * Copies mItems into the owned list and rebinds every visible row, with no item animations.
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
     * isCheck is the switch's state after the toggle, and position is the row's layout position
     * when it happened.
     */
    public interface OnFenceValidListener {
        void onCheckedChanged(boolean isCheck, int position);
    }

    /**
     * Looks up the row's four child views once per holder. The casts assume item_safe_area_list
     * defines these ids with these types.
     */
    public class Indoor extends RecyclerView.ViewHolder {
        private TextView nameView, radiusView, addressView;
        private Switch switchView;

        public Indoor(@NonNull View itemView) {
            super(itemView);
            nameView = (TextView)itemView.findViewById(R.id.safe_area_name);
            radiusView = (TextView)itemView.findViewById(R.id.safe_area_radius);
            addressView = (TextView)itemView.findViewById(R.id.safe_area_address);
            switchView = (Switch)itemView.findViewById(R.id.safe_area_switch);
        }
    }
}
