/*
 * Holds a name, a description and a Class reference, set once at construction and exposed only
 * through getters.
 */
package jp.co.cytenex.traxcore;

public class ActivityListItem {
    private String name;
    private String description;
    private Class<?> activity;

    public ActivityListItem(final String name, final String description, final Class<?> activity) {
        this.name = name;
        this.description = description;
        this.activity = activity;
    }

    public Class<?> getActivity() {
        return activity;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }
}
