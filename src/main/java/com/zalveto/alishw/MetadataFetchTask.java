/*
 * Asks a SHOUTcast server for its current song off the main thread and reports the answer to a
 * ResultListener. doInBackground builds the /7.html URL from the stream URL and fetches the page.
 * It then either parses the page into a TrackMetadata or records an error text and code through
 * error, which returns null. onPostExecute calls onResult or onError depending on whether the
 * result is null. AsyncTask runs each instance only once, so every fetch needs a new task.
 */
package com.zalveto.alishw;

import android.os.AsyncTask;
import android.support.v4.text.HtmlCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the current-song page (/7.html) of the SHOUTcast server that serves the stream URL
 * given to execute, and hands the result to the listener on the main thread.
 */
final class MetadataFetchTask extends AsyncTask< String, Void, TrackMetadata > {

    interface ResultListener {
        void onResult( TrackMetadata trackMetadata );

        // Codes: -1 the page could not be parsed (text: the page), -2 the request failed (text:
        // the reason), -3 the server answered with an error status (text: the page).
        void onError( String text, int code );
    }

    private final ResultListener listener;

    // Set by doInBackground when it returns null; onPostExecute sees them after it.
    private String errorText;
    private int errorCode;

    MetadataFetchTask( final ResultListener listener ) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground( final String... streamUrls ) {
        try {
            final URL streamUrl = new URL( streamUrls[0] );
            final URL pageUrl = new URL( streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html" );
            final HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
            try {
                // SHOUTcast 1.x servers answer other user agents with the stream itself.
                connection.setRequestProperty( "User-Agent", "Mozilla/5.0" );
                // Any status of 400 or above reads the error body as the text for code -3.
                if ( connection.getResponseCode() >= 400 ) {
                    return error( readText( connection.getErrorStream() ), -3 );
                }
                return parse( readText( connection.getInputStream() ) );
            } finally {
                // Disconnects in every case, including after an error status or a failed read.
                connection.disconnect();
            }
        } catch ( IOException e ) {
            // Also covers a malformed URL, since MalformedURLException is an IOException, as well
            // as connect and read failures.
            return error( e.toString(), -2 );
        }
    }

    @Override
    protected void onPostExecute( final TrackMetadata trackMetadata ) {
        if ( trackMetadata != null ) {
            listener.onResult( trackMetadata );
        } else {
            listener.onError( errorText, errorCode );
        }
    }

    // The page's text is "current listeners,status,peak listeners,max listeners,unique
    // listeners,bitrate,song title"; the song title may itself hold commas.
    private TrackMetadata parse( final String page ) {
        // fromHtml strips the page's markup, and the limit of 7 keeps later commas inside the
        // title: "12,1,40,100,9,128,A - B, Live" gives fields[6] "A - B, Live".
        final String[] fields = HtmlCompat.fromHtml( page, HtmlCompat.FROM_HTML_MODE_LEGACY ).toString().trim().split( ",", 7 );
        // Fewer fields, as in a page of just "12,1,40", give code -1 with the raw page as the
        // text.
        if ( fields.length < 7 ) {
            return error( page, -1 );
        }
        return new TrackMetadata( fields[6] );
    }

    /**
     * Returns null so that callers can write return error(...).
     */
    private TrackMetadata error( final String text, final int code ) {
        errorText = text;
        errorCode = code;
        return null;
    }

    // A missing body (an error status may have none) reads as "".
    private static String readText( final InputStream in ) throws IOException {
        if ( in == null ) {
            return "";
        }
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 4096-byte blocks until the end of the stream, then decodes the whole body
            // as UTF-8.
            final byte[] buffer = new byte[ 4096 ];
            int count;
            while ( ( count = in.read( buffer ) ) != -1 ) {
                out.write( buffer, 0, count );
            }
            return out.toString( "UTF-8" );
        } finally {
            // Closes the stream in every case; the caller disconnects the connection.
            in.close();
        }
    }
}
