package com.ralvenex.myco.telephony;

import java.util.Objects;

/**
 * Immutable object containing the credentials and registration parameters
 * needed to authorize a user on the VoIP side of the service.
 */
public final class VoipCredentials
{
    private final String mEndpointId;

    private final String mPassword;

    private final String mAuthId;

    /**
     * Creates a new VoipCredentials object with the information provided in the
     * builder.
     *
     * @param builder the builder providing the data
     */
    private VoipCredentials(Builder builder)
    {
        // Values are copied once; later builder changes do not affect this object.
        mEndpointId = builder.mEndpointId;
        mPassword = builder.mPassword;
        mAuthId = builder.mAuthId;
    }

    public String getEndpointId()
    {
        return mEndpointId;
    }

    public String getPassword()
    {
        return mPassword;
    }

    public String getAuthId()
    {
        return mAuthId;
    }

    /**
     * All three fields, including the password, take part in equality; two nulls compare equal.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        // The class is final, so the getClass check matches only other VoipCredentials.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        final VoipCredentials that = (VoipCredentials) o;
        return Objects.equals(mEndpointId, that.mEndpointId) &&
               Objects.equals(mPassword, that.mPassword) &&
               Objects.equals(mAuthId, that.mAuthId);
    }

    @Override
    public int hashCode()
    {
        // Uses the same fields as equals(), keeping equal objects' hashes equal.
        return Objects.hash(mEndpointId, mPassword, mAuthId);
    }

    /**
     * Builder for VoipCredentials
     *
     */
    public static class Builder
    {
        /**
         * The endpoint ID is fixed when the builder is created; password and auth ID stay null
         * unless set.
         */
        private final String mEndpointId;

        private String mPassword;

        private String mAuthId;
        /**
         * Create a new builder for the VoipCredentials class.
         *
         * @param endpointId the endpoint ID used in logging on to the VoIP
         * side of the service
         */
        public Builder(String endpointId)
        {
            mEndpointId = endpointId;
        }

        /**
         * Set the password for the current builder authentication data.
         *
         * @param password password or null if no password is used
         *
         * @return the builder
         */
        public VoipCredentials.Builder setPassword(String password)
        {
            this.mPassword = password;

            return this;
        }

        /**
         * Set the optional authorization identifier.
         *
         * @param authId the authentication identifier; the value is optional,
         * can be an empty string or null
         *
         * @return the builder
         */
        public VoipCredentials.Builder setAuthId(String authId)
        {
            this.mAuthId = authId;

            return this;
        }

        /**
         * Finalize and construct a VoipCredentials object
         *
         * @return a VoipCredentials object
         */
        public VoipCredentials build()
        {
            // The builder can be reused; each build() snapshots the current values.
            return new VoipCredentials(this);
        }
    }
}
