/*
 * Adds a multi-select contextual mode and an optional overlay frame to a list fragment. A long
 * press on a checkable row switches the list to multiple choice, checks that row, installs this
 * fragment as the click listener and builds the context menu. Later clicks update the title with
 * the checked count and toggle menu items, and switchToNormalMode clears the checks and puts the
 * old click listener back. The adapter must be an ExtendedAdapter, which decides which positions
 * are checkable. mListView caches the last list view so callbacks such as the title-tap scroll can
 * still reach it, and the saved bundle is kept so checked positions and scroll state can be
 * restored later.
 */
package jp.co.cytenex.traxcore.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.Utils;
import jp.co.cytenex.traxcore.mdj.LabelListView;
import jp.co.cytenex.traxcore.ui.cursoradapters.ExtendedAdapter;
import jp.co.cytenex.traxcore.widget.TouchListView;

/**
 * 1. Extended view on top of the list.
 * 2. Contextual action bar(OnItemLongClickListener)
 */
public class ExtendedListFragment extends ListFragment implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

	private final Logger log = new Logger(ExtendedListFragment.class.getSimpleName(), true);

	private ListView mListView;
	private ExtendedAdapter mAdapter;
	private FrameLayout mExtendedView;
	/**
	 * Set in onActivityCreated and read by restoreContextualMode and restoreListView, which must
	 * therefore be called after it.
	 */
	private Bundle mSavedInstanceState;
	/**
	 * True from the first switch into contextual mode until switchToNormalMode; it is set even
	 * when no list view was there to configure.
	 */
	private boolean mContextualMode = false;
	private static final String LISTVIEW_STATE = "listview_state";
	private static final String CHECKED_POSITIONS = "checked_positions";
	/**
	 * The click listener the list had before contextual mode, put back when leaving it; null if
	 * there was none.
	 */
	private AdapterView.OnItemClickListener mTempOnItemClickListener;

	// ===================
	// Helpers - begin
	// ===================

	private void deselectAllForTouchListView(final int min, final int max) {
		// Starts at the header count passed in, so header rows are not touched; max is exclusive.
		for (int j = min; j < max; ++j) {
			getListView().setItemChecked(j, false);
		}
	}

	public void deselectAll(final int min, final int max) {
		// Requires the list view to be a LabelListView and unchecks each row through its method
		// for the inner list.
		for (int j = min; j < max; ++j) {
			((LabelListView)getListView()).setItemCheckedOfRealListView(j, false);
		}
	}
	// ===================
	// Helpers - end
	// ===================

	public boolean deselectAll() {
		log.d("deselectAll");
		if (getListViewSafe() == null) {
			return false; // to support closing two panels simultaneously
		}
		if (getListAdapter() == null) {
			return false;
		}
		// Touch lists skip header rows; other lists are cleared from position 0 through the
		// LabelListView path.
		if (getListView() instanceof TouchListView) {
			deselectAllForTouchListView(getListView().getHeaderViewsCount(), getListView().getCount());
		} else {
			deselectAll(0, getListView().getCount());
		}

		return true;
	}

	
	/**
	 * Subclasses return the ids of all contextual action views; null, as here, turns visibility
	 * changes into a no-op.
	 */
	protected int[] getAllContextMenuItemActionsIds() {
		return null;
	}

	protected String getContextualTitle(int count) {
		// With three rows checked, the title is the selected-items string, a space, then 3.
		return getResources().getString(R.string.number_of_selected_items) + " " + count;
	}

	public int getCountOfUncheckableItems() {
		// Unlike the position count below, this has no null guard and needs an adapter to be set
		// first.
		return mAdapter.getCountOfUncheckableItems();
	}

	public final int getCountOfUncheckablePositions() {
		if (mAdapter == null) {
			return 0;		
		}
		return mAdapter.getCountOfUncheckablePositions();
	}
	
	protected FrameLayout getExtendedView() {
		return mExtendedView;
	}

	protected View getFragmentLayout(LayoutInflater inflater) {
		return inflater.inflate(R.layout.fragment_list_library, null);
	}

	protected int getListCheckedItemCount() {
		int count = 0;
		// Only true entries are counted, because the array can also keep positions that were
		// unchecked, stored as false.
		final SparseBooleanArray arr = getListView().getCheckedItemPositions();
		for (int i = 0; i < arr.size(); ++i) {
			if (arr.valueAt(i)) {
				++count;
			}
		}
		return count;
	}

	@Override
	public ListView getListView() {
		// Returns null instead of throwing when the view is gone or the list cannot be found,
		// logging the error, so callers that may run without a view need a null check.
		try {
			if (getView() == null) {
				return null;
			} else {
				return super.getListView();
			}
		} catch (Exception e) {
			log.e(e, false);
			return null;
		}
	}

	// list view kept from the last time it was available; may be null
	public ListView getListViewSafe() {
		return mListView;
	}

	protected int[] getSingleItemActionsIds() {
		return null;
	}

	public final boolean hasUncheckablePositions() {
		return getCountOfUncheckablePositions() > 0;
	}

	public boolean inContextualMode() {
		return mContextualMode;
	}

	protected void initTitleListener() {
		log.d("initTitleListener");
		// the title is clicked
		TitleListener.getInstance().setCallback(new TitleListener.TitleOnClickCallback() {
			@Override
	    	public void run() {
				// cancel
				if (mListView == null) {
					return;
				}				
				
	    		// speed up scroll if too many items
	    		if (50 < mListView.getFirstVisiblePosition()) {
	    			mListView.setSelection(50);
	    		}
	    		// the item height may vary, use the current value considering the margin to scroll smoothly
	    		int height = 130;
	    		final View v = mListView.getChildAt(0);
	    		if (v != null) {
	    			// For example, a first child 100 px tall gives 110 px per row, so with the
	    			// first visible row at 50 the list scrolls up by 5500 px.
	    			height = (int) (1.1 * v.getHeight());
	    		}

	    		final int diff = - height * mListView.getFirstVisiblePosition();
				mListView.smoothScrollBy(diff, 150);

				// stop the scroll with smoothScrollBy(0, 0) and jump to the top
				mListView.postDelayed(new Runnable() {
					@Override
					public void run() {
						// The view may have been destroyed during the delay.
						if (mListView != null) {
							mListView.smoothScrollBy(0, 0);
							mListView.setSelection(0);
						}	
					}
				} , 150);

	    	}
		});
	}

	public boolean isActivityRunning() {
		if (getActivity() != null && !getActivity().isFinishing()) {
			return true;
		}
		log.w("Activity is null or finishing.");
		return false;
	}

	protected boolean isExtendedViewVisible() {
		return mExtendedView.getVisibility()==View.VISIBLE;
	}

	public boolean isSelectedAll() {
		log.d("isSelectedAll");
		int total = getListView().getCount();
		// Touch lists compare against the adapter count, which excludes header rows; otherwise the
		// list count, headers included, is used.
		if (getListView() instanceof TouchListView) {
			total = getListAdapter().getCount();
		}
		// The list counts as all selected when checked rows plus rows that can never be checked
		// reach the total; for example, 7 checked plus 3 uncheckable out of 10 counts as all.
		return getListCheckedItemCount() + mAdapter.getCountOfUncheckableItems() >= total;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Kept so that restore calls made later, once the list is set up, can read the saved
		// checks and scroll state.
		mSavedInstanceState = savedInstanceState;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The select-all item toggles: it checks every checkable row unless all are already
		// selected, in which case it clears them and hides every contextual item.
		if (item.getItemId() == R.id.actionbar_select_all) {
			if (!isSelectedAll()) {
				selectAll();
				getActivity().setTitle(getContextualTitle(getListCheckedItemCount()));
			} else {
				deselectAll();
				getActivity().setTitle(getContextualTitle(getListCheckedItemCount()));
				setVisibleAllContextMenuItem(false);
			}
			return true;
		}
		return super.onContextItemSelected(item); // additional actions may be added in sub class
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = getFragmentLayout(inflater);
		// The layout must contain the extended_view frame, which the later setters and
		// isExtendedViewVisible use without a null check.
		mExtendedView = (FrameLayout)view.findViewById(R.id.extended_view);
		return view;
	}

	@Override
	public void onDestroyView() {	 	
		// Cleared before the view goes, so the title and scroll callbacks stop using it.
		mListView = null;
		super.onDestroyView();
	}

	protected void onEnableShuffle(boolean val) {
		return;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		//某些特定Item不可以被选中
		// Certain specific items can not be selected
		ListView lv = (ListView) parent;
		// Clicks on uncheckable rows undo the check the list just made. On checkable rows the
		// title shows the new count, and when nothing is left checked all contextual items are
		// hidden.
		if (mAdapter.isCheckablePosition(position)) {
			int selCount = ListViewHelper.getInstance(lv).getCheckedCount();
			Activity a = getActivity();
			if (selCount > 0) {				
				a.setTitle(getContextualTitle(selCount));
				onItemClickInContextualMode(selCount, position);
			} else {
				a.setTitle(getContextualTitle(selCount));
				setVisibleAllContextMenuItem(false);
			}
		} else {
			lv.setItemChecked(position, false);
		}
	}

	protected void onItemClickInContextualMode(int count, @SuppressWarnings("unused") final int itemId) {
		// Single-item actions show only when exactly one row is checked.
		setSingleItemActionsVisibility(count == 1);
		updateContextualMenu();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
		// The first long press starts contextual mode with that row checked, if the row is
		// checkable; later long presses act like a click. The event is consumed in every case.
		if (!inContextualMode()) {
			onEnableShuffle(false);
			if (mAdapter == null) {
				return true;
			}
			if (!mAdapter.isCheckablePosition(position)) {
				return true;
			}
			switchToContextualMode(new int[]{position});
		} else {
			onItemClick(parent, v, position, id);
		}

		return true;
	}

	@Override
	public void onPause() {
		super.onPause();		
		log.d("onPause");
		// unregister callback at onPause stage
		TitleListener.getInstance().setCallback(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		log.d("onResume");
		// register the title click listener if none is set
		if (!TitleListener.getInstance().isSetCallback()) {
			initTitleListener();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (inContextualMode() && getListView() != null) {
			// Checked positions are stored only in contextual mode, so restoreContextualMode
			// re-enters it only then.
			final int[] checkedItemIds = Utils.getTruesFromSparseBooleanArray(getListView().getCheckedItemPositions(), 0);
			outState.putIntArray(CHECKED_POSITIONS, checkedItemIds);
		}
		// the view might already be destroyed
		if (getView() != null) {
			outState.putParcelable(LISTVIEW_STATE, getListView().onSaveInstanceState());
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		((ActionBarActivity)getActivity()).refreshOptionsMenu();		
	}

	@Override
	public void onStop() {
		log.d("onStop");
		// release the current title listener
		TitleListener.getInstance().setCallback(null);
		// release the key listener
		if (getListView() != null) {
		getListView().setOnKeyListener(null);
		}
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Caches the list view for callbacks that run when getListView may return null.
		mListView = getListView();
		super.onViewCreated(view, savedInstanceState);
	}

	public void registerForContextualActionBar(ListView lv) {
		// Only long clicks are wired here; the click listener is swapped in when contextual mode
		// starts.
		lv.setOnItemLongClickListener(this);
	}

	public void restoreContextualMode() {
		if (mSavedInstanceState != null && mSavedInstanceState.containsKey(CHECKED_POSITIONS)) {
			// Needs onActivityCreated to have run and the list view to be cached, or
			// switchToContextualMode returns without doing anything.
			switchToContextualMode(mSavedInstanceState.getIntArray(CHECKED_POSITIONS));
		}		
	}

	public void restoreListView() {
		// restore list position
		if (mSavedInstanceState != null && mSavedInstanceState.containsKey(LISTVIEW_STATE)) {
			// Restores the scroll state saved in onSaveInstanceState; the list view must exist at
			// this point.
			getListView().onRestoreInstanceState(mSavedInstanceState.getParcelable(LISTVIEW_STATE));
		}
	}

	/**
	 * Scroll the list so that the given position is visible.
	 * @param smooth - false: instantaneous reveal, true: scroll smoothly to the item.
	 */
	public void scrollToRevealPosition(final int position, final boolean smooth) {
		final ListView lv = getListView();
		if (lv == null) {
			return;
		}

		// Example: with first 10 and last 15, position 20 gives 20 - 5 + 2 = 17; position 4 gives
		// max(0, 2) = 2; position 11 leaves the target at 10, so nothing scrolls.
		final int firstVisiblePosition = lv.getFirstVisiblePosition();
		final int lastVisiblePosition = lv.getLastVisiblePosition();

		int target = firstVisiblePosition;
		if (position <= firstVisiblePosition) {
			// Target item is above the visible area. Scroll up.
			target = Math.max(0, position - 2);  // keep 2 elements above as a spacer
		} else if (position >= lastVisiblePosition) {
			// Target item is below the visible area. Scroll down.
			target = position - (lastVisiblePosition - firstVisiblePosition) + 2; // added 2 elements in order to have a bit spacer
		}

		if (target != firstVisiblePosition) {
			if (smooth) {
				lv.smoothScrollToPosition(target);
			} else {
				lv.setSelection(target); // scroll instantaneous
			}
		}
	}

	public void selectAll() {
		log.d("selectAll");
		// Single-item actions show only when exactly one checkable row exists; the list count used
		// here includes any header rows.
		setSingleItemActionsVisibility(getListView().getCount() - mAdapter.getCountOfUncheckableItems() == 1);
		// Touch lists skip headers and use the list count as the end; others start at 0 and use
		// the adapter count.
		if (getListView() instanceof TouchListView) {
			selectAll(getListView().getHeaderViewsCount(), getListView().getCount());
		} else {
			selectAll(0, getListAdapter().getCount());
		}

		updateContextualMenu();
	}

	public void selectAll(final int min, final int max) {
		for (int j = min; j < max; ++j) {
			// Uncheckable positions are left as they are, which is why isSelectedAll adds them
			// back through the adapter count.
			if (mAdapter.isCheckablePosition(j)) {
				getListView().setItemChecked(j, true);
			}
		}
	}

	protected void setExtendedView(final View newView) {
		final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Each call adds another child that fills the frame; earlier children stay.
		mExtendedView.addView(newView, params);
	}

	protected void setExtendedViewVisibility(boolean visibility) {
		mExtendedView.setVisibility(visibility?View.VISIBLE:View.GONE);
	}

	@Override
	public void setListAdapter(ListAdapter adapter ){
		// The adapter must be an ExtendedAdapter or the cast throws; the list view is cached here
		// too if a view already exists.
		mAdapter = (ExtendedAdapter) adapter;
		if (mListView == null) {
			mListView = getListView();
		}		
		super.setListAdapter(adapter);
	}

	public void setSelection(final int[] items) {
		// Clears first, so the result holds exactly the given positions.
		deselectAll();
		for (int id : items) {
			getListView().setItemChecked(id, true);
		}
	}

	protected void setSingleItemActionsVisibility(final boolean show) {
		log.d("setSingleItemActionsVisibility - show:" + show);
		// Makes every contextual item visible first, then hides the single-item ones when show is
		// false.
		setVisibleAllContextMenuItem(true);
		int[] ids = getSingleItemActionsIds();
		if (ids == null) {
			return;
		}
		for (final int id : ids) {
			ViewInitHelper.init(getActivity(), id, new ViewInitHelper.OnInitAction<View>() {
				@Override
				public void init(View menuItem) {
					menuItem.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			});
		}
	}

	protected void setVisibleAllContextMenuItem(final boolean isVisile) {
		final int[] ids = getAllContextMenuItemActionsIds();
		if (ids == null) {
			return;
		}

		for (int id : ids) {
			ViewInitHelper.init(getActivity(), id, new ViewInitHelper.OnInitAction<View>() {
				@Override
				public void init( View menuItem) {
					menuItem.setVisibility(isVisile?  View.VISIBLE : View.GONE);
				}
			});
		}
	}

	protected void switchListViewToContextualMode(final int[] checkedItems) {
		// Runs once per contextual session; with no list view the flag is still set and nothing
		// else happens.
		if (!mContextualMode) {
			mContextualMode = true;
			if (mListView == null) {
				return;
			}
			// start contextual mode
			mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			mListView.setItemsCanFocus(false);
			if (checkedItems != null) {
				setSelection(checkedItems);
			}
			// Saves the current click listener so switchToNormalMode can restore it.
			mTempOnItemClickListener = mListView.getOnItemClickListener();
			mListView.setOnItemClickListener(this);			
		}
	}

	protected void switchToContextualMode(final int[] checkedItems) {
		// An empty array or a missing list view leaves the mode unchanged; checkedItems must not
		// be null here, although the called method accepts null.
		if (mListView == null || checkedItems.length == 0) {
			return;
		}
		switchListViewToContextualMode(checkedItems);
		((BaseAdapter)getListAdapter()).notifyDataSetChanged();

		final SimpleContextMenu menu = new SimpleContextMenu(getActivity()); 
		// The first checked position becomes the menu target, so the fragment and the activity
		// fill the menu for that row.
		final AdapterView.AdapterContextMenuInfo menuInfo = new AdapterView.AdapterContextMenuInfo(getListView(), checkedItems[0], 0);
		// update the contextual menu with the selected item
		onCreateContextMenu(menu, getListView(), menuInfo);  		
		getActivity().onCreateContextMenu(menu, getListView(), menuInfo);
		getActivity().setTitle(getContextualTitle(ListViewHelper.getInstance(getListView()).getCheckedCount()));
	}

	public void switchToNormalMode() {
		onEnableShuffle(true);
		// turn off contextual mode
		deselectAll();
		if (mContextualMode) {
			mContextualMode=false;
			((BaseAdapter)getListAdapter()).notifyDataSetChanged();
			getListView().setOnItemClickListener(mTempOnItemClickListener);
		}
	}

	protected void updateContextualMenu() {
		return;
	}	
	
	protected void updateListViewSafe() {
		// Re-caches the current list view, which may be null when the view is gone.
		mListView = getListView();
	}

}
