/*
 * Streams the body of one GET request to a file and reports progress to a Listener, which may stop
 * the transfer. Before the file is opened, a status of 400 or more or a rejected content type
 * throws, so no file is created. Bytes are copied through a 64 KiB buffer. Any exception or stop
 * request deletes the file after the streams have closed, and the connection is always
 * disconnected.
 */
package com.zalveto.alishw;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file with a plain GET. A failed, rejected or stopped download leaves no
 * file behind.
 */
final class UrlDownloader {

    /**
     * A progress report is made each time at least getProgressInterval bytes have arrived since
     * the previous report.
     */
    interface Listener {
        int getProgressInterval();

        void setTotalBytes( long totalBytes );

        // Returns true to stop the download.
        boolean onProgress( long progressBytes );
    }

    private UrlDownloader() {
    }

    static void download( final String fromUri, final File file, final String acceptHeader, final Collection< String > unacceptableMimeTypes, final Listener listener ) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL( fromUri ).openConnection();
        try {
            if ( acceptHeader != null ) {
                connection.setRequestProperty( "Accept", acceptHeader );
            }
            final int status = connection.getResponseCode();
            if ( status >= 400 ) {
                throw new IOException( "HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri );
            }
            // The type is compared without parameters, so "text/html; charset=utf-8" is text/html.
            String contentType = connection.getContentType();
            if ( contentType != null && unacceptableMimeTypes != null ) {
                contentType = contentType.split( ";" )[0].trim().toLowerCase();
                if ( unacceptableMimeTypes.contains( contentType ) ) {
                    throw new IOException( "Unacceptable content type " + contentType + ": " + fromUri );
                }
            }
            // getContentLengthLong returns -1 when the server sends no length.
            listener.setTotalBytes( connection.getContentLengthLong() );
            final int interval = listener.getProgressInterval();

            boolean done = false;
            try ( InputStream in = connection.getInputStream(); OutputStream out = new BufferedOutputStream( new FileOutputStream( file ) ) ) {
                final byte[] buffer = new byte[ 64 * 1024 ];
                long bytes = 0;
                long reported = 0;
                boolean stopped = false;
                int count;
                while ( !stopped && ( count = in.read( buffer ) ) != -1 ) {
                    out.write( buffer, 0, count );
                    bytes += count;
                    // Example: with an interval of 100000 and full 64 KiB reads, the first report
                    // comes at 131072 bytes and the second at 262144. An interval of zero or less
                    // reports after every read.
                    if ( bytes - reported >= interval ) {
                        reported = bytes;
                        stopped = listener.onProgress( bytes );
                    }
                }
                // The end is reported too, unless the last step already did.
                if ( !stopped && reported != bytes ) {
                    stopped = listener.onProgress( bytes );
                }
                done = !stopped;
            } finally {
                // Try-with-resources closes both streams before this finally block runs, so the
                // delete acts on a closed file.
                if ( !done ) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
