/*
 * Holds the numbers and song title of one status page. parse splits the body's comma list into
 * seven fields and maps them by position, returning null on any mismatch, which RemoteProbeTask
 * turns into an error code. empty() gives a single shared all-zero instance that stands for no
 * info.
 */
package com.valvofen.emhsn;

/**
 * A live stream's statistics from its SHOUTcast status page (7.html):
 * {@code <html><body>currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle</body></html>}.
 */
public class StreamInfo {
    /**
     * The shared empty value; its zero status means offline.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the stream is online. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String songTitle;

    StreamInfo(int status, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners,
               int bitrate, String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one instance that stands for "no stream info"; the screens compare with it by ==. */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /** Never null; empty when the stream names no song. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a status page, or returns null when the text is not one. The song title is the rest
     * of the body, so it may hold commas.
     */
    static StreamInfo parse(String page) {
        int start = page.indexOf("<body>");
        // The search starts at <body>, so an earlier stray </body> is passed over. If start is -1
        // the search begins at 0, but the check below still rejects the page.
        int end = page.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        // A limit of 7 leaves everything after the sixth comma in the title:
        // "3,1,10,100,8,128,Song, Part 2" gives status 1, current 3, peak 10, max 100, unique 8,
        // bitrate 128 and the title "Song, Part 2".
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // Fields are passed in the constructor's order, not the page's. Only the numbers are
            // trimmed, so the title keeps any surrounding spaces.
            return new StreamInfo(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
