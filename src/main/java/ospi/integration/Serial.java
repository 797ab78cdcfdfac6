/*
 * Drives the terminal dialogue over a jSerialComm port. open sets up the line, and each command
 * goes through sendCommandComplex, a polling state machine that sends DLE, waits for ENQ, sends
 * the framed message, waits for ACK, reads the reply frame and its checksum, answers ACK or NAK,
 * and finishes on EOT. Retry counters and timers are local to that call, but state and oldState
 * are instance fields, so dialogues on one instance share them. The call returns 0 when EOT closes
 * the dialogue, -1 on timeout, -2 after too many sends, and -3 on EOT in place of a reply or on an
 * I/O error.
 */
package ospi.integration;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;
import com.fazecast.jSerialComm.SerialPortTimeoutException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Serial port interface using jSerialComm library.
 */
class Serial {

    private static final Logger log = LogManager.getLogger(Serial.class);

    // control bytes
    private static final byte NUL = (byte) 0x00;
    private static final byte SOH = (byte) 0x01;
    private static final byte STX = (byte) 0x02;
    private static final byte ETX = (byte) 0x03;
    private static final byte EOT = (byte) 0x04;
    private static final byte ENQ = (byte) 0x05;
    private static final byte ACK = (byte) 0x06;
    private static final byte NAK = (byte) 0x15;  // 21 decimal
    private static final byte DLE = (byte) 0x10;
    private static final byte FS  = (byte) 0x1C;

    // timeouts in milliseconds
    private int enqTmo = 5000; // ENQ frame timeout
    /**
     * ackTmo and waitTmo give the terminal 180000 ms, three minutes, to acknowledge the frame and
     * to deliver its reply.
     */
    private int ackTmo = 180000;   // ACK frame timeout
    private int waitTmo = 180000;
    private int lrcTmo = 5000;   // LRC byte timeout
    private int eotTmo = 11000;  // EOT frame timeout

    // max tries
    private int maxTry = 3;
    /**
     * maxTry caps frame sends and delMaxRetry caps DLE repeats; each allows four attempts in all,
     * as traced in SEND and WAIT_ENQ.
     */
    private int delMaxRetry = 3;

    // instance of the jSerialComm port
    private SerialPort serialPort;

    // debug state
    private  boolean debug = true;

    // Internal state of the dialogue
    private State state;
    private State oldState;

/*
 * The following section contains the complex command interfaces at the outside interface
 */

    /**
     * Open the port specified by the name.
     *
     * @param portName the name of the port
     * @param baudRate speed of the port
     * @return true if the port has successfully opened, false otherwise
     */
    public boolean open(String portName, int baudRate) {
        try {
            serialPort = SerialPort.getCommPort(portName);
        } catch (SerialPortInvalidPortException e) {
            // jSerialComm refuses a port name that does not exist
            log.error("Port open unsuccessful: {}", portName, e);
            return false;
        }
        // The line is set to 7 data bits, one stop bit and even parity. TIMEOUT_NONBLOCKING keeps
        // reads from waiting, so the dialogue loop polls and measures its own timeouts.
        serialPort.setComPortParameters(baudRate, 7, 1, SerialPort.EVEN_PARITY);
        serialPort.setComPortTimeouts(SerialPort.TIMEOUT_NONBLOCKING, 0, 0);
        boolean rc = serialPort.openPort();
        if (rc) {
            // Flushing drops any bytes left in the port buffers before the first dialogue.
            serialPort.flushIOBuffers();
            log.info("Port open successful: {} @{}", portName, baudRate);
        } else {
            log.error("Port open unsuccessful: {}", portName);
        }
        return rc;
    }

    /**
     * Close the open port.
     */
    public void close() {
        if (serialPort != null && serialPort.isOpen()) {
            serialPort.closePort();
            log.info("Port closed");
        }
    }

    /**
     * Reads a single byte from the port and logs it.
     */
    public void poll() {
        // A call before a successful open fails here, because serialPort is still null.
        InputStream in = serialPort.getInputStream();
        int b = safeReadByte(in);
        if (b >= 0) {
            log.info("byte: {}",(char) b);
        }
    }

    /**
     * Simple purchase function
     *
     * @param primaryAmount primary amount part of the purchase in major currency unit
     * @param secondaryAmount secondary amount part of the purchase in major currency unit
     * @return a value that indicates the result of the operation
     */
    public int purchaseSimple(long primaryAmount, long secondaryAmount) {
        log.info("purchaseSimple(primary:{}, secondary:{})", primaryAmount, secondaryAmount);

        // purchase amount in minor units
        long bField = primaryAmount * 100L;

        // The amount goes out in minor units, so primaryAmount 15 gives the fields A000 and B1500
        // with FS between them.
        String msg = String.format("A000%cB%d", FS, bField);
        Result result = new Result();
        int code = sendCommandComplex(result, msg);
        if (code == 0) {
            log.info("No internal error");

            // getField returns the whole token, including the leading "B".
            String field = getField(result.answer);
            log.info("Field B: {}", field);


        }
        return code;

    }

    public int cashierLogin(String cashierId) {
        log.info("cashierLogin(cashierId:{})", cashierId);

        // The cashier id follows M unchanged: 0001 gives A050, FS, M0001. Only the dialogue's
        // return code is passed back.
        String msg = String.format("A050%cM%s", FS, cashierId);
        Result result = new Result();
        int code = sendCommandComplex(result, msg);
        return code;
    }


    /*
     * The following section contains the simplified command interface for testing
     */
    public String command(String msg) {
        // The result is the reply text, TIMEOUT or ERROR; it stays null when the dialogue ends
        // with -3.
        Result result = new Result();
        sendCommandComplex(result, msg);
        return result.answer;
    }

    /*
     * The following section contains the Ospi-logic itself
     */

    // Output parameter of sendCommandComplex
    private static class Result {
        /**
         * Collects the reply frame from its STX through its ETX, for the checksum check and for
         * cutting out the answer.
         */
        ByteArrayOutputStream answerBuffer = new ByteArrayOutputStream();
        String answer;
    }

    /**
     * Frames msg, runs the dialogue until a state returns, and leaves the reply text in
     * result.answer. Each pass of the loop handles one state, so a pass that reads no byte only
     * checks the timer of the current state.
     */
    private int sendCommandComplex(Serial.Result result, String msg) {

        try {

            OutputStream out = serialPort.getOutputStream();
            InputStream in = serialPort.getInputStream();

            // Convert string to message
            byte[] msgBytes = msg.getBytes(StandardCharsets.US_ASCII);
            // Characters outside ASCII are encoded as '?'. The frame is STX, the message, ETX, and
            // then two ASCII hex digits of the LRC.
            byte[] data = new byte[1 + msgBytes.length + 1];
            data[0] = STX;
            System.arraycopy(msgBytes, 0, data, 1, msgBytes.length);
            data[data.length - 1] = ETX;

            // Add CRC
            byte crc =   computeLrc(data);
            byte[] frame = new byte[data.length + 2];
            System.arraycopy(data, 0, frame, 0, data.length);
            // For the message A, the LRC is 0x41 XOR 0x03 = 0x42, sent as the two characters 42.
            // The frame is therefore four bytes longer than the message.
            String crcStr = String.format("%02X", crc);
            byte[] crcBytes = crcStr.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(crcBytes, 0, frame, data.length, 2);


            // the dialogue starts by sending DLE
            state = State.DLE;

            // ix counts passes through SEND, nHosszIdo counts ENQ timeouts, and t marks when the
            // current wait began.
            int ix = 0;
            int nHosszIdo = 0;
            long t = 0;
            // checksum digits received so far
            byte[] crcRecBuff = new byte[2];
            int nCrc = 0;
            while(true) {
                switch (state) {
                    case DLE: {
                        log.debug("Send DLE");
                        // Flushing before each DLE drops bytes from an earlier attempt, so a stale
                        // byte is not taken as the ENQ.
                        serialPort.flushIOBuffers();
                        out.write(DLE);
                        oldState = state;
                        state = State.WAIT_ENQ;
                        log.debug("Go to WAIT_ENQ state");
                        t = System.currentTimeMillis();
                        break;
                    }

                    case WAIT_ENQ: {
                        int bEnq = safeReadByte(in);
                        if(bEnq != -1) {
                            log.debug("RECEIVED in WAIT_ENQ:" + bEnq);
                        }
                        // Bytes other than ENQ are only logged; the wait keeps running from the
                        // time DLE was sent.
                        if (bEnq == ENQ) {
                            log.debug("ENQ received in WAIT_ENQ, go to SEND state");
                            oldState = state;
                            state = State.SEND;
                        } else if(System.currentTimeMillis() - t > enqTmo) {
                            // The first three timeouts send DLE again; the fourth, at least 20 s
                            // after the first DLE with enqTmo 5000, ends in TMO.
                            nHosszIdo++;
                            if(nHosszIdo > delMaxRetry){
                                state = State.TMO;
                                log.debug("Max retry reached. Go to TMO state");
                            }else {
                                // no answer => retry from DLE
                                oldState = state;
                                state = State.DLE;
                                log.debug("Retry. Go to SEND_DLE state");
                            }
                        }
                        break;
                    }

                    case SEND: {
                        // ix is tested before it grows, so frames go out at ix 0 to 3, which is
                        // the first send plus three resends after NAK. The fifth pass goes to
                        // ERROR.
                        if(ix++ > maxTry) {
                            state = State.ERROR;
                            break;
                        }
                        out.write(frame);
                        // next state
                        oldState = state;
                        state = State.ACK;
                        log.debug("Data sent. Go to WAIT_ACK state");
                        t = System.currentTimeMillis();
                        break;
                    }

                    case ACK: {
                        int bAck = safeReadByte(in);
                        // ACK restarts the clock for the reply. NAK sends the same frame again
                        // through SEND, which counts against maxTry, and any other byte is
                        // dropped.
                        if(bAck == ACK) {
                            // next state
                            log.debug("ACK received. Go to WAIT_RESULT state");
                            oldState = state;
                            state = State.WAIT_RESULT;
                            t = System.currentTimeMillis();
                        } else if(bAck == NAK) {
                            // next state
                            log.debug("NAK received. Try to resend. Go to SEND state");
                            oldState = state;
                            state = State.SEND;
                        } else {
                            if(System.currentTimeMillis() - t > ackTmo) {
                                state = State.TMO;
                                log.debug("No answer. Go to TMO state");
                            }
                        }
                        break;
                    }

                    case WAIT_RESULT: {
                        int bWr = safeReadByte(in);
                        if(bWr == STX) {
                            log.debug("STX received. Go to READ_RESULT state");
                            // STX is stored as well, so the buffer holds the frame as the terminal
                            // sent it.
                            result.answerBuffer.write(bWr);
                            oldState = state;
                            state = State.READ_RESULT;
                            t = System.currentTimeMillis();
                        } else if(bWr == EOT) { // EOT instead of a result
                            // Returns at once and leaves result.answer null.
                            return -3;
                        }else {
                            // The timer here runs from the ACK or, after WRITE_NAK, from the ETX
                            // of the rejected frame, since WRITE_NAK does not reset t.
                            if(System.currentTimeMillis() - t > waitTmo) {
                                state = State.TMO;
                                log.debug("No answer. Go to TMO state");
                            }
                        }
                        break;
                    }

                    case READ_RESULT: {
                        // read a byte and add it to the buffer
                        int bRr = safeReadByte(in);
                        if(bRr >= 0) {
                            result.answerBuffer.write(bRr);
                            // Bytes after ETX are not read here; READ_CRC takes the next two.
                            if(bRr == ETX) {
                                oldState = state;
                                state = State.READ_CRC;
                                t = System.currentTimeMillis();
                                log.debug("ETX received. Go to READ_CRC state");
                            }
                        } else {
                            // t is not reset per byte, so the whole reply has to arrive within
                            // waitTmo of its STX.
                            if(System.currentTimeMillis() - t > waitTmo) {
                                state = State.TMO;
                                log.debug("No answer. Go to TMO state");
                            }
                        }
                        break;
                    }

                    case READ_CRC: {
                        // A read that returns fewer than two bytes leaves the state unchanged, and
                        // those bytes are kept until the rest arrives.
                        int rc = safeReadBuffer(in, crcRecBuff, nCrc);
                        if(rc > 0) {
                            nCrc += rc;
                        }
                        if(nCrc == crcRecBuff.length) {
                            nCrc = 0;
                            String crcRecStr = new String(crcRecBuff, StandardCharsets.US_ASCII);
                            // computeLrc restarts at STX and stops at ETX, so it covers the same
                            // span of bytes as on the sending side.
                            byte computeCrc = computeLrc(result.answerBuffer.toByteArray());
                            // The digits are parsed as hexadecimal, matching the %02X format used
                            // when sending; digits that are not hexadecimal fail the check.
                            boolean crcOk;
                            try {
                                // The received digits 9C parse to 156, and the cast turns that
                                // into the same signed byte, -100, that computeLrc would return
                                // for 0x9C.
                                crcOk = (byte) Integer.parseInt(crcRecStr, 16) == computeCrc;
                            } catch (NumberFormatException e) {
                                crcOk = false;
                            }
                            if(crcOk) {
                                oldState = state;
                                state = State.WRITE_ACK;
                                log.debug("CRC correct. Go to WRITE_ACK state");
                            }else {
                                oldState = state;
                                state = State.WRITE_NAK;
                                log.debug("CRC incorret. Go to WRITE_NAK state");
                            }

                        } else if(System.currentTimeMillis() - t > lrcTmo) {
                            // Both digits have to arrive within lrcTmo, 5000 ms, of the ETX.
                            state = State.TMO;
                            log.debug("No CRC. Go to TMO state");
                        }

                        break;
                    }

                    case WRITE_ACK: {
                        // After this ACK the terminal has eotTmo, 11000 ms, to close with EOT.
                        out.write(ACK);
                        log.debug("ACK sent. Go to WAIT_EOT state");
                        oldState = state;
                        state = State.WAIT_EOT;
                        t = System.currentTimeMillis();
                        break;
                    }

                    case WRITE_NAK: {
                        // The buffer is cleared, so only the resent frame is checked and returned.
                        result.answerBuffer.reset();
                        out.write(NAK);
                        log.debug("NAK sent. Go to WAIT_RESULT state");
                        oldState = state;
                        state = State.WAIT_RESULT;
                        break;
                    }

                    case WAIT_EOT: {
                        int bEot = safeReadByte(in);
                        // Only EOT completes the dialogue; other bytes are dropped while the timer
                        // runs.
                        if (bEot == EOT) {
                            log.debug("EOT received. Communicaton done.");
                            // Transform bytes to string; answer is the text of the last frame,
                            // between its STX and its ETX.
                            String frames = new String(result.answerBuffer.toByteArray(), StandardCharsets.US_ASCII);
                            result.answer = frames.substring(frames.lastIndexOf(STX) + 1, frames.lastIndexOf(ETX));
                            return 0;
                        } else {
                            if (System.currentTimeMillis() - t > eotTmo) {
                                state = State.TMO;
                                log.debug("No answer. Go to TMO state");
                            }
                        }
                        break;
                    }
                    case TMO: {
                        // The end states also put their text into result.answer, so command can
                        // return it.
                        result.answer = "TIMEOUT";
                        return -1;
                    }
                    case ERROR: {
                        result.answer = "ERROR";
                        return -2;
                    }

                }

            }

        } catch (IOException e) {
            log.error("Communication error", e);
            // Reads never get here, because the safe read helpers catch their own errors. A failed
            // write ends with -3, the same code as an EOT in place of a reply, and leaves answer
            // null.
            return -3;
        }
    }

    private enum State {
        DLE,
        WAIT_ENQ,
        SEND,
        ACK,
        WAIT_RESULT,
        READ_RESULT,
        READ_ETX,
        READ_CRC,
        WRITE_ACK,
        WRITE_NAK,
        WAIT_EOT,
        TMO,
        ERROR
    }


    /**
     * XORs every byte after the latest STX up to and including the first ETX. STX itself is left
     * out, and anything after that ETX, such as the checksum digits, is ignored.
     */
    private byte computeLrc(byte[] data) {
        byte crc = 0;
        for(byte b : data) {
            if(b == STX) {
                crc = 0;
            } else {
                crc ^= b;
                if(b == ETX) {
                    break;
                }
            }
        }

        return crc;
    }

    /**
     * Splits on FS and returns the first whole token starting with B, or null if there is none;
     * for A000, FS, B1500 it returns B1500.
     */
    private String getField(String answer) {
        StringTokenizer tok = new StringTokenizer(answer, String.valueOf((char) FS));
        while(tok.hasMoreTokens()) {
            String token = tok.nextToken();
            if(token.startsWith("B")) {
                return token;
            }
        }
        return null;
    }

    /**
     * Returns the byte as 0 to 255, or -1 when no byte was read or the read failed. A
     * SerialPortTimeoutException costs a one-second pause first, and other I/O errors are logged.
     * Callers treat -1 as no byte yet and keep polling.
     */
    private int safeReadByte(InputStream in) {
        try {
            return in.read();
        } catch (IOException e) {
            if(e instanceof SerialPortTimeoutException) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            } else {
                log.error("I/O error on read()", e);
            }
        }
        return -1;
    }

    /**
     * Reads into buf from off up to its end. Returns the number of bytes read, or -1 on error,
     * with the same one-second pause for timeouts.
     */
    private  int safeReadBuffer(InputStream in, byte[] buf, int off) {
        try {
            // In READ_CRC, off is nCrc, so after one digit has arrived a further call fills only
            // the remaining slot.
            return in.read(buf, off, buf.length - off);
        } catch (IOException e) {
            if(e instanceof SerialPortTimeoutException) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            } else {
                log.error("I/O error on read(buffer)", e);
            }
        }
        return -1;
    }



}
