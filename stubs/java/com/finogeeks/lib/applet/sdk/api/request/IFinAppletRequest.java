package com.finogeeks.lib.applet.sdk.api.request;

import java.util.Map;

// Stand-in for the FinClip mini-program SDK (not served): the applet start request.
public class IFinAppletRequest {
    private final String appId;

    public enum ProcessMode {
        SINGLE
    }

    public enum TaskMode {
        SINGLE
    }

    public static class Companion {
        public static IFinAppletRequest fromAppId(String appId) {
            return new IFinAppletRequest(appId);
        }
    }

    private IFinAppletRequest(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * Drops the params, as the two setters below drop their modes; the SDK's request keeps all
     * three.
     */
    public IFinAppletRequest setStartParams(Map<String, String> startParams) {
        return this;
    }

    public IFinAppletRequest setProcessMode(ProcessMode processMode) {
        return this;
    }

    public IFinAppletRequest setTaskMode(TaskMode taskMode) {
        return this;
    }
}
