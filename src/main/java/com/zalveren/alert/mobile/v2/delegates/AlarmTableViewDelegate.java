/*
 * Sizes rows and handles taps for the alarm table, using the AlarmTableViewDataSource it is given.
 * Row height asks the data source for the row's cell and estimates wrapped lines from its text. A
 * tap reads a Location stored as the cell's tag and opens it in a maps app through a geo URI.
 */
package com.zalveren.alert.mobile.v2.delegates;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zalveren.alert.mobile.sdk.entities.Location;
import com.zalveren.alert.mobile.v2.datasources.AlarmTableViewDataSource;
import com.jalvero.atableview.foundation.NSIndexPath;
import com.jalvero.atableview.view.ATableView;
import com.jalvero.atableview.view.ATableViewCell;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlarmTableViewDelegate extends BaseDelegate {

    private static final Logger Log = LogManager.getLogger(AlarmTableViewDelegate.class);
    private final Context _context;
    private final AlarmTableViewDataSource _dataSource;

    public AlarmTableViewDelegate(Context context, AlarmTableViewDataSource dataSource) {
        this._context = context;
        this._dataSource = dataSource;
    }

    @Override
    public int heightForRowAtIndexPath(ATableView tableView, NSIndexPath indexPath) {

        int rowHeight = super.heightForRowAtIndexPath(tableView, indexPath);

        // Only section 1 rows are resized; rows in other sections keep BaseDelegate's height of
        // 54.
        if (indexPath.getSection() == 1) {

            final int defaultTextSize = 25;
            int lineCount = 1;

            if (_dataSource != null) {
                // Estimate the line count, wrapping long lines every 25 characters
                final ATableViewCell cell = _dataSource.cellForRowAtIndexPath(tableView, indexPath);
                if (cell != null && cell.getTextLabel() != null && cell.getTextLabel().getText() != null) {
                    String cellText = cell.getTextLabel().getText().toString();
                    if (cellText != null) {
                        String[] stringLines = cellText.split(System.getProperty("line.separator"));
                        // lineCount starts at 1. Each line longer than 25 characters adds its
                        // length divided by 25; any other line adds 1. Example: lines of 10 and 80
                        // characters give 1 + 1 + 3 = 5, so the row is 125 high. A single short
                        // line gives 2, which is raised to the minimum of 3, so the row is 75
                        // high.
                        for (int i = 0; i < stringLines.length; i++) {
                            if (stringLines[i].length() > defaultTextSize) {
                                lineCount += (stringLines[i].length() / defaultTextSize);
                            } else {
                                lineCount++;
                            }

                        }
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

                    // Latitude 48.5 and longitude 2.25 give geo:48.5,2.25?q=48.5,2.25, where the q
                    // part asks the map app to mark that same point.
                    String uri = "geo:" + lat + "," + lng + "?q=" + lat + "," + lng;
                    Log.debug(uri);
                    Uri geoIntentUri = Uri.parse(uri);
                    if(geoIntentUri != null) {
                        Intent mapIntent = new Intent(android.content.Intent.ACTION_VIEW, geoIntentUri);

                        _context.startActivity(mapIntent);
                    }
                }
            }

        } catch (Exception ex) {
            // Any failure, such as no installed app handling the geo URI, is logged and the tap
            // does nothing more.
            Log.error(ex);
        }
    }

}
