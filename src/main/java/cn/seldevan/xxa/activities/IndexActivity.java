/*
 * Drives the home screen: today's date, the current city with a drop-down list of the other
 * cities, today's tail numbers, a five-day table of restrictions and weather, a weather-chosen
 * background and a wash index. On load it starts PushService, refreshes the screen, cancels
 * notifications and checks for a newer app version. Data arrives through _syncData, where the city
 * sync's callback starts the rule and weather syncs, and each callback posts its view updates to
 * the UI thread. _refreshBackground sets _isBlack and then rebuilds the weather table, so the
 * table cells match the background's brightness. Choosing a city clears the old city's views,
 * stores the new city id and runs the whole sync chain again.
 */
package cn.seldevan.xxa.activities;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cn.seldevan.lib.utils.Converter;
import cn.seldevan.lib.utils.KApp;
import cn.seldevan.lib.utils.KDate;
import cn.seldevan.lib.utils.KSettings;
import cn.seldevan.xxa.BaseActivity;
import cn.seldevan.xxa.R;
import cn.seldevan.xxa.api.TApp;
import cn.seldevan.xxa.api.TCity;
import cn.seldevan.xxa.api.TRule;
import cn.seldevan.xxa.api.TSettings;
import cn.seldevan.xxa.api.TWeather;
import cn.seldevan.xxa.services.PushService;

import java.util.ArrayList;
import java.util.List;

import kitchen.KActivity;

public class IndexActivity extends BaseActivity {

    /**
     * The four rotation indices are static, so they keep their place across activity instances for
     * the life of the process. Each one advances only when its weather category is drawn: fog,
     * sunny and rain cycle through 1 and 2, and the other category cycles through 1 to 5.
     */
    private static int _fogBgIndex = 1; //雾天背景图片索引
    private static int _rainBgIndex = 1; //雨天背景图片索引
    private static int _sunnyBgIndex = 1; //晴天背景图片索引
    private static int _otherBgIndex = 1; //其他背景图片索引

    /**
     * _lastDay, _lastCityId and _lastWeatherKind together form the cache key in
     * _refreshBackground. _lastWeatherKind stays 0 until a weather fetch succeeds, and while it is
     * 0 or less every call fetches again.
     */
    private String _lastDay = null; //上次刷新的日期
    private int _lastCityId = 0; //上次刷新的城市
    private int _lastWeatherKind = 0; //上次刷新的天气种类

    /**
     * Written only inside a successful background callback and read when _refreshWeatherList picks
     * a cell background. After a failed fetch it keeps whatever value it had before, false at
     * start.
     */
    private boolean _isBlack = false; //背景是否偏亮

    /**
     * An instance field, so it only stops this instance's onLoad from starting the service a
     * second time. A new IndexActivity instance starts with false and calls startService again.
     */
    private boolean _serviceStarted = false; //是否启动了服务

    /**
     * Holds whole seconds from KDate.now().getTime(). 0 means no earlier back press has been
     * recorded.
     */
    private int _lastBackTime = 0; //上次返回的时间戳（秒）

    @Override
    public void onBefore() {
        // Sets the index layout. Every findViewById in this class looks up ids from it.
        this.display(R.layout.index);
    }

    @Override
    public void onLoad() {

        //初始化设置，主要是提供上下文
        KSettings.defaultSettings().initContext(this);

        //启动服务
        if (!_serviceStarted) {
            // The flag is set before startService is called, so a repeat call on this instance
            // skips the start block.
            _serviceStarted = true;
            Intent it = new Intent(this, PushService.class);
            this.startService(it);
        }

        //刷新显示，包括天气，城市，尾号等
        this._refresh();

        //删除所有通知
        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, so opening the home screen
        // dismisses them all.
        mNotificationManager.cancelAll();

        //检查版本
        this._checkAppVersion();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The item ids 0 and 1 are what onMenuItemSelected switches on, so renumbering them here
        // means changing that switch as well.
        menu.add(0, 0, 0, "退出");
        menu.add(0, 1, 0, "设置");
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        super.onMenuItemSelected(featureId, item);
        // Id 0 finishes every activity tracked by KActivity and then ends the process. Id 1 opens
        // settings. Any other id does nothing, and the method still returns true.
        switch (item.getItemId()) {
            case 0:
                KActivity.finishAll();
                System.exit(0);
                break;
            case 1:
                this.redirect(SettingsActivity.class);
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {

        // A press exits when it comes within 2 seconds of the stored press. For example, a first
        // press at 100 stores 100, and a second at 102 gives 102 - 100 = 2 ≤ 2, so the app exits.
        // A second press at 103 instead shows the toast again and stores 103.
        int now = KDate.now().getTime();

        //重复按两次返回则退出应用
        if (_lastBackTime != 0 && (now - _lastBackTime) <= 2) {
            KActivity.finishAll();
            System.exit(0);
        } else {
            this.toast("再按一次退出应用");
            _lastBackTime = now;
        }
    }

    /**
     * The click handlers take the tapped View as their only parameter, the signature Android
     * requires for handlers bound by name from a layout.
     */
    public void doCalendar(View sender) {
        this.redirect(CalendarActivity.class);
    }

    public void doSettings(View sender) {
        this.redirect(SettingsActivity.class);
    }

    /**
     * Toggles the city list and its backing image together. The list's current visibility decides
     * which way both of them go.
     */
    public void doCities(View sender) {

        ImageView background = (ImageView)this.findViewById(R.id.selectedCityBackground);
        RelativeLayout citiesView = (RelativeLayout)this.findViewById(R.id.citiesView);

        if (citiesView.getVisibility() == View.GONE) {
            citiesView.setVisibility(View.VISIBLE);
            background.setVisibility(View.VISIBLE);
        } else {
            citiesView.setVisibility(View.GONE);
            background.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles the wash description panel. doCloseWashIndex only ever hides it.
     */
    public void doShowWashIndex(View sender) {

        RelativeLayout v = (RelativeLayout)this.findViewById(R.id.washDescriptionView);
        if (v.getVisibility() == View.VISIBLE) {
            v.setVisibility(View.GONE);
        } else {
            v.setVisibility(View.VISIBLE);
        }
    }

    public void doCloseWashIndex(View sender) {
        RelativeLayout v = (RelativeLayout)this.findViewById(R.id.washDescriptionView);
        v.setVisibility(View.GONE);
    }

    /**
     * 刷新weather界面
     */
    private void _refresh() {

        //刷新日期显示
        TextView dayText = (TextView) this.findViewById(R.id.dayText);
        // The date label is set first. _syncData then returns at once, because its work runs in
        // callbacks, so _refreshBackground draws from whatever data is already stored. The weather
        // sync's callback refreshes the background again later.
        KDate date = KDate.now();
        dayText.setText(date.getWeekdayName() + "，" + date.format("m月d日"));

        //后台同步最新数据
        this._syncData();

        //刷新背景
        this._refreshBackground();
    }

    /**
     * 后台同步最新数据
     */
    private void _syncData() {

        //后台同步城市,规则和天气
        TCity.sync(new TCity.SyncDelegate() {
            @Override
            public void doFinish(boolean success) {
                // The sync callbacks may run off the UI thread, so every view change is posted
                // with runOnUiThread. The rule and weather syncs start only after the city sync
                // reports back, whatever its success flag says, and they run independently of each
                // other.
                IndexActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        IndexActivity.this._refreshCities();
                    }
                });

                //从网络更新规则
                TRule.sync(new TRule.SyncDelegate() {
                    @Override
                    public void doFinish(boolean success) {

                        IndexActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Both views show rule data, so both are rebuilt once rules
                                // arrive. _refreshWeatherList clears the table first, so
                                // rebuilding it again from the weather callback does not duplicate
                                // rows.
                                IndexActivity.this._refreshNumbers();
                                IndexActivity.this._refreshWeatherList();
                            }
                        });
                    }
                });

                //更新下一页的天气
                TWeather.sync(new TWeather.SyncDelegate() {
                    @Override
                    public void doFinish(boolean success) {
                        // _refreshBackground may skip its fetch when the day, city and kind are
                        // unchanged. The table is therefore rebuilt here directly as well. When
                        // the fetch does run, the table is rebuilt a second time by that fetch's
                        // callback.
                        IndexActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                //刷新背景
                                IndexActivity.this._refreshBackground();

                                //刷新天气列表
                                IndexActivity.this._refreshWeatherList();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * 刷新城市界面
     */
    private void _refreshCities() {

        // The city name label is set before the empty check, so it updates even when no cities are
        // stored.
        String cityName = TCity.getCityName(TCity.getCurrentCityId());
        TextView cityNameText = (TextView)this.findViewById(R.id.cityNameText);
        cityNameText.setText(cityName);

        final List<TCity> cities = TCity.getAllCities();

        // With no cities, the old buttons and the old sizes of the background images are left as
        // they were.
        if (cities.size() == 0) {
            return;
        }

        //当前城市
        int currentCityId = TCity.getCurrentCityId();

        LinearLayout v = (LinearLayout)IndexActivity.this.findViewById(R.id.cityNamesView);

        //移除所有旧城市名字
        v.removeAllViews();

        // i counts only the buttons actually added, because the current city is skipped before the
        // increment.
        int i = 0;
        int cityNameHeight = Converter.dpToPx(40);
        for (final TCity city : cities) {

            //对当前城市不处理
            if (city.getNativeId() == currentCityId) {
                // Leaving out the current city means the list shows only the cities the user can
                // switch to.
                continue;
            }

            //添加一个城市到列表中
            Button cityNameButton = new Button(this);
            cityNameButton.setText(city.getName());
            cityNameButton.setTextSize(18);
            cityNameButton.setTextColor(getResources().getColor(R.color.white));

            LinearLayout.LayoutParams cityNameLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cityNameHeight);
            cityNameButton.setLayoutParams(cityNameLayoutParams);

            cityNameButton.setBackgroundColor(getResources().getColor(R.color.clear));

            cityNameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // city is a final loop variable, so each button's listener selects its own
                    // city.
                    IndexActivity.this._selectCity(city);
                }
            });

            v.addView(cityNameButton);

            //除了最后一个不加分隔条
            if (i < cities.size() - 2) {
                // The separator rule assumes exactly one city is the current one. With 4 cities,
                // the 3 buttons get i = 0, 1 and 2, and the test i < 4 - 2 adds separators after
                // the buttons with i = 0 and 1 only, none after the last.
                ImageView separator = new ImageView(this);
                separator.setImageResource(R.drawable.index_city_separator_2x);
                LinearLayout.LayoutParams separatorLayoutParams = new LinearLayout.LayoutParams(Converter.dpToPx(56), Converter.dpToPx(2));
                separatorLayoutParams.leftMargin = Converter.dpToPx(7);
                separator.setLayoutParams(separatorLayoutParams);
                v.addView(separator);
            }

            i++;
        }

        ImageView cityBackgroundMiddle = (ImageView)this.findViewById(R.id.cityBackgroundMiddle);
        // The middle strip's height follows the button count: one row of cityNameHeight per
        // non-current city, plus dpToPx(3). With 4 cities that is 3 × dpToPx(40) + dpToPx(3). This
        // must stay in step with the number of buttons added above.
        RelativeLayout.LayoutParams cityBackgroundMiddleLayoutParams = new RelativeLayout.LayoutParams(Converter.dpToPx(70), (cities.size() - 1) * cityNameHeight + Converter.dpToPx(3));
        cityBackgroundMiddleLayoutParams.topMargin = Converter.dpToPx(13);
        cityBackgroundMiddle.setLayoutParams(cityBackgroundMiddleLayoutParams);

        ImageView cityBackgroundBottom = (ImageView)this.findViewById(R.id.cityBackgroundBottom);
        RelativeLayout.LayoutParams cityBackgroundBottomLayoutParams = new RelativeLayout.LayoutParams(Converter.dpToPx(70), Converter.dpToPx(7));
        // The bottom cap sits directly below the middle strip: its top margin is the strip's top
        // margin plus the strip's height, both worked out from the same cities.size() - 1 rows.
        cityBackgroundBottomLayoutParams.topMargin = cityBackgroundMiddleLayoutParams.topMargin + ((cities.size() - 1) * cityNameHeight) + Converter.dpToPx(3);
        cityBackgroundBottom.setLayoutParams(cityBackgroundBottomLayoutParams);
    }

    /**
     * 刷新尾号界面
     */
    private void _refreshNumbers() {

        // Read once, here, for the highlight test. _refreshWeatherList reads its own list
        // separately from the tail_number setting.
        final List<Integer> myTailNumbers = TSettings.getTailNumbers();

        final IndexActivity activity = this;
        // Asks for today's numbers for the stored city, using the Y-m-d date format that the rule
        // lookup is also given in the table rows. Every outcome of the callback starts by clearing
        // tailView, so a repeat call replaces the old images rather than adding to them.
        TRule.getNumbersForCity(TCity.getCurrentCityId(), KDate.now().format("Y-m-d"), new TRule.GetNumbersForCityDelegate() {
            @Override
            public void doFinish(boolean success, final Integer[] numbers) {

                RelativeLayout v = (RelativeLayout)IndexActivity.this.findViewById(R.id.tailView);

                //移除所有控件
                v.removeAllViews();

                if (success) {
                    // Success with an empty array shows one fixed image, and a failure shows a
                    // different fixed image, so no result and no data are drawn differently.
                    if (numbers.length == 0) {
                        ImageView iv = new ImageView(activity);
                        iv.setImageResource(R.drawable.numbers_n_2x);
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(Converter.dpToPx(222), Converter.dpToPx(105));
                        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        iv.setLayoutParams(layoutParams);
                        v.addView(iv);
                    } else {

                        //每一个号码
                        final ImageView[] numberViews = new ImageView[numbers.length];

                        //把各个号码的图片作为一个imageview显示在界面上
                        for (int i = 0; i < numbers.length; i++) {
                            int number = numbers[i];
                            // Each drawable is found by a name built from the number,
                            // number_<n>_2x, within the app's package.
                            int resId = getResources().getIdentifier(KApp.defaultApp().getPackageName() + ":drawable/number_" + number + "_2x", null, null);
                            numberViews[i] = new ImageView(activity);
                            numberViews[i].setImageResource(resId);
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(Converter.dpToPx(100), Converter.dpToPx(139));
                            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                            numberViews[i].setLayoutParams(layoutParams);
                            numberViews[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
                            // The views stay invisible until the posted runnable sets their
                            // margins, so they never show stacked at the left edge.
                            numberViews[i].setVisibility(View.INVISIBLE);
                            v.addView(numberViews[i]);
                        }

                        //把号码列表居中
                        numberViews[numberViews.length - 1].post(new Runnable() {
                            @Override
                            public void run() {

                                // The gap between two numbers.
                                int numberWidth = Converter.dpToPx(30);
                                int totalWidth = 0;

                                for (ImageView iv : numberViews) {
                                    totalWidth += iv.getWidth();
                                }

                                totalWidth += (numbers.length - 1) * numberWidth;

                                // For example, a 600 px container, two numbers 200 px wide and a
                                // 60 px gap give totalWidth 200 + 200 + 60 = 460 and lm = (600 -
                                // 460) / 2 = 70. The first number then sits at 70 and the second
                                // at 70 + 200 + 60 = 330. If the numbers are wider than the
                                // container, lm is negative.
                                int lm = (v.getWidth() - totalWidth) / 2;

                                //重新设置位置
                                for (int i = 0; i < numberViews.length; i++) {
                                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)numberViews[i].getLayoutParams();
                                    layoutParams.leftMargin = lm;
                                    numberViews[i].setLayoutParams(layoutParams);
                                    numberViews[i].setVisibility(View.VISIBLE);

                                    //假如用户在个人设置中选择了该尾号，则在尾号下显示一个小背景覆盖
                                    if(myTailNumbers.contains(numbers[i]))
                                    {
                                        ImageView highlight = new ImageView(activity);
                                        highlight.setImageResource(R.drawable.calendar_number_background_2x);
                                        // The background takes its size from the measured number
                                        // view and shares its left margin. It is added just before
                                        // the number view, so it is drawn beneath it.
                                        RelativeLayout.LayoutParams highlightLayoutParams = new RelativeLayout.LayoutParams(numberViews[i].getWidth(), numberViews[i].getHeight());
                                        highlightLayoutParams.leftMargin = lm;
                                        highlight.setLayoutParams(highlightLayoutParams);
                                        v.addView(highlight, v.indexOfChild(numberViews[i]));
                                    }

                                    //调整用于放下一个号码的左边位置
                                    lm += numberViews[i].getWidth() + numberWidth;
                                }
                            }
                        });
                    }
                } else {

                    ImageView iv = new ImageView(activity);
                    iv.setImageResource(R.drawable.numbers_na_2x);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(Converter.dpToPx(218), Converter.dpToPx(105));
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    iv.setLayoutParams(layoutParams);
                    v.addView(iv);
                }
            }
        });
    }

    /**
     * 刷新用于显示天气以及尾号限行的table
     */
    private void _refreshWeatherList() {

        //刷新天气列表
        TableLayout table = (TableLayout)this.findViewById(R.id.weatherTableView);

        //移除所有
        table.removeAllViews();

        // The tail_number setting is a comma-separated list of integers. A missing or empty value
        // gives an empty list. Integer.parseInt throws NumberFormatException on any piece that is
        // not a plain integer, for example one with a space after the comma.
        final List<Integer> tailNumbers = new ArrayList<Integer>();
        String sTailNumbers = KSettings.defaultSettings().getString("tail_number", null);
        if (sTailNumbers != null && sTailNumbers.length() > 0) {
            String[] ss = sTailNumbers.split(",");
            for (String ts : ss) {
                tailNumbers.add(Integer.parseInt(ts));
            }
        }

        // Read once, so all five rows and their callbacks use the same city even if the selection
        // changes while lookups are pending.
        final int currentCityId = TCity.getCurrentCityId();

        //添加5天的天气
        for (int i = 0; i < 5; i++) {

            //得日期
            KDate date = KDate.dateWithTime(KDate.now().getTime() + 24 * 60 * 60 * (i + 1));
            // The rows start tomorrow: i = 0 adds 86400 s to now and i = 4 adds 5 × 86400 s.
            // Today's numbers and weather are shown by _refreshNumbers and _refreshBackground.
            final String day = date.format("Y-m-d");

            // Each row holds one 64 dp RelativeLayout cell. The row is added to the table straight
            // away, and the two lookup callbacks fill the cell whenever they finish.
            final TableRow row = new TableRow(this);

            //单元格
            final RelativeLayout contentView = new RelativeLayout(this);

            contentView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, Converter.dpToPx(64)));
            row.addView(contentView);

            //背景
            if (_isBlack) {
                // The cell background follows _isBlack as it is when the row is built, so a later
                // background change needs another rebuild.
                contentView.setBackgroundResource(R.drawable.index_weather_table_cell_background_black_2x);
            } else {
                contentView.setBackgroundResource(R.drawable.index_weather_table_cell_background_2x);
            }

            final String weekday = date.getWeekdayName();

            final IndexActivity activity = this;

            //尾号限行
            TRule.getNumbersForCity(currentCityId, day, new TRule.GetNumbersForCityDelegate() {
                @Override
                public void doFinish(boolean success, final Integer[] numbers) {

                    //标题
                    final TextView dayText = new TextView(activity);

                    RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    textLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    textLayoutParams.leftMargin = Converter.dpToPx(15);

                    dayText.setLayoutParams(textLayoutParams);
                    dayText.setTextSize(15);
                    dayText.setTextColor(getResources().getColor(R.color.white));

                    // The label takes one of three forms: restricted, with numbers to follow; not
                    // restricted; or no data when the lookup failed.
                    if (success) {
                        if (numbers.length > 0) {
                            dayText.setText(weekday + "限行:");
                        } else {
                            dayText.setText(weekday + "不限行");
                        }
                    } else {
                        dayText.setText(weekday + "暂无数据");
                    }

                    contentView.addView(dayText);

                    // Posted so that dayText has a measured left and width, because the number
                    // positions start from its right edge.
                    if (success && numbers.length > 0) {
                        dayText.post(new Runnable() {

                            @Override
                            public void run() {

                                final int numberWidth = Converter.dpToPx(25); //数字宽度
                                final int itemSize = Converter.dpToPx(20); //数字列表项宽度
                                final int itemMarginTop = Converter.dpToPx(1); //数字列表项上间隔
                                // This is posted because dayText's left and width are 0 until it
                                // has been laid out. Numbers start dpToPx(10) to the right of the
                                // label's right edge.
                                int lm = dayText.getLeft() + dayText.getWidth() + Converter.dpToPx(10); //假设尚未使用列表项的左边起始位置

                                //添加限行尾号
                                for (int i = 0; i < numbers.length; i++) {
                                    final int number = numbers[i];
                                    // Each step is 25 dp while each item is 20 dp wide, which
                                    // leaves a 5 dp gap. If the label ends at x, the numbers sit
                                    // at x + 10 dp, x + 35 dp, x + 60 dp and so on.
                                    if (i > 0) lm += numberWidth;

                                    //号码
                                    final TextView numberText = new TextView(activity);
                                    numberText.setText(String.valueOf(number));
                                    numberText.setTextColor(getResources().getColor(R.color.white));
                                    numberText.setTextSize(15);
                                    RelativeLayout.LayoutParams numberTextLayoutParams = new RelativeLayout.LayoutParams(itemSize, itemSize);
                                    numberTextLayoutParams.leftMargin = lm;
                                    numberTextLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                                    numberText.setLayoutParams(numberTextLayoutParams);
                                    numberText.setGravity(Gravity.CENTER);
                                    contentView.addView(numberText);

                                    //处于自定义用户尾数
                                    if (tailNumbers.contains(number)) {
                                        // lm keeps changing in the loop, so this iteration's value
                                        // is copied into a final for the posted runnable to use.
                                        final int marginLeft = lm;
                                        // This is posted so numberText.getTop() is measured. The
                                        // highlight sits dpToPx(1) below the text's top edge, uses
                                        // the same left margin and is drawn beneath the text.
                                        numberText.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                final ImageView tailNumberBackground = new ImageView(activity);
                                                tailNumberBackground.setScaleType(ImageView.ScaleType.FIT_XY);
                                                tailNumberBackground.setImageResource(R.drawable.index_weather_table_number_background_2x);
                                                RelativeLayout.LayoutParams tailNumberBackgroundLayoutParams = new RelativeLayout.LayoutParams(itemSize, itemSize);
                                                tailNumberBackgroundLayoutParams.leftMargin = marginLeft;
                                                tailNumberBackgroundLayoutParams.topMargin = numberText.getTop() + itemMarginTop;
                                                tailNumberBackground.setLayoutParams(tailNumberBackgroundLayoutParams);
                                                contentView.addView(tailNumberBackground, contentView.indexOfChild(numberText));
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    }
                }
            });

            //天气
            TWeather.getWeatherWithCity(currentCityId, day, new TWeather.GetWeatherWithCityDelegate() {
                // On failure nothing is added, so the cell shows only the label and any numbers.
                @Override
                public void doFinish(boolean success, TWeather weather) {
                    if (success) {

                        //温度
                        final TextView tempText = new TextView(activity);
                        tempText.setTextSize(18);
                        tempText.setTextColor(getResources().getColor(R.color.white));
                        // Shows low, then high, with degree signs, for example 12°/20°.
                        // String.format uses the default locale.
                        tempText.setText(String.format("%d°/%d°", weather.getTempLow(), weather.getTempHigh()));
                        tempText.setGravity(Gravity.RIGHT);
                        RelativeLayout.LayoutParams tempLayoutParams = new RelativeLayout.LayoutParams(Converter.dpToPx(70), RelativeLayout.LayoutParams.WRAP_CONTENT);
                        tempLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                        //left = 207
                        tempLayoutParams.leftMargin = Converter.dpToPx(207);


                        tempText.setLayoutParams(tempLayoutParams);
                        contentView.addView(tempText);

                        //天气图标
                        int kind = weather.getKind();
                        // The icon drawable is found by the name weather_<kind>_2x, the same
                        // lookup _refreshBackground uses for the main icon.
                        int resId = IndexActivity.this.getResources().getIdentifier(KApp.defaultApp().getPackageName() + ":drawable/weather_" + kind + "_2x", null, null);
                        Bitmap bmap = BitmapFactory.decodeResource(IndexActivity.this.getResources(), resId);
                        ImageView weatherButton = new ImageView(activity);
                        weatherButton.setImageBitmap(bmap);
                        weatherButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        weatherButton.setBackgroundColor(IndexActivity.this.getResources().getColor(R.color.clear));

                        RelativeLayout.LayoutParams weatherLayoutParams = new RelativeLayout.LayoutParams(Converter.dpToPx(24), Converter.dpToPx(24));
                        weatherLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                        //left = 283
                        weatherLayoutParams.leftMargin = Converter.dpToPx(283);

                        weatherButton.setLayoutParams(weatherLayoutParams);

                        contentView.addView(weatherButton);
                    }
                }
            });

            //添加行
            table.addView(row);
        }
    }

    /**
     * 根据日期以及天气刷新主页背景
     */
    private void _refreshBackground()
    {
        // The fetch runs when the day has changed, the city has changed, or no successful weather
        // kind has been stored yet. Otherwise the background, the wash index and the main weather
        // stay as they are.
        final int currentCityId = TCity.getCurrentCityId();

        final String day = KDate.now().format("Y-m-d");

        //当日期、城市、天气类型都未变化时，背景也不变
        if (_lastDay == null || !_lastDay.equals(day) || _lastCityId != currentCityId || _lastWeatherKind <= 0) {

            // The key is updated before the async fetch, so another call for the same day and city
            // skips the fetch as soon as this callback stores a kind greater than 0.
            _lastCityId = currentCityId;
            _lastDay = day;

            //根据当前城市与当前日期获取天气
            TWeather.getWeatherWithCity(currentCityId, day, new TWeather.GetWeatherWithCityDelegate() {
                @Override
                public void doFinish(boolean success, TWeather weather) {

                    // This is the background used when the fetch fails. In that case _isBlack and
                    // the rotation indices are left untouched.
                    int resId = R.drawable.index_background_common_2_2x;

                    //假如获取成功
                    if (success) {

                        // Storing the kind makes later calls hit the cache. A kind of 0 or less
                        // never does.
                        _lastWeatherKind = weather.getKind();

                        //雾天
                        if (weather.getKind() == 10 || weather.getKind() == 11) {
                            if (_fogBgIndex == 1) {
                                resId = R.drawable.index_background_fog_1_2x;
                                _isBlack = true;
                            } else {
                                resId = R.drawable.index_background_fog_2_2x;
                                _isBlack = false;
                            }

                            _fogBgIndex++;
                            if (_fogBgIndex > 2) {
                                _fogBgIndex = 1;
                            }

                        }//晴天
                        else if (weather.getKind() == 1) {
                            if (_sunnyBgIndex == 1) {
                                resId = R.drawable.index_background_sunny_1_2x;
                                _isBlack = true;
                            } else {
                                resId = R.drawable.index_background_sunny_2_2x;
                                _isBlack = true;
                            }

                            _sunnyBgIndex++;
                            if (_sunnyBgIndex > 2) {
                                _sunnyBgIndex = 1;
                            }

                        }//雨
                        else if (weather.getKind() == 4 || weather.getKind() == 5 || weather.getKind() == 6 || weather.getKind() == 7 || weather.getKind() == 8) {
                            if (_rainBgIndex == 1) {
                                resId = R.drawable.index_background_rain_1_2x;
                                _isBlack = true;
                            } else {
                                resId = R.drawable.index_background_rain_2_2x;
                                _isBlack = true;
                            }

                            _rainBgIndex++;
                            if (_rainBgIndex > 2) {
                                _rainBgIndex = 1;
                            }
                        }//其他
                        else {
                            // _otherBgIndex only ever holds 1 to 5 here, because it starts at 1
                            // and wraps after 5. The default branch is a fallback with the same
                            // result as case 1.
                            switch (_otherBgIndex) {
                                case 1:
                                    resId = R.drawable.index_background_common_1_2x;
                                    _isBlack = true;
                                    break;
                                case 2:
                                    resId = R.drawable.index_background_common_2_2x;
                                    _isBlack = false;
                                    break;
                                case 3:
                                    resId = R.drawable.index_background_common_3_2x;
                                    _isBlack = true;
                                    break;
                                case 4:
                                    resId = R.drawable.index_background_common_4_2x;
                                    _isBlack = true;
                                    break;
                                case 5:
                                    resId = R.drawable.index_background_common_5_2x;
                                    _isBlack = true;
                                    break;
                                default:
                                    resId = R.drawable.index_background_common_1_2x;
                                    _isBlack = true;
                                    break;

                            }

                            _otherBgIndex++;
                            if (_otherBgIndex > 5) {
                                _otherBgIndex = 1;
                            }

                        }

                        //洗车指数
                        TextView washDescriptionText = (TextView)IndexActivity.this.findViewById(R.id.washDescriptionText);
                        // The wash text and the wash icon are updated only when the fetch
                        // succeeds. On failure they keep the previous city's or day's values.
                        washDescriptionText.setText(weather.getWashDescription());

                        ImageView washIconImageView = (ImageView)IndexActivity.this.findViewById(R.id.washIconImageView);
                        ImageButton washIndexButton1 = (ImageButton)IndexActivity.this.findViewById(R.id.washIndexButton1);
                        ImageButton washIndexButton2 = (ImageButton)IndexActivity.this.findViewById(R.id.washIndexButton2);
                        ImageButton washIndexButton3 = (ImageButton)IndexActivity.this.findViewById(R.id.washIndexButton3);
                        ImageButton washIndexButton4 = (ImageButton)IndexActivity.this.findViewById(R.id.washIndexButton4);

                        //所有图标均隐藏
                        washIndexButton1.setVisibility(View.GONE);
                        washIndexButton2.setVisibility(View.GONE);
                        washIndexButton3.setVisibility(View.GONE);
                        washIndexButton4.setVisibility(View.GONE);

                        //显示对应的图标
                        switch (weather.getWashIndex()) {
                            case 1:
                            {
                                washIndexButton1.setVisibility(View.VISIBLE);
                                washIconImageView.setImageResource(R.drawable.index_wash_icon_1_2x);
                                break;
                            }
                            case 2:
                            {
                                washIndexButton2.setVisibility(View.VISIBLE);
                                washIconImageView.setImageResource(R.drawable.index_wash_icon_2_2x);
                                break;
                            }
                            case 3:
                            {
                                washIndexButton3.setVisibility(View.VISIBLE);
                                washIconImageView.setImageResource(R.drawable.index_wash_icon_3_2x);
                                break;
                            }
                            case 4:
                            {
                                washIndexButton4.setVisibility(View.VISIBLE);
                                washIconImageView.setImageResource(R.drawable.index_wash_icon_4_2x);
                                break;
                            }
                        }

                    }

                    ///设置背景
                    LinearLayout screenView = (LinearLayout) IndexActivity.this.findViewById(R.id.screenView);
                    // The background is applied on both paths. The table rebuild at the end of
                    // this callback comes after it, so the rows pick up the _isBlack value just
                    // chosen.
                    screenView.setBackgroundResource(resId);

                    //获取成功则更新天气
                    if (success) {
                        //刷新天气
                        TextView weatherText = (TextView) IndexActivity.this.findViewById(R.id.weatherText);
                        weatherText.setText(String.format("%d°/%d°", weather.getTempLow(), weather.getTempHigh()));

                        //更新界面上的天气图标
                        int kind = weather.getKind();
                        // resId is reused for the icon. The background was already set from it
                        // above, so the reuse does not affect the background.
                        resId = IndexActivity.this.getResources().getIdentifier(KApp.defaultApp().getPackageName() + ":drawable/weather_" + kind + "_2x", null, null);
                        Bitmap bmap = BitmapFactory.decodeResource(IndexActivity.this.getResources(), resId);
                        ImageButton weatherButton = (ImageButton) IndexActivity.this.findViewById(R.id.weatherIconButton);


                        // The padding centres a bitmap shown at half its pixel size inside a box
                        // of dpToPx(30). For example, a box of 60 and a 48-high bitmap give (60 -
                        // 24) / 2 = 18 top and bottom. Integer division drops odd remainders, and
                        // a bitmap taller than twice the box gives negative padding.
                        int paddingTopBottom = (Converter.dpToPx(30) - bmap.getHeight() / 2) / 2;
                        int paddingLeftRight = (Converter.dpToPx(30) - bmap.getWidth() / 2) / 2;

                        weatherButton.setPadding(paddingLeftRight, paddingTopBottom, paddingLeftRight, paddingTopBottom);
                        weatherButton.setImageBitmap(bmap);
                    }

                    //刷新未来天气列表
                    IndexActivity.this._refreshWeatherList();
                }
            });
        }
    }

    /**
     * 当选择了一个城市时进行相关刷新
     * @param city
     */
    private void _selectCity(TCity city)
    {
        //首先消除旧城市中的数据
        TextView weatherText = (TextView)this.findViewById(R.id.weatherText);
        // The old city's views are cleared first, so its data does not show while the new city's
        // data loads.
        weatherText.setText("");

        //移除旧天气列表
        TableLayout weatherTable = (TableLayout)this.findViewById(R.id.weatherTableView);
        weatherTable.removeAllViews();

        //移除旧尾号列表
        RelativeLayout tailView = (RelativeLayout)this.findViewById(R.id.tailView);
        tailView.removeAllViews();

        //更新当前城市
        TCity.updateCurrentCityId(city.getNativeId());

        //隐藏背景与城市列表
        ImageView background = (ImageView)this.findViewById(R.id.selectedCityBackground);
        RelativeLayout citiesView = (RelativeLayout)this.findViewById(R.id.citiesView);

        background.setVisibility(View.GONE);
        citiesView.setVisibility(View.GONE);

        //刷新城市名字显示
        TextView cityNameText = (TextView)this.findViewById(R.id.cityNameText);
        // The name is set at once from the chosen city. _refreshCities then sets it again from the
        // stored id and rebuilds the buttons, so the newly current city drops out of the list.
        cityNameText.setText(city.getName());

        //刷新城市列表
        this._refreshCities();

        //刷新数据
        this._syncData();
    }

    /**
     * 检查并判断是否需要进行应用版本升级
     */
    private void _checkAppVersion()
    {
        //获取忽略版本
        final int ignoredVersion = KSettings.defaultSettings().getInt("ignore_version", 0);

        // ignore_version defaults to 0, so any positive versionCode from the check prompts the
        // user until one is ignored.
        final IndexActivity activity = this;

        //检查版本
        TApp.checkVersion(new TApp.CheckVersionDelegate() {
            @Override
            public void doFinish(boolean success, int versionCode, String versionName, final String url, String description) {

                // For example, with 5 ignored and the server reporting 6, the dialog shows.
                // Choosing to ignore stores 6, and later checks that report 6 stay silent until
                // the code rises to 7.
                if(success && ignoredVersion < versionCode)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("我们为您精心准备了新版本 " + versionName);
                    builder.setMessage(description);
                    // The negative-side button opens url with ACTION_VIEW, which hands it to
                    // whatever app handles the link, usually a browser. The positive-side button
                    // records the version as ignored.
                    builder.setNegativeButton("现在就下载", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //打开浏览器
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            IndexActivity.this.startActivity(intent);
                        }
                    });
                    builder.setPositiveButton("忽略此版本", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Stores the offered versionCode, which is what the comparison above
                            // reads on the next launch.
                            KSettings.defaultSettings().updateInt("ignore_version", versionCode);
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });
    }

}
