/*
 * Supplies the player framework with LivePlayer instances, so the players it builds accept those
 * option setters.
 */
package com.mellenor.adplay.activity.views.fragments.live;

import android.content.Context;

import com.dueeeke.videoplayer.player.PlayerFactory;

public class LivePlayerFactory extends PlayerFactory<LivePlayer> {

    public static LivePlayerFactory create(){
        return new LivePlayerFactory();
    }

    @Override
    public LivePlayer createPlayer(Context context) {
        // Each call builds a separate player.
        return new LivePlayer(context);
    }
}
