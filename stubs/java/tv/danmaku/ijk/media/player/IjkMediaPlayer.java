package tv.danmaku.ijk.media.player;

// Stand-in for the ijk media player (not served): takes options and ignores them.
public class IjkMediaPlayer {

    public void setOption(int category, String name, String value) {
    }

    public void setOption(int category, String name, long value) {
    }
}
