/*
 * A compact variant of the full player widget provider that sets its type to COMPACT and reports
 * its own class name.
 */
package jp.co.cytenex.traxcore.widget;

/**
 * PlayerWidgetプロバイダ(Compact)
 * 
 */
public class PlayerWidgetProviderCompact extends PlayerWidgetProviderFull {

    @Override
    public void init() {
        mWidgetType = WidgetType.COMPACT;
    }

    @Override
    public String getClassName() {
        return PlayerWidgetProviderCompact.class.getName();
    }
}
