/*
 * Holds a name and a list of Playlist objects, used as one group of an expandable list. The
 * two-argument constructor keeps the caller's list itself, and getChildren returns that list
 * directly.
 */
package jp.co.cytenex.traxcore.ui.cursoradapters;

import java.util.ArrayList;

import jp.co.cytenex.traxcore.db.domain.Playlist;

public class PlaylistGroup {
    private ArrayList<Playlist> mChildren;
    private String mName;

    public PlaylistGroup(String name) {
        mName = name;
        mChildren = new ArrayList<Playlist>();
    }

    public PlaylistGroup(String name, ArrayList<Playlist> children) {
        mName = name;
        mChildren = children;
    }

    public ArrayList<Playlist> getChildren() {

        return mChildren;
    }

    public String getName() {

        return mName;
    }
}
