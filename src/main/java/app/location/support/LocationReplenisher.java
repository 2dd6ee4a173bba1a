/*
 * Resends buffered location samples in batches through LinkService. A ReplenishTask run drains
 * pendingMessages, turns each LocationMessage into a T_LocationReport, concatenates up to eight
 * encoded reports into one T_LocationReplenish and sends it, then sleeps 200 ms before the next
 * batch. When the queue is empty it posts MSG_REPLENISH to a main-looper Handler, whose
 * handleMessage calls stop() to cancel the timer and task, so that cancel runs on the main thread
 * rather than in the timer thread. One instance is shared through getInstance.
 */
package app.location.support;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.location.model.LocationMessage;

import com.jaltato.unistepnet.JT808.bean.T_LocationReplenish;
import com.jaltato.unistepnet.JT808.bean.T_LocationReport;
import com.jaltato.unistepnet.JT808.util.ByteUtil;
import com.jaltato.unistepnet.main.LinkService;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

public class LocationReplenisher {

    private static final String TAG = "LocationReportReplenish";
    private static final boolean DEBUG = false;

    private volatile static LocationReplenisher instance;

    /**
     * Upper bound of reports per sent message; for example, 19 pending messages go out as batches
     * of 8, 8 and 3.
     */
    private static final int BATCH_SIZE = 8;

    // 停止补传任务的消息
    private static final int MSG_REPLENISH = 1;

    /**
     * timer and task are set and cleared together; stop() checks only timer and then calls
     * task.cancel(), so timer must never be non-null while task is null.
     */
    private Timer timer;
    private ReplenishTask task;
    /**
     * A LinkedList accepts null elements, and the task skips any null it polls.
     */
    private Queue<LocationMessage> pendingMessages;
    private LinkService linkService;

    private Handler handler;

    private LocationReplenisher(LinkService linkService) {
        // Handler bound to the main looper
        this.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == MSG_REPLENISH) {
                    LocationReplenisher.this.stop();
                }
            }
        };
        this.linkService = linkService;
        this.pendingMessages = new LinkedList<>();
    }

    /**
     * Double-checked locking: the volatile field makes the fully built object visible to other
     * threads, and the second null check inside the lock stops two first callers from each
     * creating one. The linkService argument is used only by the call that creates the instance;
     * later calls ignore it.
     */
    public static LocationReplenisher getInstance(final LinkService linkService) {
        if (instance == null) {
            synchronized (LocationReplenisher.class) {
                if (instance == null) {
                    instance = new LocationReplenisher(linkService);
                }
            }
        }
        return instance;
    }

    public void start() {
    }

    public void stop() {
        // The guard makes repeated calls harmless; a cancelled Timer cannot schedule again, so it
        // is dropped and a new one would be needed.
        if (timer != null) {
            timer.cancel();
            task.cancel();
            timer = null;
            task = null;
        }
    }

    /**
     * 位置补传任务
     */
    private class ReplenishTask extends TimerTask {

        /**
         * Collects one batch's encoded reports; null means no report has been added to the current
         * batch yet.
         */
        private byte[] payload = null;
        private Queue<Integer> messageIds = new LinkedList<>();

        public ReplenishTask() {
        }

        @Override
        public void run() {
            if (pendingMessages == null) {
                return;
            }

            while (!pendingMessages.isEmpty()) {
                if (messageIds == null) {
                    messageIds = new LinkedList<>();
                }

                // The size is read once per batch: more than 8 takes exactly 8, while 8 or fewer
                // takes all of them, so a queue of exactly 8 goes through the else branch as a
                // single batch.
                final int taskSize = pendingMessages.size();

                LocationMessage message;
                if (taskSize > BATCH_SIZE) {
                    for (int i = 0; i < BATCH_SIZE; i++) {
                        message = pendingMessages.poll();

                        if (message != null) {
                            T_LocationReport report = new T_LocationReport();

                            messageIds.offer(message.getMessageId());

                            // 设置告警标志
                            report.setAlarmFlag(message.getAlarmFlag());

                            // 设置状态
                            report.setStatus(message.getState());

                            // 设置经纬度
                            report.setLongitude(message.getLongitude());
                            report.setLatitude(message.getLatitude());

                            // 设置高程
                            report.setElevation(message.getElevation());

                            // 设置速度
                            report.setSpeed((float) message.getSpeed());

                            // 设置方向
                            report.setDirection((float) message.getDirection());

                            // The first report starts the buffer and later ones are appended with
                            // ByteUtil.concat, so the payload holds the reports in queue order.
                            if (payload == null) {
                                payload = report.toBytes();
                            } else {
                                payload = ByteUtil.concat(payload, report.toBytes());
                            }
                        }
                    }

                    T_LocationReplenish t_locationReplenish = new T_LocationReplenish(payload);
                    linkService.sendMessage(t_locationReplenish);
                    // Cleared after sending so that the next batch does not resend these bytes.
                    payload = null;

                    // 取出已发送消息的id
                    for (int i = 0; i < messageIds.size(); i++) {
                        messageIds.poll().intValue();
                    }

                } else {
                    for (int i = 0; i < taskSize; i++) {
                        message = pendingMessages.poll();

                        if (message != null) {
                            T_LocationReport report = new T_LocationReport();

                            messageIds.offer(message.getMessageId());

                            // 设置告警标志
                            report.setAlarmFlag(message.getAlarmFlag());

                            // 设置状态
                            report.setStatus(message.getState());

                            // 设置经纬度
                            report.setLongitude(message.getLongitude());
                            report.setLatitude(message.getLatitude());

                            // 设置高程
                            report.setElevation(message.getElevation());

                            // 设置速度
                            report.setSpeed((float) message.getSpeed());

                            // 设置方向
                            report.setDirection((float) message.getDirection());

                            if (payload == null) {
                                payload = report.toBytes();
                            } else {
                                payload = ByteUtil.concat(payload, report.toBytes());
                            }
                        }
                    }

                    T_LocationReplenish t_locationReplenish = new T_LocationReplenish(payload);
                    linkService.sendMessage(t_locationReplenish);
                    payload = null;

                    // 取出已发送消息的id
                    for (int i = 0; i < messageIds.size(); i++) {
                        messageIds.poll().intValue();
                    }
                }

                // 每批发送后暂停200毫秒
                try {
                    // The pause runs on the timer's thread and spaces out consecutive sends; an
                    // interrupt only prints the stack trace, and the loop continues.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // 所有消息均已发送完毕，停止补传任务
                if (pendingMessages.isEmpty()) {
                    // Handled on the main looper, where stop() cancels the timer; the while loop
                    // also ends here because the queue is empty.
                    handler.sendEmptyMessage(MSG_REPLENISH);
                }
            }
        }
    }
}
