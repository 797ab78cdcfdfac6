/*
 * Kinds of card transaction; EftDriver.Transaction maps each kind to its own protocol call and
 * field list.
 */
package ospi.integration;

public enum TransactionType {
    Debit,
    Cancel,
    Return
}
