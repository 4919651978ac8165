package com.zalveren.alert.mobile.sdk.events;

/**
 * Event arguments used by GetGatewayNameAsync complete event.
 */
public class GetGatewayNameAsyncCompletedEventArgs
        extends AsyncCompletedEventArgs
{
    private final String _gatewayName;
    
    /**
     * Creates a GetGatewayNameAsyncCompletedEventArgs object
     * @param gatewayName gateway name
     * @param error error
     * @param cancelled is cancelled
     * @param userState user state
     */
    public GetGatewayNameAsyncCompletedEventArgs(String gatewayName, Exception error, boolean cancelled, Object userState)
    {
        super(error, cancelled, userState);
        // The name is stored without trimming or null checks, so an empty or null name passes
        // through to getGatewayName unchanged.
        _gatewayName = gatewayName;
    }
    
    /**
     * Gets gateway name.
     * @return gateway name
     */
    public String getGatewayName()
    {
        return _gatewayName;
    }
}
