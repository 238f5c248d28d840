package kitchen.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.seldevan.lib.utils.KApp;
import cn.seldevan.lib.utils.KNotificationCenter;
import cn.seldevan.xxa.AppTestCase;
import cn.seldevan.xxa.RootActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class KDbTest extends AppTestCase {

    @Before
    public void startApp() {
        Robolectric.buildActivity(RootActivity.class).setup();
    }

    private static List<String> names(KStatement statement, boolean all) {
        KCursor cursor = all ? statement.findAll() : statement.findOne();
        List<String> names = new ArrayList<>();
        while (cursor.next()) {
            names.add(cursor.getString("name"));
        }
        cursor.close();
        return names;
    }

    private static KStatement brands() {
        return KDb.defaultDb().getStatement("brands");
    }

    @Test
    public void eachUserHasASeededDatabaseThatFollowsTheUser() {
        KDb shared = KDb.sharedDb();
        assertSame(shared, KDb.defaultDb());
        List<Object> changes = new ArrayList<>();
        KNotificationCenter.defaultCenter().addObserver(KApp.USER_CHANGED_NOTIFICATION, (name, data) -> changes.add(data));
        KApp.defaultApp().setUserId(7);
        KApp.defaultApp().setUserId(7);
        assertEquals(List.of(7), changes);
        KDb own = KDb.defaultDb();
        assertNotSame(shared, own);
        assertEquals(7, own.getUserId());
        assertTrue(new File(KApp.defaultApp().getDocumentPath("/DB/kitchen7.db")).exists());
        assertEquals(1, own.getStatement("brands").attr("name", "a").insert());
        assertEquals(List.of(), names(shared.getStatement("brands"), true));
        assertTrue(own.exec("DELETE FROM brands"));
        assertFalse(own.exec("DELETE FROM nothing"));
        assertTrue(own.getErrorMessage().contains("nothing"));
    }

    @Test
    public void aCorruptDatabaseIsSeededAgain() throws Exception {
        File file = new File(KApp.defaultApp().getDocumentPath("/DB/kitchen3.db"));
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "not a database ".repeat(40));
        KApp.defaultApp().setUserId(3);
        assertEquals(1, KDb.defaultDb().getStatement("brands").attr("name", "a").insert());
        assertTrue(KDb.defaultDb().exec("DELETE FROM brands"));
    }

    @Test
    public void statementsQueryAndChangeRows() {
        String[] names = {"c", "a", "d", "b"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(i + 1, brands().attr("name", names[i]).attr("first_letter", names[i].toUpperCase()).insert());
        }
        assertEquals(-1, brands().attr("id", 1).attr("name", "x").insert());
        assertEquals(List.of("a", "b", "c", "d"), names(brands().asc("name"), true));
        assertEquals(List.of("d", "c"), names(brands().desc("name").limit(2), true));
        assertEquals(List.of("b", "a"), names(brands().desc("name").offset(2).limit(5), true));
        assertEquals(List.of("a"), names(brands().where("id>?", "1").asc("name").limit(3), false));

        KCursor cursor = brands().where("name=?", "d").findOne();
        assertTrue(cursor.next());
        assertEquals(3, cursor.getInt("id"));
        assertEquals(3.0, cursor.getDouble("id"), 0);
        assertTrue(cursor.getBoolean("id"));
        assertEquals("D", cursor.getString("first_letter"));
        assertEquals(1, cursor.count());
        cursor.close();

        assertEquals(1, brands().where("id=2").attr("name", "z").update());
        assertEquals(List.of("b", "c", "d", "z"), names(brands().asc("name"), true));
        assertEquals(4, brands().attr("first_letter", "Q").update());
        assertEquals(1, brands().where("name=?", "z").delete());
        assertEquals(3, brands().delete());
        assertEquals(List.of(), names(brands(), true));
    }
}
