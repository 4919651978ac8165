/*
 * Restores an exported configuration. It checks that the chosen file's path ends in ".amb" and
 * stops the AlertMobile service if it is running. It then unzips the archive into a folder named
 * with a timestamp under the files directory, and imports preferences.xml and AlertMobile.db3 if
 * they are present. Every outcome, including a wrong extension, returns an args object with a
 * success flag and any exception. The finally block closes the zip and deletes the extraction
 * folder in all cases.
 */
package com.zalveren.alert.mobile.v2.tasks;

import android.content.Context;
import android.net.Uri;

import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.datas.DatabaseHelper;
import com.zalveren.alert.mobile.v2.events.ImportConfigAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.v2.helpers.FileUtils;
import com.zalveren.alert.mobile.v2.helpers.FileUtilsEx;
import com.zalveren.alert.mobile.v2.helpers.PreferenceHelper;
import com.zalveren.alert.mobile.v2.interfaces.ImportConfigCompleted;
import com.zalveren.alert.mobile.v2.services.AlertMobileService;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ImportConfigAsyncTask extends BaseAsyncTask<Void, Integer, ImportConfigAsyncCompletedEventArgs> {
    private static final Logger Log = LogManager.getLogger(ImportConfigAsyncTask.class);

    // region Fields

    private final Uri _fileUri;
    private final ImportConfigCompleted _onCompleted;
    /**
     * Turns the content URI into a path so the extension can be checked.
     */
    private final FileUtilsEx _fileUtils;

    // endregion

    /**
     * create a new task
     * @param context
     */
    public ImportConfigAsyncTask(Context context, final Uri fileUri, ImportConfigCompleted onCompleted) {
        super(context, R.string.pref_import, R.string.import_in_progress);
        _fileUtils = new FileUtilsEx(context);
        _fileUri = fileUri;
        _onCompleted = onCompleted;
    }

    @Override
    protected void onPostExecute(ImportConfigAsyncCompletedEventArgs importConfigAsyncCompletedEventArgs) {
        super.onPostExecute(importConfigAsyncCompletedEventArgs);

        if (_onCompleted!=null)
        {
            _onCompleted.onImportConfigCompleted(this, importConfigAsyncCompletedEventArgs);
        }
    }

    @Override
    protected ImportConfigAsyncCompletedEventArgs doInBackground(Void... voids) {
        File outputDir = null;
        ZipInputStream zipInput = null;
        try {
            // If any condition fails, control skips to the exception thrown at the end of the try,
            // so the case is reported like any other error.
            if (_fileUri != null && _fileUri.getPath() != null && _fileUtils.getPath(_fileUri).endsWith(".amb")) {
                // Stop AlertMobile
                Log.debug("Stop application");
                if (AlertMobileService.isRunning()) {
                    // The service is stopped before its preferences and database are replaced, so
                    // it doesn't run during the restore.
                    AlertMobileService.stop(_context.getApplicationContext(), true);
                }

                // Load zip in stream
                Log.debug("Load configuration");
                InputStream configInput = _context.getContentResolver().openInputStream(_fileUri);
                zipInput = new ZipInputStream(new BufferedInputStream(configInput));

                // Get free filename
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                // The name holds the time to the second in yyyyMMdd_HHmmss form, so two imports
                // started in the same second share one folder.
                outputDir = new File(_context.getFilesDir(),"AlertMobile_" + sdf.format(new Date()));

                // create output directory is it does not exist
                if (!outputDir.isDirectory()) {
                    outputDir.mkdirs();
                }

                // Unzipping
                ZipEntry ze;
                int size;
                byte[] buffer = new byte[1024];


                while ((ze = zipInput.getNextEntry()) != null) {
                    // A rejected name throws IllegalArgumentException, which ends the whole import
                    // through the outer catch. Every accepted file lands directly in outputDir.
                    String zipFilePath = outputDir + File.separator + sanitizeFilePath(ze.getName());
                    File file = new File(zipFilePath);

                    // Si c'est un répertoire ou un fichier
                    if (ze.isDirectory()) {
                        if (!file.isDirectory()) {
                            file.mkdirs();
                        }
                    } else {
                        try (FileOutputStream fileOutputStream = new FileOutputStream(zipFilePath);
                             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                            // Copies the current entry until read returns -1 at its end; the byte
                            // array stream only passes each chunk through.
                            while ((size = zipInput.read(buffer)) != -1) {
                                out.write(buffer, 0, size);
                                byte[] outArray = out.toByteArray();
                                fileOutputStream.write(outArray);
                                out.reset();
                            }
                        } catch (IOException e) {
                            Log.error("Error while unzipping file: " + zipFilePath, e);
                            // The partial file is deleted and extraction goes on with the next
                            // entry, so one bad entry doesn't fail the import.
                            file.delete();
                        }
                    }

                    zipInput.closeEntry();
                }

                // restore preferences
                Log.debug("Restore preferences");
                File prefFile = new File(outputDir, "preferences.xml");
                // A missing file is skipped, so an archive that holds only one of the two still
                // reports success.
                if (prefFile.exists()) {
                    PreferenceHelper.importSharedPreferences(_context, prefFile);
                }

                // restore database
                Log.debug("Restore database");
                File dbFile = new File(outputDir, "AlertMobile.db3");
                if (dbFile.exists()) {
                    DatabaseHelper.importDatabase(_context, dbFile);
                }
                return new ImportConfigAsyncCompletedEventArgs(true, null, false, null);
            }
            throw new Exception(_context.getResources().getString(R.string.import_config_impossible));
        }
        catch (Exception e) {
            Log.error(e);
            return new ImportConfigAsyncCompletedEventArgs(false, e, false, null);
        }
        finally {
            // zipInput is null when the extension check fails, so it is closed only if it was
            // opened.
            if (zipInput != null) {
                try {
                    zipInput.close();
                } catch (IOException e) {
                    Log.error(e);
                }
            }
            // outputDir is set before unzipping starts, so a partly extracted folder is also
            // removed.
            if (outputDir != null)
            {
                try {
                    FileUtils.deleteDirectory(outputDir);
                } catch (Exception e) {
                    Log.error(e);
                }
            }
        }
    }

    /**
     * Throws on any ".." or a leading slash, then turns the remaining slashes into underscores.
     * For example, "logs/app.log" becomes "logs_app.log" and "/etc/x" is rejected.
     */
    private String sanitizeFilePath(String filePath) {
        if (filePath.contains("..") || filePath.startsWith("/")) {
            throw new IllegalArgumentException("Invalid file path: " + filePath);
        }
        return filePath.replace("..", "").replace("/", "_");
    }
}
