/*
 * Stores playlists as LitePal rows holding a token, the JSON text and a save time, and reads back
 * the newest row. Each save removes at most one row when the table holds more than five.
 */
package com.mellenor.adplay.utils;

import com.mellenor.adplay.components.litepal.LocalProgram;

import java.util.Date;

import org.json.JSONObject;
import org.litepal.LitePal;

public class LitepalUtil {

    private static final String TAG = "LitepalUtil";

    private static int MAX_RECORD = 5;

    public static void savePrograms(String token,JSONObject playlist) {
        // A null playlist stores nothing.
        if (playlist == null) {
            return;
        }
        LocalProgram localProgram = new LocalProgram();
        localProgram.setToken(token);
        localProgram.setPlaylist(playlist.toString());
        localProgram.setUpdateTime(new Date());
        // Saved before counting, so the count below includes the new record
        localProgram.save();
        LogUtil.info(TAG, "savePrograms to local=" + playlist.toString());

        // Keep only a few stored programs: drop the oldest one when over the limit
        int localProgramCount = LitePal.count(LocalProgram.class);
        // With a limit of 5, the sixth save makes the count 6 and one row is removed.
        if (localProgramCount > MAX_RECORD) {
            LocalProgram existProgram = LitePal.findFirst(LocalProgram.class);
            existProgram.deleteAsync();
            // The delete runs in the background, so this count may still include the removed row.
            LogUtil.info(TAG, "deleteProgram one program total=" + LitePal.count(LocalProgram.class));
        }

    }

    public static LocalProgram readLocalPrograms() {
        // Returns the row with the highest id, the latest save, or null when the table is empty.
        LocalProgram localProgram = LitePal.findLast(LocalProgram.class);
        if (localProgram != null) {
            LogUtil.info(TAG, "readLocalPrograms localProgram=" + localProgram.getUpdateTime());
        }
        return localProgram;
    }
}
