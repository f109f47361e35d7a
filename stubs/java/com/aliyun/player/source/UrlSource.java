package com.aliyun.player.source;

// Stand-in for the Ali player SDK (not served): a URL data source.
public class UrlSource {
    private String uri;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
