package cn.seldevan.xxa;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import cn.seldevan.xxa.activities.IndexActivity;
import cn.seldevan.xxa.services.PushService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command, not a test: runs the app as Android would, against the API stand-in with the
 * data file that -Dxxa.data names (the sample by default), saves a PNG of the screen it lands on and
 * prints what that screen shows.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class StartApp extends AppTestCase {

    @Before
    public void useTheGivenData() throws Exception {
        stopServer();
        // The named file is used as is, not copied.
        dataFile = Path.of(System.getProperty("xxa.data", "stubs/sample-data.properties"));
        startServer();
    }

    @Test
    public void start() throws Exception {
        IndexActivity index = launchSynced();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Flags 0 and start id 1, as for a first start.
        Robolectric.buildService(PushService.class, service).create().startCommand(0, 1);
        TableLayout table = (TableLayout) index.findViewById(R.id.weatherTableView);
        // Five rows exist and the first row's first cell holds more than one child, so the table
        // has been filled.
        waitFor(() -> table.getChildCount() == 5 && ((ViewGroup) ((ViewGroup) table.getChildAt(0)).getChildAt(0)).getChildCount() > 1);

        View screen = index.getWindow().getDecorView();
        // The decor view is already laid out, so its size gives the bitmap's size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start/index.png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png);
        print(index.findViewById(R.id.screenView), "");
    }

    /** Prints each visible text, and the image that each image view of today's numbers shows. */
    private static void print(View view, String indent) {
        // Hidden views and their subtrees are left out, as on screen.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ImageView && view.getParent() == view.getRootView().findViewById(R.id.tailView)) {
            System.out.println(indent + "[" + view.getResources().getResourceEntryName(imageOf((ImageView) view)) + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each TableLayout indents its children two spaces deeper.
                print(((ViewGroup) view).getChildAt(i), view instanceof TableLayout ? indent + "  " : indent);
            }
        }
    }
}
