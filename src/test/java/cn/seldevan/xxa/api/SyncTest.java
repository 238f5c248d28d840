/*
 * Tests for the sync and request calls of TCity, TRule, TWeather, TBrand, TAdvice and TApp against
 * the test server. Each call reports success through a callback: await turns it into a plain
 * Boolean by collecting answers into a list and waiting for the first one. rows reads a local
 * table into sorted, pipe-joined strings for comparison. RootActivity is set up before every test.
 * Rule and weather syncs only succeed once a city sync has filled the cities table.
 */
package cn.seldevan.xxa.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.seldevan.lib.utils.KSettings;
import cn.seldevan.xxa.AppTestCase;
import cn.seldevan.xxa.RootActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kitchen.db.KCursor;
import kitchen.db.KDb;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SyncTest extends AppTestCase {

    @Before
    public void startApp() {
        // Takes RootActivity through its full setup cycle before each test.
        Robolectric.buildActivity(RootActivity.class).setup();
    }

    /** Starts the call with a callback and waits for the answer it gives. */
    private static Boolean await(Consumer<Consumer<Boolean>> call) {
        List<Boolean> answers = new ArrayList<>();
        // The callback adds to the list, and waitFor blocks until it holds an answer. Only the
        // first answer is returned.
        call.accept(answers::add);
        waitFor(() -> answers.size() > 0);
        return answers.get(0);
    }

    private static List<String> rows(String table, String columns, String where) {
        // Sorts by the first listed column, so the result order is fixed. For example, columns
        // id,name,state give rows like 1|北京|1.
        KCursor cursor = KDb.defaultDb().getStatement(table).result(columns.split(",")).where(where).asc(columns.split(",")[0]).findAll();
        List<String> rows = new ArrayList<>();
        while (cursor.next()) {
            StringBuilder row = new StringBuilder();
            for (String column : columns.split(",")) {
                row.append(row.length() > 0 ? "|" : "").append(cursor.getString(column));
            }
            rows.add(row.toString());
        }
        cursor.close();
        return rows;
    }

    @Test
    public void citySyncFollowsTheServersList() throws Exception {
        // The first sync stores all three server cities with state 1 and records a cities version.
        assertTrue(await(done -> TCity.sync(done::accept)));
        assertEquals(List.of("1|北京|1", "2|天津|1", "3|兰州|1"), rows("cities", "id,name,state", "1=1"));
        String version = KSettings.defaultSettings().getString("cities_version", null);
        assertTrue(version != null);

        // With the server data unchanged, a second sync leaves the local rename of city 2 in
        // place.
        KDb.defaultDb().getStatement("cities").where("id=2").attr("name", "local").update();
        assertTrue(await(done -> TCity.sync(done::accept)));
        assertEquals("local", TCity.getCityName(2));

        // A rule row inserted for city 1 is gone after the changed city list below has been
        // synced.
        KDb.defaultDb().getStatement(TRule.TABLE).attr("city_id", 1).attr("day", "2000-01-01").attr("numbers", "1").insert();
        String data = data();
        // Renames city 1, drops every city.3 line and adds city 4.
        writeData(data.replace("city.1.name=北京", "city.1.name=北京市").replaceAll("city\\.3\\..*\n", "")
                + "city.4.province_id=44\ncity.4.city_id=4\ncity.4.name=广州\n");
        assertTrue(await(done -> TCity.sync(done::accept)));
        // A city missing from the server is kept with state 0 rather than deleted, and the new
        // city is added with state 1.
        assertEquals(List.of("1|北京市|1", "2|天津|1", "3|兰州|0", "4|广州|1"), rows("cities", "id,name,state", "1=1"));
        assertEquals(List.of(), rows(TRule.TABLE, "day", "city_id=1"));
        // The changed list also changes the stored cities version.
        assertFalse(version.equals(KSettings.defaultSettings().getString("cities_version", null)));
        // Three of the four rows are returned, matching the three that have state 1.
        assertEquals(3, TCity.getAllCities().size());
    }

    @Test
    public void rulesAndWeatherFillTheCurrentCitysThirtyDays() throws Exception {
        // Before any city sync, both the rule sync and the weather sync fail.
        assertFalse(await(done -> TRule.sync(done::accept)));
        assertFalse(await(done -> TWeather.sync(done::accept)));
        assertTrue(await(done -> TCity.sync(done::accept)));
        assertTrue(await(done -> TRule.sync(done::accept)));
        // The rule sync stores 30 day rows for city 1.
        assertEquals(30, rows(TRule.TABLE, "day", "city_id=1").size());
        assertTrue(await(done -> TWeather.sync(done::accept)));
        List<String> weathers = rows(TWeather.TABLE, "day,temp_low,kind,wash_index", "city_id=1");
        // The weather sync stores six day rows for city 1.
        assertEquals(6, weathers.size());
        assertTrue(weathers.get(0).endsWith("|-2|1|1"));

        // The first weather entry's four fields map to kind, low, a third field and wash index.
        // Replacing 1,-2,6,1 with 9,-9,0,4 turns the stored |-2|1|1 into |-9|9|4.
        writeData(data().replace("city.1.weather.0=1,-2,6,1", "city.1.weather.0=9,-9,0,4"));
        assertTrue(await(done -> TWeather.sync(done::accept)));
        weathers = rows(TWeather.TABLE, "day,temp_low,kind,wash_index", "city_id=1");
        // A re-sync replaces the rows instead of adding to them, so there are still six.
        assertEquals(6, weathers.size());
        assertTrue(weathers.get(0).endsWith("|-9|9|4"));
    }

    @Test
    public void aMalformedAnswerEndsInFailure() throws Exception {
        // A city row is inserted by hand so that the cities table is not empty.
        KDb.defaultDb().getStatement("cities").attr("province_id", 11).attr("city_id", 1).attr("name", "北京").attr("state", 1).insert();
        // Every request now gets this body: the city and weather entries lack most fields, and the
        // second brand has only an id.
        answerAlways("{\"code\":200,\"message\":\"ok\",\"data\":{\"version\":\"2\",\"cities\":[{\"province_id\":11}],"
                + "\"weathers\":[{\"day\":\"2026-01-01\"}],\"brands\":[{\"id\":1,\"name\":\"奥迪\",\"first_letter\":\"A\"},{\"id\":2}]}}");
        assertFalse(await(done -> TCity.sync(done::accept)));
        assertFalse(await(done -> TWeather.sync(done::accept)));
        assertFalse(await(done -> TBrand.getBrands((ok, brands) -> done.accept(ok))));
        // No brand is stored at all, not even the complete first one.
        assertEquals(List.of(), rows("brands", "name", "1=1"));
        // A city answer with no version and an empty list also counts as a failure.
        answerAlways("{\"code\":200,\"message\":\"ok\",\"data\":{\"cities\":[]}}");
        assertFalse(await(done -> TCity.sync(done::accept)));
    }

    @Test
    public void adviceIsAcceptedOrRefused() {
        assertTrue(await(done -> TAdvice.createAdvice("多谢", done::accept)));
        // Empty advice is refused.
        assertFalse(await(done -> TAdvice.createAdvice("", done::accept)));
    }

    @Test
    public void withoutServerEveryCallReportsFailure() {
        KDb.defaultDb().getStatement("cities").attr("province_id", 11).attr("city_id", 1).attr("name", "北京").attr("state", 1).insert();
        // With the server stopped, all six calls report false through their callbacks.
        stopServer();
        assertFalse(await(done -> TCity.sync(done::accept)));
        assertFalse(await(done -> TRule.sync(done::accept)));
        assertFalse(await(done -> TWeather.sync(done::accept)));
        assertFalse(await(done -> TAdvice.createAdvice("多谢", done::accept)));
        assertFalse(await(done -> TBrand.getBrands((ok, brands) -> done.accept(ok))));
        assertFalse(await(done -> TApp.checkVersion((ok, code, name, url, description) -> done.accept(ok))));
    }
}
