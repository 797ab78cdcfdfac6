/*
 * Stand-in for the bank card terminal, for trying and testing the driver; not a real terminal.
 * Run as: java stubs/EftTerminal.java PORT
 * PORT is the other end of a pseudo-terminal pair made by socat. It serves the framed dialogue
 * (DLE -> ENQ, STX message ETX LRC -> ACK/NAK, answer -> ACK -> EOT) command after command,
 * approves every command, and keeps the shift's totals until a close shift (A051).
 */
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves the driver over one serial port: serve loops forever, answering each DLE with ENQ and,
 * after STX, reading the message and its two hex LRC digits, then NAKing a mismatch or ACKing and
 * replying. answer splits the request on FS into fields keyed by their first character, updates
 * shift counters kept across commands, and returns only the fields listed in field H (A and F when
 * H is absent) that have a value. deliver resends on NAK and stops at ACK, sending EOT, or at DLE,
 * sending ENQ. End of input raises EOFException, which main reports as a closed port.
 */
public class EftTerminal {

    static final int STX = 2, ETX = 3, EOT = 4, ENQ = 5, ACK = 6, DLE = 16, NAK = 21;
    static final char FS = 28, GS = 29, RS = 30;

    final RandomAccessFile port;
    String cashier;
    long lastPurchase = -1;
    int transactionNumber;
    int purchases, returns;
    long purchaseTotal, returnTotal;

    EftTerminal(RandomAccessFile port) {
        this.port = port;
    }

    public static void main(String[] args) throws IOException {
        RandomAccessFile port = new RandomAccessFile(args[0], "rw");
        System.out.println("EFT terminal stand-in on " + args[0]);
        try {
            new EftTerminal(port).serve();
        } catch (IOException e) {
            System.out.println("Port closed");
        }
    }

    int read() throws IOException {
        int b = port.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    void serve() throws IOException {
        while (true) {
            int b = read();
            if (b == DLE) {
                port.write(ENQ);
            } else if (b == STX) {
                String request = readFrame();
                if (request == null) {
                    port.write(NAK);
                } else {
                    port.write(ACK);
                    deliver(answer(request));
                }
            }
        }
    }

    /** Reads a frame's message up to ETX and its two LRC digits; null when the LRC is wrong. */
    String readFrame() throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int b;
        while ((b = read()) != ETX) {
            message.write(b);
        }
        String digits = "" + (char) read() + (char) read();
        try {
            return Integer.parseInt(digits, 16) == lrc(message.toByteArray()) ? message.toString("US-ASCII") : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The frame's check value: XOR of the message's bytes and ETX. */
    static int lrc(byte[] message) {
        int lrc = ETX;
        for (byte b : message) {
            lrc ^= b;
        }
        return lrc;
    }

    /** Sends the answer frame, again on each NAK, and EOT once the driver ACKs it. */
    void deliver(String answer) throws IOException {
        byte[] message = answer.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(STX);
        frame.write(message);
        frame.write(ETX);
        frame.write(String.format("%02X", lrc(message)).getBytes(StandardCharsets.US_ASCII));
        while (true) {
            port.write(frame.toByteArray());
            int b;
            do {
                b = read();
            } while (b != ACK && b != NAK && b != DLE);
            if (b == ACK) {
                port.write(EOT);
                return;
            }
            if (b == DLE) {
                port.write(ENQ);
                return;
            }
        }
    }

    String answer(String request) {
        Map<Character, String> fields = new LinkedHashMap<>();
        for (String field : request.split(String.valueOf(FS))) {
            if (!field.isEmpty()) {
                fields.put(field.charAt(0), field.substring(1));
            }
        }
        String command = fields.get('A');
        String amount = fields.get('B');
        Date now = new Date();
        transactionNumber++;
        switch (command) {
            case "000":
                lastPurchase = Long.parseLong(amount);
                purchases++;
                purchaseTotal += lastPurchase;
                break;
            case "004":
                returns++;
                returnTotal += Long.parseLong(amount);
                break;
            case "100":
                if (lastPurchase >= 0) {
                    amount = String.valueOf(lastPurchase);
                    purchases--;
                    purchaseTotal -= lastPurchase;
                    lastPurchase = -1;
                }
                break;
            case "050":
                cashier = fields.get('M');
                break;
        }
        Map<Character, String> known = new LinkedHashMap<>();
        known.put('A', command);
        known.put('B', amount);
        known.put('D', "476173******0010");
        known.put('E', String.format("%06d", 100000 + transactionNumber));
        known.put('F', "000");
        known.put('K', "STAND-IN ACQUIRER");
        known.put('L', "ELFOGADVA");
        known.put('M', cashier);
        known.put('N', "STUB0001");
        known.put('O', new SimpleDateFormat("yyyyMMdd").format(now));
        known.put('P', new SimpleDateFormat("HHmmss").format(now));
        known.put('Q', String.format("%06d", transactionNumber));
        known.put('Y', fields.get('Y'));
        known.put('Z', "VISA");
        if (command.equals("051")) {
            String totals = String.format("%06d%018d%06d%018d", purchases, purchaseTotal, returns, returnTotal);
            known.put('i', totals + totals);
            known.put('y', receipt("ZARAS", "VASARLAS " + purchases, money(purchaseTotal),
                    "VISSZARU " + returns, money(returnTotal)));
            purchases = returns = 0;
            purchaseTotal = returnTotal = 0;
        } else {
            known.put('y', receipt("TRANZAKCIO A" + command, "OSSZEG", amount == null ? null : money(Long.parseLong(amount)),
                    "KARTYA", known.get('D'), "ENGEDELY", known.get('E'), "REFERENCIA", fields.get('Y')));
        }
        String wanted = fields.containsKey('H') ? fields.get('H') : "AF";
        List<String> answer = new ArrayList<>();
        for (char key : wanted.toCharArray()) {
            if (known.get(key) != null) {
                answer.add(key + known.get(key));
            }
        }
        return String.join(String.valueOf(FS), answer);
    }

    static String money(long minorUnits) {
        return String.format("%d.%02d HUF", minorUnits / 100, minorUnits % 100);
    }

    /** A header line, the "###" line where printing starts, then a line per label and value. */
    static String receipt(String title, String... labelsAndValues) {
        StringBuilder receipt = new StringBuilder("C" + RS + "STAND-IN TERMINAL" + GS + "C" + RS + "###" + GS + "C" + RS + title);
        for (int i = 0; i < labelsAndValues.length; i += 2) {
            if (labelsAndValues[i + 1] != null) {
                receipt.append(GS).append("L").append(RS).append(labelsAndValues[i]).append(RS).append(labelsAndValues[i + 1]);
            }
        }
        return receipt.toString();
    }
}
