/*
 * Runs the driver end to end from the command line and prints the main fields of each result. The
 * process exits with 1 if the port fails to open, and otherwise with 0 after the close shift.
 */
package ospi;

import ospi.integration.EftDriver;
import ospi.integration.EftResult;
import ospi.integration.EftShiftDetails;
import ospi.integration.TransactionType;

/**
 * Example: opens the terminal's port, then runs a cashier login, a debit and a close shift.
 * Arguments: the port name, and the baud rate (9600 when not given).
 */
public class test {

    public static void main(String[] args) throws Exception {
        // A missing port argument throws ArrayIndexOutOfBoundsException, and a baud rate that is
        // not a number throws NumberFormatException.
        String port = args[0];
        int baudrate = args.length > 1 ? Integer.parseInt(args[1]) : 9600;
        EftDriver eft = new EftDriver();
        if (!eft.Open(port, baudrate)) {
            System.out.println("Could not open " + port);
            System.exit(1);
        }

        EftResult login = eft.CashierLogin("0001");
        System.out.println("CashierLogin: " + login.ReturnCode + ", cashier " + login.CashierIdentifier
                + ", " + login.ResponseText);

        // The amount 1500 is passed as given, and the null reference makes the driver generate a
        // timestamp reference.
        EftResult debit = eft.Transaction(TransactionType.Debit, 1500, null);
        System.out.println("Debit: " + debit.ReturnCode + ", amount " + debit.Amount + ", card " + debit.CardNumber
                + ", approval " + debit.ApprovalCode + ", reference " + debit.Reference);
        // print adds no newline, and a null Printing prints as the text null.
        System.out.print(debit.Printing);

        EftShiftDetails shift = eft.CloseShift();
        System.out.println("CloseShift: " + shift.ReturnCode + ", purchases " + shift.PurchaseTransaction + " / "
                + shift.PurchaseTransactionValue + ", returns " + shift.ReturnTransactions + " / "
                + shift.ReturnTransactionsValue);
        System.exit(0);
    }
}
