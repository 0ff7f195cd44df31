package jp.co.cytenex.backport.news;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import java.util.List;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.library.SimpleArrayAdapter;
import jp.co.cytenex.traxcore.ui.ExtendedListFragment;
import jp.co.cytenex.traxcore.ui.listitems.ContextImageRowHolder;

/**
 * Lists the items of the news RSS feed, newest as the feed orders them; tapping one opens its
 * link. The feed address is the "news_feed_url" setting, which runs point at a feed served on
 * this machine.
 */
public class NewsFragment extends ExtendedListFragment {
    private final Logger log = new Logger(NewsFragment.class.getSimpleName(), true);

    /**
     * Setting holding the address of the news feed.
     */
    public static final String PREF_NEWS_FEED_URL = "news_feed_url";
    private static final String DEFAULT_NEWS_FEED_URL = "http://localhost/news/rss.xml";

    private NewsAdapter mAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is set before the load starts, so onPostExecute always finds it in place.
        mAdapter = new NewsAdapter(getActivity());
        setListAdapter(mAdapter);

        // Read on every activity creation, so a changed setting is used the next time the list is
        // built.
        final String url = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString(PREF_NEWS_FEED_URL, DEFAULT_NEWS_FEED_URL);
        // Each activity creation starts a new load; the result replaces what the list shows.
        new LoadFeedTask().execute(url);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set on every start, not only at creation, so the title returns when the fragment is
        // shown again.
        getActivity().setTitle(R.string.news);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        final RSSItem item = mAdapter.getItem(position);
        // Items without a link are ignored on tap, so no intent is started with nothing to open.
        if (!TextUtils.isEmpty(item.getLink())) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink())));
        }
    }

    /**
     * The feed is read off the UI thread; a feed that cannot be read leaves the list empty.
     */
    private class LoadFeedTask extends AsyncTask<String, Void, List<RSSItem>> {

        @Override
        protected List<RSSItem> doInBackground(String... urls) {
            // Runs on the worker thread; only the first url given to execute is read.
            return new DOMParser().parseXml(urls[0]);
        }

        @Override
        protected void onPostExecute(List<RSSItem> items) {
            log.d("Feed items: " + items.size());
            // Cleared first, so a repeated load replaces the rows instead of adding to them.
            mAdapter.clear();
            mAdapter.addAll(items);
        }
    }

    /**
     * Rows show the item's title, its date below and its image when the feed gives one.
     */
    private static class NewsAdapter extends SimpleArrayAdapter<RSSItem> {

        public NewsAdapter(Context context) {
            super(context, ContextImageRowHolder.getLayout());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ContextImageRowHolder holder;
            if (convertView == null) {
                // A row is inflated once and then reused with the holder kept in its tag.
                convertView = LayoutInflater.from(getContext()).inflate(ContextImageRowHolder.getLayout(), null);
                holder = new ContextImageRowHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ContextImageRowHolder) convertView.getTag();
            }

            final RSSItem item = getItem(position);
            holder.getTitle().setText(item.getTitle());
            // Every view is set on each call, because a reused row still shows the state of its
            // previous item.
            holder.getDetails().setVisibility(View.VISIBLE);
            holder.getDetails().setText(item.getDate());
            holder.getCheckBox().setVisibility(View.GONE);
            if (item.getImage() != null) {
                holder.getIcon().setVisibility(View.VISIBLE);
                holder.getIcon().setImageDrawable(item.getImage());
            } else {
                holder.getIcon().setVisibility(View.GONE);
            }
            return convertView;
        }
    }
}
