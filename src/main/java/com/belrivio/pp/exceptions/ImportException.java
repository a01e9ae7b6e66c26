/*
 * Checked exception for import failures, with an optional detail message.
 */
package com.belrivio.pp.exceptions;

public class ImportException extends Exception {

    public ImportException() {
        super();
    }

    public ImportException(String detailMessage) {
        super(detailMessage);
    }
}
