/*
 * Feeds an expandable list whose groups are PlaylistGroup objects and whose children are Playlist
 * rows. getGroupView draws a label row and expands that group whenever it is drawn. getChildView
 * builds a new row for every child, points mHolder at it and fills the title, content text,
 * artwork and checkbox. The setters share that mHolder field, so they act on the child row built
 * last. The group label rows are reported as the uncheckable items, and every child is checkable.
 */
package jp.co.cytenex.traxcore.ui.cursoradapters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.db.dao.PlaylistItemsDao;
import jp.co.cytenex.traxcore.db.domain.Playlist;
import jp.co.cytenex.traxcore.mdj.MdjJapaneseUtils;
import jp.co.cytenex.traxcore.ui.ExtendedListFragment;
import jp.co.cytenex.traxcore.ui.listitems.ContextImageRowHolder;

/**
 * Class for do some specific operations according to the MyListFragment's requests.
 */
public class SimpleExpandableListAdapter extends BaseExpandableListAdapter implements ExtendedAdapter {
    private final Logger log = new Logger(SimpleExpandableListAdapter.class.getSimpleName(), true);

    protected ContentResolver mContentResolver;

    protected ExtendedListFragment mListFragment;

    private Context mContext;
    /**
     * The caller's group list is kept as it is, not copied; the group and child lookups index
     * straight into it.
     */
    private ArrayList<PlaylistGroup> mGroups;

    /**
     * Holder of the child row built most recently by getChildView; every setter writes into it.
     */
    protected ContextImageRowHolder mHolder;

    public SimpleExpandableListAdapter(ExtendedListFragment listFragment, Context context,
            ArrayList<PlaylistGroup> expandableListGroups, int flags) {

        mContentResolver = context.getContentResolver();
        mListFragment = listFragment;
        mContext = context;
        mGroups = expandableListGroups;
    }

    /**
     * A method to get the current child
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {

        // Looks up the group by groupPosition, then the Playlist by childPosition in that group's
        // list.
        return mGroups.get(groupPosition).getChildren().get(childPosition);
    }

    /**
     * A method to get the current child's ID
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {

        // The playlist's own id serves as the child id.
        return mGroups.get(groupPosition).getChildren().get(childPosition).getId();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {

        // A new row is inflated for every child and convertView is not reused, so each call builds
        // a fresh holder.
        View view = LayoutInflater.from(mContext).inflate(ContextImageRowHolder.getLayout(), null);

        ContextImageRowHolder holder = new ContextImageRowHolder(view);
        // Points the shared holder at this row so the setTitle and setRightDetails calls below
        // fill it.
        mHolder = holder;
        view.setTag(mHolder);

        Playlist playlist = (Playlist) getChild(groupPosition, childPosition);

        // setTitle runs toFullWidthKatakana again on text that has already been converted once.
        setTitle(MdjJapaneseUtils.toFullWidthKatakana(playlist.getTitle()));
        setRightDetails(playlist.getContentString(mContext));

        // Reset icon to its initial state
        mHolder.getIcon().undecorate();

        // A playlist with no tracks has its artwork released first, then setIcon is asked for the
        // icon by the playlist id.
        if (playlist.getNumberOfTracks() == 0) {
            PlaylistItemsDao.PlaylistItemsArtworksAsyncLoader.releaseIcon(playlist.getId());
        }

        // Set Playlist Artwork
        PlaylistItemsDao.PlaylistItemsArtworksAsyncLoader.setIcon(mHolder.getIcon(), playlist.getId());

        // Set Checkbox Visibility Based On Action Mode Status
        if (mListFragment.inContextualMode()) {
            mHolder.getCheckBox().setVisibility(View.VISIBLE);
        } else {
            mHolder.getCheckBox().setVisibility(View.GONE);
        }

        mHolder.getCheckBox().setFocusable(false);

        return view;
    }

    /**
     * Get How Many Children Each Group Has
     */
    @Override
    public int getChildrenCount(int groupPosition) {

        // Number of playlists in the given group.
        return mGroups.get(groupPosition).getChildren().size();
    }

    @Override
    public int getCountOfPreviousUncheckablePositions(int adapterPositoin) {
        return 0;
    }

    @Override
    public int getCountOfUncheckablePositions() {
        return 0;
    }

    @Override
    public int getCountOfUncheckableItems() {
        log.d("@dev.sample getCountOfUncheckableItems from SimpleExpandableListAdapter");
        // Counts one uncheckable row per group label, but only when the fragment and its list view
        // exist; otherwise 0.
        if (mListFragment != null && mListFragment.getListView() != null) {
            log.d("@dev.sample getCountOfUncheckableItems from SimpleExpandableListAdapter count = " + getGroupCount());
            // The group label rows are the uncheckable ones; the child rows are checkable.
            return getGroupCount();
        } else {
            return 0;
        }
    }

    /**
     * A method to get the count of all
     */
    public int getExpandableListCount() {
        //Sum Each Group Count To Get The Total
        int listCount = getGroupCount();

        for (int i = 0; i < getGroupCount() - 1; i++) {
            listCount += getChildrenCount(i);
        }

        return listCount;
    }

    /**
     * A method to get the current group
     */
    @Override
    public Object getGroup(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    /**
     * A method to get how many groups in the ExpandableList
     */
    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    /**
     * A method to get the current group' ID
     */
    @Override
    public long getGroupId(int groupPosition) {
        // Every group gets id 0.
        return 0; // Not Used
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        LayoutInflater infalInflater = LayoutInflater.from(mContext);

        if (convertView == null) {
            // Label rows reuse convertView when one is given and inflate listitem_label only
            // otherwise.
            convertView = infalInflater.inflate(R.layout.listitem_label, null);
        }

        ExpandableListView listView = (ExpandableListView) parent;
        // Expands the group each time its label is drawn, so the group's children are shown. The
        // parent is cast to ExpandableListView for this.
        listView.expandGroup(groupPosition);

        PlaylistGroup group = (PlaylistGroup) getGroup(groupPosition);

        TextView textLabel = (TextView) convertView.findViewById(R.id.label);
        textLabel.setText(group.getName());

        return convertView;
    }

    public ImageView getSingleIcon() {
        return mHolder.getIcon().getSingleIcon();
    }

    /**
     * boolean that indicate if the implementing child ID's are stable or not
     */
    @Override
    public boolean hasStableIds() {
        // Ids are reported as unstable, which fits the shared group id of 0.
        return false; // Not Used
    }

    public void hideDetails() {
        mHolder.getDetails().setVisibility(View.GONE);
    }

    @Override
    public boolean isCheckablePosition(int adapterPosition) {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true; // Not Used
    }

    /**
     * Writes the given text into the title of the last built child row.
     */
    public void setAlbumArt(String albumArt) {
        mHolder.getTitle().setText(albumArt);
    }

    public void setDetails(Cursor c, String field) {
        mHolder.getDetails().setVisibility(View.VISIBLE);
        mHolder.getDetails().setText(MdjJapaneseUtils.toFullWidthKatakana(c.getString(c.getColumnIndex(field))));
    }

    public void setDetails(String details) {
        mHolder.getDetails().setVisibility(View.VISIBLE);
        mHolder.getDetails().setText(MdjJapaneseUtils.toFullWidthKatakana(details));
    }

    /**
     * No-op hook with the same signature as in SimpleCursorAdapter.
     */
    public void setHolderForBindView(ContextImageRowHolder holder, View view, Context context, Cursor cursor) {
    }

    public void setIcon(int icon) {
        mHolder.getIcon().setImageResource(icon);
    }

    // TODO why appending storage is needed?

    public void setIcon(Cursor c) {
        String albumArt = c.getString(c.getColumnIndex("album_art"));
        albumArt = DbUtils.appendStorageToPath(albumArt);

        mHolder.getIcon().setImageDrawable(albumArt);
    }

    public void setIcon(String albumArt) {
        // Resets the icon's decoration before loading the URL made from the path.
        mHolder.getIcon().undecorate();
        mHolder.getIcon().setImageDrawable(DbUtils.pathToUrlString(albumArt));
    }

    public void setIcon(String albumArt, int icon) {

        mHolder.getIcon().setImageDrawables(DbUtils.pathToUrlString(albumArt), icon);
    }

    public void setIcon(String albumArt1, String albumArt2, String albumArt3) {

        mHolder.getIcon()
                .setImageDrawables(DbUtils.pathToUrlString(albumArt1), DbUtils.pathToUrlString(albumArt2),
                        DbUtils.pathToUrlString(albumArt3));
    }

    public void setIcon(String[] albumArts) {
        mHolder.getIcon().setImageDrawables(albumArts);
    }

    public void setIconByUri(String uri) {
        mHolder.getIcon().setImageDrawable(uri);
    }

    public void setMdjIconVisible(boolean visible) {
        mHolder.getMdjIcon().setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setNormalColor() {
        mHolder.getTitle().setEnabled(true);
        mHolder.getDetails().setEnabled(true);
    }

    public void setProgress(int progress) {
        mHolder.getProgressBar().setProgress(progress);
    }

    public void setProgressVisible(boolean visible) {
        mHolder.getProgressBar().setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setPurchasedTimes(String times) {
        mHolder.getPurchasedTimes().setVisibility(View.VISIBLE);
        mHolder.getPurchasedTimes().setEnabled(false);
        mHolder.getPurchasedTimes().setText(times);
    }

    public void setRemoteColor() {
        mHolder.getTitle().setEnabled(false);
        mHolder.getDetails().setEnabled(false);
    }

    public void setRightDetails(String details) {
        mHolder.getRightDetails().setVisibility(View.VISIBLE);
        mHolder.getRightDetails().setText(details);
    }

    public void setTitle(Cursor c, String field) {
        mHolder.getTitle().setText(MdjJapaneseUtils.toFullWidthKatakana(c.getString(c.getColumnIndex(field))));
    }

    public void setTitle(String title) {
        mHolder.getTitle().setText(MdjJapaneseUtils.toFullWidthKatakana(title));
    }

    public void setUncachedIcon(String url) {
        mHolder.getIcon().setNoCachedImageDrawable(DbUtils.appendStorageToPath(url));
    }

    public void setVideoSingleIcon(String file) {
        mHolder.getIcon().setSingleImageDrawable(file);
    }
}
