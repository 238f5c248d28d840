/*
 * Background service that, once started, polls every 10 seconds and during the 20:00 hour posts at
 * most one notification per target day about tomorrow's driving restriction when a restricted tail
 * number matches one of the user's. Each check reads settings for the notify switch, the user's
 * tail numbers and the last day already handled, asks TRule for tomorrow's restricted numbers in
 * the current city, and on a match reads tomorrow's stored weather from TWeather to enrich the
 * message. The "alerm_last_day" setting is what stops repeats across the many polls in that hour.
 */
package cn.seldevan.xxa.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import cn.seldevan.lib.utils.KAudioBox;
import cn.seldevan.lib.utils.KAudioPlayer;
import cn.seldevan.lib.utils.KAudioPlayerNotFoundException;
import cn.seldevan.lib.utils.KDate;
import cn.seldevan.lib.utils.KSettings;
import cn.seldevan.lib.utils.KString;
import cn.seldevan.xxa.R;
import cn.seldevan.xxa.RootActivity;
import cn.seldevan.xxa.api.TCity;
import cn.seldevan.xxa.api.TRule;
import cn.seldevan.xxa.api.TSettings;
import cn.seldevan.xxa.api.TWeather;

import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 推信服务
 */
public class PushService extends Service {

    /**
     * Single timer driving _checkAlert; replaced on each start command.
     */
    private Timer _timer;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Cancels any earlier timer so repeated start commands don't leave several timers polling
        // in parallel.
        if (_timer != null) {
            _timer.cancel();
        }
        _timer = new Timer();
        // First check after 1 second, then every 10 seconds, on the timer's background thread.
        _timer.schedule(new TimerTask() {
            @Override
            public void run() {
                _checkAlert();
            }
        }, 1000, 10000);
        // START_STICKY asks the system to recreate the service after it is killed, which restarts
        // polling through this method.
        return START_STICKY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        _timer.cancel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 检测闹钟
     */
    private void _checkAlert() {
        // Notifications are on unless the "can_notify" setting has been set to false.
        if (!KSettings.defaultSettings().getBoolean("can_notify", true)) {
            return;
        }
        final KDate now = KDate.now();
        // Only the 20:00 hour passes; at 10-second polling that is up to 360 checks, and the
        // last-day setting below stops repeats.
        if (now.get(Calendar.HOUR_OF_DAY) != 20) {
            return;
        }
        final List<Integer> myNumbers = TSettings.getTailNumbers();
        if (myNumbers.size() == 0) {
            return;
        }
        // Target day is the current time plus 86400, formatted as Y-m-d for the TRule and TWeather
        // lookups.
        final KDate tomorrowDate = KDate.dateWithTime(now.getTime() + 86400);
        final String tomorrow = tomorrowDate.format("Y-m-d");
        final String tomorrowWeekday = tomorrowDate.getWeekdayName();
        String lastDay = KSettings.defaultSettings().getString("alerm_last_day", null);
        // Skips when tomorrow was already handled, whether or not a notification was sent for it.
        if (lastDay != null && tomorrow.equals(lastDay)) {
            return;
        }
        final int currentCityId = TCity.getCurrentCityId();
        TRule.getNumbersForCity(currentCityId, tomorrow, new TRule.GetNumbersForCityDelegate() {
            @Override
            public void doFinish(boolean ok, final Integer[] numbers) {
                // A failed rule lookup records nothing, so the next poll within the hour tries
                // again.
                if (!ok) {
                    return;
                }
                // No restriction tomorrow: the day is marked handled so later polls stop querying.
                if (numbers.length == 0) {
                    KSettings.defaultSettings().updateString("alerm_last_day", tomorrow);
                    return;
                }
                // Stops at the first of tomorrow's numbers the user owns; one match yields one
                // notification, which lists all of tomorrow's numbers joined with "和".
                for (int number : numbers) {
                    if (myNumbers.contains(number)) {
                        TWeather.getWeatherWithCity(currentCityId, tomorrow, new TWeather.GetWeatherWithCityDelegate() {
                            @Override
                            public void doFinish(boolean ok, TWeather weather) {
                                String cityName = TCity.getCityName(currentCityId);
                                String message = "[" + cityName + "]明日，" + tomorrowWeekday + "，限行尾号" + KString.join(numbers, "和") + "，请注意调整您的出行计划。";
                                // Without stored weather the shorter message is sent; with it, the
                                // kind name and the low~high temperatures are inserted.
                                if (ok) {
                                    message = "[" + cityName + "]明日，" + tomorrowWeekday + "，" + TWeather.getWeatherKindName(weather.getKind()) + "，" + weather.getTempLow() + "℃~" + weather.getTempHigh() + "℃，限行尾号" + KString.join(numbers, "和") + "，请注意调整您的出行计划。";
                                }
                                _sendNotification(message);
                                try {
                                    // Plays the registered sound, registering the raw resource
                                    // under the same key when the lookup throws because it is not
                                    // there yet.
                                    KAudioPlayer player = KAudioBox.defaultAudioBox().getPlayer("updating-incoming");
                                    player.play();
                                } catch (KAudioPlayerNotFoundException e) {
                                    KAudioPlayer player = KAudioBox.defaultAudioBox().addAudio("updating-incoming", R.raw.updating_incoming);
                                    player.play();
                                }
                            }
                        });
                        break;
                    }
                }
                // Recorded after the loop whether or not a number matched, so each target day is
                // evaluated once.
                KSettings.defaultSettings().updateString("alerm_last_day", tomorrow);
            }
        });
    }

    /**
     * 发送推信
     *
     * @param message 信息文本
     */
    private void _sendNotification(String message) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.icon_2x);
        builder.setContentTitle("爱车限行助手 温馨提示您");
        // 正文最多取前30字，其余放入副文本
        int splitAt = Math.min(30, message.length());
        builder.setContentText(message.substring(0, splitAt));
        // For example a 45-character message shows 30 characters as content text and the remaining
        // 15 as sub text; a message of 30 or fewer characters leaves an empty sub text.
        builder.setSubText(message.substring(splitAt));
        Intent resultIntent = new Intent(this, RootActivity.class);
        resultIntent.putExtra("new_message", "1");
        // Adds RootActivity's declared parent activities so Back from the opened screen follows
        // that hierarchy.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(RootActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // FLAG_CANCEL_CURRENT replaces any pending intent left from an earlier notification.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        // The fixed id 1 makes a new alert replace the previous one instead of stacking.
        notificationManager.notify(1, notification);
    }

}
