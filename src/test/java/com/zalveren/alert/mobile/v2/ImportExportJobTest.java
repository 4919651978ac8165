/*
 * Exports the app's configuration to a document created in the cache folder and checks that the
 * archive holds the preferences, database and log. It then changes the site's name, the start page
 * and the device number, imports the archive through an open-document pick and checks the
 * restarted activity. The site name and start page come back from the archive, while the device
 * number keeps its newer value. Last, it copies the same archive into the AlertMobileAutoConfig
 * folder and checks that resuming the app imports it and stores the file's modification time.
 */
package com.zalveren.alert.mobile.v2;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.zalveren.alert.mobile.v2.activities.MainActivity;
import com.zalveren.alert.mobile.v2.activities.PrefStartActivity;
import com.zalveren.alert.mobile.v2.activities.SiteListActivity;
import com.zalveren.alert.mobile.v2.fragments.AlarmListFragment;
import standin.alertserver.AlertServer;

/** Export of the configuration to a picked document, its import, the automatic import. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ImportExportJobTest {

    @Test
    public void exportedArchiveImportsBackKeepingTheDeviceIdentity() throws Exception {
        Host host = new Host();
        AlertServer server = host.server();
        try {
            // The first MainActivity is kept so that PrefSteps.restarted can tell when the import
            // has replaced it with a new instance.
            MainActivity main = host.firstRun(server);
            PrefSteps.drawer(host, R.id.btnPreference);
            host.tapMenu(R.id.import_export_item);
            // The negative button of the import/export dialog leads to the export path, and the
            // create-document pick that follows answers it; the positive button later leads to
            // import.
            host.tapDialogButton(Dialog.BUTTON_NEGATIVE);
            File archive = new File(host.app.getCacheDir(), "AlertMobile_test.amb");
            PrefSteps.pickDocument(host, Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(archive));
            // A one-element array lets the pump lambda store the chooser intent it finds, because
            // a lambda cannot assign a local variable.
            Intent[] share = new Intent[1];
            // The share chooser starts only once the export has finished, so waiting up to 10000
            // ms for it also waits for the archive to be complete.
            host.pump(10000, () -> (share[0] = PrefSteps.started(host, Intent.ACTION_CHOOSER)) != null);
            assertNotNull("no share after the export: " + host.texts(), share[0]);
            List<String> entries = new ArrayList<>();
            try (ZipFile zip = new ZipFile(archive)) {
                zip.stream().map(ZipEntry::getName).forEach(entries::add);
            }
            // containsAll lets the archive hold other entries besides these three; only a missing
            // one fails the test.
            assertTrue(entries.toString(), entries.containsAll(List.of("preferences.xml", "AlertMobile.db3", "AlertMobile.log")));

            // changed since: the site's name, the start page (in the settings) and the device's number
            PrefSteps.row(host, 2);
            host.waitFor(SiteListActivity.class, 3000);
            // The new name Depot must be gone after the import, which shows that the database was
            // restored from the archive.
            PrefSteps.rename(host, 0, "Depot");
            host.top().onBackPressed();
            host.waitFor(MainActivity.class, 3000);
            PrefSteps.row(host, 1);
            host.waitFor(PrefStartActivity.class, 3000);
            PrefSteps.pref(host, R.string.start_screen);
            PrefSteps.choose(host, host.app.getString(R.string.tab_status));
            host.top().onBackPressed();
            host.waitFor(MainActivity.class, 3000);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
            // commit writes the number synchronously, so the import that follows sees 0600000002
            // as the current device number.
            prefs.edit().putString(host.app.getString(R.string.device_number), "0600000002").commit();

            host.tapMenu(R.id.import_export_item);
            host.tapDialogButton(Dialog.BUTTON_POSITIVE);
            PrefSteps.pickDocument(host, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(archive));
            // The import restarts the main activity, and the later steps and waits go through this
            // new instance.
            MainActivity restarted = PrefSteps.restarted(host, main);
            assertEquals("", prefs.getString(host.app.getString(R.string.start_screen), ""));
            // The device number set after the export survives the import, so the archive does not
            // overwrite the device's identity.
            assertEquals("0600000002", prefs.getString(host.app.getString(R.string.device_number), null));
            assertTrue(PrefSteps.page(host) instanceof AlarmListFragment);
            assertTrue(host.texts().toString(), host.texts().contains("Plant") && !host.texts().contains("Depot"));

            // a newer archive in the AlertMobileAutoConfig folder is imported when the app resumes
            File root = host.app.getExternalFilesDir(null);
            while (!root.getName().equals("Android")) root = root.getParentFile();
            // The loop climbs from the app's external files folder to the folder named Android,
            // and the auto-config folder is created beside that folder.
            File auto = new File(root.getParentFile(), "AlertMobileAutoConfig/site.amb");
            auto.getParentFile().mkdirs();
            // Files.copy throws if the target already exists, and the folder is new in this run,
            // so one copy is made.
            java.nio.file.Files.copy(archive.toPath(), auto.toPath());
            PrefSteps.drawer(host, R.id.btnPreference);
            PrefSteps.row(host, 1);
            // Opening a settings page and going back makes MainActivity resume, which triggers the
            // check for an auto-config archive.
            host.top().onBackPressed();
            host.pump(3000, () -> host.top() == restarted);
            PrefSteps.restarted(host, restarted);
            // The stored time must equal the copied file's lastModified, which records which
            // archive the automatic import used.
            assertEquals(auto.lastModified(), prefs.getLong(host.app.getString(R.string.last_modif_config_file), 0));
        } finally {
            server.stop();
        }
    }
}
