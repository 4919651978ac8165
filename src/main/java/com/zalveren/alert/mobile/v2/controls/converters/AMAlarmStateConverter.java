package com.zalveren.alert.mobile.v2.controls.converters;

import org.w3c.dom.Node;

/**
 * Image shown by an AMAlarmState control while the alarm is in the state named by Value (an
 * AlarmState constant, e.g. ActiveNoAck).
 */
public class AMAlarmStateConverter extends AMImageConverter
{
    public static AMAlarmStateConverter Load(Node node) {
        if (node == null)
            return null;

        AMAlarmStateConverter converter = new AMAlarmStateConverter();
        setProperties(converter, node);
        return converter;
    }
}
