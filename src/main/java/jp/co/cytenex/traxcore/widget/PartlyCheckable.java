/*
 * Lets a view report whether it is in the partly checked state, as PartialCheckBox does.
 */
package jp.co.cytenex.traxcore.widget;

/**
 * 半固定状態をサポートするインターフェース.
 * 
 */
public interface PartlyCheckable {
    public boolean isPartlyChecked();
}
