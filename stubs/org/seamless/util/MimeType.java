// Stand-in for org.seamless.util.MimeType of the Seamless utility library (not served by a
// registry): a MIME type split into type and subtype.
package org.seamless.util;

public class MimeType {

    public static final String WILDCARD = "*";

    private final String type;
    private final String subtype;

    /**
     * The wildcard type.
     */
    public MimeType() {
        this(WILDCARD, WILDCARD);
    }

    public MimeType(String type, String subtype) {
        this.type = type == null ? WILDCARD : type;
        this.subtype = subtype == null ? WILDCARD : subtype;
    }

    /**
     * Parses "type/subtype", ignoring any ";parameter" part; a value without "/" is taken as the
     * type with a wildcard subtype.
     */
    public static MimeType valueOf(String value) {
        if (value == null) {
            throw new IllegalArgumentException("MIME type is null");
        }
        String plain = value;
        int paramIndex = plain.indexOf(';');
        if (paramIndex >= 0) {
            plain = plain.substring(0, paramIndex);
        }
        plain = plain.trim();
        int slash = plain.indexOf('/');
        if (slash < 0) {
            return new MimeType(plain, WILDCARD);
        }
        return new MimeType(plain.substring(0, slash), plain.substring(slash + 1));
    }

    public String getType() {
        return type;
    }

    public String getSubtype() {
        return subtype;
    }

    @Override
    public String toString() {
        return type + "/" + subtype;
    }
}
