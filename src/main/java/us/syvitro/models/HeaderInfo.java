/*
 * Mutable holder for a list header's title, subtitle, numeric type code and song count. The count
 * is kept as text, not a number, and every field is null or 0 until it is set.
 */
package us.syvitro.models;

/**
 * The header of a track list. Types: 2 album, 3 artist, 4 genre, 5 playlist, 6 folder.
 */
public class HeaderInfo {
    private String title;
    private String subtitle;
    private int type;
    private String songCount;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getSongCount() {
        return songCount;
    }

    public void setSongCount(String songCount) {
        this.songCount = songCount;
    }
}
