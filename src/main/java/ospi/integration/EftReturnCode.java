/*
 * Holds the terminal's own return code and its description as text.
 */
package ospi.integration;

public class EftReturnCode
{
    public String ReturnCode;
    public String Description;
}
