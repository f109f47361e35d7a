/*
 * Callback that receives play event codes from MellenorVideoPlayer.
 */
package com.mellenor.adplay.components.tencent;

public interface VideoPlayListener {

    void onPlayEvent(MellenorVideoPlayer player, int  playEvent);
}
