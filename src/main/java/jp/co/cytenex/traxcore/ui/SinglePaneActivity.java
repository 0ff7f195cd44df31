package jp.co.cytenex.traxcore.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.MediaMonkey;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.UmsActivity;
import jp.co.cytenex.traxcore.Utils;
import jp.co.cytenex.traxcore.library.LibraryActivity;
import jp.co.cytenex.traxcore.player.MediaButtonIntentReceiver;
import jp.co.cytenex.traxcore.storage.Storage;

/**
 * This abstract activity being composed of single pane with fragment container.
 * The default content view is R.layout.activity_single_pane. Fragment
 * replacement puts the replaced fragment on the backstack.
 * 
 */
public abstract class SinglePaneActivity extends ActionBarActivity {

	private final Logger log = new Logger(SinglePaneActivity.class.getSimpleName(), true);
	protected Fragment mFragment;

	/**
	 * Adds the given {@link Fragment} to the activity. If addToBackStack true,
	 * the activity backstack will then contain the added fragment. Therefore
	 * the activity must implement its own custom logic in order to control the
	 * navigation of its back button or title. Also, upon addition of the
	 * {@link Fragment} associated with this activity, the intents extras are
	 * copied to the {@link Fragment} arguments.
	 */
	protected void addFragment(final Fragment fragment, final String title, final boolean addToBackStack) {
		// A null pane ends the activity, so a subclass that leaves onCreatePane returning null
		// gets an activity that closes on first creation.
		if ((mFragment = fragment) == null) {
			finish();
			return;
		}
		// Arguments are set before the transaction commits; the fragment sees the launching
		// intent's extras as its arguments.
		mFragment.setArguments(Utils.intentToFragmentArguments(getIntent()));
		final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().add(R.id.root_container, mFragment);
		if (addToBackStack) {
			transaction.addToBackStack(title);
		}
		transaction.commit();
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Overriding this method allows user to define
	 * {@link SinglePaneActivity}'s content view.
	 * 
	 * @return the {@link SinglePaneActivity}'s content view.
	 */
	protected int getContentView() {
		return R.layout.activity_single_pane;
	}

	public Fragment getFragment() {
		return mFragment;
	}

	@Override
	public void onBackPressed() {
		log.d("onBackPressed");
		super.onBackPressed();
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			final FragmentManager.BackStackEntry backStackEntryAt = getSupportFragmentManager().getBackStackEntryAt(0);
			log.w("Entry " + backStackEntryAt.getName() + " ,id: " + backStackEntryAt.getId());
		}
		// Refreshed after the pop so later menu and context callbacks go to the fragment now shown
		// in the container rather than the one just removed.
		mFragment = getSupportFragmentManager().findFragmentById(R.id.root_container);
		log.d("After back pressed: Actual count of stack" + getSupportFragmentManager().getBackStackEntryCount());
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Assumes a fragment is present; mFragment stays null only if the activity is already
		// finishing.
		return mFragment.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log.i("onCreate");
		onPreCreate(savedInstanceState);
		setContentView(getContentView());
		// On a fresh start the pane is created; after recreation the fragment manager has restored
		// it, so only the reference is looked up to avoid adding a second copy.
		if (savedInstanceState == null) {
			setFragment();
		} else {
			mFragment = getSupportFragmentManager().findFragmentById(R.id.root_container);
		}
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MediaMonkey.ACTION_QUIT_APP);
		// Every instance listens for the quit broadcast so one broadcast closes all open
		// single-pane activities; unregistered in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(mIntentReceiver, intentFilter);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// When this flag is set no menu is inflated, so onOptionsItemSelected only sees items
		// added elsewhere.
		if (getResources().getBoolean(R.bool.hide_actionbar_options_menu)) {
			return super.onCreateOptionsMenu(menu);
		}

		final boolean isEnableDevUtils = getResources().getBoolean(R.bool.dev_utils);
		getMenuInflater().inflate(R.menu.activity_single_pane_menu, menu);
		if (isEnableDevUtils) {
			menu.findItem(R.id.menu_crash).setEnabled(true).setVisible(true);
			menu.findItem(R.id.menu_token_edit).setEnabled(true).setVisible(true);
		} else {
			// Developer items are removed, not just hidden, so they cannot be reached when
			// dev_utils is off.
			menu.removeItem(R.id.menu_crash);
			menu.removeItem(R.id.menu_token_edit);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Overriding this method allows user to define
	 * {@link SinglePaneActivity}'s {@link Fragment}.
	 * 
	 * @return the {@link SinglePaneActivity}'s {@link Fragment}.
	 */
	protected Fragment onCreatePane() {
		return null;
	}

	private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (MediaMonkey.ACTION_QUIT_APP.equals(intent.getAction())) {
				log.i("Received" + intent.getAction() + " finish()");
				finish();
			}
		}
	};

	@Override
	protected void onDestroy() {
		log.i("onDestroy");
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mIntentReceiver);

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The shared main menu delegate gets first chance, then the current fragment, then the
		// default handling.
		return ((MediaMonkey)getApplicationContext()).getMainMenuDelegate().onOptionsItemSelected(this, item) || mFragment.onOptionsItemSelected(item)
				|| super.onOptionsItemSelected(item);
	}

	/**
	 * Overriding this method allows user to perform special instruction right
	 * before activity created
	 * 
	 * @param savedInstanceState
	 */
	protected void onPreCreate(final Bundle savedInstanceState) {
	}

	@Override
	public void onResume() {
		super.onResume();
		final AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// Re-registered on each resume so this app's receiver is the media button target while the
		// activity is in front.
		audioManager.registerMediaButtonEventReceiver(new ComponentName(this.getPackageName(), MediaButtonIntentReceiver.class.getName()));
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		// Puts a fixed entry into the state bundle before the superclass saves the rest, so the
		// bundle is never empty.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onSearchRequested() {
		return super.onSearchRequested();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// When main storage is unavailable a separate activity is started on top; this one keeps
		// running.
		if (Storage.isMainStorageAvailable(getApplicationContext()) == false)
			startActivity(new Intent(this, UmsActivity.class));
	}

	/**
	 * Method that <b>replace</b> a new fragment to <code>singlePane</code>
	 * layout. Different from {@link #setFragment()}, this method provides
	 * behaviour of adding and then to backstack.
	 */
	protected void replaceFragment(final Fragment fragment, final String title, final LibraryActivity.SwitchFragment switchFragment) {
		mFragment = fragment;

		int enterAnimation, exitAnimation;

		// AnimateOut and NoAnimation first pop the top back stack entry, so the new fragment takes
		// the place of the current one instead of stacking above it.
		if (switchFragment == LibraryActivity.SwitchFragment.AnimateOut || switchFragment == LibraryActivity.SwitchFragment.NoAnimation) {
			getSupportFragmentManager().popBackStack();
			Utils.replacePopAnimation = true;
		}

		// Check if new fragment is replacing the old one with slide animation
		// or fade
		if (switchFragment == LibraryActivity.SwitchFragment.AnimateIn) {
			enterAnimation = R.anim.roll_left_in;
			exitAnimation = R.anim.roll_left_out;
		} else if (switchFragment == LibraryActivity.SwitchFragment.AnimateOut) {
			enterAnimation = R.anim.roll_right_in;
			exitAnimation = R.anim.roll_right_out;
		} else {
			enterAnimation = R.anim.fade_in;
			exitAnimation = R.anim.fade_out;
		}

		// Popping always uses the roll-right animations, whatever animation was used on entry.
		final int popEnterAnimation = R.anim.roll_right_in;
		final int popExitAnimation = R.anim.roll_right_out;

		final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().setCustomAnimations(enterAnimation, exitAnimation,
				popEnterAnimation, popExitAnimation);
		// State loss is allowed so a replace issued after onSaveInstanceState does not throw; the
		// change may be lost if the activity is then recreated.
		transaction.replace(R.id.root_container, mFragment, title).addToBackStack(title).commitAllowingStateLoss();
	}

	/**
	 * Method that <b>replace</b> a new fragment to <code>singlePane</code>
	 * layout
	 */
	protected void replaceFragment(final Fragment fragment, final LibraryActivity.SwitchFragment backButton) {
		replaceFragment(fragment, null, backButton);
	}

	/**
	 * Replaces the base {@link Fragment} of this activity with the return value
	 * of {@link #onCreatePane()}.
	 */
	protected void setFragment() {
		// Not put on the back stack, so pressing back from the base pane leaves the activity.
		addFragment(onCreatePane(), null, false);
	}

}
