/*
 * Shows riding statistics for the bound vehicle over a 1, 7 or 10-day range: distance, riding
 * time, average and maximum speed, plus the time since binding. Each range's results are kept in
 * the app-wide TripStatistics object along with an update time. A range is fetched again through
 * HttpManager only when its stamp is more than ten minutes old; otherwise the stored values are
 * simply redrawn. Fetched track points go to RideStatsTask on the thread pool, which sums them
 * into that object, and its onPostExecute redraws whichever range is selected at that moment
 * through refreshStats and the formatting helpers.
 */
package com.jaltato.huodicar.activitys;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.gyf.immersionbar.ImmersionBar;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.bean.DeviceMsg;
import com.jaltato.huodicar.bean.ScoredItem;
import com.jaltato.huodicar.bean.TripStatistics;
import com.jaltato.huodicar.http.HttpManager;
import com.jaltato.huodicar.http.interfaces.HttpResultListener;
import com.jaltato.huodicar.utils.DateFormatUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CyclingStatisticsActivity extends BaseActivity {

    private HttpManager httpManager;

    private RadioGroup switchGroup;
    private ImageView backButton;
    private RideStatsTask statsTask;
    private TextView totalMileage;
    private TextView totalDuration;
    private TextView accompanyText;
    private TextView mileageView;
    private TextView minuteView;
    private TextView millisecondView;
    private TextView maxSpeedView;
    private TextView averageSpeedView;

    private SimpleDateFormat dateFormat;
    /**
     * Fixed at 0, so each query asks for a single page.
     */
    private int pageIndex = 0;
    /**
     * Number of points allowed per day of range; requestTrackData multiplies it by the day count.
     */
    private int pageSize = 8000;
    /**
     * The selected range in days: 1, 7 or 10, matching the three cases in RideStatsTask and
     * refreshStats. Any other value would store and display nothing.
     */
    private int rangeDays = 1;
    /**
     * Taken from app.tripStatistics in onCreate, so values and update times written here stay on
     * the app object after this activity closes.
     */
    private TripStatistics rideRecord;

    /**
     * Queries the track from the given number of days ago up to now, with a point limit scaled by
     * the range: 7 days gives 7 × 8000 = 56,000. On success the points go to a new RideStatsTask,
     * kept in statsTask so onDestroy can cancel it. On failure only a toast is shown and the
     * stored statistics stay unchanged.
     */
    private void requestTrackData(int days) {
        String startTime = timeStringDaysAgo(days);
        String endTime = currentTimeString();
        int limit = pageSize * days;
        httpManager.queryVehicleTrack(
                app.session.deviceId,
                startTime,
                endTime,
                pageIndex,
                limit,
                new HttpResultListener.HttpQueryVehicleTrackListener() {
                    @Override
                    public void fail(String message) {
                        Toast.makeText(CyclingStatisticsActivity.this, message, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void success(List<ScoredItem> records, int totalCount) {
                        statsTask = new RideStatsTask();
                        // The thread pool executor lets this task run alongside other AsyncTasks
                        // instead of waiting in the default serial queue.
                        statsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, records);
                    }
                }
        );
    }

    private String currentTimeString() {
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
        return dateFormat.format(System.currentTimeMillis());
    }

    /**
     * Moves the calendar back whole days, giving the same wall-clock time on the date that many
     * days earlier; the shared dateFormat is created lazily here as in currentTimeString.
     */
    private String timeStringDaysAgo(int days) {
        Calendar c = Calendar.getInstance();
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
        c.add(Calendar.DAY_OF_MONTH, -days);
        Date time = c.getTime();
        return dateFormat.format(time);
    }

    /**
     * Shows the time since the session's bind time in totalDuration, in days or hours through
     * formatHoursOrDays. With no bind time and a device id, it first asks for the user's
     * terminals, and a failure or an empty list shows "0.0 ". With neither a bind time nor a
     * device id, nothing changes.
     */
    private void updateTotalDuration() {
        if (TextUtils.isEmpty(app.session.bindTime)) {
            if (!TextUtils.isEmpty(app.session.deviceId)) {
                // getLoginId must return a decimal integer string, or parseInt throws
                // NumberFormatException.
                httpManager.searchUserTerminals(Integer.parseInt(app.getLoginId()), 0, new HttpResultListener.HttpSearchDeviceListener() {
                    @Override
                    public void fail(String message) {
                        totalDuration.setText("0.0 ");
                    }

                    @Override
                    public void success(List<DeviceMsg> terminals) {
                        if (terminals.size() <= 0) {
                            totalDuration.setText("0.0 ");
                        } else {
                            long currentTimeMillis = System.currentTimeMillis();
                            long l = DateFormatUtils.parseDateTimeToMillis(app.session.bindTime);
                            long diffMillis = currentTimeMillis - l;
                            String diff = formatHoursOrDays(diffMillis);
                            totalDuration.setText(diff);
                        }
                    }
                });
            }
        } else {
            long currentTimeMillis = System.currentTimeMillis();
            long l = DateFormatUtils.parseDateTimeToMillis(app.session.bindTime);
            long diffMillis = currentTimeMillis - l;
            String diff = formatHoursOrDays(diffMillis);
            totalDuration.setText(diff);
        }
    }

    /**
     * Turns one list of track points into distance, riding time and maximum speed for one range
     * and writes them into rideRecord off the main thread; onPostExecute ignores the boolean
     * result.
     */
    private class RideStatsTask extends AsyncTask<List<ScoredItem>, Integer, Boolean> {

        private final int taskRangeDays = rangeDays;

        @Override
        protected Boolean doInBackground(List<ScoredItem>... lists) {
            List<ScoredItem> records = lists[0];
            // At least two points are needed to form a segment. With fewer, nothing is written,
            // but onPostExecute still redraws the stored values.
            if (records.size() < 2) {
                return false;
            } else {
                LatLng from;
                LatLng to;
                float distance = 0;
                long duration = 0L;
                for (int i = 0; i < records.size(); ++i) {
                    // Checked on every segment so that a cancel from onDestroy stops a long list
                    // early; a cancelled AsyncTask runs onCancelled instead of onPostExecute.
                    if (isCancelled()) {
                        return false;
                    }
                    // Each point is paired with the next one, and the last point has no successor,
                    // so n points give n−1 segments.
                    int next = i + 1;
                    if (next == records.size()) {
                        break;
                    }

                    from = new LatLng(records.get(i).getLatitude(), records.get(i).getLongitude());
                    to = new LatLng(records.get(next).getLatitude(), records.get(next).getLongitude());

                    String t1 = records.get(i).getName();
                    String t2 = records.get(next).getName();
                    // Each point's name is parsed as a date-time string, and the difference gives
                    // the segment's time gap in milliseconds.
                    long t2Del = DateFormatUtils.parseDateTimeToMillis(t2) - DateFormatUtils.parseDateTimeToMillis(t1);
                    // gaps of five minutes or more between points are not counted as riding
                    if (t2Del < 300000L) {
                        // For example, with points at 10:00:00, 10:01:00 and 10:07:00, the first
                        // gap of 60,000 ms counts along with its distance, while the second gap of
                        // 360,000 ms is dropped entirely, so duration ends at 60,000.
                        distance += distanceBetween(from, to);
                        duration += t2Del;
                    }
                }
                // Sorting reorders the list in place, so it must stay after the segment loop,
                // which pairs points in the order received. The first element's score under
                // ScoredItem's natural order is taken as the maximum speed, and index 0 exists
                // because the size is at least two.
                Collections.sort(records);
                ScoredItem item = records.get(0);
                double maxSpeed = item.getScore();

                // Results are written under the range that was current when the task was created,
                // so switching tabs during the task does not move them to the new range.
                switch (taskRangeDays) {
                    case 1:
                        rideRecord.setDayDistance(distance);
                        rideRecord.setDayDuration(duration);
                        rideRecord.setDayMaxSpeed(maxSpeed);
                        break;
                    case 7:
                        rideRecord.setWeekDistance(distance);
                        rideRecord.setWeekDuration(duration);
                        rideRecord.setWeekMaxSpeed(maxSpeed);
                        break;
                    // The third range covers 10 days and is stored in the month fields.
                    case 10:
                        rideRecord.setMonthDistance(distance);
                        rideRecord.setMonthDuration(duration);
                        rideRecord.setMonthMaxSpeed(maxSpeed);
                        break;
                }
                return true;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Redraws the range selected now rather than taskRangeDays, so after a tab switch the
            // screen shows the newer range's stored values.
            refreshStats(rangeDays);
        }

    }

    /**
     * Average speed in km/h, truncated to two decimals: distance/1000 gives kilometres and
     * duration/3.6E06 gives hours. For example, 5000 m over 1,800,000 ms is 5 km / 0.5 h = "10.00
     * ". A near-zero distance, a non-positive duration or any exception gives "0.0 ".
     */
    private String formatSpeed(float distance, long duration) {
        String speedDecimal;
        try {
            if (Math.abs(distance) < 0.001 || duration <= 0) {
                return "0.0 ";
            } else {
                // metres and milliseconds to km/h
                double speedKph = distance / 1000.0F / (duration / 3.6E06);
                String toStr = Double.toString(speedKph);
                BigDecimal b = new BigDecimal(toStr);
                speedDecimal = b.setScale(2, BigDecimal.ROUND_DOWN).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "0.0 ";
        }
        return speedDecimal + " ";
    }

    /**
     * Returns "minutes:seconds", both truncated and with seconds not zero-padded, and callers
     * split it on the colon. For example, 125,000 ms is 2.0833 minutes, leaving 0.0833 × 60 ≈ 5
     * seconds, so the result is "2:5". Under one minute, minuteInt is 0 and the result is "0:0",
     * the same as for zero or negative input.
     */
    private String formatDuration(long duration) {
        try {
            if (duration <= 0) {
                return "0:0";
            } else {
                double durationMinute = duration / 60000.0;
                int minuteInt = (int) durationMinute;
                String minuteString = Double.toString(durationMinute);
                BigDecimal minuteDecimal = new BigDecimal(minuteString);

                if (minuteInt == 0) {
                    String minuteDecimalStr = minuteDecimal.setScale(0, BigDecimal.ROUND_DOWN).toString();
                    return minuteDecimalStr + ":" + minuteInt;
                } else {
                    double seconds = (durationMinute - minuteInt) * 60.0;
                    String secondsString = Double.toString(seconds);
                    BigDecimal secondsDecimal = new BigDecimal(secondsString);
                    return minuteDecimal.setScale(0, BigDecimal.ROUND_DOWN).toString()
                            + ":"
                            + secondsDecimal.setScale(0, BigDecimal.ROUND_DOWN).toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0:0";
    }

    /**
     * Kilometres rounded half-up to two decimals: 12,345 m becomes 12.345 and then "12.35 ". A
     * negative or near-zero distance gives "0 ". Passing through Float.toString gives BigDecimal
     * the float's short decimal form instead of its exact binary value.
     */
    private String formatDistance(float distance) {
        String MileageDecimalStr;
        try {
            if (distance < 0 || Math.abs(distance) < 0.001) {
                return "0 ";
            } else {
                float mileageKm = distance / 1000.0F;
                String mileageStr = Float.toString(mileageKm);
                BigDecimal mileageDecimal = new BigDecimal(mileageStr);
                MileageDecimalStr = mileageDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "0 ";
        }
        return MileageDecimalStr + " ";
    }

    /**
     * Formats a span in milliseconds to one decimal, as days when it is at least one day (8.64E07
     * ms) and as hours otherwise, and sets accompanyText to the matching unit; as a view update,
     * that must happen on the main thread. For example, 90,000,000 ms is 1.04 days, giving "1.0 ";
     * 5,400,000 ms is 0.0625 days, so it becomes 1.5 hours, giving "1.5 ". A zero or negative span
     * gives "0 " and leaves the unit unchanged.
     */
    private String formatHoursOrDays(long diff) {
        String df;
        if (diff <= 0) {
            return "0 ";
        } else {
            double days = diff / 8.64E07;
            try {
                if (days >= 1) {
                    String diffStr = Double.toString(days);
                    BigDecimal bg = new BigDecimal(diffStr);
                    accompanyText.setText("天");
                    df = bg.setScale(1, BigDecimal.ROUND_HALF_UP).toString();
                } else {
                    double hours = diff / 3600000.0;
                    String diffStr = Double.toString(hours);
                    BigDecimal bg = new BigDecimal(diffStr);
                    accompanyText.setText("小时");
                    df = bg.setScale(1, BigDecimal.ROUND_HALF_UP).toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "0 ";
            }
        }
        return df + " ";
    }

    /**
     * Straight-line distance in metres between two map coordinates, from the map SDK's utility.
     */
    public float distanceBetween(LatLng from, LatLng to) {
        return AMapUtils.calculateLineDistance(from, to);
    }

    private void bindListeners() {
        switchGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // cached statistics are reloaded when older than ten minutes
                switch (checkedId) {
                    case R.id.day:
                        // rangeDays is set before the request because both refreshStats and the
                        // task built from the response read it.
                        rangeDays = 1;
                        if (System.currentTimeMillis() - rideRecord.getDayUpdateTime() > 600000.0) {
                            requestTrackData(rangeDays);
                        } else {
                            refreshStats(rangeDays);
                        }
                        break;
                    case R.id.week:
                        rangeDays = 7;
                        if (System.currentTimeMillis() - rideRecord.getWeekUpdateTime() > 600000L) {
                            requestTrackData(rangeDays);
                        } else {
                            refreshStats(rangeDays);
                        }
                        break;
                    case R.id.month:
                        // The third tab sets a range of 10 days, which lands in the month fields.
                        rangeDays = 10;
                        if (System.currentTimeMillis() - rideRecord.getMonthUpdateTime() > 600000L) {
                            requestTrackData(rangeDays);
                        } else {
                            refreshStats(rangeDays);
                        }
                        break;
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Finds every view the statistics code writes to. It must run before bindListeners and before
     * any fetch or redraw, since those use these fields.
     */
    private void initViews() {
        RelativeLayout titleBar = findViewById(R.id.black_title_bar_container);
        titleBar.setBackgroundColor(getResources().getColor(R.color.colorBindPager));
        TextView titleTv = findViewById(R.id.title_text);
        titleTv.setText("骑行统计");
        backButton = findViewById(R.id.back_button);
        switchGroup = findViewById(R.id.switch_count);
        totalMileage = findViewById(R.id.total_mileage);
        totalDuration = findViewById(R.id.total_duration);
        accompanyText = findViewById(R.id.accompany_text);
        mileageView = findViewById(R.id.mileage);
        minuteView = findViewById(R.id.minute);
        millisecondView = findViewById(R.id.millisecond);
        averageSpeedView = findViewById(R.id.average_velocity);
        maxSpeedView = findViewById(R.id.max_speed);
        totalMileage.setText(app.session.imageId + " ");
    }

    /**
     * httpManager and rideRecord are set before the first fetch or redraw, which both use them.
     * The first display is the one-day range, reusing its stored values if they were updated
     * within the last ten minutes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cycling_statistics);
        httpManager = HttpManager.getInstance(this);
        rideRecord = app.tripStatistics;
        ImmersionBar.with(this).statusBarColor(R.color.colorBindPager).init();
        initViews();
        bindListeners();
        if (System.currentTimeMillis() - rideRecord.getDayUpdateTime() > 600000.0) {
            requestTrackData(rangeDays);
        } else {
            refreshStats(rangeDays);
        }
    }

    /**
     * Draws the stored values for a range of 1, 7 or 10 days and stamps that range's update time
     * with now, so the ten-minute reload window counts from the last time the range was shown, not
     * only from the last fetch. The duration string is split so that minutes go to minuteView and
     * seconds to millisecondView; the maximum speed is shown without formatting.
     */
    private void refreshStats(int rangeDays) {
        switch (rangeDays) {
            case 1:
                rideRecord.setDayUpdateTime(System.currentTimeMillis());
                mileageView.setText(formatDistance(rideRecord.getDayDistance()));
                String durationStrDay = formatDuration(rideRecord.getDayDuration());
                minuteView.setText(String.format("%s ", durationStrDay.split(":")[0]));
                millisecondView.setText(String.format("%s ", durationStrDay.split(":")[1]));
                maxSpeedView.setText(String.format("%s ", rideRecord.getDayMaxSpeed()));
                averageSpeedView.setText(formatSpeed(rideRecord.getDayDistance(), rideRecord.getDayDuration()));
                break;
            case 7:
                rideRecord.setWeekUpdateTime(System.currentTimeMillis());
                mileageView.setText(formatDistance(rideRecord.getWeekDistance()));
                String durationStrWeek = formatDuration(rideRecord.getWeekDuration());
                minuteView.setText(String.format("%s ", durationStrWeek.split(":")[0]));
                millisecondView.setText(String.format("%s ", durationStrWeek.split(":")[1]));
                maxSpeedView.setText(String.format("%s ", rideRecord.getWeekMaxSpeed()));
                averageSpeedView.setText(formatSpeed(rideRecord.getWeekDistance(), rideRecord.getWeekDuration()));
                break;
            case 10:
                rideRecord.setMonthUpdateTime(System.currentTimeMillis());
                mileageView.setText(formatDistance(rideRecord.getMonthDistance()));
                String durationStrMonth = formatDuration(rideRecord.getMonthDuration());
                minuteView.setText(String.format("%s ", durationStrMonth.split(":")[0]));
                millisecondView.setText(String.format("%s ", durationStrMonth.split(":")[1]));
                maxSpeedView.setText(String.format("%s ", rideRecord.getMonthMaxSpeed()));
                averageSpeedView.setText(formatSpeed(rideRecord.getMonthDistance(), rideRecord.getMonthDuration()));
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // statsTask stays null until the first successful fetch. cancel(true) makes the background
        // loop stop at its next isCancelled check and keeps onPostExecute from running.
        if (statsTask != null) {
            statsTask.cancel(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The time since binding is recomputed each time the screen returns to the foreground.
        updateTotalDuration();
    }
}
