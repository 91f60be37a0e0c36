package com.velrerix.server.osgi.manifest;

import java.util.jar.Attributes;

/**
 * A header kept as raw text. The field is null when the header is absent.
 */
class BaseStringHeaderDelegate implements Delegate {

    private final String headerName;

    private String field;

    BaseStringHeaderDelegate(Attributes mainAttr, String headerName) {
        this.headerName = headerName;
        // Attributes.getValue returns null when the header is absent.
        this.field = mainAttr.getValue(headerName);
    }

    String getField() {
        return field;
    }

    void setField(String field) {
        this.field = field;
    }

    public void checkHeaderValidity() {
    }

    /**
     * Puts the header into the attributes, or removes it there when the field is null.
     */
    void write(Attributes attributes) {
        // The text is validated before it is written, so invalid text never reaches the
        // attributes.
        checkHeaderValidity();
        if (field != null) {
            attributes.putValue(headerName, field);
        } else {
            // A null field removes any existing header instead of leaving stale text.
            attributes.remove(new Attributes.Name(headerName));
        }
    }
}
