/*
 * Holds player display settings. Three nullable static values are set from elsewhere, and the
 * player type is stored in shared preferences through SpUtil. Each getter falls back to a default
 * while its value is unset.
 */
package com.mellenor.adplay.utils;

import android.content.Context;

public class ConfigUtil {

    private static final String CFG_PLAYER_TYPE = "cfg_player_type";
    public static final String SP_TX_PLAYER = "txplayer";
    public static final String SP_ALI_PLAYER = "aliplayer";

    /**
     * Null means not configured. The full-screen flags count only 1 as on, so null, 0 or any other
     * number gives false.
     */
    private static Integer cfgImageFullScreen;
    private static Integer cfgVideoFullScreen;
    private static Integer cfgImageShowTime;

    /**
     * 图片是否全屏显示
     *
     * @return true 全屏显示 false 正常比例显示
     */
    public static boolean isImageFullScreen() {
        return cfgImageFullScreen != null && cfgImageFullScreen == 1;
    }

    /**
     * 视频是否全屏显示（强制采用全屏方式）
     *
     * @return true 强制铺满屏幕显示 false 正常比例显示
     */
    public static boolean isVideoFullScreen() {
        return cfgVideoFullScreen != null && cfgVideoFullScreen == 1;
    }

    /**
     * 获取图片默认显示时长
     */
    public static int getImageShowTime() {
        if (cfgImageShowTime != null) {
            return cfgImageShowTime;
        }
        // Returned while no value has been set.
        return 15000;
    }

    /**
     * 是否启用TX播放器（未设置为ali时默认TX）
     */
    public static boolean isTxPlayer(Context context) {
        // Any stored value other than SP_ALI_PLAYER selects the TX player, including a key that
        // was never set.
        return !SP_ALI_PLAYER.equals(SpUtil.get(context, CFG_PLAYER_TYPE));
    }

    /**
     * 设置播放器SP
     */
    public static void setPlayerType(Context context, String playerType) {
        SpUtil.set(context, CFG_PLAYER_TYPE, playerType);
    }

    /**
     * 设置配置项
     */
    public static void setCfgVideoFullScreen(Integer cfgVideoFullScreen) {
        // Passing null returns the matching getter to its default.
        ConfigUtil.cfgVideoFullScreen = cfgVideoFullScreen;
    }

    public static void setCfgImageFullScreen(Integer cfgImageFullScreen) {
        ConfigUtil.cfgImageFullScreen = cfgImageFullScreen;
    }

    public static void setCfgImageShowTime(Integer cfgImageShowTime) {
        ConfigUtil.cfgImageShowTime = cfgImageShowTime;
    }
}
