/*
 * Holds one downloadable item as a title, an address and a file size. It also reports whether the
 * title and the address are non-empty, so callers can skip incomplete entries.
 */
package com.soldelin.sdm.node;

import java.io.Serializable;

public class Link implements Serializable {

    private String title;
    private String url;
    private long fileSize;

    public Link(String title, String url, long fileSize) {
        setTitle(title);
        setUrl(url);
        setFileSize(fileSize);
    }

    /**
     * The file size stays 0, the default for a long field, when this constructor is used.
     */
    public Link(String title, String url) {
        setTitle(title);
        setUrl(url);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * True only for a non-null, non-empty address; a string of spaces still counts as present.
     */
    public boolean hasUrl() {
        return url != null && url.length() > 0;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public boolean hasTitle() {
        return title != null && title.length() > 0;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getFileSize() {
        return fileSize;
    }

}
