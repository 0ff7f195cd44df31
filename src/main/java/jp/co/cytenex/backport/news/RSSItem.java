package jp.co.cytenex.backport.news;

/**
 * One item of an RSS feed as DOMParser reads it; every field is the element's text, or null when
 * the item has no such element.
 */
public class RSSItem {
    private String mTitle;
    private String mDescription;
    private String mDate;
    private String mLink;
    /**
     * Like the other fields, null when the item has no image element.
     */
    private String mImage;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getDate() {
        return mDate;
    }

    public void setDate(String date) {
        mDate = date;
    }

    /**
     * May be null or empty; NewsFragment opens a link only when it has text.
     */
    public String getLink() {
        return mLink;
    }

    public void setLink(String link) {
        mLink = link;
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String image) {
        mImage = image;
    }
}
