/*
 * Renders Announcement entries as a timeline in an AdapterView. A date header appears only on the
 * first entry of each run of entries that share a formatted date. getView reuses a recycled row
 * when one is passed in and reads its child views from the TimelineViewHolder stored as the row's
 * tag; it inflates item_timeline only when no row is passed. The header check compares each
 * entry's date with the previous entry's, so entries with the same date must sit next to each
 * other in the list.
 */
package com.jaltato.huodicar.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltato.huodicar.R;
import com.jaltato.huodicar.bean.Announcement;
import com.jaltato.huodicar.utils.DateFormatUtils;

import java.util.ArrayList;
import java.util.List;

public class TimelineAdapter extends BaseAdapter {
    private List<Announcement> items = new ArrayList<>();

    @Override
    public Announcement getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across calls to setItems.
        return position;
    }

    /**
     * Copies mItems into the adapter's own list, then asks the attached view to redraw every row.
     */
    public void setItems(List<Announcement> mItems) {
        items.clear();
        items.addAll(mItems);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TimelineViewHolder holder;
        if (convertView == null) {
            holder = new TimelineViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_timeline, parent, false);

            holder.dateView = (TextView)convertView.findViewById(R.id.time_tile);
            holder.timeView = (TextView)convertView.findViewById(R.id.small_time);
            holder.lineView = (ImageView)convertView.findViewById(R.id.time_line);
            holder.carMsgView = (TextView)convertView.findViewById(R.id.car_msg);

            // Storing the holder as the row's tag lets later calls with this recycled row skip the
            // findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (TimelineViewHolder)convertView.getTag();
        }

        Announcement item = items.get(position);
        // Example: dates A, A, B give a header that is shown, hidden, then shown. Every branch
        // sets visibility because a recycled row may carry GONE or VISIBLE from its previous
        // position.
        if (position == 0) {
            holder.dateView.setVisibility(View.VISIBLE);
            holder.dateView.setText(DateFormatUtils.formatDate(item.getTimestamp()));
        } else {
            if (DateFormatUtils.formatDate(item.getTimestamp())
                    .equals(DateFormatUtils.formatDate(items.get(position - 1).getTimestamp()))) {
                holder.dateView.setVisibility(View.GONE);
            } else {
                holder.dateView.setVisibility(View.VISIBLE);
                holder.dateView.setText(DateFormatUtils.formatDate(item.getTimestamp()));
            }
        }

        holder.carMsgView.setText(items.get(position).getUrl());
        holder.timeView.setText(DateFormatUtils.formatTime(item.getTimestamp()));

        return convertView;
    }


    /**
     * The class is static, so a holder keeps no reference to the adapter.
     */
    private static class TimelineViewHolder {
        TextView dateView, timeView, carMsgView;
        ImageView lineView;
    }
}
