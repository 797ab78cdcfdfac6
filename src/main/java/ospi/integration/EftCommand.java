/*
 * Collects command fields into one byte buffer in Cp1250, with the FS byte 28 between fields, and
 * mirrors each field in a map keyed by its first letter. GetData ends the buffer with a zero byte
 * and returns it, while GetDataString decodes the buffer back to text without that terminator.
 */
package ospi.integration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// Builds an EFT command from fields separated by FS (28)
class EftCommand {

    private static final Logger log = LogManager.getLogger(EftCommand.class);
    ByteArrayOutputStream bs = new ByteArrayOutputStream();
    public HashMap<String, String> parameters = new HashMap<String, String>();

    byte separator = (byte) 28;
    private final String charset = "Cp1250";

    /**
     * The separator goes before every field but the first. An empty string fails at charAt(0). A
     * second field with the same first letter overwrites the map entry, while both fields stay in
     * the bytes.
     */
    public void Add(String Parameter) throws UnsupportedEncodingException, IOException {
        if (bs.size() > 0) {
            bs.write(separator);
        }
        switch (Parameter.charAt(0)) {
            case 'Y':
                log.debug("Adding Y field to parameters");
                // Only the bytes are cut to 25 characters; the map still gets the full value.
                bs.write(StringUtils.left(Parameter, 25).getBytes(charset));
                break;
            default:
                bs.write(Parameter.getBytes(charset));
                break;
        }
        parameters.put(Parameter.substring(0, 1), Parameter.substring(1, Parameter.length()));
    }

    public byte[] GetData() {

        // Each call appends another zero byte to the same buffer, so calling it twice leaves two
        // terminators.
        bs.write(0);
        log.info("EFT command: " + bs.toString());
        return bs.toByteArray();
    }

    public String GetDataString() {

        byte[] data = bs.toByteArray();
        int len = data.length;
        if (len > 0 && data[len - 1] == 0) {
            len -= 1;
        }
        try {
            return new String(data, 0, len, charset);
        } catch (UnsupportedEncodingException e) {
            log.error("Unsupported charset: " + charset, e);
            // If Cp1250 cannot be used, the bytes are shown as hex pairs instead, e.g. A, FS, B
            // becomes "41 1C 42".
            StringBuilder sb = new StringBuilder(len * 3);
            for (int i = 0; i < len; i++) {
                sb.append(String.format("%02X", data[i]));
                if (i < len - 1) {
                    sb.append(' ');
                }
            }
            return sb.toString();
        }

    }


}
