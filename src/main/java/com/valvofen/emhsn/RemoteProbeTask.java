/*
 * Fetches a stream's status page on a background thread and turns it into a StreamInfo.
 * doInBackground resolves the page url, reads roughly MAX_PAGE_LENGTH characters and parses them,
 * keeping the stream url and any error code in fields. onPostExecute then sends either the parsed
 * info, or that url and code, to the callback. A null result always comes with an error code set.
 */
package com.valvofen.emhsn;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page, "/7.html" at the root of the stream's host, in the SHOUTcast
 * form. execute(url) takes the stream's url; exactly one callback method is called.
 */
public class RemoteProbeTask extends InfoLoadTask<String, StreamInfo> {
    public interface LoadCallback {
        void onStreamInfo(StreamInfo info);

        /** url is the stream url given to execute. */
        void onError(String url, int code);
    }

    /** Code given to onError when the status page cannot be fetched. */
    static final int ERROR_FETCH = -1;
    /** Code given to onError when the answer is not a status page. */
    static final int ERROR_NOT_STATUS_PAGE = -3;
    /** A status page is a few hundred characters; reading stops after this many. */
    private static final int MAX_PAGE_LENGTH = 8192;

    private final LoadCallback callback;
    /**
     * Set in doInBackground so onPostExecute can hand it to onError.
     */
    private String url;
    private int errorCode;

    public RemoteProbeTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        url = urls[0];
        StringBuilder page = new StringBuilder();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // SHOUTcast servers answer 7.html only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Any status other than 200, redirects included, counts as a fetch failure.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_FETCH;
                    return null;
                }
                Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
                char[] buffer = new char[1024];
                int count;
                // The limit is checked before each read, so the page can overshoot it by up to one
                // buffer: at most 8191 + 1024 characters.
                while (page.length() < MAX_PAGE_LENGTH && (count = reader.read(buffer)) != -1) {
                    page.append(buffer, 0, count);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_FETCH;
            return null;
        }
        // Empty or cut-off text also reaches parse, which returns null for it.
        StreamInfo info = StreamInfo.parse(page.toString());
        if (info == null) {
            errorCode = ERROR_NOT_STATUS_PAGE;
        }
        return info;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info != null) {
            callback.onStreamInfo(info);
        } else {
            callback.onError(url, errorCode);
        }
    }
}
