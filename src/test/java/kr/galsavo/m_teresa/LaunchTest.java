/*
 * Starts MainActivity under Robolectric with native graphics on a 600 by 900 dp screen. One test
 * draws the window to a PNG, prints its visible texts, and checks that a dashboard tap while
 * signed out shows SignInFragment and starts no screen. The other seeds a folder in external
 * storage, registers free space on the data partition, and checks that a launch moves that
 * folder's content into the app's own files.
 */
package kr.galsavo.m_teresa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Starts the program as the host does (MyApp from the manifest, then the launcher MainActivity),
 * saves what the screen draws to target/launch.png and prints the visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h900dp")
public class LaunchTest {

    @Test
    public void startsSignedOutAndAsksForSignIn() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
        // visible() attaches the window so the decor view is measured. Without it the size could
        // be zero, and createBitmap throws on a zero width or height.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates the folder first so that opening the output file cannot fail on a missing
        // directory.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("LAUNCHED " + main.getClass().getName() + " " + root.getWidth() + "x" + root.getHeight());
        System.out.println("TEXTS:" + texts);

        // signed out, a dashboard button opens the sign-in dialog instead of a screen
        while (Shadows.shadowOf(main).getNextStartedActivity() != null) ; // the permission request at start
        main.findViewById(R.id.button_worklist).performClick();
        ShadowLooper.idleMainLooper();
        // Nothing was started, so the tap was handled on this screen.
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());
        assertNotNull(main.getFragmentManager().findFragmentByTag("dialog"));
        assertEquals(SignInFragment.class, main.getFragmentManager().findFragmentByTag("dialog").getClass());
        assertNull(main.getFragmentManager().findFragmentById(android.R.id.content));   // no second form over the dashboard
    }

    @Test
    public void firstStartMovesTheExternalFolderIntoTheAppsOwnFiles() throws Exception {
        // data of an older version in external storage, and room for it on the data partition
        File external = new File(Environment.getExternalStorageDirectory(), "m-Teresa");
        external.mkdirs();
        Files.write(new File(external, "note.txt").toPath(), "ward notes".getBytes(StandardCharsets.UTF_8));
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000);

        Robolectric.buildActivity(MainActivity.class).setup();
        SharedPreferences update = RuntimeEnvironment.getApplication().getSharedPreferences("check_update", Context.MODE_PRIVATE);
        // A version_code entry in the check_update preferences is taken as the sign that the move
        // has finished, with a 30-second limit.
        ServerSupport.waitFor("migration", 30000, () -> update.contains("version_code"));
        File moved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "m-Teresa/note.txt");
        assertTrue(moved.isFile());
        assertEquals("ward notes", new String(Files.readAllBytes(moved.toPath()), StandardCharsets.UTF_8));
        // The old folder is gone, so its content was moved and not copied.
        assertFalse(external.exists());
    }

    /**
     * Walks the tree depth-first and skips any view that is not VISIBLE together with all its
     * children. Each non-empty TextView text is appended in bracketed form, in child order.
     */
    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(" [").append(((TextView) view).getText()).append(']');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), out);
    }
}
