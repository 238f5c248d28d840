/*
 * Models one day's weather for a city (low and high temperature, weather kind code, car-wash index
 * and note) stored in the local "weathers" table, and moves it between a remote API and that
 * table. sync fetches 30 days from today for the current city and upserts each returned day keyed
 * by city and day; getWeatherWithCity and getWeathersWithCity read rows back into TWeather
 * objects. Results go through single-method delegate interfaces: the two readers call their
 * delegate before returning, while sync answers from the request callback, except when the city
 * has no province. Days are YYYY-MM-DD text, put into SQL by _quote, and kind codes are named by
 * getWeatherKindName.
 */
package cn.seldevan.xxa.api;

import cn.seldevan.lib.utils.KApiDelegate;
import cn.seldevan.lib.utils.KApiRequest;
import cn.seldevan.lib.utils.KDate;
import cn.seldevan.lib.utils.YunApiRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kitchen.KLog;
import kitchen.db.KCursor;
import kitchen.db.KDb;
import kitchen.db.KStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 天气模型
 * <p/>
 * 后台数据天气表模型
 */
public class TWeather {

    /**
     * Table name shared by every query here; sync treats city_id plus day as the identity of a
     * row.
     */
    public static final String TABLE = "weathers";

    private int _tempLow;
    private int _tempHigh;
    /**
     * Date as YYYY-MM-DD text, compared as text in the table queries.
     */
    private String _day;
    /**
     * Weather kind code; getWeatherKindName names codes 1 to 12.
     */
    private int _kind;
    private int _washIndex;
    private String _washDescription;

    /**
     * 构造函数
     */
    public TWeather() {
        // Numeric fields start at 0, while _day and _washDescription stay null until a setter or a
        // reader fills them.
        _tempLow = 0;
        _tempHigh = 0;
        _kind = 0;
        _washIndex = 0;
    }

    /**
     * 获取低温
     *
     * @return 低温
     */
    public int getTempLow() {
        return _tempLow;
    }

    /**
     * 设置低温
     *
     * @param tempLow 低温
     */
    public void setTempLow(int tempLow) {
        this._tempLow = tempLow;
    }

    /**
     * 获取高温
     *
     * @return 高温
     */
    public int getTempHigh() {
        return _tempHigh;
    }

    /**
     * 设置高温
     *
     * @param tempHigh 高温
     */
    public void setTempHigh(int tempHigh) {
        this._tempHigh = tempHigh;
    }

    /**
     * 获取天气日期
     *
     * @return 天气日期
     */
    public String getDay() {
        return _day;
    }

    /**
     * 设置天气日期
     *
     * @param day 日期,格式为YYYY-MM-DD
     */
    public void setDay(String day) {
        this._day = day;
    }

    /**
     * 获取天气类型
     *
     * @return 天气类型
     */
    public int getKind() {
        return _kind;
    }

    /**
     * 设置天气类型
     *
     * @param kind 天气类型
     */
    public void setKind(int kind) {
        this._kind = kind;
    }

    /**
     * 获取洗车指数
     *
     * @return 洗车指数
     */
    public int getWashIndex() {
        return _washIndex;
    }

    /**
     * 设置洗车指数
     *
     * @param washIndex 洗车指数
     */
    public void setWashIndex(int washIndex) {
        this._washIndex = washIndex;
    }

    /**
     * 获取洗车备注
     *
     * @return 洗车备注
     */
    public String getWashDescription() {
        return _washDescription;
    }

    /**
     * 设置洗车备注
     *
     * @param washDescription 洗车备注
     */
    public void setWashDescription(String washDescription) {
        this._washDescription = washDescription;
    }

    /**
     * 同步天气数据
     *
     * @param delegate 回调
     */
    public static void sync(final SyncDelegate delegate) {
        // A city whose province ID is 0 is not queried remotely: the delegate gets false at once
        // and no request goes out.
        final int currentCityId = TCity.getCurrentCityId();
        TCity city = TCity.getCity(currentCityId);
        if (city.getProvinceId() == 0) {
            delegate.doFinish(false);
        } else {
            // Asks for 30 days starting today; the loop below stores however many entries the
            // server actually returns.
            String today = KDate.now().format("Y-m-d");
            YunApiRequest request = new YunApiRequest("/api/weather/data/weathers");
            request.setParam("province_id", city.getProvinceId());
            request.setParam("city_id", city.getCityId());
            request.setParam("day_from", today);
            request.setParam("days", 30);
            request.sendWithToken(new KApiDelegate() {
                @Override
                public void onComplete(KApiRequest request) {
                    // A transport failure reaches onFail, while an API-level error arrives here
                    // with success() false; both end in doFinish(false).
                    if (request.getResponseApi().success()) {
                        JSONArray weathers;
                        try {
                            weathers = request.getResponseApi().getData().getJSONArray("weathers");
                            for (int i = 0; i < weathers.length(); i++) {
                                JSONObject weather = weathers.getJSONObject(i);
                                // getString and getInt throw JSONException when a key is missing
                                // or has the wrong type, which aborts the loop; days written in
                                // earlier iterations stay in the table even though the delegate
                                // then gets false.
                                String day = weather.getString("day");
                                int tempLow = weather.getInt("temp_low");
                                int tempHigh = weather.getInt("temp_high");
                                int kind = weather.getInt("kind");
                                int washIndex = weather.getInt("wash_index");
                                String washDescription = weather.getString("wash_description");

                                // Upsert by city and day: look up the existing row's id, then
                                // update that row or insert a new one, so syncing the same day
                                // again overwrites its values instead of adding a duplicate.
                                KStatement queryStmt = KDb.defaultDb().getStatement(TABLE);
                                // The day goes through _quote so it compares as an SQL text
                                // literal against the stored day column.
                                queryStmt.where("city_id=" + currentCityId + " AND day=" + _quote(day));
                                queryStmt.result("id");
                                KCursor cursor = queryStmt.findOne();
                                if (cursor.next()) {
                                    int weatherId = cursor.getInt("id");
                                    KStatement updateStmt = KDb.defaultDb().getStatement(TABLE);
                                    updateStmt.attr("temp_low", tempLow);
                                    updateStmt.attr("temp_high", tempHigh);
                                    updateStmt.attr("kind", kind);
                                    updateStmt.attr("wash_index", washIndex);
                                    updateStmt.attr("wash_description", washDescription);
                                    updateStmt.where("id=" + weatherId);
                                    updateStmt.update();
                                } else {
                                    KStatement insertStmt = KDb.defaultDb().getStatement(TABLE);
                                    insertStmt.attr("city_id", currentCityId);
                                    insertStmt.attr("day", day);
                                    insertStmt.attr("temp_low", tempLow);
                                    insertStmt.attr("temp_high", tempHigh);
                                    insertStmt.attr("kind", kind);
                                    insertStmt.attr("wash_index", washIndex);
                                    insertStmt.attr("wash_description", washDescription);
                                    insertStmt.insert();
                                }
                                // Closed per entry so each iteration releases its cursor before
                                // the next lookup.
                                cursor.close();
                            }
                            delegate.doFinish(true);
                        } catch (JSONException e) {
                            KLog.e(e);
                            delegate.doFinish(false);
                        }
                    } else {
                        delegate.doFinish(false);
                    }
                }

                @Override
                public void onFail(KApiRequest request) {
                    delegate.doFinish(false);
                }
            });
        }
    }

    /**
     * 同步天气数据回调
     */
    public interface SyncDelegate {

        void doFinish(boolean ok);

    }

    /**
     * 获取指定日期天气
     *
     * @param cityId   城市ID
     * @param day      日期,格式YYYY-MM-DD
     * @param delegate 回调
     */
    public static void getWeatherWithCity(int cityId, String day, GetWeatherWithCityDelegate delegate) {
        // Reads the first row matching both day and city; with no match the delegate gets false
        // and a null weather, so callers must check ok before using it.
        KStatement stmt = KDb.defaultDb().getStatement(TABLE);
        stmt.where("day=" + _quote(day) + " AND city_id=" + cityId);
        KCursor cursor = stmt.findOne();
        if (cursor.next()) {
            TWeather weather = new TWeather();
            weather.setDay(cursor.getString("day"));
            weather.setTempLow(cursor.getInt("temp_low"));
            weather.setTempHigh(cursor.getInt("temp_high"));
            weather.setWashIndex(cursor.getInt("wash_index"));
            weather.setWashDescription(cursor.getString("wash_description"));
            weather.setKind(cursor.getInt("kind"));
            // The delegate runs synchronously on the caller's thread, before the cursor is closed
            // and before this method returns.
            delegate.doFinish(true, weather);
        } else {
            delegate.doFinish(false, null);
        }
        cursor.close();
    }

    /**
     * 获取城市天气回调
     */
    public interface GetWeatherWithCityDelegate {

        void doFinish(boolean ok, TWeather weather);

    }

    /**
     * 获取指定日期后一定数量天气
     *
     * @param cityId   城市ID
     * @param dayFrom  起始日,格式YYYY-MM-DD
     * @param size     需要数量
     * @param delegate 回调
     */
    public static void getWeathersWithCity(int cityId, String dayFrom, int size, GetWeathersWithCityDelegate delegate) {
        KStatement stmt = KDb.defaultDb().getStatement(TABLE);
        // Only four columns are selected, so the returned objects keep wash index 0 and a null
        // wash description.
        stmt.result("temp_low", "temp_high", "kind", "day");
        // The strict > excludes dayFrom itself, and YYYY-MM-DD text orders the same way as the
        // dates, so passing today's day yields the days after it.
        stmt.where("day>" + _quote(dayFrom) + " AND city_id=" + cityId);
        stmt.asc("day");
        // Ascending by day and capped at size, so this returns the next size stored days, or fewer
        // if the table holds fewer.
        stmt.limit(size);
        KCursor cursor = stmt.findAll();
        List<TWeather> weathers = new ArrayList<>();
        while (cursor.next()) {
            TWeather weather = new TWeather();
            weather.setDay(cursor.getString("day"));
            weather.setTempLow(cursor.getInt("temp_low"));
            weather.setTempHigh(cursor.getInt("temp_high"));
            weather.setKind(cursor.getInt("kind"));
            weathers.add(weather);
        }
        cursor.close();
        // An empty result is reported as failure with a null list rather than an empty list.
        if (weathers.size() > 0) {
            delegate.doFinish(true, weathers);
        } else {
            delegate.doFinish(false, null);
        }
    }

    /**
     * 获取一批城市天气回调
     */
    public interface GetWeathersWithCityDelegate {

        void doFinish(boolean ok, List<TWeather> weathers);

    }

    /**
     * 将文本转为带引号的SQL字符串常量
     *
     * @param value 文本
     * @return SQL字符串常量
     */
    private static String _quote(String value) {
        // Wraps the text in double quotes and doubles any embedded quote, e.g. a"b becomes "a""b";
        // a null value becomes the text null via String.valueOf.
        return "\"" + String.valueOf(value).replace("\"", "\"\"") + "\"";
    }

    /**
     * 获取天气种类名
     *
     * @param kind 天气种类ID
     * @return 天气种类名
     */
    public static String getWeatherKindName(int kind) {
        // The map is rebuilt on every call; a kind outside 1 to 12 returns null.
        Map<Integer, String> names = new HashMap<Integer, String>();
        names.put(1, "晴");
        names.put(2, "多云");
        names.put(3, "阴");
        names.put(4, "阵雨");
        names.put(5, "雷阵雨");
        names.put(6, "雨夹雪");
        names.put(7, "小雨");
        names.put(8, "大雨");
        names.put(9, "雪");
        names.put(10, "雾");
        names.put(11, "沙尘暴");
        names.put(12, "浮尘");
        return names.get(kind);
    }

}
