/*
 * Pager adapter over a list of prebuilt views, one per page; each view is added to or removed from
 * the pager container when asked and serves as its own page key.
 */
package jp.co.cytenex.traxcore.ui.tabmenu;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

public class TabPagerAdapter extends PagerAdapter {
    ArrayList<View> mViewList;

    public TabPagerAdapter(ArrayList<View> viewList) {
        this.mViewList = viewList;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(mViewList.get(position));
    }

    @Override
    public int getCount() {
        return mViewList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Added at index 0; the same view is returned as key and matched by identity in
        // isViewFromObject.
        container.addView(mViewList.get(position), 0);
        return mViewList.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
