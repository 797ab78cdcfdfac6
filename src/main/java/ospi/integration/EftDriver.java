/*
 * Public entry point for the payment terminal. Open opens the port through an OspiProtocol
 * instance and records whether that worked, and until it has, every other operation returns a
 * PORT_NOT_OPENED result without touching the protocol. Each operation fills a parameter map with
 * command data and a field list, hands it to the matching protocol call and returns that call's
 * result unchanged. Transaction also checks the amount and the POS reference before any protocol
 * call.
 */
package ospi.integration;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EftDriver {
    private static final Logger log = LogManager.getLogger(EftDriver.class);

    /**
     * Formats generated POS references as 17 digits, from the year down to milliseconds.
     */
    DateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmssSSS");

    // Protocol handler talking to the terminal
    OspiProtocol protocol;
    /**
     * Set only by Open; a failed Open sets it back to false.
     */
    private boolean opened = false;
    public String Version = "0.9.2.20";


    public EftDriver() {
        log.debug("Starting Eft driver");
        protocol = new OspiProtocol();
    }


    public boolean Open(String port, int baudrate) {
        opened = protocol.open(port, baudrate);
        return opened;
    }


    public EftResult CashierLogin(String CashierCode) throws UnsupportedEncodingException, IOException {
        if (!opened) {
            // Only ReturnCode is set on this path; ReturnDescription stays null.
            EftResult res = new EftResult();
            res.ReturnCode = AppReturnCode.PORT_NOT_OPENED;
            return res;
        }

        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("CashierCode", CashierCode);
        parameters.put("H_A050", "ABDEFGKLMNOPQYZy");
        EftResult res = protocol.cashierlogin(parameters);
        return res;

    }

    public EftResult ParameterDownload() throws UnsupportedEncodingException, IOException {
        if (!opened) {
            EftResult res = new EftResult();
            res.ReturnCode = AppReturnCode.PORT_NOT_OPENED;
            return res;
        }

        EftResult res = protocol.ParameterDownload();
        return res;

    }

    public EftResult Transaction(TransactionType TransactionType, int Amount, String PosTransactionId) throws UnsupportedEncodingException, IOException {


        if (!opened) {
            EftResult res = new EftResult();
            res.ReturnCode = AppReturnCode.PORT_NOT_OPENED;
            return res;
        }

        HashMap<String, String> parameters = new HashMap<String, String>();
        // Amounts are limited to eight digits, 0 to 99999999; both -1 and 100000000 get
        // INVALID_AMOUNT. This check runs before the reference check.
        if (Amount < 0 || Amount > 99999999) {
            // The anonymous subclass sets the fields in an initializer block, which runs after
            // EftResult's constructor, so they replace the SUCCESS default.
            return new EftResult() {{
                ReturnCode = AppReturnCode.INVALID_AMOUNT;
                ReturnDescription = ReturnCode.getDescriptionHu()+" -- " + ReturnCode.getDescriptionEn();
            }};
        }

        parameters.put("Amount", String.valueOf(Amount));

        // References shorter than eight characters, or null, are replaced by a timestamp, so
        // "1234567" becomes a 17-digit value from fmt. References of 8 to 23 characters pass as
        // given, and 24 or more are rejected before any protocol call.
        if (PosTransactionId == null || PosTransactionId.length() < 8) {
            log.debug("isAutoPosReference enabled -> generate reference");
            String Reference = fmt.format(new Date());
            log.debug("Generated reference: {} ", Reference);
            parameters.put("Reference", Reference);
        } else {
            if (PosTransactionId.length() >= 24) {
                log.error("Invalid pos reference number");
                return new EftResult() {{
                    ReturnCode = AppReturnCode.INVALID_POS_REFERENCE;
                    ReturnDescription = ReturnCode.getDescriptionHu() + " -- " + ReturnCode.getDescriptionEn();
                }};
            } else {
                parameters.put("Reference", PosTransactionId);
            }
        }

        // Debit sends a field list without M, while Cancel and Return send the same list with M
        // added. Each of the three types returns inside the switch.
        switch (TransactionType) {
            case Debit:
                parameters.put("H_FIELDS", "ABDEFGKLNOPQYZy");
                EftResult res = protocol.Purchase(parameters);
                return res;
            case Cancel:
                parameters.put("H_FIELDS", "ABDEFGKLMNOPQYZy");

                res = protocol.Cancel(parameters);

                return res;
            case Return:
                parameters.put("H_FIELDS", "ABDEFGKLMNOPQYZy");

                res = protocol.Return(parameters);
                return res;
        }
        return null;
    }


    public EftShiftDetails CloseShift() throws UnsupportedEncodingException, IOException {
        if (!opened) {
            // EftShiftDetails has no defaults, so on this path EftReturnCode and ReturnDescription
            // stay null.
            EftShiftDetails res = new EftShiftDetails();
            res.ReturnCode = AppReturnCode.PORT_NOT_OPENED;
            return res;
        }

        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("H_A051", "AFKLMOPQWbyi");
        EftShiftDetails res = protocol.CloseShift(parameters);

        return res;
    }


    public EftResult HandshakeRequest() throws UnsupportedEncodingException, IOException {
        if (!opened) {
            EftResult res = new EftResult();
            res.ReturnCode = AppReturnCode.PORT_NOT_OPENED;
            return res;
        }
        EftResult res = protocol.HandshakeRequest();

        return res;
    }

    public EftResult StatusEnquiry() throws UnsupportedEncodingException, IOException {
        if (!opened) {
            EftResult res = new EftResult();
            res.ReturnCode = AppReturnCode.PORT_NOT_OPENED;
            return res;
        }

        EftResult res = protocol.StatusEnquiry();

        return res;
    }


}
