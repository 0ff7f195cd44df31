// Stand-in for org.fourthline.cling.support.model.container.Container of the Cling UPnP library
// (not served by a registry): a DIDL-Lite container, such as a playlist on a media server.
package org.fourthline.cling.support.model.container;

import org.fourthline.cling.support.model.DIDLObject;

public class Container extends DIDLObject {

    public Container() {
    }

    public Container(String title) {
        setTitle(title);
    }
}
