/*
 * Binds a list of ColumnViewItem values to bar-graph rows in a RecyclerView. onCreateViewHolder
 * inflates item_columnar_view, and IndoorHolder looks up its four child views once.
 * onBindViewHolder then copies one item's ratio, date and total mileage into those views. The
 * item's checked flag controls three things at once: the highest-marker visibility, the date's
 * text size and the date's colour. The constructor keeps the caller's list by reference, so edits
 * to that list appear only after the caller notifies the adapter.
 */
package com.jaltato.huodicar.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltato.huodicar.R;
import com.jaltato.huodicar.bean.ColumnViewItem;
import com.jaltato.huodicar.views.BarGraphItem;

import java.util.List;

public class BarGraphAdapter extends RecyclerView.Adapter<BarGraphAdapter.IndoorHolder> {
    private List<ColumnViewItem> items;
    private final Context context;

    public BarGraphAdapter(List<ColumnViewItem> items, Context context) {
        this.context = context;
        this.items = items;

    }

    @Override
    public void onBindViewHolder(@NonNull IndoorHolder holder, int position) {
        ColumnViewItem selectItem = items.get(position);
        holder.graphItem.setRatio(selectItem.getRatio());
        holder.timeView.setText(selectItem.getDate());
        holder.amountView.setText(selectItem.getTotalMileage());
        // INVISIBLE, rather than GONE, keeps the marker's space in the layout, so the row does not
        // shift when the checked item changes.
        holder.highestView.setVisibility(selectItem.isChecked() ? View.VISIBLE : View.INVISIBLE);
        // The sizes use sp, the default unit of setTextSize: 16 for the checked item and 12 for
        // every other item.
        holder.timeView.setTextSize(selectItem.isChecked() ? 16 : 12);
        holder.timeView.setTextColor(selectItem.isChecked() ? context.getResources().getColor(R.color.colorAccent) :
                Color.parseColor("#999999"));
        //加载动画
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.scale_item);
        // The scale animation restarts on every bind, including rebinds of recycled holders during
        // scrolling, so a bar animates each time it comes into view.
        holder.graphItem.startAnimation(animation);
    }

    @NonNull
    @Override
    public IndoorHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_columnar_view, parent, false);
        return new IndoorHolder(view);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be built before any data exists.
        return items != null ? items.size() : 0;
    }

    public class IndoorHolder extends RecyclerView.ViewHolder {
        private BarGraphItem graphItem;
        private TextView timeView, amountView;
        private ImageView highestView;

        public IndoorHolder(@NonNull View itemView) {
            super(itemView);
            // Each lookup runs once per holder rather than once per bind. The casts assume
            // item_columnar_view defines these ids with these view types.
            graphItem = (BarGraphItem)itemView.findViewById(R.id.bgi_bar_graph);
            timeView = (TextView)itemView.findViewById(R.id.tv_time_bar_graph);
            amountView = (TextView)itemView.findViewById(R.id.tv_amount_bar_graph);
            highestView = (ImageView)itemView.findViewById(R.id.iv_highest_bar_graph);
        }
    }
}
