/*
 * Lets other code switch a LibraryActivity's view to a content URI with no animation. It puts the
 * URI under the same "_uri" key that getFragment reads, and does nothing once the activity is
 * finishing.
 */
package jp.co.cytenex.traxcore.library;

import android.net.Uri;
import android.os.Bundle;

@SuppressWarnings("WeakerAccess")
public class LibraryActivityServant
{
    private final LibraryActivity mActivity;

    public LibraryActivityServant( LibraryActivity activity)
    {
        mActivity = activity;
    }

    private void changeView( Uri uri , LibraryActivity.SwitchFragment transition )
    {
        if ( mActivity != null && !mActivity.isFinishing() )
        {
            Bundle bb = new Bundle();
            bb.putParcelable("_uri", uri);
            mActivity.changeLibraryView( bb, transition );
        }
    }

    @SuppressWarnings("SameParameterValue")
    public void changeToUri( Uri uri ){ changeView( uri, LibraryActivity.SwitchFragment.NoAnimation ); }
}
