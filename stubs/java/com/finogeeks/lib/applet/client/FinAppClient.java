package com.finogeeks.lib.applet.client;

import android.content.Context;

import com.finogeeks.lib.applet.anim.FadeInAnim;
import com.finogeeks.lib.applet.interfaces.FinCallback;
import com.finogeeks.lib.applet.sdk.api.request.IFinAppletRequest;

// Stand-in for the FinClip mini-program SDK (not served). There is no mini-program runtime here:
// startApplet reports an error through the callback; the other calls do nothing.
public class FinAppClient {
    public static final FinAppClient INSTANCE = new FinAppClient();

    private final AppletApiManager appletApiManager = new AppletApiManager();

    public AppletApiManager getAppletApiManager() {
        return appletApiManager;
    }

    public static class AppletApiManager {

        public void setActivityTransitionAnim(FadeInAnim anim) {
        }

        public void startApplet(Context context, IFinAppletRequest request, FinCallback<String> callback) {
            callback.onError(-1, "mini-program runtime not available: " + request.getAppId());
        }

        public void sendCustomEvent(String appId, String params) {
        }

        public void clearApplets() {
        }

        public void closeApplets() {
        }
    }
}
