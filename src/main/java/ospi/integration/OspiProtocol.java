package ospi.integration;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class OspiProtocol {
    
    private static final Logger log = LogManager.getLogger(OspiProtocol.class);

    private String ospiversion = "0001";
    private List<String> successfultransaction = new ArrayList<String>() {

        {
            add("L00");
            add("000");
            add("001");
            add("002");
            add("003");
            add("004");
            add("005");
            add("006");
            add("007");
            add("008");
            add("009");
        }
    };
    private static final Map<Integer, String> CTRL_NAMES = new HashMap<>();

    Serial serial = new Serial();

    String libname = "eft-hu-ospi-driver_x" + System.getProperty("sun.arch.data.model");

    private Properties ospirc = new Properties();
    private String separator = "\u0001c";

    static {
        CTRL_NAMES.put(0, "NUL");
        CTRL_NAMES.put(1, "SOH");
        CTRL_NAMES.put(2, "STX");
        CTRL_NAMES.put(3, "ETX");
        CTRL_NAMES.put(4, "EOT");
        CTRL_NAMES.put(5, "ENQ");
        CTRL_NAMES.put(6, "ACK");
        CTRL_NAMES.put(7, "BEL");
        CTRL_NAMES.put(8, "BS");
        CTRL_NAMES.put(9, "TAB");
        CTRL_NAMES.put(10, "LF");
        CTRL_NAMES.put(11, "VT");
        CTRL_NAMES.put(12, "FF");
        CTRL_NAMES.put(13, "CR");
        CTRL_NAMES.put(14, "SO");
        CTRL_NAMES.put(15, "SI");
        CTRL_NAMES.put(16, "DLE");
        CTRL_NAMES.put(17, "DC1");
        CTRL_NAMES.put(18, "DC2");
        CTRL_NAMES.put(19, "DC3");
        CTRL_NAMES.put(20, "DC4");
        CTRL_NAMES.put(21, "NAK");
        CTRL_NAMES.put(22, "SYN");
        CTRL_NAMES.put(23, "ETB");
        CTRL_NAMES.put(24, "CAN");
        CTRL_NAMES.put(25, "EM");
        CTRL_NAMES.put(26, "SUB");
        CTRL_NAMES.put(27, "ESC");
        CTRL_NAMES.put(28, "FS");
        CTRL_NAMES.put(29, "GS");
        CTRL_NAMES.put(30, "RS");
        CTRL_NAMES.put(31, "US");
        CTRL_NAMES.put(127, "DEL");
    }

    public OspiProtocol() {
        log.debug("load eftlib {}", libname);
        log.debug("Load ospireturncodes.properties");
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream("ospireturncodes.properties"), "UTF-8")) {
            ospirc.load(reader);
            log.debug("ospireturncodes loaded");
        } catch (Exception ex) {
            log.error("ospireturncodes load failed");
            log.error(ex);
        }
    }

    public void poll() {
        this.serial.poll();
    }

    public boolean open(String port, int baudrate) {
        log.debug("Eft port opening\nSerialport:{}\nBaudrate:{}\n", port, baudrate);
        boolean openresult = this.serial.open(port, baudrate);
        log.debug("eftopen result:{}", openresult);
        if (openresult == false) {
            log.warn("Serial port open failed");
        }
        return openresult;
    }

    private String Send(String Data) {
        log.debug("EFT command:" + sanitizeForLog(Data));
        // null after an EOT instead of an answer or an I/O error: no fields, so processing fails
        String result = Objects.toString(this.serial.command(Data), "");
        log.debug("EFT answer: " + sanitizeForLog(result));
        return result;
    }

    /**
     * Byte-based sanitizer: replaces control characters with readable names
     * for safe logging.
     */
    public static String sanitizeForLog(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            int v = data[i] & 0xFF;
            if (v <= 31 || v == 127) {
                String name = CTRL_NAMES.get(v);
                if (name != null) {
                    sb.append('<').append(name).append('>');
                } else {
                    sb.append("<0x").append(hex2(v)).append('>');
                }
            } else {
                sb.append((char) v);
            }
        }
        return sb.toString();
    }

    public static String sanitizeForLog(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            int v = ch;
            if (v <= 31 || v == 127) {
                String name = CTRL_NAMES.get(v);
                if (name != null) {
                    sb.append('<').append(name).append('>');
                } else {
                    sb.append("<0x").append(hex2(v)).append('>');
                }
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    private static String hex2(int v) {
        final char[] HEX = "0123456789ABCDEF".toCharArray();
        return new String(new char[]{HEX[(v >>> 4) & 0xF], HEX[v & 0xF]});
    }

    public EftResult MakeEpsResult(String[] Fields, EftCommand command) {
        EftResult result = new EftResult();
        result.ReturnCode = AppReturnCode.TRANSACTION_DECLINED;
        boolean fieldMismatch = false;
        try {
            for (String field : Fields) {
                switch (field.charAt(0)) {
                    case 'A':
                        if (null != command && command.parameters.containsKey("A")) {
                            log.debug("Validate A field from eft answer.");
                            if (command.parameters.get("A").equals(field.substring(1, field.length()))) {
                                log.debug("A field correct Request: {} Answer: {}", command.parameters.get("A"), field.substring(1, field.length()));
                            } else {
                                log.error("A field incorrect Request: {} Answer: {}", command.parameters.get("A"), field.substring(1, field.length()));
                                result.ReturnCode = AppReturnCode.TRANSACTION_DECLINED;
                                result.ReturnDescription = "Invalid A field";
                                fieldMismatch = true;
                            }
                        }
                        break;

                    case 'B':
                        result.Amount = Integer.parseInt(field.substring(1, field.length()));
                        if (null != command && command.parameters.containsKey("B")) {
                            log.debug("Validate B field from eft answer.");
                            int afield = Integer.parseInt(command.parameters.get("B"));
                            if (afield == result.Amount) {
                                log.debug("B field correct Request: {} Answer: {}", afield, result.Amount);
                            } else {
                                log.error("B field incorrect Request: {} Answer: {}", afield, result.Amount);
                                result.ReturnCode = AppReturnCode.TRANSACTION_DECLINED;
                                result.ReturnDescription = "Invalid B field";
                                fieldMismatch = true;
                            }
                        }
                        break;

                    case 'D':
                        result.CardNumber = field.substring(1, field.length());
                        break;

                    case 'E':
                        result.ApprovalCode = field.substring(1, field.length());
                        break;

                    case 'F':
                        result.EftReturnCode.ReturnCode = field.substring(1, field.length());
                        result.EftReturnCode.Description = this.ospirc.getProperty(result.EftReturnCode.ReturnCode, "Missing error code " + result.EftReturnCode.ReturnCode);
                        if (result.EftReturnCode.ReturnCode.equals("L54")) {
                            for (String field1 : Fields) {
                                switch (field1.charAt(0)) {
                                    case 'G':
                                        String secondrc = result.EftReturnCode.ReturnCode + "-" + field1.substring(1, field1.length());
                                        log.debug("Second RC: " + secondrc);
                                        result.EftReturnCode.Description += ' ' + this.ospirc.getProperty(secondrc, "Missing error code " + secondrc);
                                        break;
                                }
                            }
                        }
                        if (!successfultransaction.contains(result.EftReturnCode.ReturnCode)) {
                            result.ReturnCode = AppReturnCode.TRANSACTION_DECLINED;
                            result.ReturnDescription = result.ReturnCode.getDescriptionHu() + " -- " + result.ReturnCode.getDescriptionEn();
                        } else {
                            result.ReturnCode = AppReturnCode.SUCCESS;
                        }
                        break;

                    case 'J':
                        result.Merchant = field.substring(1, field.length());
                        break;

                    case 'K':
                        result.AcquirersName = field.substring(1, field.length());
                        break;

                    case 'L':
                        result.ResponseText = Util.CorrectOspiAccent(field.substring(1, field.length()));
                        break;

                    case 'M':
                        result.CashierIdentifier = field.substring(1, field.length());
                        break;

                    case 'N':
                        result.TerminalIdentifier = field.substring(1, field.length());
                        break;

                    case 'O':
                        result.Date = field.substring(1, (field.length()));
                        break;

                    case 'P':
                        result.Time = field.substring(1, (field.length()));
                        break;

                    case 'Q':
                        result.TransactionNumber = field.substring(1, (field.length()));
                        break;

                    case 'T':
                        result.ReceiptHeader = field.substring(1, field.length());
                        break;

                    case 'U':
                        result.ReceiptFooter = field.substring(1, field.length());
                        break;

                    case 'Y':
                        result.Reference = field.substring(1, field.length());
                        if (null != command && command.parameters.containsKey("Y")) {
                            log.debug("Validate Y field from eft answer.");
                            if (command.parameters.get("Y").equals(result.Reference)) {
                                log.debug("Y field correct Request: {} Answer: {}", command.parameters.get("Y"), result.Reference);
                            } else {
                                log.error("Y field incorrect Request: {} Answer: {}", command.parameters.get("Y"), result.Reference);
                                result.ReturnCode = AppReturnCode.TRANSACTION_DECLINED;
                                result.ReturnDescription = "Invalid Y field";
                                fieldMismatch = true;
                            }
                        }
                        break;

                    case 'Z':
                        result.CardType = field.substring(1, field.length());
                        break;

                    case 'y':
                        // receipt lines are separated by GS, parts of a line by RS
                        String[] Lines = field.substring(1, field.length()).split("\\s*" + ((char) 29) + "\\s*");
                        result.Printing = "";
                        boolean elso = false;
                        for (String linedata : Lines) {
                            if (linedata.contains("###")) {
                                elso = true;
                            }
                            if (elso) {
                                String[] params = linedata.split("\\s*" + ((char) 30) + "\\s*");
                                String format = params[0];
                                result.Printing += format + "|";
                                if (params.length > 1) {
                                    result.Printing += params[1];
                                }
                                if (params.length > 2) {
                                    result.Printing += "~" + params[2];
                                }
                                result.Printing += "\n";

                                if (result.Printing != null) {
                                    result.Printing = Util.CorrectOspiAccent(result.Printing);
                                }
                            }
                        }
                        break;
                }
            }
            if (fieldMismatch) {
                result.ReturnCode = AppReturnCode.TRANSACTION_DECLINED;
            }
        } catch (Exception ex) {
            result.ReturnCode = AppReturnCode.EFT_ANSWER_PROCESS_FAILED;
        }
        return result;
    }

    public EftResult cashierlogin(HashMap<String, String> parameters) throws UnsupportedEncodingException, IOException {
        EftCommand command = new EftCommand();
        command.Add("A050");
        command.Add("M" + parameters.get("CashierCode"));
        if (parameters.containsKey("H_A050")) {
            command.Add("H" + parameters.get("H_A050"));
        }
        String[] result = Send(command.GetDataString()).split("\\s*" + ((char) 28) + "\\s*");
        log.debug("Result fields: ");
        for (String field : result) {
            log.debug(field);
        }
        EftResult res = MakeEpsResult(result, command);
        return res;
    }

    public EftResult ParameterDownload() throws UnsupportedEncodingException, IOException {
        EftCommand command = new EftCommand();
        command.Add("A090");
        String[] result = Send(command.GetDataString()).split("\\s*" + ((char) 28) + "\\s*");
        log.debug("Result fields: ");
        for (String field : result) {
            log.debug(field);
        }
        return MakeEpsResult(result, null);
    }

    public EftResult HandshakeRequest() throws UnsupportedEncodingException, IOException {
        EftCommand command = new EftCommand();
        command.Add("A095");
        String[] result = Send(command.GetDataString()).split("\\s*" + ((char) 28) + "\\s*");
        log.debug("Result fields: ");
        for (String field : result) {
            log.debug(field);
        }
        return MakeEpsResult(result, null);
    }

    public EftResult StatusEnquiry() throws UnsupportedEncodingException, IOException {
        EftCommand command = new EftCommand();
        command.Add("A999");
        String[] result = Send(command.GetDataString()).split("\\s*" + ((char) 28) + "\\s*");
        log.debug("Result fields: ");
        for (String field : result) {
            log.debug(field);
        }
        return MakeEpsResult(result, null);
    }

    public EftResult Purchase(HashMap<String, String> parameters) throws UnsupportedEncodingException, IOException {
        EftCommand command = new EftCommand();
        int amount = Integer.parseInt(parameters.get("Amount")) * 100;
        command.Add("A000");
        command.Add("B" + amount);
        if (parameters.containsKey("Reference")) {
            command.Add("Y" + parameters.get("Reference"));
        }
        if (parameters.containsKey("H_FIELDS")) {
            command.Add("H" + parameters.get("H_FIELDS"));
        }
        String eftresult = Send(command.GetDataString());
        String[] result = eftresult.split("\\s*" + ((char) 28) + "\\s*");
        log.debug("Result fields: ");
        for (String field : result) {
            log.debug(field);
        }
        if (eftresult.equals("TIMEOUT")) {
            EftCommand command2 = new EftCommand();
            command2.Add("A101");
            eftresult = Send(command2.GetDataString());
            log.debug("A101: " + eftresult);
            result = eftresult.split("\\s*" + ((char) 28) + "\\s*");
            log.debug("Result fields: ");
            for (String field : result) {
                log.debug(field);
            }
        }
        EftResult res = MakeEpsResult(result, command);
        return res;
    }

    public EftResult Cancel(HashMap<String, String> parameters) throws UnsupportedEncodingException, IOException {
        EftCommand command = new EftCommand();
        int amount = Integer.parseInt(parameters.get("Amount")) * 1000;
        command.Add("A100");
        if (parameters.containsKey("H_FIELDS")) {
            command.Add("H" + parameters.get("H_FIELDS"));
        }
        String result[] = Send(command.GetDataString()).split("\\s*" + ((char) 28) + "\\s*");
        log.debug("Result fields: ");
        for (String field : result) {
            log.debug(field);
        }
        return MakeEpsResult(result, command);
    }

    public EftResult Return(HashMap<String, String> parameters) throws UnsupportedEncodingException, IOException {
        EftCommand command = new EftCommand();
        int amount = Integer.parseInt(parameters.get("Amount")) * 100;
        command.Add("A004");
        command.Add("B" + amount);
        if (parameters.containsKey("H_FIELDS")) {
            command.Add("H" + parameters.get("H_FIELDS"));
        }
        String[] result = Send(command.GetDataString()).split("\\s*" + ((char) 28) + "\\s*");
        log.debug("Result fields: ");
        for (String field : result) {
            log.debug(field);
        }
        return MakeEpsResult(result, null);
    }

    public EftShiftDetails CloseShift(HashMap<String, String> parameters) throws UnsupportedEncodingException, IOException {
        EftCommand command = new EftCommand();
        command.Add("A051");
        if (parameters.containsKey("H_A051")) {
            command.Add("H" + parameters.get("H_A051"));
        }
        String[] result = Send(command.GetDataString()).split("\\s*" + ((char) 28) + "\\s*");
        log.debug("Result fields: ");
        for (String field : result) {
            log.debug(field);
        }
        return MakeEpsShiftDetails(result);
    }

    public EftShiftDetails MakeEpsShiftDetails(String[] Fields) {
        EftShiftDetails result = new EftShiftDetails();
        result.ReturnCode = AppReturnCode.TRANSACTION_DECLINED;
        for (String field : Fields) {
            try {
                switch (field.charAt(0)) {
                    case 'i':
                        try {
                            String PurchaseTransaction = field.substring(1, 7);
                            String PurchaseTransactionValue = field.substring(7, 25);
                            String ReturnTransactions = field.substring(25, 31);
                            String ReturnTransactionsValue = field.substring(31, 49);
                            String PurchaseTransactionHost = field.substring(49, 55);
                            String PurchaseTransactionValueHost = field.substring(55, 73);
                            String ReturnTransactionsHost = field.substring(73, 79);
                            String ReturnTransactionsValueHost = field.substring(79, 97);

                            log.debug("PurchaseTransaction:          " + PurchaseTransaction);
                            log.debug("PurchaseTransactionValue:     " + PurchaseTransactionValue);
                            log.debug("ReturnTransactions:           " + ReturnTransactions);
                            log.debug("ReturnTransactionsValue:      " + ReturnTransactionsValue);
                            log.debug("PurchaseTransactionHost:      " + PurchaseTransactionHost);
                            log.debug("PurchaseTransactionValueHost: " + PurchaseTransactionValueHost);
                            log.debug("ReturnTransactionsHost:       " + ReturnTransactionsHost);
                            log.debug("ReturnTransactionsValueHost:  " + ReturnTransactionsValueHost);

                            result.PurchaseTransaction = Integer.valueOf(PurchaseTransaction);
                            result.PurchaseTransactionValue = Long.valueOf(PurchaseTransactionValue) / 100;
                            result.ReturnTransactions = Integer.valueOf(ReturnTransactions);
                            result.ReturnTransactionsValue = Long.valueOf(ReturnTransactionsValue) / 100;
                            result.PurchaseTransactionHost = Integer.valueOf(PurchaseTransactionHost);
                            result.PurchaseTransactionValueHost = Long.valueOf(PurchaseTransactionValueHost) / 100;
                            result.ReturnTransactionsHost = Integer.valueOf(ReturnTransactionsHost);
                            result.ReturnTransactionsValueHost = Long.valueOf(ReturnTransactionsValueHost) / 100;

                            result.ReturnCode = AppReturnCode.SUCCESS;
                        } catch (Exception e) {
                            log.error(e);
                        }
                        break;
                    case 'y':
                        // receipt lines are separated by GS, parts of a line by RS
                        String[] Lines = field.substring(1, field.length()).split("\\s*" + ((char) 29) + "\\s*");
                        result.Printing = "";
                        for (String linedata : Lines) {
                            String[] params = linedata.split("\\s*" + ((char) 30) + "\\s*");
                            String format = params[0];
                            result.Printing += format + "|";
                            if (params.length > 1) {
                                result.Printing += params[1];
                            }
                            if (params.length > 2) {
                                result.Printing += "~" + params[2];
                            }
                            result.Printing += "\n";
                            if (result.Printing != null) {
                                result.Printing = Util.CorrectOspiAccent(result.Printing);
                            }
                        }
                        break;
                }
            } catch (Exception ex) {
                log.error(ex);
            }
        }
        return result;
    }

}
