/*
 * Shows the sidebar entries as a list whose adapter and click listener come from the hosting
 * activity; once its view exists, it styles the list and attaches the listener.
 */
package com.valrovex.musicplayer.ui.sidebar;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

/**
 * サイドバーのフラグメント
 */
public class SidebarFragment extends ListFragment {
    private AdapterView.OnItemClickListener mOnItemClickListener;

    /**
     * サイドバーのリスト関連の処理メソッド
     */
    private void initSidebarList() {
        final ListView sidebarList = getListView();
        if (sidebarList == null) {
            return;
        }

        sidebarList.setDividerHeight(0);
        // A translucent blue with alpha 200 of 255; a cache hint of 0 keeps scrolling from
        // painting an opaque fill.
        sidebarList.setBackgroundColor(Color.argb(200, 9, 34, 93));
        sidebarList.setCacheColorHint(0);
        sidebarList.setSelector(android.R.color.transparent);

        // The listener is applied only here, so it must be set before the view is created; a later
        // setOnListItemClick call has no effect on the list.
        if (mOnItemClickListener != null) {
            sidebarList.setOnItemClickListener(mOnItemClickListener);
        }
    }

    /**
     * ViewCreatedメソッド
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initSidebarList();
    }

    /**
     * リストアイテムのクリックイベントのセッター
     */
    public void setOnListItemClick(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }
}
