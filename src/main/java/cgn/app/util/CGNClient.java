/*
 * Sends HTTP GET requests to the flight-schedule endpoint and hands the results to an Android
 * Handler. Each call builds a query URL and passes it to getRequest with a callback from
 * getResponseHandlerInstance. getRequest makes a fresh client that asks for gzip, unpacks gzip
 * responses and runs the request on the calling thread, blocking until the callback finishes. The
 * callback sends one Message whose Bundle holds a "RESPONSE" string and an "ERROR" code. The code
 * is 0 for a body, 1 for a read failure and 2 for a response without entity. A failed request
 * becomes a synthetic entity-less response, so it arrives as code 2.
 */
package cgn.app.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * http client with auto-gzip, in-gzip, useful error handling
 */
public class CGNClient {

    /**
     * Charset used to decode response bodies; the no-argument constructor uses ISO-8859-1.
     */
    private final String responseEncoding;

    public CGNClient() {
        this("ISO-8859-1");
    }

    public CGNClient(final String responseEncoding) {
        this.responseEncoding = responseEncoding;
    }

    /**
     * Builds a new DefaultHttpClient on every call, so each request gets its own connection and
     * interceptors. Connect and read timeouts are both 120000 ms, which is two minutes each.
     */
    private void getRequest(String url, ResponseHandler responseHandler) {
        BasicHttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        // The default value is zero, that means the timeout is not used.
        int timeoutConnection = 120000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is
        // the timeout for waiting for data.
        int timeoutSocket = 120000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

        // Adds gzip to Accept-Encoding only when the caller has not set that header already.
        httpClient.addRequestInterceptor((request, context) -> {
            if (!request.containsHeader("Accept-Encoding")) {
                request.addHeader("Accept-Encoding", "gzip");
            }
        });

        // Wraps the entity for decompression when any Content-Encoding element is gzip. It returns
        // after the first match, so a repeated gzip element cannot wrap the entity twice.
        httpClient.addResponseInterceptor((response, context) -> {
            final HttpEntity entity = response.getEntity();
            final Header encoding = entity.getContentEncoding();
            if (encoding != null) {
                for (HeaderElement element : encoding.getElements()) {
                    if (element.getName().equalsIgnoreCase("gzip")) {
                        response.setEntity(new GzipDecompressingEntity(response.getEntity()));
                        return;
                    }
                }
            }
        });

        HttpGet request = new HttpGet(url);
        // Any failure while executing or handling the request, such as a timeout or a parse error,
        // goes to handleException. The handler therefore still sends a message to the GUI.
        try {
            httpClient.execute(request, responseHandler);
        } catch (Exception e) {
            handleException(e, responseHandler  );
        }
    }


    /**
     * Appends only the parameters that are not null, after the fixed lang parameter. Only
     * flightNumber and destination are URL-encoded; the rest go in raw. For example, lang "de",
     * mode "D" and all else null give the base URL plus "?lang=de&mode=D&v=a3".
     */
    public void doSearch(String lang, String flightsPerPage, String page, String flightNumber,
                         String countryCode, String destination, String mode, String date, String searchDays,final Handler guiHandler) {
        ResponseHandler rh = getResponseHandlerInstance(guiHandler);
        StringBuilder sb = new StringBuilder();
        sb.append("https://www.airport.example/");
        sb.append("flugplan/xml_iphone1_1.php");
        sb.append("?lang=").append(lang);


        if (mode != null) {
            sb.append("&mode=").append(mode);
        }
        if (flightsPerPage != null) {
            sb.append("&flightsperpage=").append(flightsPerPage);
        }
        if (page != null) {
            sb.append("&page=").append(page);
        }
        if (flightNumber != null) {
            sb.append("&flightnumber=").append(URLEncoder.encode(flightNumber));
        }
        if (countryCode != null) {
            sb.append("&countrycode=").append(countryCode);
        }
        if (destination != null) {
            sb.append("&destination=").append(URLEncoder.encode(destination));
        }
        if (searchDays != null) {
            sb.append("&searchdays=").append(searchDays);
        }
        if (date != null) {
            sb.append("&date=").append(date);
        }
        sb.append("&v=").append("a3");
        getRequest(sb.toString(), rh);

    }

    public void requestResponse(String lang, String mode, final Handler guiHandler) {
        ResponseHandler rh = getResponseHandlerInstance(guiHandler);
        String urlString = "https://www.airport.example/flugplan/xml_iphone1_1.php?mode=" + mode + "&lang="+ lang + "&v=a3";
        getRequest(urlString, rh);
    }

    /**
     * Appends "&v=a3" directly, so the given url must already contain a query string with a '?'.
     */
    public void requestResponse(String url, final Handler guiHandler) {
        ResponseHandler rh = getResponseHandlerInstance(guiHandler);
        getRequest(url+"&v=a3", rh);
    }

    /**
     * Builds a status-500 response with no entity and the exception message as reason phrase. The
     * response handler then takes its no-entity branch and reports ERROR 2 with that message.
     * Exceptions thrown by the handler itself are swallowed.
     */
    private void handleException(Exception e, ResponseHandler handler) {
        ProtocolVersion protocolVersion = new ProtocolVersion("HTTP_ERROR", 1, 1);
        HttpResponse response = new BasicHttpResponse(protocolVersion, 500, "ERROR");
        response.setReasonPhrase(e.getMessage());
        try {
            handler.handleResponse(response);
        } catch (Exception e2) {
            // nothing to do here, we have send an error
        }
    }


    // Callback
    private ResponseHandler getResponseHandlerInstance(final Handler guiHandler) {
        // Returns the decoded body, or null when reading failed or there was no entity. In every
        // branch exactly one Message reaches guiHandler.
        return response -> {
            String responseBody = null;
            Message msg = new Message();
            Bundle b = new Bundle();
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                try {
                    InputStream stream = entity.getContent();
                    responseBody = inputStreamToString(stream, responseEncoding);
                    b.putString("RESPONSE", responseBody);
                    b.putInt("ERROR", 0);
                    msg.setData(b);
                    guiHandler.sendMessage(msg);
                } catch (IOException e) {
                    b.putString("RESPONSE", e.getMessage());
                    b.putInt("ERROR", 1);
                    msg.setData(b);
                    guiHandler.sendMessage(msg);
                }
            } else {
                b.putString("RESPONSE", response.getStatusLine().getReasonPhrase());
                b.putInt("ERROR", 2);
                msg.setData(b);
                guiHandler.sendMessage(msg);
            }
            return responseBody;
        };
    }

    /**
     * Returns false for a null activity or when there is no active network. A network that is
     * still connecting counts as connected.
     */
    public static boolean isConnected(Activity activity) {
        if (activity == null)
            return false;
        ConnectivityManager conMgr = (ConnectivityManager) activity .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        if (activeNetwork == null) {
            return false;
        }
        return activeNetwork.isConnectedOrConnecting();
    }

    /**
     * InputStream to String conversion
     *
     * @param is
     * @return
     * @throws IOException
     */
    public static String inputStreamToString(InputStream is, String encoding) throws IOException {
        // Reads line by line and adds "\n" after each line, so line endings are normalised and a
        // non-empty result always ends with a newline. For example, "a\r\nb" becomes "a\nb\n".
        // Closing the reader also closes the given stream.
        String line = "";
        StringBuilder total = new StringBuilder();
        // Wrap a BufferedReader around the InputStream
        BufferedReader rd = new BufferedReader(new InputStreamReader(is, encoding));
        // Read response until the end
        while ((line = rd.readLine()) != null) {
            total.append(line);
            total.append("\n");
        }
        // Return full string
        rd.close();
        return total.toString();
    }

    /**
     * This decompresses the entity.
     */
    static class GzipDecompressingEntity extends HttpEntityWrapper {
        public GzipDecompressingEntity(final HttpEntity entity) {
            super(entity);
        }
        @Override
        public InputStream getContent() throws IOException {
            // Builds a new GZIPInputStream over the wrapped content on each call.
            return new GZIPInputStream(super.wrappedEntity.getContent());
        }

        @Override
        public long getContentLength() {
            // Returns -1, meaning unknown length, because the decompressed size differs from the
            // compressed Content-Length.
            return -1;
        }
    }
}
