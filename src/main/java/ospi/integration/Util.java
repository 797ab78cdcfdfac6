package ospi.integration;

/**
 * Text helpers for the terminal's answers.
 */
class Util {

    /**
     * The terminal's ő ű Ő Ű arrive as the Latin-1 letters õ û Õ Û; puts those four right and
     * leaves every other character as it is.
     */
    static String CorrectOspiAccent(String text) {
        return text.replace('õ', 'ő').replace('û', 'ű').replace('Õ', 'Ő').replace('Û', 'Ű');
    }
}
