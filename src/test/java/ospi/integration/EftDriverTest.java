package ospi.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Every job of EftDriver, end to end: a socat pseudo-terminal pair and stubs/EftTerminal.java,
 * started as the README starts them, serve one driver shared by the tests in their order.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EftDriverTest {

    private static final String POS = "target/test-eft-pos", TERMINAL = "target/test-eft-terminal";

    private Process socat, terminal;
    private final EftDriver eft = new EftDriver();

    @BeforeAll
    void startTerminal() throws Exception {
        new File(POS).delete();
        new File(TERMINAL).delete();
        socat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0,link=" + POS, "pty,raw,echo=0,link=" + TERMINAL)
                .redirectErrorStream(true).redirectOutput(new File("target/test-socat.log")).start();
        for (int i = 0; i < 50 && !(new File(POS).exists() && new File(TERMINAL).exists()); i++) {
            Thread.sleep(100);
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        terminal = new ProcessBuilder(java, "stubs/EftTerminal.java", TERMINAL)
                .redirectErrorStream(true).redirectOutput(new File("target/test-terminal.log")).start();
    }

    @AfterAll
    void stopTerminal() throws Exception {
        terminal.destroy();
        socat.destroy();
        terminal.waitFor(5, TimeUnit.SECONDS);
        socat.waitFor(5, TimeUnit.SECONDS);
    }

    @Test
    @Order(1)
    void open() throws Exception {
        assertTrue(eft.Open(POS, 9600));

        EftDriver nowhere = new EftDriver();
        assertFalse(nowhere.Open("target/no-such-port", 9600));
        assertEquals(AppReturnCode.PORT_NOT_OPENED, nowhere.StatusEnquiry().ReturnCode);
    }

    @Test
    @Order(2)
    void cashierLogin() throws Exception {
        EftResult login = eft.CashierLogin("0042");
        assertEquals(AppReturnCode.SUCCESS, login.ReturnCode);
        assertEquals("0042", login.CashierIdentifier);
    }

    @Test
    @Order(3)
    void parameterDownload() throws Exception {
        EftResult result = eft.ParameterDownload();
        assertEquals(AppReturnCode.SUCCESS, result.ReturnCode);
        assertEquals("000", result.EftReturnCode.ReturnCode);
    }

    @Test
    @Order(4)
    void debit() throws Exception {
        EftResult debit = eft.Transaction(TransactionType.Debit, 1500, "POS-REF-0001");
        assertEquals(AppReturnCode.SUCCESS, debit.ReturnCode);
        assertEquals(150000, debit.Amount);
        assertEquals("POS-REF-0001", debit.Reference);
        assertTrue(debit.Printing.startsWith("C|###\n"), debit.Printing);
        assertTrue(debit.Printing.contains("|REFERENCIA~POS-REF-0001\n"), debit.Printing);
        for (Field field : EftResult.class.getFields()) {
            if (field.getType() == String.class && field.get(debit) != null) {
                String value = (String) field.get(debit);
                assertFalse(value.contains("\u0002") || value.contains("\u0003"), field.getName() + ": " + value);
            }
        }
    }

    @Test
    @Order(5)
    void cancel() throws Exception {
        assertEquals(AppReturnCode.SUCCESS, eft.Transaction(TransactionType.Debit, 700, null).ReturnCode);
        EftResult cancel = eft.Transaction(TransactionType.Cancel, 700, null);
        assertEquals(AppReturnCode.SUCCESS, cancel.ReturnCode);
        assertEquals(70000, cancel.Amount);
    }

    @Test
    @Order(6)
    void returnGoods() throws Exception {
        EftResult result = eft.Transaction(TransactionType.Return, 200, "POS-REF-0002");
        assertEquals(AppReturnCode.SUCCESS, result.ReturnCode);
        assertEquals(20000, result.Amount);
    }

    @Test
    @Order(7)
    void closeShift() throws Exception {
        EftShiftDetails shift = eft.CloseShift();
        assertEquals(AppReturnCode.SUCCESS, shift.ReturnCode);
        assertEquals(1, shift.PurchaseTransaction);
        assertEquals(1500, shift.PurchaseTransactionValue);
        assertEquals(1, shift.ReturnTransactions);
        assertEquals(200, shift.ReturnTransactionsValue);
        assertEquals(1500, shift.PurchaseTransactionValueHost);
        assertEquals(200, shift.ReturnTransactionsValueHost);
    }

    @Test
    @Order(8)
    void handshakeRequest() throws Exception {
        assertEquals(AppReturnCode.SUCCESS, eft.HandshakeRequest().ReturnCode);
    }

    @Test
    @Order(9)
    void statusEnquiry() throws Exception {
        assertEquals(AppReturnCode.SUCCESS, eft.StatusEnquiry().ReturnCode);
    }

    @Test
    @Order(10)
    void transactionChecksItsInput() throws Exception {
        assertEquals(AppReturnCode.INVALID_AMOUNT, eft.Transaction(TransactionType.Debit, -1, null).ReturnCode);
        assertEquals(AppReturnCode.INVALID_AMOUNT, eft.Transaction(TransactionType.Debit, 100000000, null).ReturnCode);
        assertEquals(AppReturnCode.INVALID_POS_REFERENCE,
                eft.Transaction(TransactionType.Debit, 100, "123456789012345678901234").ReturnCode);

        EftResult generated = eft.Transaction(TransactionType.Debit, 100, "1234567");
        assertEquals(AppReturnCode.SUCCESS, generated.ReturnCode);
        assertTrue(generated.Reference.matches("\\d{17}"), generated.Reference);
    }
}
