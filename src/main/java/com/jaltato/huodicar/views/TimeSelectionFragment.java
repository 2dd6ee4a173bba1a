/*
 * Shows a dialog in which the user picks a start and an end date-time with one shared DatePicker
 * and TimePicker. Two buttons show the start and end values as text, and the startSelected flag
 * decides which of them a picker change writes to. Clicking a button switches the flag and copies
 * the current picker values into that button. The OK handler parses both texts back to
 * milliseconds, checks the interval and passes the two strings to the registered
 * TimeSelectorListener. onAttach must run before onCreateView, because the stored context is used
 * for inflation and for toasts.
 */
package com.jaltato.huodicar.views;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.jaltato.huodicar.R;
import com.jaltato.huodicar.utils.DateFormatUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TimeSelectionFragment extends DialogFragment {
    private View rootView;
    private TimeSelectorListener listener = null;
    /**
     * True routes picker changes to the start button, false to the end button; onCreateView resets
     * it to true each time the view is built.
     */
    private boolean startSelected;
    private Context context;

    public interface TimeSelectorListener {
        void timeSelectorOK(String startTime, String endTime);
    }

    /**
     * Depth-first search that only descends into LinearLayout children; the first nested
     * LinearLayout that yields any picker returns its list at once, dropping pickers already found
     * at this level and any later siblings; a null group gives an empty list.
     */
    private static List<NumberPicker> findNumberPickers(ViewGroup viewGroup) {
        List<NumberPicker> npList = new ArrayList<>();
        if (viewGroup != null) {
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                if (child instanceof NumberPicker) {
                    npList.add((NumberPicker) child);
                } else if (child instanceof LinearLayout) {
                    List<NumberPicker> result = findNumberPickers((ViewGroup) child);
                    if (result.size() > 0) {
                        return result;
                    }
                }
            }
        }
        return npList;
    }

    private void setupViews() {
        Button startSelector;
        TimePicker timePicker;
        DatePicker datePicker;
        Button endSelector;
        TextView ok;
        endSelector = rootView.findViewById(R.id.end_time);
        startSelector = rootView.findViewById(R.id.start_time);
        ok = rootView.findViewById(R.id.ok);
        timePicker = rootView.findViewById(R.id.time_pick);
        datePicker = rootView.findViewById(R.id.date_pick);
        // Both pickers are searched for their internal NumberPicker columns so that each column
        // gets new layout params.
        applyMarginsToPickers(datePicker);
        applyMarginsToPickers(timePicker);
        timePicker.setIs24HourView(true);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String endTimeStr = endSelector.getText().toString();
                String startTimeStr = startSelector.getText().toString();
                // The interval is end minus start in milliseconds: a negative value shows "end
                // earlier than start", zero shows "end equals start", and more than 10 * 1000 * 60
                // * 60 * 24 = 864,000,000 ms (ten days) shows "interval over ten days"; exactly
                // ten days passes.
                if ((DateFormatUtils.parseLooseDateTimeToMillis(endTimeStr) - DateFormatUtils.parseLooseDateTimeToMillis(startTimeStr)) < 0) {
                    Toast.makeText(context, "结束时间小于开始时间", Toast.LENGTH_SHORT).show();
                } else if ((DateFormatUtils.parseLooseDateTimeToMillis(endTimeStr) - DateFormatUtils.parseLooseDateTimeToMillis(startTimeStr)) == 0) {
                    Toast.makeText(context, "结束时间等于开始时间", Toast.LENGTH_SHORT).show();
                } else if ((DateFormatUtils.parseLooseDateTimeToMillis(endTimeStr) - DateFormatUtils.parseLooseDateTimeToMillis(startTimeStr)) > 10 * 1000 * 60 * 60 * 24) {
                    Toast.makeText(context, "时间间隔不能大于十天", Toast.LENGTH_SHORT).show();
                } else {
                    // With no listener set, a valid OK click does nothing, and this handler never
                    // dismisses the dialog.
                    if (listener != null) {
                        listener.timeSelectorOK(startTimeStr, endTimeStr);
                    }
                }
            }
        });

        // Picker and button handlers are attached only on API 26 and above; on older versions the
        // button texts stay as the layout sets them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                    if (startSelected) {
                        startSelector.setSelected(true);
                        endSelector.setSelected(false);
                        // DatePicker months are zero-based, hence the +1; fields are not
                        // zero-padded, so 9:05 is written as "9:5", and the OK check depends on
                        // DateFormatUtils parsing that form.
                        startSelector.setText(String.format(Locale.CHINA, "%d-%d-%d %d:%d", datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth(), hourOfDay, minute));
                    } else {
                        endSelector.setText(String.format(Locale.CHINA, "%d-%d-%d %d:%d", datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth(), hourOfDay, minute));
                    }
                }
            });
            datePicker.setOnDateChangedListener(new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth) {
                    if (startSelected) {
                        startSelector.setSelected(true);
                        endSelector.setSelected(false);
                        startSelector.setText(String.format(Locale.CHINA, "%d-%d-%d %d:%d", year, month + 1, dayOfMonth, timePicker.getHour(), timePicker.getMinute()));
                    } else {
                        endSelector.setText(String.format(Locale.CHINA, "%d-%d-%d %d:%d", year, month + 1, dayOfMonth, timePicker.getHour(), timePicker.getMinute()));
                    }
                }
            });
            // Clicking fills the text from the current picker values at once, so the button shows
            // a value even if the pickers are never moved.
            startSelector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSelector.setSelected(true);
                    endSelector.setSelected(false);
                    startSelected = true;
                    startSelector.setText(String.format(Locale.CHINA, "%d-%d-%d %d:%d", datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth(), timePicker.getHour(), timePicker.getMinute()));
                }
            });
            endSelector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSelector.setSelected(false);
                    endSelector.setSelected(true);
                    startSelected = false;
                    endSelector.setText(String.format(Locale.CHINA, "%d-%d-%d %d:%d", datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth(), timePicker.getHour(), timePicker.getMinute()));
                }
            });
        }
    }

    /**
     * Replaces the picker's params with WRAP_CONTENT LinearLayout params whose left and right
     * margins are the picker's current left and right positions.
     */
    private static void setPickerMargins(NumberPicker np) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setMargins(np.getLeft(), 0, np.getRight(), 0);
        np.setLayoutParams(p);
    }

    private void applyMarginsToPickers(FrameLayout holder) {
        List<NumberPicker> pickers = findNumberPickers(holder);
        for (NumberPicker picker : pickers) {
            setPickerMargins(picker);
        }
    }

    public void setTimeSelectorListener(TimeSelectorListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A no-title style with the app's alert dialog theme, set in onCreate so it is in place
        // before the dialog is created.
        this.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Base_AlertDialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates with the context stored in onAttach rather than the given inflater; setupViews
        // needs rootView, so it runs after inflation.
        rootView = LayoutInflater.from(context).inflate(R.layout.fragment_time_selector, container, false);
        startSelected = true;
        setupViews();
        return rootView;
    }
}
