package jp.co.cytenex.traxcore.ui.cursoradapters;

/**
 * Class for do some specific operations according to the MyListFragment requests.
 *
 */
public interface ExtendedAdapter {
    /**
     * A position is checkable when it maps to a real row; menu positions are checkable only if
     * listed as such.
     */
    boolean isCheckablePosition(int adapterPositoin);

    int getCountOfPreviousUncheckablePositions(int adapterPosition);

    int getCountOfUncheckablePositions();


    int getCountOfUncheckableItems();
}
