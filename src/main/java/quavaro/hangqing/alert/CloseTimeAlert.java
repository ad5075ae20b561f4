/*
 * Schedules spoken countdown messages before a configured close time and can close the activity a
 * few minutes after two other given times. scheduleAlerts splits the settings, works out each
 * target moment on the current day, and creates one CloseTimeAlert for each enabled message. Each
 * constructor call starts its own daemon Timer. At the target moment that timer speaks the text
 * through Speaker and, if asked, finishes the activity. Calling scheduleAlerts again schedules the
 * enabled alerts again.
 */
package quavaro.hangqing.alert;

import android.util.Log;

import quavaro.hangqing.FullscreenMainActivity;
import quavaro.hangqing.device.AppUtil;
import quavaro.hangqing.device.Speaker;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class CloseTimeAlert {
    FullscreenMainActivity activity;
    private static String logTag = "TimeAlert";

    /**
     * timeString must be in a form AppUtil.parseDate accepts, because the delay is measured from
     * it; finish decides whether the activity is closed after speaking.
     */
    public CloseTimeAlert(final FullscreenMainActivity activity, final String timeString, final String speak, final boolean finish) {
        Log.d(logTag,"time" + timeString + ", speak" + speak + ", finish" + finish);
        this.activity = activity;
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Speech is started before finish is called, so a closing alert still begins its
                // message.
                Speaker.getInstance(CloseTimeAlert.this.activity).speak(speak);
                Log.d(logTag, "run:" + speak);
                if(finish){
                    activity.finish();

                }
            }
        };

        Date now = new Date();
        Date date = AppUtil.parseDate(timeString);
        // Milliseconds until the target; e.g. a target of 14:45:00 with now at 14:40:00 gives
        // 300000, and a target already past gives zero or less.
        Long delay = date.getTime() - now.getTime();
        Log.d(logTag, "Delay:" + delay);
        // Targets that are current or already past are dropped, not fired at once; each alert gets
        // a new daemon Timer that does not by itself keep the process alive.
        if(delay > 0)
            new Timer(true).schedule(task, delay);

    }

    /**
     * timeSettings is comma separated. [0] is the close time as HH:mm. [1] to [7] are "true" flags
     * for 15, 10, 5, 4, 3, 2 and 1 minutes before it. [8] enables auto close 3 minutes after the
     * HH:mm times in [9] and [10]. With more than one field, all of 0 to 10 are read.
     */
    public static void scheduleAlerts(FullscreenMainActivity activity, String timeSettings){
        Log.d(logTag,timeSettings);

        String[] timeSets = timeSettings.split(",");
        if(timeSets.length > 1){

            Date now = new Date();
            // Puts the HH:mm from field 0 on the current day by keeping the first 11 characters of
            // the formatted current time and appending the time plus ":00".
            Date date = AppUtil.parseDate(AppUtil.formatDate(now).substring(0, 11) + timeSets[0] + ":00");
            Long oneMinute = 1000L * 60;

            /**
             * 收盘前15分钟朗读
             */
            if(timeSets[1].equals("true")) {
                // Each flag subtracts its minute count from the close time; with a close at 15:00
                // this targets 14:45:00, and it is skipped silently if that moment has passed.
                Date date1 = new Date(date.getTime() - (oneMinute * 15L)); //收盘前15分钟
                new CloseTimeAlert(activity, AppUtil.formatDate(date1),
                        "距离收盘还有十五分钟，距离收盘还有十五分钟", false);
            }

            if(timeSets[2].equals("true")) {
                Date date1 = new Date(date.getTime() - (oneMinute * 10L)); //收盘前10分钟
                new CloseTimeAlert(activity, AppUtil.formatDate(date1),
                        "距离收盘还有十分钟，距离收盘还有十分钟", false);
            }

            if(timeSets[3].equals("true")) {
                Date date1 = new Date(date.getTime() - (oneMinute * 5L)); //收盘前5分钟
                new CloseTimeAlert(activity, AppUtil.formatDate(date1),
                        "距离收盘还有五分钟，距离收盘还有五分钟", false);
            }
            if(timeSets[4].equals("true")) {
                Date date1 = new Date(date.getTime() - (oneMinute * 4L)); //收盘前4分钟
                new CloseTimeAlert(activity, AppUtil.formatDate(date1),
                        "距离收盘还有四分钟，距离收盘还有四分钟", false);
            }
            if(timeSets[5].equals("true")) {
                Date date1 = new Date(date.getTime() - (oneMinute * 3L)); //收盘前3分钟
                new CloseTimeAlert(activity, AppUtil.formatDate(date1),
                        "距离收盘还有三分钟，距离收盘还有三分钟", false);
            }
            if(timeSets[6].equals("true")) {
                Date date1 = new Date(date.getTime() - (oneMinute * 2L)); //收盘前2分钟
                new CloseTimeAlert(activity, AppUtil.formatDate(date1),
                        "距离收盘还有二分钟，距离收盘还有二分钟", false);
            }

            if(timeSets[7].equals("true")) {
                Date date1 = new Date(date.getTime() - (oneMinute * 1L)); //收盘前1分钟
                new CloseTimeAlert(activity, AppUtil.formatDate(date1),
                        "距离收盘还有一分钟，距离收盘还有一分钟", false);
            }

            Date firstClose = AppUtil.parseDate(AppUtil.formatDate(now).substring(0, 11) + timeSets[9] + ":00");
            Date secondClose = AppUtil.parseDate(AppUtil.formatDate(now).substring(0, 11) + timeSets[10] + ":00");

            if(timeSets[8].equals("true")) {
                // Both auto-close alerts pass finish as true; e.g. a first time of 11:30 targets
                // 11:33:00.
                Date date1 = new Date(firstClose.getTime() + (oneMinute * 3L)); //收盘后3分钟
                new CloseTimeAlert(activity, AppUtil.formatDate(date1),
                        "收盘后三分钟朗读自动关闭，收盘后三分钟朗读自动关闭，", true);


                Date date2 = new Date(secondClose.getTime() + (oneMinute * 3L)); //收盘后3分钟
                new CloseTimeAlert(activity, AppUtil.formatDate(date2),
                        "收盘后三分钟朗读自动关闭，收盘后三分钟朗读自动关闭", true);
            }

        }


    }
}
