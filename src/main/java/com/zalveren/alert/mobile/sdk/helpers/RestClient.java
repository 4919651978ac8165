/*
 * Builds and sends one HTTP request per Execute call and keeps the status code and body of the
 * last response for the caller to read. A caller constructs it with a base URL, a secure flag and
 * an optional proxy, fills the parameter and header maps through AddParam and AddHeader, then
 * calls Execute and reads getResponseCode and getResponse. Execute opens the connection for the
 * chosen method, and executeRequest applies the timeouts, reads the status and hands the body
 * stream to convertStreamToString. The maps are never cleared, so entries added before one Execute
 * are sent again by the next.
 */
package com.zalveren.alert.mobile.sdk.helpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RestClient
{
    /**
     * Default timeouts in milliseconds, 5000 to connect and 300000 (five minutes) to wait on
     * reads, copied into the instance fields that the setters overwrite.
     */
    private static final int    CONNECTION_TIMEOUT  = 5000;
    private static final int    SO_TIMEOUT  = 300000;
    private static final int    SO_BUFFER_SIZE  = 8192;
    private int     _connectionTimeout  = CONNECTION_TIMEOUT;
    private int     _socketTimeout  = SO_TIMEOUT;
    private int     _socketBufferSize  = SO_BUFFER_SIZE;
    
    private String              _url;
    private Map<String, String> _params;
    private Map<String, String> _headers;
    
    /**
     * These stay 0 and null until a request gets that far; executeRequest overwrites them, and a
     * failure partway leaves the values from the earlier call.
     */
    private int                 _responseCode;
    private String              _response;
    
    /**
     * When true, Execute casts the opened connection to HttpsURLConnection, so a URL whose scheme
     * is not https fails with a ClassCastException that Execute logs and rethrows.
     */
    private boolean             _isSecure;
    /**
     * Null means connect directly; otherwise every connection is opened through this proxy.
     */
    private Proxy               _proxy;
    
    private static final Logger Log = LogManager.getLogger(RestClient.class.getName());
    
    public int getResponseCode() {
         return _responseCode;
    }
        
    public String getResponse() {
         return _response;
    }

    public void setConnectionTimeout(int value) {
         this._connectionTimeout = value;
    }
    
    public void setSocketTimeout(int value) {
         this._socketTimeout = value;
    }
    
    public void setSocketBufferSize(int value) {
         this._socketBufferSize = value;
    }

    public RestClient(String url, boolean isSecure, Proxy proxy) 
    {
        this._url = url;
        this._isSecure = isSecure;
        this._proxy = proxy;
        _params = new HashMap<>();
        _headers = new HashMap<>();
        _responseCode = 0;
        _response = null;
    }

    /**
     * A later call with the same name replaces the earlier value, since both maps are keyed by
     * name.
     */
    public void AddParam(String name, String value) 
    {
        _params.put(name, value);
    }

    public void AddHeader(String name, String value) 
    {
        _headers.put(name, value);
    }

    /**
     * Each method branch builds the URL, opens the connection through the proxy if one is set,
     * sets the verb and copies every header onto it; only a non-null connection is sent. Any
     * exception raised here, including one from URL construction or the cast, is logged and
     * rethrown to the caller.
     */
    public void Execute(RequestMethod method) throws Exception 
    {
        HttpURLConnection conn = null;

        try 
        {
            switch (method) 
            {
                case GET: {
                    String combinedParams = "?";
                    if (!_params.isEmpty()) {
                        for (Map.Entry<String,String> p : _params.entrySet()) 
                        {
                            String paramString = p.getKey() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
                            if (combinedParams.length() > 1) combinedParams  +=  "&" + paramString;
                            else combinedParams += paramString;
                        }
                    }

                    // With no parameters the base URL is used untouched, so no lone question mark
                    // is appended.
                    URL url = new URL(_params.isEmpty() ? _url : _url + combinedParams);
                    
                    if (_isSecure) {
                        if(_proxy != null) conn = (HttpsURLConnection) url.openConnection(_proxy);
                        else conn = (HttpsURLConnection) url.openConnection();
                    } else {
                        if(_proxy != null) conn = (HttpURLConnection) url.openConnection(_proxy);
                        else conn = (HttpURLConnection) url.openConnection();
                    }
                    
                    conn.setRequestMethod("GET");

                    for (Map.Entry<String,String> h : _headers.entrySet()) 
                    {
                        conn.setRequestProperty(h.getKey(), h.getValue());
                    }
                    
                    break;
                }
                // POST builds its query string exactly as GET does, and PUT does the same below;
                // neither writes a request body.
                case POST: {
                    String combinedParams = "?";
                    if (!_params.isEmpty()) {
                        for (Map.Entry<String,String> p : _params.entrySet()) 
                        {
                            String paramString = p.getKey() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
                            if (combinedParams.length() > 1) combinedParams  +=  "&" + paramString;
                            else combinedParams += paramString;
                        }
                    }

                    URL url = new URL(_params.isEmpty() ? _url : _url + combinedParams);
                    
                    if (_isSecure) {
                        if(_proxy != null) conn = (HttpsURLConnection) url.openConnection(_proxy);
                        else conn = (HttpsURLConnection) url.openConnection();
                    } else {
                        if(_proxy != null) conn = (HttpURLConnection) url.openConnection(_proxy);
                        else conn = (HttpURLConnection) url.openConnection();
                    }
                    
                    conn.setRequestMethod("POST");

                    for (Map.Entry<String,String> h : _headers.entrySet()) 
                    {
                        conn.setRequestProperty(h.getKey(), h.getValue());
                    }
                    
                    break;
                }
                case PUT: {
                    String combinedParams = "?";
                    if (!_params.isEmpty()) {
                        for (Map.Entry<String,String> p : _params.entrySet()) 
                        {
                            String paramString = p.getKey() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
                            if (combinedParams.length() > 1) combinedParams  +=  "&" + paramString;
                            else combinedParams += paramString;
                        }
                    }

                    URL url = new URL(_params.isEmpty() ? _url : _url + combinedParams);
                    
                    if (_isSecure) {
                        if(_proxy != null) conn = (HttpsURLConnection) url.openConnection(_proxy);
                        else conn = (HttpsURLConnection) url.openConnection();
                    } else {
                        if(_proxy != null) conn = (HttpURLConnection) url.openConnection(_proxy);
                        else conn = (HttpURLConnection) url.openConnection();
                    }
                    
                    conn.setRequestMethod("PUT");

                    for (Map.Entry<String,String> h : _headers.entrySet()) 
                    {
                        conn.setRequestProperty(h.getKey(), h.getValue());
                    }
                    
                    break;
                }
                case DELETE: {
                    URL url = new URL(_url);
                    
                    if (_isSecure) {
                        if(_proxy != null) conn = (HttpsURLConnection) url.openConnection(_proxy);
                        else conn = (HttpsURLConnection) url.openConnection();
                    } else {
                        if(_proxy != null) conn = (HttpURLConnection) url.openConnection(_proxy);
                        else conn = (HttpURLConnection) url.openConnection();
                    }
                    
                    conn.setRequestMethod("DELETE");

                    for (Map.Entry<String,String> h : _headers.entrySet()) 
                    {
                        conn.setRequestProperty(h.getKey(), h.getValue());
                    }

                    // DELETE sends its parameters as request headers
                    if (!_params.isEmpty()) {
                        // Parameters are applied after the headers, so one with the same name
                        // replaces that header, and their values are not URL-encoded here.
                        for (Map.Entry<String,String> p : _params.entrySet()) 
                        {
                            conn.setRequestProperty(p.getKey(), p.getValue());
                        }
                    }
                    
                    break;    
                }
                // An unmatched method leaves conn null, so nothing is sent and no exception
                // reaches the caller; only a warning is logged.
                default:
                    Log.warn("Http method unknown");
                    break;
            }
            
            if (conn != null ) executeRequest(conn);         
        } 
        catch (Exception ex) 
        {
            Log.error(ex);
            throw ex;
        }
    }

    /**
     * Timeouts must be set before getResponseCode, which is the call that connects and sends the
     * request. For an error status, getInputStream throws an IOException; like any exception here
     * it is logged and not rethrown, so the caller sees the new status code with the previous
     * response text.
     */
    private void executeRequest(HttpURLConnection conn) throws Exception
    {
        Log.info("request: " + conn.getURL());
        
        try 
        {
            conn.setConnectTimeout(_connectionTimeout);
            conn.setReadTimeout(_socketTimeout);
            
            _responseCode = conn.getResponseCode();
            Log.info("responseCode: " + _responseCode);
            
            InputStream is = conn.getInputStream();
            if (is != null) 
            {
                _response = convertStreamToString(is);
                Log.info("response: " + _response); 
                is.close();
            }
        } 
        catch (Exception ex) 
        {
            Log.error(ex);
        }
    }
    
    /**
     * Reads line by line and appends a newline after each, so a\r\nb comes back as a\nb\n; bytes
     * are decoded with the platform default charset. Returns null on a read error and closes the
     * stream in every case.
     */
    private String convertStreamToString(InputStream is) 
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        
        try 
        {
            while ((line = reader.readLine()) != null) 
            {
                sb.append(line).append("\n");
            }
        }
        catch (IOException ex) 
        { 
            Log.error(ex); 
            return null;
        } 
        finally 
        {
            try 
            {
                is.close();
            } 
            catch (IOException ex) 
            {
                Log.error(ex);
            }
        }
        return sb.toString();
    }
}
