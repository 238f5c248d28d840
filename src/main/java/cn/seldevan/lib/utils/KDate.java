/*
 * Wraps one java.util.Calendar, set to the current moment when built, and reads or changes it
 * either in whole seconds since the epoch or by Calendar field. Every method works on that same
 * Calendar, so a set() call shows up in later format() and humanFormat() output. humanFormat
 * compares this date with a fresh now and gives a Chinese relative phrase, falling back to
 * format() for gaps of thirty days or more.
 */
package cn.seldevan.lib.utils;

import java.util.Calendar;

public class KDate {

    /**
     * Created in each constructor and never replaced; every method reads or changes it.
     */
    private Calendar _calendar = null;

    public KDate() {
        this._calendar = Calendar.getInstance();
    }

    /**
     * month is the raw Calendar.MONTH value, so it is zero-based (0 is January); the time of day
     * keeps its value from construction, since only the three date fields are overwritten.
     */
    public KDate(int year, int month, int day) {
        this();
        this._calendar.set(Calendar.YEAR, year);
        this._calendar.set(Calendar.MONTH, month);
        this._calendar.set(Calendar.DAY_OF_MONTH, day);
    }

    public int getTime() {
        // Divides by 1000 with truncation: 1,500,000,000,999 ms gives 1,500,000,000 seconds.
        return (int) (_calendar.getTimeInMillis() / 1000);
    }

    public void setTime(int time) {
        // Widens to long before multiplying, so seconds times 1000 does not overflow int.
        this._calendar.setTimeInMillis((long) time * 1000);
    }

    public int get(int field) {
        return this._calendar.get(field);
    }

    public int getMax(int field) {
        return this._calendar.getActualMaximum(field);
    }

    public int getMin(int field) {
        return this._calendar.getActualMinimum(field);
    }

    public void set(int field, int value) {
        this._calendar.set(field, value);
    }

    /**
     * diff is now minus this, in seconds: positive means past (前), negative means future (后). Each
     * bucket divides and truncates, so diff 7,300 is under 86,400 and gives 7300/3600 = 2 小时前. At
     * 2,592,000 seconds (30 days) or more, it shows month and day when the calendar years match,
     * else the full date.
     */
    public String humanFormat() {
        KDate now = new KDate();
        int nowTime = now.getTime();
        int targetTime = this.getTime();
        int diff = nowTime - targetTime;
        String result = "";
        if (diff == 0) {
            result = "刚刚";
        } else if (diff > 0) {
            if (diff < 60) {
                result = diff + "秒钟前";
            } else if (diff < 3600) {
                result = diff / 60 + "分钟前";
            } else if (diff < 24 * 3600) {
                result = diff / 3600 + "小时前";
            } else if (diff < 30 * 24 * 3600) {
                result = diff / (24 * 3600) + "天前";
            } else {
                if (this.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
                    result = this.format("m月d日");
                } else {
                    result = this.format("Y-m-d");
                }
            }
        } else if (diff < 0) {
            diff = Math.abs(diff);
            if (diff < 60) {
                result = diff + "秒钟后";
            } else if (diff < 3600) {
                result = diff / 60 + "分钟后";
            } else if (diff < 24 * 3600) {
                result = diff / 3600 + "小时后";
            } else if (diff < 30 * 24 * 3600) {
                result = diff / (24 * 3600) + "天后";
            } else {
                if (this.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
                    result = this.format("m月d日");
                } else {
                    result = this.format("Y-m-d");
                }
            }
        }
        return result;
    }

    public String format(String formatter) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < formatter.length(); ++i) {
            // Reads the pattern one character at a time; each recognised letter becomes a Calendar
            // field, and any other character is copied as is, with no way to escape a letter. For
            // month index 2 and day 5, "m/d" gives 03/05 and "n/j" gives 3/5.
            String symbol = formatter.substring(i, i + 1);
            if (symbol.equals("Y")) {
                buf.append(String.format("%04d", this._calendar.get(Calendar.YEAR)));
            } else if (symbol.equals("m")) {
                // Calendar.MONTH is zero-based, hence the +1.
                buf.append(String.format("%02d", this._calendar.get(Calendar.MONTH) + 1));
            } else if (symbol.equals("n")) {
                buf.append(String.format("%d", this._calendar.get(Calendar.MONTH) + 1));
            } else if (symbol.equals("d")) {
                buf.append(String.format("%02d", this._calendar.get(Calendar.DAY_OF_MONTH)));
            } else if (symbol.equals("j")) {
                buf.append(String.format("%d", this._calendar.get(Calendar.DAY_OF_MONTH)));
            } else if (symbol.equals("H")) {
                buf.append(String.format("%02d", this._calendar.get(Calendar.HOUR_OF_DAY)));
            } else if (symbol.equals("i")) {
                buf.append(String.format("%02d", this._calendar.get(Calendar.MINUTE)));
            } else if (symbol.equals("s")) {
                buf.append(String.format("%02d", this._calendar.get(Calendar.SECOND)));
            } else if (symbol.equals("w")) {
                // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so this gives 00 for Sunday
                // through 06 for Saturday.
                buf.append(String.format("%02d", this._calendar.get(Calendar.DAY_OF_WEEK) - 1));
            } else if (symbol.equals("t")) {
                // Number of days in this date's month, for example 28 or 29 for February depending
                // on the year.
                buf.append(String.format("%d", this._calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
            } else {
                buf.append(symbol);
            }
        }
        return buf.toString();
    }

    public String getWeekdayName() {
        // Maps DAY_OF_WEEK to the short Chinese day name; getXingQiName does the same with the
        // longer 星期 form.
        int index = this._calendar.get(Calendar.DAY_OF_WEEK);
        String name = "";

        switch (index) {
            case Calendar.SUNDAY:
                name = "周日";
                break;
            case Calendar.MONDAY:
                name = "周一";
                break;
            case Calendar.TUESDAY:
                name = "周二";
                break;
            case Calendar.WEDNESDAY:
                name = "周三";
                break;
            case Calendar.THURSDAY:
                name = "周四";
                break;
            case Calendar.FRIDAY:
                name = "周五";
                break;
            case Calendar.SATURDAY:
                name = "周六";
                break;
        }
        return name;
    }

    public String getXingQiName() {
        int index = this._calendar.get(Calendar.DAY_OF_WEEK);
        String name = "";

        switch (index) {
            case Calendar.SUNDAY:
                name = "星期天";
                break;
            case Calendar.MONDAY:
                name = "星期一";
                break;
            case Calendar.TUESDAY:
                name = "星期二";
                break;
            case Calendar.WEDNESDAY:
                name = "星期三";
                break;
            case Calendar.THURSDAY:
                name = "星期四";
                break;
            case Calendar.FRIDAY:
                name = "星期五";
                break;
            case Calendar.SATURDAY:
                name = "星期六";
                break;
        }
        return name;
    }

    /**
     * time is in seconds, as with setTime.
     */
    public static KDate dateWithTime(int time) {
        KDate date = new KDate();
        date.setTime(time);

        return date;
    }

    public static KDate now() {
        KDate date = new KDate();
        return date;
    }
}
