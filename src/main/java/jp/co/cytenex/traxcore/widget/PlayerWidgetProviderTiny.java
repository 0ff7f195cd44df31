package jp.co.cytenex.traxcore.widget;

/**
 * PlayerWidgetプロバイダ(Tiny)
 * 
 */
public class PlayerWidgetProviderTiny extends PlayerWidgetProviderFull {

    @Override
    public void init() {
        // The Tiny widget shows only the title, play/pause and next; the rest comes from the
        // Full provider.
        mWidgetType = WidgetType.TINY;
    }

    @Override
    public String getClassName() {
        return PlayerWidgetProviderTiny.class.getName();
    }
}
