/*
 * Return codes for the integration layer, each carrying a Hungarian and an English text;
 * getDescription picks one of the two by locale.
 */
package ospi.integration;

import java.util.Locale;

public enum AppReturnCode {
    /**
     * SUCCESS is the default ReturnCode of every new EftResult, and EftDriver joins the two texts
     * with " -- " when it fills ReturnDescription.
     */
    SUCCESS("Sikeres végrehajtás", "Successful"),
    EFT_ANSWER_PROCESS_FAILED("Nem sikerült az EFT termináltól érkező választ feldolgozni", "EFT answer process failed with error"),
    INVALID_AMOUNT("Érvénytelen összeg", "Invalid amount"),
    INVALID_POS_REFERENCE_FROM_EFT("Érvénytelen POS referencia érkezett a banktermináltól!", "Invalid POS reference number received from EFT"),
    MISSING_POS_REFERENCE("Hiányzó POS referencia!", "Missing POS reference id"),
    INVALID_POS_REFERENCE("Érvénytelen POS referencia!", "Invalid POS reference id"),
    TRANSACTION_DECLINED("Sikertelen tranzakció", "Declined"),
    PORT_NOT_OPENED("Port nincs megnyitva", "Port not opened");

    private final String descriptionHu;
    private final String descriptionEn;

    AppReturnCode(String descriptionHu, String descriptionEn) {
        this.descriptionHu = descriptionHu;
        this.descriptionEn = descriptionEn;
    }

    public String getDescriptionHu() {
        return descriptionHu;
    }

    public String getDescriptionEn() {
        return descriptionEn;
    }

    /**
     * Hungarian is returned only when the locale's language is "hu", in any case, so a locale
     * built with language "hu" gets descriptionHu while Locale.GERMAN or a null locale falls back
     * to English.
     */
    public String getDescription(Locale locale) {
        if (locale == null) {
            return descriptionEn;
        } else {
            if ("hu".equalsIgnoreCase(locale.getLanguage())) {
                return descriptionHu;
            } else {
                return descriptionEn;
            }
        }
    }

}
