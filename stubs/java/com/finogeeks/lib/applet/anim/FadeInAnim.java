package com.finogeeks.lib.applet.anim;

// Stand-in for the FinClip mini-program SDK (not served): the fade-in transition.
public class FadeInAnim {
    public static final FadeInAnim INSTANCE = new FadeInAnim();
}
