/*
 * Writes a zip archive to a content URI the user chose. The archive holds exported shared
 * preferences, a copy of the database and the app's log files, and the outcome goes to a callback.
 * doInBackground opens the target in mode "wt" (write and truncate). It adds entries in a fixed
 * order (preferences, database, logs), each through addFileToZip. The preferences and database
 * copies are first written to the files directory, and the finally block deletes them whether or
 * not the export worked. onPostExecute lets the base class dismiss the dialog, then passes the
 * result on.
 */
package com.zalveren.alert.mobile.v2.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.datas.DatabaseHelper;
import com.zalveren.alert.mobile.v2.events.ExportConfigAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.v2.helpers.LogFilenameFilter;
import com.zalveren.alert.mobile.v2.helpers.PreferenceHelper;
import com.zalveren.alert.mobile.v2.interfaces.ExportConfigCompleted;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xmlpull.v1.XmlPullParserException;

public class ExportConfigAsynTask extends BaseAsyncTask<Void, Integer, ExportConfigAsyncCompletedEventArgs> {
    private static final Logger Log = LogManager.getLogger(ExportConfigAsynTask.class);

    // region Fields

    private final Uri _fileUri;

    /**
     * May be null, in which case onPostExecute skips the callback.
     */
    private final ExportConfigCompleted _onCompleted;

    // endregion

    /**
     * create a new task
     * @param context
     * @param fileUri
     * @param onCompleted
     */
    public ExportConfigAsynTask(Context context, final Uri fileUri, ExportConfigCompleted onCompleted) {
        // These resource ids replace the base class's default dialog title and message.
        super(context, R.string.pref_export, R.string.export_in_progress);
        _fileUri = fileUri;
        _onCompleted = onCompleted;
    }

    /**
     * Export configuration
     * @param voids
     * @return
     */
    @Override
    protected ExportConfigAsyncCompletedEventArgs doInBackground(Void... voids) {
        // A null URI or path skips the export and returns an error built from a string resource,
        // without touching any file.
        if (_fileUri != null && _fileUri.getPath() != null) {
            // Open output steam on file
            try (ParcelFileDescriptor pfd = _context.getContentResolver().openFileDescriptor(_fileUri, "wt");
                 FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
                 ZipOutputStream out = new ZipOutputStream(fileOutputStream)) {

                // Add preferences
                savePreferences(out);

                // Add database
                saveDatabase(out);

                // add logs
                saveLogs(out);

                // The zip is closed by try-with-resources after this value is computed, and
                // closing writes the end of the archive. A failure during that close still reaches
                // the catch and becomes an error result.
                return new ExportConfigAsyncCompletedEventArgs(null, null, false, null);
            } catch (Exception ex) {
                Log.error("Error during export", ex);
                // The second argument holds the caught exception here and is null on success; the
                // other arguments are the same in both cases.
                return new ExportConfigAsyncCompletedEventArgs(null, ex, false, null);
            } finally {
                // Clean up temporary files
                cleanupTempFiles();
            }
        }
        return new ExportConfigAsyncCompletedEventArgs(null,
                new Exception(_context.getResources().getString(R.string.export_config_error)), false, null);
    }

    /**
     * Save preferences to zip file
     * @param out
     */
    private void savePreferences(ZipOutputStream out) throws IOException, XmlPullParserException {
        Log.debug("Save preferences");
        // Uses a fixed name that cleanupTempFiles deletes and that the import task looks for. The
        // entry is added only when the helper returns true, so a false result silently leaves
        // preferences out.
        File prefFile = new File(_context.getFilesDir(), "preferences.xml");
        if (PreferenceHelper.exportSharedPreferences(_context, prefFile)) {
            addFileToZip(out, prefFile);
        }
    }

    /**
     * Save database to zip file
     * @param out
     * @throws IOException
     */
    private void saveDatabase(ZipOutputStream out) throws IOException {
        Log.debug("Save database");
        // Uses the same fixed name that cleanup deletes and the import task restores. A false
        // return from the helper leaves the database out without an error.
        File dbFile = new File(_context.getFilesDir(), "AlertMobile.db3");
        if (DatabaseHelper.exportDatabase(_context, dbFile)) {
            addFileToZip(out, dbFile);
        }
    }

    /**
     * Save logs to zip file
     * @param out
     * @throws IOException
     */
    private void saveLogs(ZipOutputStream out) throws IOException {
        Log.debug("Save logs");
        LogFilenameFilter logFilenameFilter = new LogFilenameFilter();
        // listFiles returns null if the directory can't be listed, which gives an archive without
        // logs rather than an error. Log files are zipped in place and never deleted.
        File[] filesLog = _context.getFilesDir().listFiles(logFilenameFilter);
        if (filesLog != null) {
            for (File fileLog : filesLog) {
                addFileToZip(out, fileLog);
            }
        }
    }

    /**
     * Add file to zip
     * @param out
     * @param file
     * @throws IOException
     */
    private void addFileToZip(ZipOutputStream out, File file) throws IOException {
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            byte[] buffer = new byte[1024];
            // The entry is named by the bare file name only, for example "preferences.xml", which
            // is the name the import task looks for.
            out.putNextEntry(new ZipEntry(file.getName()));
            int count;
            // read returns -1 at end of file, which stops this loop.
            while ((count = fileInputStream.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            out.closeEntry();
        } catch (IOException e) {
            Log.error("Error processing file: " + file.getName(), e);
            // Rethrowing makes doInBackground's catch turn the failure into an error result and
            // stop the remaining steps.
            throw e;
        }
    }

    /**
     * Clean up temporary files after export
     */
    private void cleanupTempFiles() {
        // Removes both staged copies even if adding them failed or was skipped; the results of
        // delete are ignored.
        File prefFile = new File(_context.getFilesDir(), "preferences.xml");
        File dbFile = new File(_context.getFilesDir(), "AlertMobile.db3");
        // Vérifier si le fichier existe et le supprimer
        if (prefFile.exists()) {
            prefFile.delete();
        }
        if (dbFile.exists()) {
            dbFile.delete();
        }
    }

    @Override
    protected void onPostExecute(ExportConfigAsyncCompletedEventArgs exportConfigAsyncCompletedEventArgs) {
        // Calling super first removes the dialog before the callback runs.
        super.onPostExecute(exportConfigAsyncCompletedEventArgs);

        if (_onCompleted!=null)
        {
            _onCompleted.onExportConfigCompleted(this, exportConfigAsyncCompletedEventArgs);
        }
    }
}
