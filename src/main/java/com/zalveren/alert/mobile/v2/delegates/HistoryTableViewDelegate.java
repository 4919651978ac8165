/*
 * Sizes rows and handles taps for the history table, using the HistoryTableViewDataSource it is
 * given. Section 1 rows are sized from the number of text lines in the cell the data source
 * returns. Tapping a row whose cell tag is a Location opens that point in a maps app.
 */
package com.zalveren.alert.mobile.v2.delegates;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zalveren.alert.mobile.sdk.entities.Location;
import com.zalveren.alert.mobile.v2.datasources.HistoryTableViewDataSource;
import com.jalvero.atableview.foundation.NSIndexPath;
import com.jalvero.atableview.view.ATableView;
import com.jalvero.atableview.view.ATableViewCell;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HistoryTableViewDelegate extends BaseDelegate {

    private static final Logger Log = LogManager.getLogger(HistoryTableViewDelegate.class);
    private final Context _context;
    private final HistoryTableViewDataSource _dataSource;

    public HistoryTableViewDelegate(Context context, HistoryTableViewDataSource dataSource) {
        this._context = context;
        this._dataSource = dataSource;
    }

    @Override
    public int heightForRowAtIndexPath(ATableView tableView, NSIndexPath indexPath) {

        int rowHeight = super.heightForRowAtIndexPath(tableView, indexPath);

        // Rows outside section 1 keep the height of 54 from BaseDelegate.
        if (indexPath.getSection() == 1) {

            final int defaultTextSize = 25;
            int lineCount = 1;

            if (_dataSource != null) {
                // Count the text lines of the cell
                final ATableViewCell cell = _dataSource.cellForRowAtIndexPath(tableView, indexPath);
                if (cell != null && cell.getTextLabel() != null && cell.getTextLabel().getText() != null) {
                    String cellText = cell.getTextLabel().getText().toString();
                    if (cellText != null) {
                        String[] stringLines = cellText.split(System.getProperty("line.separator"));
                        // Long lines are not wrapped here: the height is 25 per line, with a floor
                        // of 3 lines. Example: 4 lines give 100 and 2 lines give 75. split drops
                        // trailing empty strings, so a final line break adds nothing.
                        lineCount = stringLines.length;
                    }
                }
            }

            rowHeight = defaultTextSize * ((lineCount < 3) ? 3 : lineCount);
        }

        return rowHeight;
    }

    @Override
    public void didSelectRowAtIndexPath(ATableView tableView, NSIndexPath indexPath) {
        try {

            final ATableViewCell cell = _dataSource.cellForRowAtIndexPath(tableView, indexPath);
            if(cell != null && cell.getTag() != null && cell.getTag() instanceof Location) {

                Location location = (Location)cell.getTag();
                Log.debug(location);
                if(location != null) {

                    double lat = location.getLatitude();
                    double lng = location.getLongitude();

                    // For latitude 48.5 and longitude 2.25 this builds geo:48.5,2.25?q=48.5,2.25.
                    String uri = "geo:" + lat + "," + lng + "?q=" + lat + "," + lng;
                    Log.debug(uri);
                    Uri geoIntentUri = Uri.parse(uri);
                    if(geoIntentUri != null) {
                        final Intent mapIntent = new Intent(android.content.Intent.ACTION_VIEW, geoIntentUri);

                        _context.startActivity(mapIntent);
                    }
                }
            }

        } catch (Exception ex) {
            // Any failure, such as no installed app handling geo URIs, is logged and the tap is
            // otherwise ignored.
            Log.error(ex);
        }
    }

}
