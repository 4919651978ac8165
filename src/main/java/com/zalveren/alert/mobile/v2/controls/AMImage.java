/*
 * Shows a bitmap that can switch with a bound source value. Load decodes the element's Url into a
 * default bitmap and reads its OnDataSourceChanged converters, and onCreate builds the ImageView.
 * Each source change, and each end of a waiting period, then runs updateImage. It shows the bitmap
 * of the first image converter whose value equals the current source value, or else the default
 * bitmap.
 */
package com.zalveren.alert.mobile.v2.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.zalveren.alert.mobile.v2.controls.converters.AMControlConverter;
import com.zalveren.alert.mobile.v2.controls.converters.AMImageConverter;
import com.zalveren.alert.mobile.v2.controls.managers.AMSourceManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AMImage extends AMControl {

    private static final Logger Log = LogManager.getLogger(AMImage.class);
    private ImageView mImageView;
    /**
     * Default image from the Url attribute; it is null when the attribute is absent or decodeFile
     * cannot read the file, and setting null then clears the view when no converter matches.
     */
    private Bitmap mBitmap;

    private void updateImage() {
        // Posted to the view so the update runs on the UI thread whatever thread the manager calls
        // back on; the source value is read when the runnable runs, so the latest value is shown.
        mImageView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Object sourceValue = AMSourceManager.getInstance().getDataSource(mSourceId);
                    // Match a converter
                    AMImageConverter mostRelevant = null;
                    if (AMImage.this.mConverterList != null) {
                        for (AMControlConverter converter : AMImage.this.mConverterList) {
                            // Matching uses the converter value's equals, so values of different
                            // classes, such as a String and an Integer, never match.
                            if (converter.getValue() != null && converter.getValue().equals(sourceValue)) {
                                if (converter instanceof AMImageConverter) {
                                    mostRelevant = (AMImageConverter) converter;
                                    break;
                                }
                            }
                        }
                    }
                    if (mostRelevant != null) {
                        mImageView.setImageBitmap(mostRelevant.getBitmap());
                    } else {
                        // Set default value
                        mImageView.setImageBitmap(mBitmap);
                    }
                } catch (Exception ex) {
                    Log.error(ex);
                }
            }
        });
    }

    @Override
    public View onCreate(Context context, double scaleX, double scaleY) {
        // Stored before setCommonProperties registers the control, so a source callback always
        // finds a view to update.
        mImageView = new ImageView(context);
        super.setCommonProperties(mImageView, scaleX, scaleY);
        if (mBitmap != null)
            mImageView.setImageBitmap(mBitmap);
        // Update value
        if (mSourceId != null && !mSourceId.equals(""))
            updateImage();
        return mImageView;
    }

    @Override
    protected void onDataSourceChanged() {
        super.onDataSourceChanged();
        // set new value
        updateImage();
    }

    @Override
    public void activeWaiting(boolean waiting) {
        super.activeWaiting(waiting);
        // Only the end of a waiting period refreshes the image; its start leaves the image as it
        // is.
        if (!waiting) {
            updateImage();
        }
    }

    public static AMImage Load(Node image) {
        AMImage amImage = null;
        if (image != null) {
            amImage = new AMImage();
            NamedNodeMap listNamedNode = image.getAttributes();
            if (listNamedNode != null && listNamedNode.getLength() > 0) {
                for (int index = 0; index < listNamedNode.getLength(); index++) {
                    Node n = listNamedNode.item(index);
                    // load particular attribute
                    if (n.getNodeName().equalsIgnoreCase(AMControl.AttribUrl)) {
                        // Backslashes become slashes and the result is appended to ApplicationPath
                        // with no separator added, so "\img\on.png" is read from ApplicationPath +
                        // "/img/on.png".
                        amImage.mBitmap = BitmapFactory.decodeFile(AMControl.ApplicationPath + n.getNodeValue().replace('\\', '/'));
                    } else {
                        AMControl.setAttribute(amImage, n);
                    }
                }
            }
            NodeList nLabel = image.getChildNodes();
            if (nLabel != null && nLabel.getLength() > 0) {
                for (int i = 0; i < nLabel.getLength(); i++) {
                    Node nn = nLabel.item(i);
                    if (nn.getNodeName().equalsIgnoreCase(AMControl.OnDataSourceChanged)) {
                        AMControl.setDataSourceChanged(amImage, nn);
                    }
                }
            }
        }
        return amImage;
    }
}
