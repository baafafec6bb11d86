/*
 * Reads vCard-style properties from a byte array and pairs a file name, from a FILENAME or
 * X-...-FILENAME property, with content bytes from a BODY or X-...-BODY property.
 */
package vcard;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class Attachment {

    public final String name;
    public final byte[] body;

    protected Attachment(String name, byte[] body) {
        this.name = name;
        this.body = body;
    }

    public static Attachment parse(byte[] bytes) {
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        VcardProperty p = new VcardProperty();
        try {
            String fname = null;
            byte[] body = null;
            while (p.read(bais)) {
                String name = p.getName();
                // Later matches overwrite earlier ones, so the last occurrence of each wins.
                if ("FILENAME".equals(name) || (name.startsWith("X-") && name.endsWith("-FILENAME"))) {
                    fname = p.getStringValue(0);
                }
                if("BODY".equals(name) || (name.startsWith("X-") && name.endsWith("-BODY"))) {
                    body = p.getBinaryValue(0);
                }
            }
            // A missing or empty name, a missing body, or a caught parse or I/O exception yields
            // null.
            if (fname != null && !fname.isEmpty() && body != null)
                return new Attachment(fname, body);
        } catch (IOException | VcardProperty.ParseException ioe) {
        }
        return null;
    }

}
