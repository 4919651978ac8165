package com.ralvenex.myco.telephony;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * TelephonyIdentifier holds various identifiers for a device's telephony
 * capabilities:
 * <ul>
 * <li>SIP endpoint id</li>
 * <li>Cellular number</li>
 * <li>Cellular ICCID</li>
 * <li>DECT IPEI</li>
 * <li>DECT PUN</li>
 * <li>Serial number</li>
 * </ul>
 */
public final class TelephonyIdentifier implements Parcelable
{
    /**
     * Various telephony systems implemented on the phone.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type
    {
        /** Integer identifier for the SIP endpoint id. */
        int SIP_ENDPOINT_ID = 1;
        
        /** Integer identifier for a cellular phone number. */
        int CELLULAR_NUMBER = 2;
        
        /** Integer identifier for a cellular ICCID. */
        int CELLULAR_ICCID = 3;
        
        /** Integer identifier for DECT IPEI. */
        int DECT_IPEI = 4;
        
        /** Integer identifier for DECT PUN. */
        int DECT_PUN = 5;
        
        /** Integer identifier for the hardware serial number. */
        int SERIAL_NUMBER = 6;
    }

    /**
     * A parcel can carry any int here; only create() restricts the type to Type values.
     */
    private final int mTelephonyType;
    private final String mIdentifier;

    private static final String EXTRA_TELEPHONY_TYPE =
            "com.ralvenex.myco.telephony.TelephonyType";

    private static final String EXTRA_TELEPHONY_IDENTIFIER =
            "com.ralvenex.myco.telephony.TelephonyIdentifier";

    /*
     * @see android.os.Parcelable
     */
    public static final Parcelable.Creator<TelephonyIdentifier> CREATOR =
            new Parcelable.Creator<TelephonyIdentifier>()
            {
                @Override
                public TelephonyIdentifier createFromParcel(Parcel parcel)
                {
                    return new TelephonyIdentifier(parcel);
                }

                @Override
                public TelephonyIdentifier[] newArray(int size)
                {
                    return new TelephonyIdentifier[size];
                }
            };

    /*
     * @see android.os.Parcelable
     */
    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no special contents are reported.
        return 0;
    }

    /*
     * @see android.os.Parcelable
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // The write order must match the read order in the parcel constructor: type int first,
        // then the identifier string.
        parcel.writeInt(mTelephonyType);
        parcel.writeString(mIdentifier);
    }

    /*
     * @see android.os.Parcelable
     */
    private TelephonyIdentifier(Parcel parcel)
    {
        // Reads in the same order writeToParcel writes; changing either side alone corrupts both
        // fields.
        mTelephonyType = parcel.readInt();
        mIdentifier = parcel.readString();
    }

    /**
     * No type check here; create() is the validating entry point.
     */
    private TelephonyIdentifier(int type, String identifier)
    {
        mIdentifier = identifier;
        mTelephonyType = type;
    }

    /**
     * Create a TelephonyIdentifier.
     * 
     * @param type the type of telephony identifier
     * @param identifier the identifier
     * @return TelephonyIdentifier object if type is valid, else null
     */
    static TelephonyIdentifier create(int type, String identifier)
    {
        // All valid types fall through to a single return. Any other value, e.g. 0 or 7, yields
        // null instead of an instance.
        switch (type)
        {
            case TelephonyIdentifier.Type.CELLULAR_NUMBER:
                
            case TelephonyIdentifier.Type.CELLULAR_ICCID:
                
            case TelephonyIdentifier.Type.DECT_IPEI:
                
            case TelephonyIdentifier.Type.DECT_PUN:
                
            case TelephonyIdentifier.Type.SIP_ENDPOINT_ID:
            case TelephonyIdentifier.Type.SERIAL_NUMBER:
                return new TelephonyIdentifier(type, identifier);

            default:
                return null;
        }
    }

    /**
     * Get the telephony type within this identifier object.
     * 
     * @return this identifier's type
     */
    public int getTelephonyType()
    {
        return mTelephonyType;
    }

    /**
     * Get the telephony identifier.
     * 
     * @return this telephony identifier
     * @see com.ralvenex.myco.telephony.TelephonyIdentifier.Type
     */
    public String getIdentifier()
    {
        return mIdentifier;
    }
}
