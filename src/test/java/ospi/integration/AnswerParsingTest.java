/*
 * Tests OspiProtocol's answer parsing without a serial link by passing field arrays straight to
 * MakeEpsResult and MakeEpsShiftDetails. The answer helper always pairs the fields with the
 * purchase command, so the A, B and Y answer fields are checked against what was sent.
 */
package ospi.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * The answer-parsing rules of OspiProtocol, on field arrays as the terminal sends them.
 */
class AnswerParsingTest {

    /**
     * These are the field, receipt-line and line-part separators.
     */
    private static final char FS = 28, GS = 29, RS = 30;

    /**
     * The constructor loads ospireturncodes.properties from the working directory, and the
     * expected code descriptions come from that file.
     */
    private final OspiProtocol protocol = new OspiProtocol();

    /**
     * B is given in the answer's minor units, so it is not multiplied by 100 the way Purchase
     * does.
     */
    private static EftCommand purchase() throws Exception {
        EftCommand command = new EftCommand();
        command.Add("A000");
        command.Add("B150000");
        command.Add("Y20261217120000123");
        return command;
    }

    private EftResult answer(String... fields) throws Exception {
        return protocol.MakeEpsResult(fields, purchase());
    }

    @Test
    void returnCodeDecidesTheResult() throws Exception {
        // 000 is in the list of successful return codes, so the result is SUCCESS, and Amount
        // holds the raw B value.
        EftResult approved = answer("A000", "B150000", "F000", "Y20261217120000123");
        assertEquals(AppReturnCode.SUCCESS, approved.ReturnCode);
        assertEquals("000", approved.EftReturnCode.ReturnCode);
        assertEquals("Elfogadva", approved.EftReturnCode.Description);
        assertEquals(150000, approved.Amount);

        EftResult declined = answer("A000", "B150000", "F051");
        assertEquals(AppReturnCode.TRANSACTION_DECLINED, declined.ReturnCode);
        assertEquals("Sikertelen tranzakció -- Declined", declined.ReturnDescription);
        assertEquals("Missing error code 051", declined.EftReturnCode.Description);

        // F is L54, so each G field adds a second lookup, L54-12, to the description after a
        // space.
        EftResult second = answer("FL54", "G12");
        assertEquals(AppReturnCode.TRANSACTION_DECLINED, second.ReturnCode);
        assertEquals("Missing error code L54 Missing error code L54-12", second.EftReturnCode.Description);
    }

    @Test
    void answerDifferingFromTheCommandIsDeclined() throws Exception {
        // F000 sets SUCCESS after the A mismatch, but the closing fieldMismatch check declines the
        // answer again, and the description keeps "Invalid A field".
        EftResult a = answer("A004", "B150000", "F000", "Y20261217120000123");
        assertEquals(AppReturnCode.TRANSACTION_DECLINED, a.ReturnCode);
        assertEquals("Invalid A field", a.ReturnDescription);

        EftResult b = answer("A000", "B150001", "F000", "Y20261217120000123");
        assertEquals(AppReturnCode.TRANSACTION_DECLINED, b.ReturnCode);
        assertEquals("Invalid B field", b.ReturnDescription);

        EftResult y = answer("A000", "B150000", "F000", "Y20261217120000124");
        assertEquals(AppReturnCode.TRANSACTION_DECLINED, y.ReturnCode);
        assertEquals("Invalid Y field", y.ReturnDescription);
    }

    @Test
    void unparsableAmountFailsTheAnswer() throws Exception {
        // parseInt throws on B15x000, and the outer catch turns that into
        // EFT_ANSWER_PROCESS_FAILED.
        assertEquals(AppReturnCode.EFT_ANSWER_PROCESS_FAILED, answer("A000", "B15x000", "F000").ReturnCode);
    }

    @Test
    void receiptIsPrintedFromTheMarkerLineWithAccentsCorrected() throws Exception {
        // Receipt lines before the one containing ### are dropped, so F0 is dropped, and each kept
        // line becomes format|text~extra.
        String receipt = "y" + "F0" + RS + "FEJLÉC" + GS + "F1" + RS + "###" + GS
                + "F2" + RS + "ÖSSZEG" + RS + "1500,00 Ft" + GS + "F3" + RS + "Köszönjük, õrizze meg: ÛRLAP";
        EftResult result = answer("A000", "F000", "LJóváhagyva õ", receipt);
        assertEquals("F1|###\nF2|ÖSSZEG~1500,00 Ft\nF3|Köszönjük, őrizze meg: ŰRLAP\n", result.Printing);
        assertEquals("Jóváhagyva ő", result.ResponseText);
    }

    @Test
    void shiftTotalsAboveIntegerRangeParse() {
        // Each count has 6 digits and each value has 18. The value 300000000000 / 100 =
        // 3000000000, which is above Integer.MAX_VALUE.
        String totals = String.format("i%06d%018d%06d%018d%06d%018d%06d%018d",
                3, 300000000000L, 1, 5000L, 3, 300000000000L, 1, 5000L);
        // The A051 and F000 fields match no case here, so SUCCESS can come only from the i field.
        EftShiftDetails details = protocol.MakeEpsShiftDetails(("A051" + FS + "F000" + FS + totals).split(String.valueOf(FS)));
        assertEquals(AppReturnCode.SUCCESS, details.ReturnCode);
        assertEquals(3, details.PurchaseTransaction);
        assertEquals(3000000000L, details.PurchaseTransactionValue);
        assertEquals(1, details.ReturnTransactions);
        assertEquals(50L, details.ReturnTransactionsValue);
        assertEquals(3000000000L, details.PurchaseTransactionValueHost);
    }

    @Test
    void descriptionLanguage() {
        assertEquals("Sikeres végrehajtás", AppReturnCode.SUCCESS.getDescription(new Locale("HU")));
        assertEquals("Successful", AppReturnCode.SUCCESS.getDescription(Locale.GERMAN));
        assertEquals("Successful", AppReturnCode.SUCCESS.getDescription(null));
    }
}
