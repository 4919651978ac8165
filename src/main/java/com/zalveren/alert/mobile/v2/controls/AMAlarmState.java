/*
 * Drawable control that shows one alarm's state as an icon and lets the user mark an
 * unacknowledged alarm for acknowledgement. updateImage rebuilds the icon on creation, on each
 * received alarm and when waiting ends. It resolves the control's source to a site and alarm oid,
 * then reads the alarm from AlarmManager. A matching AMAlarmStateConverter supplies a custom
 * bitmap; otherwise built-in drawables are used. A click toggles a pending acknowledge flag that
 * isDataChanged reports, AMAckAlarm is the only offered action, and Load builds the control from
 * an XML node.
 */
package com.zalveren.alert.mobile.v2.controls;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.zalveren.alert.mobile.sdk.entities.Alarm;
import com.zalveren.alert.mobile.sdk.entities.enums.AlarmState;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.controls.actions.AMAckAlarm;
import com.zalveren.alert.mobile.v2.controls.actions.AMAction;
import com.zalveren.alert.mobile.v2.controls.converters.AMAlarmStateConverter;
import com.zalveren.alert.mobile.v2.controls.converters.AMControlConverter;
import com.zalveren.alert.mobile.v2.controls.interfaces.IDataControl;
import com.zalveren.alert.mobile.v2.controls.managers.AMSourceManager;
import com.zalveren.alert.mobile.v2.controls.sources.AMSource;
import com.zalveren.alert.mobile.v2.controls.sources.AMTagSourceType;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.managers.AlarmManager;
import com.zalveren.alert.mobile.v2.managers.SiteManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AMAlarmState extends AMControl implements View.OnClickListener, IDataControl {

    private static final Logger Log = LogManager.getLogger(AMAlarmState.class);

    /**
     * Created in onCreate; setAlarmState, updateImage and the other view methods assume onCreate
     * has already run.
     */
    private ImageView mImageView;

    /**
     * Last known state and mask flag, written by updateImage on the UI thread and read by onClick.
     */
    private AlarmState _alarmState;
    private boolean _alarmMasked;

    /**
     * True while the user has toggled the icon for acknowledgement; isDataChanged reports it.
     */
    private boolean mCommandActive;

    private int mAlarmOid;

    public int getAlarmOid() {
        return mAlarmOid;
    }

    public void setAlarmOid(int alarmOid) {
        mAlarmOid = alarmOid;
    }

    public AlarmState getAlarmState() {
        return _alarmState;
    }

    /**
     * Only schedules a redraw and does not change the drawable; images are chosen solely in
     * updateImage.
     */
    public void setAlarmState(AlarmState alarmState) {
        _alarmState = alarmState;
        mImageView.postInvalidate();
    }

    /**
     * Uses a default size of 20 by 20 and starts as InactiveAck, so onClick ignores clicks until a
     * real state is read.
     */
    public AMAlarmState() {
        super();
        mWidth = 20;
        mHeight = 20;

        //default
        _alarmState = AlarmState.InactiveAck;
    }

    private void updateImage() {
        // Posted to the view so that field and image updates happen on the UI thread, whatever
        // thread calls updateImage.
        mImageView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    AMSource source = AMSourceManager.getInstance().getSource(mSourceId);
                    if (source == null)
                        return;

                    if (source.getSourceType() instanceof AMTagSourceType) {
                        AMTagSourceType tagSource = (AMTagSourceType) source.getSourceType();

                        // If the site name is unknown, the previous state and mask flag are kept.
                        // A known site with no alarm for the oid resets to unmasked InactiveAck.
                        Site site = SiteManager.getInstance().getSiteByName(tagSource.getSiteName());
                        if (site != null) {
                            Alarm alarm = AlarmManager.getInstance().getAlarm(site.getId(), tagSource.getOid());
                            if (alarm != null) {
                                _alarmMasked = alarm.isMasked();
                                _alarmState = alarm.getAlarmState();
                            } else {
                                _alarmMasked = false;
                                _alarmState = AlarmState.InactiveAck;
                            }
                        }

                        //Check if an appropriate converter exists
                        AMAlarmStateConverter alarmConverter = null;
                        // Picks the first converter that is an AMAlarmStateConverter and whose
                        // value equals the state's name, for example "ActiveNoAck". Other
                        // converter types with that value are skipped.
                        if (mConverterList != null) {
                            for (AMControlConverter converter : mConverterList) {
                                if (converter.getValue() != null &&
                                        converter.getValue().equals(_alarmState.toString())) {
                                    if (converter instanceof AMAlarmStateConverter) {
                                        alarmConverter = (AMAlarmStateConverter) converter;
                                        break;
                                    }
                                }
                            }
                        }

                        if (alarmConverter != null) {
                            mImageView.setImageBitmap(alarmConverter.getBitmap());
                        } else {
                            // InactiveAck and any other unlisted state fall through to the
                            // alarm_none image.
                            switch (_alarmState) {
                                case ActiveNoAck:
                                    mImageView.setImageResource(R.drawable.active_no_ack);
                                    break;
                                case ActiveAck:
                                    mImageView.setImageResource(R.drawable.active_ack);
                                    break;
                                case InactiveNoAck:
                                    mImageView.setImageResource(R.drawable.inactive_no_ack);
                                    break;
                                default:
                                    mImageView.setImageResource(R.drawable.alarm_none);
                                    break;
                            }

                            // A masked alarm shows the mask image instead of its state image, but
                            // only when no converter matched.
                            if (_alarmMasked) {
                                mImageView.setImageResource(R.drawable.mask);
                            }
                        }

                        //remove highlight color
                        mImageView.setBackgroundColor(Color.TRANSPARENT);
                    }
                } catch (Exception e) {
                    // Any failure is only logged, leaving the icon as it was.
                    Log.error(e);
                }
            }
        });
    }

    @Override
    public View onCreate(Context context, double scaleX, double scaleY) {
        mImageView = new ImageView(context);

        super.setCommonProperties(mImageView, scaleX, scaleY);

        // Without a source id, no image is loaded at creation.
        if (mSourceId != null && !mSourceId.equals(""))
            updateImage();

        mImageView.setOnClickListener(this);

        return mImageView;
    }

    @Override
    protected void onAlarmReceived() {
        super.onAlarmReceived();
        updateImage();
    }

    @Override
    public void activeWaiting(boolean active) {
        if (!active)
            updateImage();
    }

    @Override
    public void setEditable(boolean editable) {
        super.setEditable(editable);
        // Clicks, and so acknowledgement marking, work only while the control is editable.
        mImageView.setClickable(editable);
    }

    @Override
    public void restoreDefaultValue() {
        mImageView.setBackgroundColor(Color.TRANSPARENT);
        mImageView.invalidate();
        mCommandActive = false;
    }

    @Override
    public void onClick(View view) {
        Log.debug("onClick");
        switch (_alarmState) {
            case ActiveNoAck:
            case InactiveNoAck:
                mCommandActive = !mCommandActive;
                if (mCommandActive)
                    mImageView.setBackgroundColor(Color.RED);
                else
                    mImageView.setBackgroundColor(Color.TRANSPARENT);
                mImageView.invalidate();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean isDataChanged() {
        return mCommandActive;
    }

    @Override
    public List<AMAction> getActionList() {
        List<AMAction> list = new ArrayList<>();
        list.add(new AMAckAlarm());

        return list;
    }

    /**
     * Returns null for a null node. Otherwise it copies every attribute through setAttribute and
     * passes each child named OnAlarmStateChanged, in any letter case, to setDataSourceChanged.
     * Other children are ignored.
     */
    public static AMAlarmState Load(Node node) {
        AMAlarmState result = null;

        if (node != null) {
            result = new AMAlarmState();
            NamedNodeMap attrs = node.getAttributes();
            if (attrs != null && attrs.getLength() > 0) {
                for (int i = 0; i < attrs.getLength(); i++) {
                    setAttribute(result, attrs.item(i));
                }
            }

            NodeList childNodes = node.getChildNodes();
            if (childNodes != null && childNodes.getLength() > 0) {
                for (int i = 0; i < childNodes.getLength(); i++) {
                    Node childNode = childNodes.item(i);

                    if (childNode.getNodeName().equalsIgnoreCase("OnAlarmStateChanged")) {
                        setDataSourceChanged(result, childNode);
                    }
                }
            }
        }

        return result;
    }
}
