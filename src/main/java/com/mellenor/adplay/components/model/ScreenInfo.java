/*
 * Mutable holder for a screen's title and play direction; the setters store any value unchecked,
 * including null or a direction outside the commented range.
 */
package com.mellenor.adplay.components.model;

public class ScreenInfo {

    // 播放方向 1-4
    private Integer playDirection;
    private String screenTitle;

    public Integer getPlayDirection() {
        return playDirection;
    }

    public void setPlayDirection(Integer playDirection) {
        this.playDirection = playDirection;
    }

    public String getScreenTitle() {
        return screenTitle;
    }

    public void setScreenTitle(String screenTitle) {
        this.screenTitle = screenTitle;
    }
}
