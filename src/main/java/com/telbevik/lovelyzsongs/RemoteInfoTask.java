package com.telbevik.lovelyzsongs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the status page of a live stream's SHOUTcast (v1) server: GET http://host:port/7.html of
 * the stream URI, whose body holds
 * {@code currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle}.
 * Executed with the stream URI.
 */
public class RemoteInfoTask extends InfoLoadTask<String, LoadedTrack> {

    /** The answer is not a status page. */
    static final int ERROR_NOT_STATUS_PAGE = -1;
    /** The page could not be fetched. */
    static final int ERROR_NETWORK = -2;
    /** A status page without stream data. */
    static final int ERROR_NO_STREAM_DATA = -3;

    private static final int TIMEOUT_MS = 15000;

    /**
     * Called on the main thread. On a failure onError comes first, then onResult with
     * LoadedTrack.empty(), so the screen still shows the track's info.
     */
    public interface ResultListener {
        void onResult(LoadedTrack track);

        /**
         * @param badUri the stream URI the task was executed with
         * @param errorType ERROR_NOT_STATUS_PAGE (-1), ERROR_NETWORK (-2) or
         *                  ERROR_NO_STREAM_DATA (-3)
         */
        void onError(String badUri, int errorType);
    }

    private final ResultListener listener;
    private String uri;
    private int errorType;

    public RemoteInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadedTrack doInBackground(String... statusUri) {
        uri = statusUri[0];
        String page;
        try {
            page = fetchStatusPage(uri);
        } catch (IOException e) {
            e.printStackTrace();
            errorType = ERROR_NETWORK;
            return null;
        }
        if (page == null) {
            errorType = ERROR_NOT_STATUS_PAGE;
            return null;
        }

        String lowerPage = page.toLowerCase(Locale.US);
        int bodyTag = lowerPage.indexOf("<body");
        int start = bodyTag >= 0 ? lowerPage.indexOf('>', bodyTag) + 1 : -1;
        int end = start > 0 ? lowerPage.indexOf("</body>", start) : -1;
        if (end < 0) {
            errorType = ERROR_NOT_STATUS_PAGE;
            return null;
        }

        // The song title is the last field and may itself contain commas.
        String[] fields = page.substring(start, end).trim().split(",", 7);
        if (fields.length < 7) {
            errorType = ERROR_NO_STREAM_DATA;
            return null;
        }
        try {
            LoadedTrack track = new LoadedTrack(fields[6].trim());
            track.currentListeners = Integer.parseInt(fields[0].trim());
            track.online = Integer.parseInt(fields[1].trim());
            track.peakListeners = Integer.parseInt(fields[2].trim());
            track.maxListeners = Integer.parseInt(fields[3].trim());
            track.uniqueListeners = Integer.parseInt(fields[4].trim());
            track.bitrate = Integer.parseInt(fields[5].trim());
            return track;
        } catch (NumberFormatException e) {
            errorType = ERROR_NOT_STATUS_PAGE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(LoadedTrack track) {
        if (track != null) {
            listener.onResult(track);
        } else {
            listener.onError(uri, errorType);
            listener.onResult(LoadedTrack.empty());
        }
    }

    /**
     * The text of the server's 7.html page, or null when the server answers with anything but a
     * text page.
     */
    private static String fetchStatusPage(String streamUri) throws IOException {
        URL streamUrl = new URL(streamUri);
        URL statusUrl = new URL("http", streamUrl.getHost(), streamUrl.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast v1 gives its pages only to browsers; other clients get the audio stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            String contentType = connection.getContentType();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || contentType == null || !contentType.startsWith("text/")) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
