/*
 * Describes one download job as Downloader was given it: the type (which picks the cache folder),
 * the name the file is saved under and the URL. Listeners receive it with the outcome.
 */
package com.lanlatro.aipeilian.d;

public class DownloadItem {
    public final int type;
    public final String name;
    public final String url;

    public DownloadItem(int type, String name, String url) {
        this.type = type;
        this.name = name;
        this.url = url;
    }
}
