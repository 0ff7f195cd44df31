/*
 * Binds cursor rows into ContextImageRowHolder rows and shows each row's checkbox only while the
 * owning fragment is in contextual mode. bindView loads the row's holder into the shared mHolder
 * field and then calls setHolderForBindView, where subclasses use the many setters. Those setters
 * all write into mHolder, so they act on the row being bound and are only valid after bindView has
 * run. No row is treated as uncheckable here; those counts are zero, and the uncheckable-item
 * count comes from the list view.
 */
package jp.co.cytenex.traxcore.ui.cursoradapters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cursoradapter.widget.CursorAdapter;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.mdj.MdjJapaneseUtils;
import jp.co.cytenex.traxcore.ui.ExtendedListFragment;
import jp.co.cytenex.traxcore.ui.listitems.ContextImageRowHolder;

/**
 * Class for do some specific operations according to the MyListFragment's requests.
 *
 */
public class SimpleCursorAdapter extends CursorAdapter implements ExtendedAdapter {
    private final Logger log = new Logger(SimpleCursorAdapter.class.getSimpleName(), true);

    protected ContentResolver mContentResolver;
    protected ExtendedListFragment mListFragment;


    /**
     * The holder of the row most recently bound; every setter below acts on it.
     */
    protected ContextImageRowHolder mHolder;

    public SimpleCursorAdapter(ExtendedListFragment listFragment, Context context, Cursor c, int flags) {
        super(context, c, flags);

        mContentResolver = context.getContentResolver();

        mListFragment = listFragment;
    }

    /**
     * Context.getColor exists only from API 23, so older devices use Resources.getColor.
     */
    public static int getColorWrapper(Context context, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColor(id);
        } else {
            return context.getResources().getColor(id);
        }
    }

    /**
     * From API 24 the flag form of Html.fromHtml is used, with compact mode; older devices use the
     * one-argument form.
     */
    private Spanned getSpannedText(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT);
        } else {
            return Html.fromHtml(html);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The tag was set by newView, so every row reaching here carries a ContextImageRowHolder.
        mHolder = (ContextImageRowHolder) view.getTag();

        // Subclass hook runs after mHolder is set, so its setter calls fill this row.
        setHolderForBindView(mHolder, view, context, cursor);

        // The checkbox shows only while the fragment's contextual mode is on; recycled rows are
        // reset in both cases.
        if (mListFragment.inContextualMode()) {
            mHolder.getCheckBox().setVisibility(View.VISIBLE);
        } else {
            mHolder.getCheckBox().setVisibility(View.GONE);
        }

        // Keeps the checkbox from taking focus, so the row itself still gets the list's clicks.
        mHolder.getCheckBox().setFocusable(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCountOfPreviousUncheckablePositions(int adapterPosition) {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCountOfUncheckablePositions() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCountOfUncheckableItems() {
        // The rows the list view reports beyond this adapter's own count, for example 7 shown
        // against 5 adapter rows gives 2. It is 0 when no fragment or list view exists.
        if (mListFragment != null && mListFragment.getListView() != null) {
            return mListFragment.getListView().getCount() - getCount();
        } else {
            return 0;
        }
    }

    public ImageView getSingleIcon() {
        return mHolder.getIcon().getSingleIcon();
    }

    public void hideDetails() {
        mHolder.getDetails().setVisibility(View.GONE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCheckablePosition(int adapterPositoin) {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Builds the row and attaches its holder as the tag that bindView later reads.
        View view = LayoutInflater.from(context).inflate(ContextImageRowHolder.getLayout(), null);

        ContextImageRowHolder holder = new ContextImageRowHolder(view);
        view.setTag(holder);

        return view;
    }

    public void setAlbumArt(String albumArt) {
        mHolder.getTitle().setText(albumArt);
    }

    public void setDetails(Cursor c, String field) {
        mHolder.getDetails().setVisibility(View.VISIBLE);
        // The column's text is converted with toFullWidthKatakana before it is shown.
        mHolder.getDetails().setText(MdjJapaneseUtils.toFullWidthKatakana(c.getString(c.getColumnIndex(field))));
    }

    public void setDetails(String details) {
        mHolder.getDetails().setVisibility(View.VISIBLE);
        mHolder.getDetails().setText(MdjJapaneseUtils.toFullWidthKatakana(details));
    }

    /**
     * With an artist, the details show the artist in bold black, then " - album" if an album is
     * given, as HTML. With only an album, it is shown as plain text. With neither, the details
     * view is left as it is.
     */
    public void setDetails(String artist, String album) {
        if (!TextUtils.isEmpty(artist)) {
            String details = "<font color=\"#000000\"><b>" + MdjJapaneseUtils.toFullWidthKatakana(artist) + "</b></font>";
            mHolder.getDetails().setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(album)) {
                details += " - " + MdjJapaneseUtils.toFullWidthKatakana(album);
            }
            mHolder.getDetails().setText(getSpannedText(details));
        } else if (!TextUtils.isEmpty(album)) {
            String details = MdjJapaneseUtils.toFullWidthKatakana(album);
            mHolder.getDetails().setVisibility(View.VISIBLE);
            mHolder.getDetails().setText(details);
        }
    }

    /**
     * No-op hook called from bindView; subclasses fill the row here through the setters.
     */
    public void setHolderForBindView(ContextImageRowHolder holder, View view, Context context, Cursor cursor) {
    }

    public void setIcon(int icon) {
        mHolder.getIcon().setImageResource(icon);
    }

    /**
     * TODO why appending storage is needed?
     */
    public void setIcon(Cursor c) {
        String albumArt = c.getString(c.getColumnIndex("album_art"));
        albumArt = DbUtils.appendStorageToPath(albumArt);

        mHolder.getIcon().setImageDrawable(albumArt);
    }

    public void setIcon(String albumArt) {
        // undecorate resets the icon before the new image is set; the path goes through
        // pathToUrlString first.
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
        // Purchase count is always drawn in the disabled state.
        mHolder.getPurchasedTimes().setEnabled(false);
        mHolder.getPurchasedTimes().setText(times);
    }

    /**
     * Disabling title and details gives them the disabled look; setNormalColor turns them back on.
     */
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
