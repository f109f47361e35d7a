/*
 * Serializable holder for a view's id, resource path and whether it plays next. The constructor
 * leaves url null until setUrl is called.
 */
package com.mellenor.adplay.components.model;

import java.io.Serializable;

public class ViewInfo implements Serializable {
    private Integer viewId;
    private String url;
    private boolean isNextToPlay;

    public ViewInfo(int viewId, boolean isNextToPlay) {
        this.viewId = viewId;
        this.isNextToPlay = isNextToPlay;
    }

    public Integer getViewId() {
        return viewId;
    }

    public void setViewId(Integer viewId) {
        this.viewId = viewId;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Prefixes the stored path with the CDN base; if url was never set the result ends in "null".
     */
    public String getUrlWithCDN() {
        return "http://cdn.vendor.example/" + this.url;
    }
    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isNextToPlay() {
        return isNextToPlay;
    }

    public void setNextToPlay(boolean nextToPlay) {
        isNextToPlay = nextToPlay;
    }
}
