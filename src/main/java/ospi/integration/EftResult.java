/*
 * Result of one terminal operation, held in public fields. ReturnCode starts as SUCCESS, so a
 * result counts as successful until something sets another code.
 */
package ospi.integration;

public class EftResult
{
    public EftResult()
    {
        // Field initializers run before this body, so EftReturnCode already exists when its code
        // is set to the placeholder.
        EftReturnCode.ReturnCode = "NORETURNCODE";

    }
    public AppReturnCode ReturnCode = AppReturnCode.SUCCESS;
    public String ReturnDescription;
    public EftReturnCode EftReturnCode = new EftReturnCode();
    public int Amount;
    public String CardNumber;
    public String ApprovalCode;
    public String Merchant;
    public String AcquirersName;
    public String ResponseText;
    public String CashierIdentifier;
    public String TerminalIdentifier;
    public String Date;
    public String Time;
    public String TransactionNumber;
    public String ReceiptHeader;
    public String ReceiptFooter;
    public String Reference;
    public String CardType;
    public String Printing;
}
