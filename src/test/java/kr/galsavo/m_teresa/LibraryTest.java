/*
 * Drives the library screen through Robolectric the way a user reaches it, so both tests go
 * through the real navigation and real files. The first test copies a shipped asset into the
 * session's library directory, then checks the local list and the view intent a row click starts.
 * The second makes a folder through the new-folder dialog and deletes it with the row's delete
 * button. Results are checked on disk under libraryDir, and rows are found by their shown name
 * through positionOf.
 */
package kr.galsavo.m_teresa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** Library, reached from MainActivity signed in: get a shipped file, open it, make and delete a folder. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * The intent is taken from what the click recorded, so LibraryActivity gets the extras
     * MainActivity actually puts in.
     */
    private LibraryActivity openLibrary() {
        MainActivity main = TestSupport.signedInMain().get();
        main.findViewById(R.id.button_main_library).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(LibraryActivity.class, started).setup().get();
    }

    private static File libraryDir() {
        return new File(((MyApp) RuntimeEnvironment.getApplication()).getSession(null).getLibraryDirPath());
    }

    @Test
    public void shippedFileIsCopiedIntoTheUsersLibraryListedAndOpened() {
        LibraryActivity library = openLibrary();
        ListView assets = library.findViewById(R.id.layout_asset_library);
        final ListView local = library.findViewById(R.id.layout_local_library);
        // Finding the row by name keeps the test independent of how many shipped files there are
        // and their order.
        int readme = positionOf(assets, "readme.txt");

        // performClick returns true only when a listener handled the click, so this also checks
        // the button is wired.
        assertTrue(row(assets, readme).findViewById(R.id.button_download).performClick());
        // The copy finishes asynchronously, so the test polls until the local list holds exactly
        // one entry.
        FormManagerTest.waitFor(() -> local.getAdapter().getCount() == 1);
        File copied = new File(libraryDir(), "readme.txt");
        assertTrue(copied.isFile());
        assertEquals(copied.getAbsoluteFile(), ((File) local.getAdapter().getItem(0)).getAbsoluteFile());

        // The view intent's type comes from the .txt file, and its data must point at the copied
        // file's path.
        local.performItemClick(row(local, 0), 0, 0);
        Intent view = shadowOf(library).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals(Uri.fromFile(copied).getPath(), view.getData().getPath());
    }

    @Test
    public void folderIsMadeBrowsedAndDeleted() {
        LibraryActivity library = openLibrary();
        ListView local = library.findViewById(R.id.layout_local_library);

        library.findViewById(R.id.button_new_folder).performClick();
        // The dialog is shown through the main looper, so it must be idled before
        // getLatestAlertDialog can return it.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The name field is the form's second child; the test depends on that child order.
        LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) form.getChildAt(1)).setText("visits");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        File folder = new File(libraryDir(), "visits");
        assertTrue(folder.isDirectory());

        // the new folder became the location; back shows it in the library root
        library.findViewById(R.id.button_local_location_back).performClick();
        int position = positionOf(local, "visits");

        // Deleting asks first, so the looper is idled once to show the dialog and once to run the
        // confirmed deletion.
        row(local, position).findViewById(R.id.btn_delete).performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(folder.exists());
        assertEquals(-1, positionOf(local, "visits"));
    }

    /**
     * A fresh row is built from the adapter with no recycled view, so it reflects current data and
     * carries its button listeners.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Linear scan comparing each row's file-name label exactly; the first match wins, and -1 means
     * no row, e.g. rows [readme.txt, visits] give 1 for "visits".
     */
    private static int positionOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((TextView) row(list, i).findViewById(R.id.text_file_name)).getText().toString().equals(name))
                return i;
        return -1;
    }
}
