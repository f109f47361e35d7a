/*
 * Data class for one playlist item. It is filled either by fastjson bean mapping through the
 * no-argument constructor and setters, or from an org.json object through the JSONObject
 * constructor, and converJson2Program turns a whole array into a list. Primitive fields default to
 * 0 or false when a key is missing, while the boxed fields and most strings stay null, so callers
 * can tell an absent value from zero.
 */
package com.mellenor.adplay.components.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 节目：JSON 的键即字段名
 */
public class Program {

    private int type;                   // 1 视频 2 图片 3 网页 4 浮窗图片 5 跑马灯 6 直播流 8 小程序
    private int listType;               // 4 全屏
    private String url;
    private String text;
    private long showTime;              // 毫秒
    /**
     * Boxed, like resourceId, websiteId and preloadCount, so null can mean the key was missing or
     * JSON null.
     */
    private Long hideTime;
    private String miniAppId;
    private Long resourceId;
    private Long websiteId;
    private boolean imageFullScreen;
    private float marqueeTextSize;
    private int marqueeSpeed;
    private String fontColor;
    private String bgColor;
    private int floatSize;
    private int showPosition;           // 1-4 四个角
    private Integer preloadCount;

    public Program() {
    }

    /**
     * Missing keys never throw here: optInt, optLong and optBoolean return 0 or false, and the
     * helpers below return null.
     */
    public Program(JSONObject json) {
        type = json.optInt("type");
        listType = json.optInt("listType");
        // "" when absent: the preload keys its timeouts by url (marquee items have none)
        url = json.optString("url");
        // Unlike url, text goes through the null-returning helper, so an absent text stays null.
        text = optString(json, "text");
        showTime = json.optLong("showTime");
        hideTime = optLong(json, "hideTime");
        miniAppId = optString(json, "miniAppId");
        resourceId = optLong(json, "resourceId");
        websiteId = optLong(json, "websiteId");
        imageFullScreen = json.optBoolean("imageFullScreen");
        // The fallback 0 covers missing or non-numeric values; the double is then narrowed to
        // float.
        marqueeTextSize = (float) json.optDouble("marqueeTextSize", 0);
        marqueeSpeed = json.optInt("marqueeSpeed");
        fontColor = optString(json, "fontColor");
        bgColor = optString(json, "bgColor");
        floatSize = json.optInt("floatSize");
        showPosition = json.optInt("showPosition");
        // isNull is checked first because optInt alone would turn a missing count into 0.
        preloadCount = json.isNull("preloadCount") ? null : json.optInt("preloadCount");
    }

    /**
     * Null input gives an empty list, and entries that are not JSON objects are skipped:
     * [{"type":1}, 5, null] yields one program.
     */
    public static List<Program> converJson2Program(JSONArray array) {
        List<Program> programs = new ArrayList<>();
        if (array == null) {
            return programs;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                programs.add(new Program(json));
            }
        }
        return programs;
    }

    /**
     * isNull is true both for a missing key and for JSON null, so either case returns null instead
     * of a string.
     */
    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Same rule for longs; a value that is present but not numeric still reads as 0 through
     * optLong.
     */
    private static Long optLong(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optLong(key);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getListType() {
        return listType;
    }

    public void setListType(int listType) {
        this.listType = listType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getShowTime() {
        return showTime;
    }

    public void setShowTime(long showTime) {
        this.showTime = showTime;
    }

    public Long getHideTime() {
        return hideTime;
    }

    public void setHideTime(Long hideTime) {
        this.hideTime = hideTime;
    }

    public String getMiniAppId() {
        return miniAppId;
    }

    public void setMiniAppId(String miniAppId) {
        this.miniAppId = miniAppId;
    }

    public Long getResourceId() {
        return resourceId;
    }

    public void setResourceId(Long resourceId) {
        this.resourceId = resourceId;
    }

    public Long getWebsiteId() {
        return websiteId;
    }

    public void setWebsiteId(Long websiteId) {
        this.websiteId = websiteId;
    }

    public boolean getImageFullScreen() {
        return imageFullScreen;
    }

    public void setImageFullScreen(boolean imageFullScreen) {
        this.imageFullScreen = imageFullScreen;
    }

    public float getMarqueeTextSize() {
        return marqueeTextSize;
    }

    public void setMarqueeTextSize(float marqueeTextSize) {
        this.marqueeTextSize = marqueeTextSize;
    }

    public int getMarqueeSpeed() {
        return marqueeSpeed;
    }

    public void setMarqueeSpeed(int marqueeSpeed) {
        this.marqueeSpeed = marqueeSpeed;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public int getFloatSize() {
        return floatSize;
    }

    public void setFloatSize(int floatSize) {
        this.floatSize = floatSize;
    }

    public int getShowPosition() {
        return showPosition;
    }

    public void setShowPosition(int showPosition) {
        this.showPosition = showPosition;
    }

    public Integer getPreloadCount() {
        return preloadCount;
    }

    public void setPreloadCount(Integer preloadCount) {
        this.preloadCount = preloadCount;
    }

    /**
     * Prints every field, with null values shown as the text null.
     */
    @Override
    public String toString() {
        return "Program{" +
                "type=" + type +
                ", listType=" + listType +
                ", url='" + url + '\'' +
                ", text='" + text + '\'' +
                ", showTime=" + showTime +
                ", hideTime=" + hideTime +
                ", miniAppId='" + miniAppId + '\'' +
                ", resourceId=" + resourceId +
                ", websiteId=" + websiteId +
                ", imageFullScreen=" + imageFullScreen +
                ", marqueeTextSize=" + marqueeTextSize +
                ", marqueeSpeed=" + marqueeSpeed +
                ", fontColor='" + fontColor + '\'' +
                ", bgColor='" + bgColor + '\'' +
                ", floatSize=" + floatSize +
                ", showPosition=" + showPosition +
                ", preloadCount=" + preloadCount +
                '}';
    }
}
