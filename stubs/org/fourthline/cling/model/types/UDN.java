// Stand-in for org.fourthline.cling.model.types.UDN of the Cling UPnP library (not served by a
// registry): the unique device name of a UPnP device, as far as this app uses it.
package org.fourthline.cling.model.types;

/**
 * No equals here, unlike Cling's UDN.
 */
public class UDN {

    private final String identifierString;

    public UDN(String identifierString) {
        this.identifierString = identifierString;
    }

    public String getIdentifierString() {
        return identifierString;
    }

    @Override
    public String toString() {
        return "uuid:" + identifierString;
    }
}
