/*
 * Lists TripSummary entries as trip rows. Each row shows two text fields from the item, the start
 * and end time strings, the time elapsed between them as hh:mm:ss, a speed and a mileage. The
 * elapsed time comes from parsing both time strings to milliseconds with DateFormatUtils and
 * passing the difference to formatDuration. setData copies the given list into the adapter's own
 * list and rebinds everything. A click reports the holder's adapter position to the optional
 * listener.
 */
package com.jaltato.huodicar.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltato.huodicar.R;
import com.jaltato.huodicar.bean.TripSummary;
import com.jaltato.huodicar.utils.DateFormatUtils;

import java.util.ArrayList;
import java.util.List;

public class ItineraryListAdapter extends RecyclerView.Adapter<ItineraryListAdapter.Indoor> {
    private List<TripSummary> items = new ArrayList<>();
    private OnItemClickListener clickListener = null;

    @Override
    public void onBindViewHolder(@NonNull final Indoor holder, int position) {
        TripSummary item = items.get(position);
        holder.startAddressView.setText(item.getPlate());
        holder.endAddressView.setText(item.getDriver());

        // The elapsed time is getCompany minus getPhone. getCompany fills the end-time view and
        // getPhone the start-time view, so a later end time gives a positive duration.
        long duration = DateFormatUtils.parseDateTimeToMillis(item.getCompany()) -
                DateFormatUtils.parseDateTimeToMillis(item.getPhone());
        holder.totalTimeView.setText(formatDuration(duration));
        holder.startTimeView.setText(item.getPhone());
        holder.endTimeView.setText(item.getCompany());
        holder.totalSpeedView.setText(item.getDistance() + "km/h");
        // Dividing by 1000d yields a double, so 12345 is shown as "12.345km".
        holder.totalMileageView.setText(item.getDuration() / 1000d + "km");

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null)
                    clickListener.onClick(holder.getAdapterPosition());
            }
        });

    }

    /**
     * Formats milliseconds as hh:mm:ss and pads any part below 10 with a leading zero. Example:
     * 3725000 ms is 3725 s, which is 1 hour, 2 minutes and 5 seconds, giving "01:02:05". Hours do
     * not wrap at 24, so 90000000 ms gives "25:00:00".
     */
    private String formatDuration(long millis)
    {
        // Integer division drops any part of a second before the hours, minutes and seconds are
        // split out.
        long seconds = millis / 1000;
        double dsecond = seconds % 60;
        double dminute = seconds / 60 % 60;
        double dhour = seconds / 3600;
        String strHour, strMinute, strSecond;
        int second = (int)dsecond;
        int minute = (int)dminute;
        int hour = (int)dhour;
        strHour = hour >= 10 ? hour+":" : "0"+hour+":";
        strMinute = minute >= 10 ? minute+":" : "0"+minute+":";
        strSecond = second >= 10 ? second+"" : "0"+second;
        return strHour + strMinute + strSecond;
    }

    @NonNull
    @Override
    public Indoor onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_itinerary_layout, parent, false);
        return new Indoor(view);
    }

    /**
     * Copies mItems, so later edits to the caller's list are shown only after another call to
     * setData.
     */
    public void setData(List<TripSummary> mItems) {
        items.clear();
        items.addAll(mItems);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnItemClickListener {
        void onClick(int position);
    }

    public class Indoor extends RecyclerView.ViewHolder {
        private TextView startAddressView, endAddressView, startTimeView, totalTimeView, endTimeView, totalSpeedView, totalMileageView;

        public Indoor(@NonNull View itemView) {
            super(itemView);
            startAddressView = (TextView)itemView.findViewById(R.id.start_address);
            endAddressView = (TextView)itemView.findViewById(R.id.end_address);
            startTimeView = (TextView)itemView.findViewById(R.id.start_time);
            totalTimeView = (TextView)itemView.findViewById(R.id.total_time);
            endTimeView = (TextView)itemView.findViewById(R.id.end_time);
            totalSpeedView = (TextView)itemView.findViewById(R.id.total_speech);
            totalMileageView = (TextView)itemView.findViewById(R.id.total_mileage);
        }
    }
}
