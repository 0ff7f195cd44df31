package jp.co.cytenex.traxcore.library;

/**
 * Interface for dummy ViewHolders in row layouts
 */
public interface ViewHolder { }
