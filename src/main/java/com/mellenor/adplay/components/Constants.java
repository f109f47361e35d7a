/*
 * Holds app-wide settings: fixed build values as final constants, plus a few mutable statics such
 * as the screen size and the device id that activities overwrite at runtime and read later, e.g.
 * LaunchActivity sends the size during registration.
 */
package com.mellenor.adplay.components;

public class Constants {

    // 屏幕宽高：启动时取显示尺寸，旋转后互换
    public static int SCREEN_WIDTH = 1920;
    public static int SCREEN_HEIGHT = 1080;

    // 客户端版本，与清单中的 versionName 一致
    public static final String CLIENT_VERSION = "1.0.0";

    // 本版本的渠道名
    public static final String CHANNEL_NAME = "MELLENOR";

    // 渠道类型：1 时不提供切换渠道
    public static final int CHANNEL_TYPE = 0;

    public static final boolean IS_MELLENOR_VERSION = true;

    // 已保存屏幕方向的 SpUtil 键
    public static final String SCREEN_ORIENTATION_SETTING = "screen_orientation";

    // false：视频下载完成后才开始播放
    public static final boolean ALLOW_PLAY_WITH_BUFFING = false;

    // 设备唯一编号，由 LaunchActivity 注册后写入
    public static String DEVICE_UNIQUE_ID = "";

    public static final boolean IS_DISABLE_UNBIND = false;

    // 渠道登录页二维码图片地址
    public static final String API_CHANNEL_QRCODE = "https://www.player.example/mapi/channel/qrcode";
}
