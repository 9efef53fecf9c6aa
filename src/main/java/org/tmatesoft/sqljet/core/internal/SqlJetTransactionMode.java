/*
 * Converts each internal transaction mode into the public SqlJet enum constant of the same name
 * through mode().
 */
package org.tmatesoft.sqljet.core.internal;

public enum SqlJetTransactionMode {

    READ_ONLY, 
    WRITE, 
    EXCLUSIVE;

    public org.tmatesoft.sqljet.core.SqlJetTransactionMode mode() {
        org.tmatesoft.sqljet.core.SqlJetTransactionMode mode;
        switch (this) {
        case READ_ONLY:
            mode = org.tmatesoft.sqljet.core.SqlJetTransactionMode.READ_ONLY;
            break;
        case WRITE:
            mode = org.tmatesoft.sqljet.core.SqlJetTransactionMode.WRITE;
            break;
        // Only EXCLUSIVE reaches this branch; any constant added without its own case would also
        // map to EXCLUSIVE.
        default:
            mode = org.tmatesoft.sqljet.core.SqlJetTransactionMode.EXCLUSIVE;
            break;
        }
        return mode;
    }

}
