// Stand-in for org.fourthline.cling.support.model.DIDLObject of the Cling UPnP library (not
// served by a registry): a DIDL-Lite object with a title and typed properties.
package org.fourthline.cling.support.model;

import java.util.ArrayList;
import java.util.List;

public abstract class DIDLObject {

    protected String title;
    protected List<Property> properties = new ArrayList<Property>();

    public String getTitle() {
        return title;
    }

    public DIDLObject setTitle(String title) {
        this.title = title;
        return this;
    }

    public DIDLObject addProperty(Property property) {
        properties.add(property);
        return this;
    }

    /**
     * The value of the first property of the given class, or null when the object has none.
     */
    public <V> V getFirstPropertyValue(Class<? extends Property<V>> propertyClass) {
        for (Property property : properties) {
            if (propertyClass.isInstance(property)) {
                return propertyClass.cast(property).getValue();
            }
        }
        return null;
    }

    public abstract static class Property<V> {

        private final V value;

        protected Property(V value) {
            this.value = value;
        }

        public V getValue() {
            return value;
        }

        /**
         * Dublin Core properties.
         */
        public abstract static class DC {

            public static class DATE extends Property<String> {
                public DATE(String value) {
                    super(value);
                }
            }
        }
    }
}
