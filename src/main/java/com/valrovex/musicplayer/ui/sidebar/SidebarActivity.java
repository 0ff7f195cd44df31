/*
 * Builds the library screen inside a slide-out drawer that lists the pages. A click on a drawer
 * row maps its position to a page code, builds a pending intent describing the target list, and
 * closes the drawer. When the drawer finishes closing, that intent becomes fragment arguments and
 * the library view is switched. Some pages instead start another activity or a browser at once,
 * and the purchased page needs a store login whose result comes back through onActivityResult. The
 * chosen code is saved in default shared preferences under the page tag, and onResume falls back
 * to albums when that page is purchased but the user is logged out.
 */
package com.valrovex.musicplayer.ui.sidebar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.valrovex.musicplayer.R;
import com.valrovex.musicplayer.cloud.CloudActivity;
import com.valrovex.musicplayer.settings.TangoSettingsActivity;
import com.valrovex.musicplayer.ui.actionbar.ActionBarHelperTango;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cytenex.traxcore.MediaMonkey;
import jp.co.cytenex.traxcore.Utils;
import jp.co.cytenex.traxcore.db.dao.PlaylistDao;
import jp.co.cytenex.traxcore.db.domain.BaseObject;
import jp.co.cytenex.traxcore.db.domain.Playlist;
import jp.co.cytenex.traxcore.db.store.AlbumsStore;
import jp.co.cytenex.traxcore.db.store.ArtistsStore;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.db.store.PlaylistsStore;
import jp.co.cytenex.traxcore.library.LibraryActivity;
import jp.co.cytenex.traxcore.ui.ActionBarHelper;

/**
 * サイドバー付きアクティビティ
 */
public class SidebarActivity extends LibraryActivity implements ISidebar, AdapterView.OnItemClickListener,
        DrawerLayout.DrawerListener {
    /**
     * Default preferences of the application context; assigned in onCreate after initViews, and
     * read by the playlist and share URL helpers that run after it.
     */
    private SharedPreferences prefs;

    /**
     * Counts back presses at the top-level fragment: the second press within about two seconds
     * goes to the base handler, and a delayed task resets the count to 0.
     */
    int backPressCount = 0;

    /**
     * Request code passed to the store login and matched again in onActivityResult.
     */
    public static final int LOGIN_REQUEST = 1;

    /**
     * Looked up from the inflated layout in initViews; null until then.
     */
    private DrawerLayout mDrawerLayout;

    /**
     * Inflated root of the drawer layout, also used to post the delayed back-press reset.
     */
    private View mRootView;
    /**
     * True while a login screen is pending, so repeated clicks on the purchased page start only
     * one login; cleared when a LOGIN_REQUEST result arrives.
     */
    private boolean mRequestingLogin = false;

    /** サイドバーに表示させるアイテムと、そのアイコン、タイトルを設定する */
    private final int[][] content_map = {
            {R.drawable.mt_tracks, R.string.sidebar_tracks, SIDEBAR_TRACKS},// 0
            {R.drawable.mt_albums, R.string.sidebar_albums, SIDEBAR_ALBUMS}, // 1
            {R.drawable.mt_artists, R.string.sidebar_artists, SIDEBAR_ARTISTS},// 2
            {R.drawable.mt_purchased, R.string.sidebar_purchased, SIDEBAR_PURCHASED},// 3
            {R.drawable.mt_playlists, R.string.sidebar_playlists, SIDEBAR_PLAYLISTS},// 4
            {R.drawable.mt_chaku, R.string.sidebar_chakutracks, SIDEBAR_CHAKUTRACK}, // 5
            {R.drawable.mt_movies, R.string.sidebar_movies, SIDEBAR_MOVIES},// 6
            {R.drawable.mt_cloud, R.string.sidebar_could, SIDEBAR_CLOUD},// 7
            {R.drawable.mt_settings, R.string.sidebar_settings, SIDEBAR_SETTINGS},// 8
            {R.drawable.mt_carts, R.string.sidebar_carts, SIDEBAR_CARTS},// 9
    };

    /**
     * Page request built on a click and consumed by onDrawerClosed; null means nothing is pending.
     * Branches that start an activity themselves set it to null so the later drawer close does not
     * also switch the view.
     */
    private Intent mWaitingIntent;

    /**
     * Writes the default share URL only when the key is absent or holds an empty value, so an
     * existing value is kept; apply writes it asynchronously.
     */
    private void checkExistsUrlShare() {
        if ("".equals(prefs.getString("url_share", "")))
            prefs.edit().putString("url_share", "https://store.example/").apply();
    }

    /**
     * Reads the page code from the third column of content_map, whose rows are in list order. For
     * example, position 5 yields SIDEBAR_CHAKUTRACK (9), not 5. A position outside 0 to 9 throws
     * ArrayIndexOutOfBoundsException.
     */
    private int getItemType(int position) {
        return content_map[position][2];
    }

    /**
     * On first run inserts the favourite playlist and saves its new id; on later runs renames the
     * stored playlist if its title differs from the current localized string. The list is loaded
     * before the insert and playlistId stays -1, so the first run makes no title check.
     */
    private void initFavoritePlaylist() {
        List<Playlist> playlists = PlaylistDao.load(getApplicationContext(),
                PlaylistDao.PlaylistProjection.PLAYLISTS_PROJECTION);
        // -1 means no playlist id has been saved yet.
        long playlistId = prefs.getLong("favorite_playlist", -1);
        if (playlistId == -1) {
            Playlist playlist = new Playlist();
            playlist.setTitle(getString(R.string.song_favorite_played));
            playlist.setParentId(null);
            BaseObject inserted = PlaylistDao.insert(this, playlist, true);
            // commit writes synchronously, so the id is stored before the next step runs.
            prefs.edit().putLong("favorite_playlist", inserted.getId()).commit();
        }

        for (Playlist p : playlists) {
            if (p.getId() == playlistId) {
                if (!p.getTitle().equals(getResources().getString(R.string.song_favorite_played))) {
                    p.setTitle(getString(R.string.song_favorite_played));
                    PlaylistDao.update(this, p, true);
                }
            }
        }
    }

    /**
     * Same steps as the favourite playlist, for the recently played list stored under
     * recently_playlist.
     */
    private void initRecentlyPlaylist() {
        List<Playlist> playlists = PlaylistDao.load(getApplicationContext(),
                PlaylistDao.PlaylistProjection.PLAYLISTS_PROJECTION);
        long playlistId = prefs.getLong("recently_playlist", -1);
        if (playlistId == -1) {
            Playlist playlist = new Playlist();
            playlist.setTitle(getString(R.string.song_recently_played));
            playlist.setParentId(null);
            BaseObject inserted = PlaylistDao.insert(this, playlist, true);
            prefs.edit().putLong("recently_playlist", inserted.getId()).commit();
        }

        for (Playlist p : playlists) {
            if (p.getId() == playlistId) {
                if (!p.getTitle().equals(getResources().getString(R.string.song_recently_played))) {
                    p.setTitle(getString(R.string.song_recently_played));
                    PlaylistDao.update(this, p, true);
                }
            }
        }
    }

    /**
     * Same steps again, but it fetches its own default preferences from the application context
     * instead of using the prefs field.
     */
    private void initTopRankingPlaylist() {
        List<Playlist> playlists = PlaylistDao.load(getApplicationContext(),
                PlaylistDao.PlaylistProjection.PLAYLISTS_PROJECTION);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        long playlistId = preferences.getLong("top_ranking_playlist", -1);
        if (playlistId == -1) {
            Playlist playlist = new Playlist();
            playlist.setTitle(getString(R.string.top_ranking_played));
            playlist.setParentId(null);
            BaseObject inserted = PlaylistDao.insert(this, playlist, true);
            preferences.edit().putLong("top_ranking_playlist", inserted.getId()).commit();
        }

        for (Playlist p : playlists) {
            if (p.getId() == playlistId) {
                if (!p.getTitle().equals(getResources().getString(R.string.top_ranking_played))) {
                    p.setTitle(getString(R.string.top_ranking_played));
                    PlaylistDao.update(this, p, true);
                }
            }
        }
    }

    /**
     * Viewの初期化メソッド
     */
    private void initViews() {
        // With this class's checkSidebarShowable, the layout is rebuilt on every call; an override
        // returning false limits the rebuild to the first call, when mRootView is null.
        if (checkSidebarShowable() || mRootView == null) {
            mRootView = getLayoutInflater().inflate(R.layout.activity_side_bar, null);

            replaceContentView(mRootView, R.id.content_frame);

            // The drawer is looked up only after the inflated root has been put into the content
            // frame, because findViewById searches the activity's current views.
            mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);

            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
            // Registers this activity so onDrawerClosed can consume the pending page request.
            mDrawerLayout.addDrawerListener(this);

            final SidebarFragment sidebarFragment = new SidebarFragment();
            // The adapter and listener are set before the fragment is attached, because the
            // fragment applies the listener in onViewCreated.
            sidebarFragment.setListAdapter(getListAdapter());
            sidebarFragment.setOnListItemClick(this);

            setFragmentToSidebar(sidebarFragment);
        }
    }

    /**
     * ブラウザを起動するメソッド
     * 
     * @param url 接続先
     */
    private void startBrowser(String url) {
        Uri uri = Uri.parse(url);
        // ACTION_VIEW lets the system pick an app that can open the URL.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * フラグメント追加のメソッド
     */
    protected boolean addFragment(Fragment f, int containerId, String backStackStr,
            boolean addToBackStack) {
        // A null fragment returns false without starting a transaction; otherwise the add is
        // committed and true is returned.
        if (f == null) {
            return false;
        }

        FragmentTransaction trans = getSupportFragmentManager().beginTransaction().add(containerId,
                f);

        if (addToBackStack) {
            trans.addToBackStack(backStackStr);
        }

        trans.commit();
        return true;
    }

    /**
     * アクションバー作成のメソッド
     */
    @Override
    public ActionBarHelper createActionBarHelper() {
        return new ActionBarHelperTango(this);
    }

    /**
     * サイドバーリストのアダプタ作成
     */
    protected ListAdapter getListAdapter() {
        // Builds one map per content_map row, holding the icon resource and the resolved title,
        // and binds them to the icon and name views of each row. Row order equals content_map
        // order, which getItemType relies on.
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

        for (int[] item : content_map) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("icon", item[0]);
            map.put("name", getString(item[1]));
            items.add(map);
        }
        return new SimpleAdapter(this, items, R.layout.listitem_side_bar,
                new String[] {
                        "icon", "name"
                }, new int[] {
                        R.id.side_item_icon, R.id.side_item_name
                });
    }

    /**
     * ドロワーレイアウトのゲッター
     */
    public DrawerLayout getSidebarLayout() {
        return mDrawerLayout;
    }

    /**
     * ログイン画面からの結果を受け取るメソッド
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only login results. On success, unless the purchased page is already current, it
        // queues the purchased media list, closes the drawer so onDrawerClosed shows it, and saves
        // the page. The flag is cleared for every outcome so a new login can be requested.
        if (LOGIN_REQUEST == requestCode) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            if (RESULT_OK == resultCode
                    && SidebarActivity.SIDEBAR_PURCHASED != preferences.getInt(CURRENT_PAGE_TAG, -1)) {
                mWaitingIntent = new Intent();
                mWaitingIntent.setData(MediaStore.CONTENT_URI);
                mWaitingIntent.putExtra("type", MediaStore.ItemType.MDJ.get());
                getSidebarLayout().closeDrawers();
                preferences.edit().putInt(CURRENT_PAGE_TAG, SidebarActivity.SIDEBAR_PURCHASED)
                        .commit();
            }
            mRequestingLogin = false;
        }
    }

    /**
     * アクティビティのcreateメソッド
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews runs before prefs is assigned; it does not read prefs.
        super.onCreate(savedInstanceState);

        initViews();

        // Must be assigned before the helpers below, except the top-ranking one, read it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        initRecentlyPlaylist();
        initTopRankingPlaylist();
        initFavoritePlaylist();
        checkExistsUrlShare();
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        // Only for the options panel: once the base class has built the menu, the up-arrow image
        // is swapped for the sidebar icon. If the base returns false, the icon is left unchanged.
        if (Window.FEATURE_OPTIONS_PANEL == featureId) {
            if (true == super.onCreatePanelMenu(featureId, menu)) {
                getActionBarHelper().getArrowIcon().setImageResource(R.drawable.ic_tango_sidebar);

                return true;
            } else {
                return false;
            }
        } else {
            return super.onCreatePanelMenu(featureId, menu);
        }
    }

    @Override
    public void onDrawerClosed(View drawerview) {
        // Consumes the pending request, switching the library view without animation, then clears
        // it so later closes do nothing. onResume also calls this directly with a null view.
        if (mWaitingIntent != null) {
            changeLibraryView(Utils.intentToFragmentArguments(mWaitingIntent),
                    LibraryActivity.SwitchFragment.NoAnimation);
            mWaitingIntent = null;
        }
    }

    /**
     * The open, slide and state callbacks are required by DrawerListener; only the close callback
     * has work to do.
     */
    @Override
    public void onDrawerOpened(View drawerview) {
    }

    @Override
    public void onDrawerSlide(View drawerview, float slideoffset) {
    }

    @Override
    public void onDrawerStateChanged(int status) {
    }

    /**
     * リストアイテム選択メソッド
     * 
     * @param parent 親Viewオブジェクト
     * @param view 選択されたView
     * @param position 選択されたアイテムの位置
     * @param id 選択されたアイテムのID
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Converts the row position into a page code before dispatching, because the two differ
        // from position 5 onward.
        onSidebarItemClick(getItemType(position));
    }

    /**
     * "戻る"キー押下時の処理メソッド
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // For the back key, contextual mode and deeper back stacks go to the base handler. With a
        // fragment and exactly one back stack entry, the first press only shows a warning and is
        // consumed (count 1). A second press within 2000 ms reaches count 2, resets to 0 and goes
        // to the base handler.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (getActionBarHelper().isInContextualMode()) {
                return super.onKeyDown(keyCode, event);
            } else if (mFragment != null && getSupportFragmentManager().getBackStackEntryCount() == 1) {
                backPressCount++;
                if (backPressCount >= 2) {
                    backPressCount = 0;
                    return super.onKeyDown(keyCode, event);
                } else {
                    Toast toast = Toast.makeText(this,
                            getString(R.string.back_home_screen_warning), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    // Each warning posts a reset after 2000 ms, so a press after that counts as a
                    // first press again.
                    mRootView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            backPressCount = 0;
                        }
                    }, 2000);
                    return true;
                }
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button toggles the drawer instead of navigating up, and the event is consumed.
        if (android.R.id.home == item.getItemId()) {
            DrawerLayout layout = getSidebarLayout();

            if (layout.isDrawerOpen(Gravity.START)) {
                layout.closeDrawers();
            } else {
                layout.openDrawer(Gravity.START);
            }

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // If the saved page is purchased but the store reports no login, it queues the albums list
        // and saves albums as the page. When the drawer is open, closing it fires onDrawerClosed;
        // when it is already closed, no close callback would come, so the method is called
        // directly.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences.getInt(CURRENT_PAGE_TAG, -1) == SidebarActivity.SIDEBAR_PURCHASED
                && !MediaMonkey.getStoreClient(this).isLoggedIn()) {
            mWaitingIntent = new Intent();
            mWaitingIntent.setData(AlbumsStore.CONTENT_URI);
            mWaitingIntent.putExtra("type", MediaStore.ItemType.MUSIC.get());
            if (getSidebarLayout().isDrawerOpen(GravityCompat.START)) {
                getSidebarLayout().closeDrawers();
            } else {
                onDrawerClosed(null);
            }
            preferences.edit().putInt(CURRENT_PAGE_TAG, SidebarActivity.SIDEBAR_ALBUMS).commit();
        }
    }

    /**
     * サイドバーのアイテムクリック処理のメソッド
     * 
     * @param sidebarItem サイドバー内のアイテム
     */
    protected void onSidebarItemClick(int sidebarItem) {
        // A fresh intent is made and the back counter reset for every click. List pages only fill
        // in the intent and fall through to closing the drawer and saving the page. Cloud,
        // settings, carts and a logged-out purchased click return early, so no page is saved for
        // them.
        mWaitingIntent = new Intent();
        backPressCount = 0;

        switch (sidebarItem) {
        case ISidebar.SIDEBAR_TRACKS:
            mWaitingIntent.setData(MediaStore.CONTENT_URI);
            mWaitingIntent.putExtra("type", MediaStore.ItemType.MUSIC.get());
            break;

        case ISidebar.SIDEBAR_ALBUMS:
            mWaitingIntent.setData(AlbumsStore.CONTENT_URI);
            mWaitingIntent.putExtra("type", MediaStore.ItemType.MUSIC.get());

            break;

        case ISidebar.SIDEBAR_ARTISTS:
            mWaitingIntent.setData(ArtistsStore.CONTENT_URI);
            break;

        case ISidebar.SIDEBAR_CHAKUTRACK:
            mWaitingIntent.setData(MediaStore.CONTENT_URI);
            mWaitingIntent.putExtra("type", MediaStore.ItemType.MUSIC.get());
            mWaitingIntent.putExtra("chaku_song", true);
            break;

        case ISidebar.SIDEBAR_PLAYLISTS:
            mWaitingIntent.setData(PlaylistsStore.CONTENT_URI);
            break;

        case ISidebar.SIDEBAR_MOVIES:
            mWaitingIntent.setData(MediaStore.CONTENT_URI);
            mWaitingIntent.putExtra("type", MediaStore.ItemType.VIDEO.get());
            break;

        case ISidebar.SIDEBAR_CLOUD:
            mWaitingIntent.setClass(this, CloudActivity.class);
            startActivity(mWaitingIntent);
            getSidebarLayout().closeDrawers();
            overridePendingTransition(R.anim.setting_roll_right_in, R.anim.setting_roll_right_out);
            mWaitingIntent = null;
            return;

        case ISidebar.SIDEBAR_PURCHASED:
            // The purchased list is shown only to a logged-in user; otherwise a login is
            // requested.
            boolean loggedIn = MediaMonkey.getStoreClient(this).isLoggedIn();

            if (loggedIn) {
                mWaitingIntent.setData(MediaStore.CONTENT_URI);
                mWaitingIntent.putExtra("type", MediaStore.ItemType.MDJ.get());
            } else {
                // ログインされていない場合の挙動
                overridePendingTransition(R.anim.roll_left_in, R.anim.roll_left_out);
                // Clearing the request stops a drawer close from switching views; after a
                // successful login, onActivityResult queues the page instead.
                mWaitingIntent = null;
                requestLogin();
                return;
            }

            break;

        case ISidebar.SIDEBAR_CARTS:
            // Opens the cart link from a string resource in a browser; the drawer is not closed
            // here.
            String cartUrl = getString(R.string.cart_link_valrovex_musico);
            mWaitingIntent = null;
            startBrowser(cartUrl);
            return;

        case ISidebar.SIDEBAR_SETTINGS:
            mWaitingIntent.setClass(this, TangoSettingsActivity.class);
            // These flags bring an existing settings activity to the front instead of stacking a
            // new one.
            mWaitingIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(mWaitingIntent);
            getSidebarLayout().closeDrawers();
            overridePendingTransition(R.anim.setting_roll_right_in, R.anim.setting_roll_right_out);
            mWaitingIntent = null;
            return;

        // Any other code returns without closing the drawer or saving a page.
        default:
            return;
        }

        // ドロワーを閉じ、現在のページを保存する
        getSidebarLayout().closeDrawers();

        // Saves the code so onResume and onActivityResult can check which page is showing.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putInt(CURRENT_PAGE_TAG, sidebarItem).commit();
    }

    /**
     * フラグメント置き換え処理メソッド
     */
    protected boolean replaceFragment(Fragment f, int containerId, String backStackStr,
            boolean addToBackStack) {
        // Same steps as addFragment, but replace first removes whatever fragment fills the
        // container.
        if (f == null) {
            return false;
        }

        FragmentTransaction trans = getSupportFragmentManager().beginTransaction().replace(
                containerId, f);
        if (addToBackStack) {
            trans.addToBackStack(backStackStr);
        }
        trans.commit();
        return true;
    }

    /**
     * ログイン遷移メソッド
     */
    protected void requestLogin() {
        // Skips the call while a login is already pending; the flag is reset in onActivityResult.
        if (!mRequestingLogin) {
            mRequestingLogin = true;
            MediaMonkey.getStoreClient(this).requestLogin(this, LOGIN_REQUEST);
        }
    }

    /**
     * サイドバーにフラグメントを設定するメソッド
     */
    protected void setFragmentToSidebar(Fragment f) {
        // Not added to the back stack, so back does not undo it, and each rebuild replaces the
        // previous sidebar fragment.
        replaceFragment(f, R.id.left_drawer, null /* tag = none */, false /* addToBackStack */);
    }

    /**
     * Hook for subclasses: true makes initViews rebuild the drawer on every call.
     */
    protected boolean checkSidebarShowable() {
        return true;
    }
}
