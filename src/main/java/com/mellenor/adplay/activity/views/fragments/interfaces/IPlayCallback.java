/*
 * Single-method callback interface whose implementers receive a no-argument onPlayFinish
 * notification.
 */
package com.mellenor.adplay.activity.views.fragments.interfaces;

public interface IPlayCallback {

    public void onPlayFinish();
}
