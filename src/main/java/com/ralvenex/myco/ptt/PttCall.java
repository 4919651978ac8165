/*
 * Holds one push-to-talk call request, made of a conference number, a speaker mode index and a
 * display text. create() parses a ptt URI into a PttCall, and start() turns a PttCall back into a
 * URI of the same shape and launches it with ACTION_CALL. The two methods share MODES_LIST, so a
 * mode index and its path word must stay in step for a call to survive the round trip.
 */
package com.ralvenex.myco.ptt;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class PttCall {

    public static final String PTT_SCHEME = "ptt";
    private static final String TAG = PttCall.class.getSimpleName();
    /**
     * Matches the -1 that List.indexOf returns when the path word is not in MODES_LIST.
     */
    private static final int UNKNOWN_SPEAKER_MODE = -1;

    /**
     * The position of each word is the SpeakerMode value: "normal" is 0, "loudspeaker" is 1 and
     * "listenin" is 2, so reordering this list changes how URIs are read and written.
     */
    private static final List<String> MODES_LIST =
            Arrays.asList("normal", "loudspeaker", "listenin");

    private final String mDisplayText;
    private final String mConferenceNumber;
    private final int mSpeakerMode;

    public PttCall(String conferenceNumber, int speakerMode, String displayText) {
        mDisplayText = displayText;
        mConferenceNumber = conferenceNumber;
        mSpeakerMode = speakerMode;
    }

    public String getDisplayText() {
        return mDisplayText;
    }

    public String getConferenceNumber() {
        return mConferenceNumber;
    }

    public int getSpeakerMode() {
        return mSpeakerMode;
    }

    public void start(Context context) {
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(
                new Uri.Builder()
                        .scheme(PTT_SCHEME)
                        .authority(mConferenceNumber)
                        .appendPath(MODES_LIST.get(mSpeakerMode))
                        .fragment(mDisplayText)
                        .build());

        // NEW_TASK is needed so the call can be started from a context that is not an Activity,
        // such as a service or the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Returns null for a null URI, a URI without a host, or any exception while parsing; otherwise
     * the mode always ends up as a valid SpeakerMode.
     */
    public static PttCall create(Uri uri) {
        if (uri == null) return null;

        String conferenceNumber = uri.getHost();
        if (conferenceNumber == null) return null;

        try {
            // A missing last path segment gives NORMAL. Otherwise the segment is lowercased and
            // looked up, so "LoudSpeaker" gives 1, while "mute" gives -1 and is then replaced by
            // NORMAL below.
            final int speakerMode =
                    Optional.ofNullable(uri.getLastPathSegment())
                            .map(String::toLowerCase)
                            .map(MODES_LIST::indexOf)
                            .orElse(PttCall.SpeakerMode.NORMAL);
            final int speakerModeNormalized = UNKNOWN_SPEAKER_MODE == speakerMode
                    ? SpeakerMode.NORMAL : speakerMode;
            String displayText = uri.getFragment();

            if (UNKNOWN_SPEAKER_MODE == speakerMode) {
                Log.e(TAG, "Unknown speaker mode detected. Normal speaker mode will be used.");
            }

            return new PttCall(conferenceNumber, speakerModeNormalized, displayText);

        } catch (Exception e) {
            Log.e(TAG, "Cannot extract PttCall", e);
        }
        return null;
    }

    @Override
    public String toString() {
        return "PttCall{"
                +  "mDisplayText='" + mDisplayText + '\''
                + ", mConferenceNumber='" + mConferenceNumber + '\''
                + ", mSpeakerMode=" + mSpeakerMode
                + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PttCall call = (PttCall) o;
        return mSpeakerMode == call.mSpeakerMode
                && Objects.equals(mDisplayText, call.mDisplayText) && mConferenceNumber.equals(
                call.mConferenceNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mDisplayText, mConferenceNumber, mSpeakerMode);
    }

    /**
     * Source-only IntDef that lets lint check int arguments for speaker mode; each value is an
     * index into MODES_LIST.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = {
            SpeakerMode.NORMAL,
            SpeakerMode.LOUDSPEAKER,
            SpeakerMode.LISTEN_IN_MODE
    })
    public @interface SpeakerMode {
        int NORMAL = 0;
        int LOUDSPEAKER = 1;
        int LISTEN_IN_MODE = 2;
    }
}
