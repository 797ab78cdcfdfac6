package ospi.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/**
 * The framed dialogue against a terminal that misbehaves: the test plays the terminal's side of a
 * socat pseudo-terminal pair byte by byte while the driver runs a command on another thread.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SerialTest {

    private static final String POS = "target/test-serial-pos", TERMINAL = "target/test-serial-terminal";
    private static final int STX = 2, ETX = 3, EOT = 4, ENQ = 5, ACK = 6, DLE = 16, NAK = 21;

    private Process socat;
    private FileInputStream in;
    private FileOutputStream out;
    private final EftDriver eft = new EftDriver();
    private final ExecutorService driver = Executors.newCachedThreadPool();

    @BeforeAll
    void open() throws Exception {
        new File(POS).delete();
        new File(TERMINAL).delete();
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + POS, "pty,raw,echo=0,link=" + TERMINAL).start();
        for (int i = 0; i < 50 && !(new File(POS).exists() && new File(TERMINAL).exists()); i++) {
            Thread.sleep(100);
        }
        assertTrue(eft.Open(POS, 9600));
        in = new FileInputStream(TERMINAL);
        out = new FileOutputStream(TERMINAL);
    }

    @AfterAll
    void close() throws Exception {
        driver.shutdownNow();
        socat.destroy();
        socat.waitFor(5, TimeUnit.SECONDS);
    }

    /** The next byte from the driver; fails when none comes for 20 seconds. */
    private int next() throws Exception {
        for (long end = System.currentTimeMillis() + 20000; in.available() == 0; Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end, "the driver went silent");
        }
        return in.read();
    }

    /** Answers the driver's DLE with ENQ and reads its command frame. */
    private <T> Future<T> command(Callable<T> command) throws Exception {
        Future<T> answer = driver.submit(command);
        while (next() != DLE) {
        }
        out.write(ENQ);
        readFrame();
        return answer;
    }

    private void readFrame() throws Exception {
        while (next() != STX) {
        }
        while (next() != ETX) {
        }
        next();
        next();
    }

    /** STX, the message, ETX and the LRC of lrcOf as two hex digits. */
    private static byte[] frame(String message, String lrcOf) {
        int lrc = ETX;
        for (char c : lrcOf.toCharArray()) {
            lrc ^= c;
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(STX);
        frame.write(message.getBytes(), 0, message.length());
        frame.write(ETX);
        frame.write(String.format("%02X", lrc).getBytes(), 0, 2);
        return frame.toByteArray();
    }

    @Test
    void gapsInTheAnswer() throws Exception {
        // the second checksum digit comes a while after the first
        Future<String> answer = command(() -> eft.protocol.serial.command("A999"));
        out.write(ACK);
        byte[] frame = frame("A999\u001cF000", "A999\u001cF000");
        out.write(frame, 0, frame.length - 1);
        Thread.sleep(1500);
        out.write(frame, frame.length - 1, 1);
        assertEquals(ACK, next());
        out.write(EOT);
        assertEquals("A999\u001cF000", answer.get(30, TimeUnit.SECONDS));

        // no checksum digits at all
        answer = command(() -> eft.protocol.serial.command("A999"));
        out.write(ACK);
        out.write(new byte[] {STX, 'A', ETX});
        assertEquals("TIMEOUT", answer.get(30, TimeUnit.SECONDS));
    }

    @Test
    void resentFrames() throws Exception {
        // a frame garbled on the line is NAKed, and the resent one is accepted
        Future<String> answer = command(() -> eft.protocol.serial.command("A999"));
        out.write(ACK);
        out.write(frame("A998\u001cF000", "A999\u001cF000"));
        assertEquals(NAK, next());
        out.write(frame("A999\u001cF000", "A999\u001cF000"));
        assertEquals(ACK, next());
        out.write(EOT);
        assertEquals("A999\u001cF000", answer.get(30, TimeUnit.SECONDS));

        // a terminal that refuses every frame: one send and three resends, then an error
        answer = command(() -> eft.protocol.serial.command("A999"));
        for (int i = 0; i < 3; i++) {
            out.write(NAK);
            readFrame();
        }
        out.write(NAK);
        assertEquals("ERROR", answer.get(30, TimeUnit.SECONDS));
    }

    @Test
    void endWithoutAnAnswer() throws Exception {
        Future<EftResult> result = command(() -> eft.StatusEnquiry());
        out.write(ACK);
        out.write(EOT);
        assertEquals(AppReturnCode.EFT_ANSWER_PROCESS_FAILED, result.get(30, TimeUnit.SECONDS).ReturnCode);
    }
}
