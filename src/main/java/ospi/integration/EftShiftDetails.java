/*
 * Totals for closing a shift: int count fields beside long Value fields, with a second set
 * suffixed Host. No field has a default, so unset references stay null.
 */
package ospi.integration;

public class EftShiftDetails
{
    public AppReturnCode ReturnCode;
    public String ReturnDescription;
    public EftReturnCode EftReturnCode;
    public int PurchaseTransaction;
    public long PurchaseTransactionValue;
    public int ReturnTransactions;
    public long ReturnTransactionsValue;

    public int PurchaseTransactionHost;
    public long PurchaseTransactionValueHost;
    public int ReturnTransactionsHost;
    public long ReturnTransactionsValueHost;

    public String Printing;

}
