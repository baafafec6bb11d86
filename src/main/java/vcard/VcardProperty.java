/*
 * Holds one vCard content line, meaning a name, parameters, values, a value encoding and a
 * charset, and both parses it from a byte stream and writes it to one. read clears the object,
 * readName takes the name up to ':' or ';', and readParameters passes each parameter through
 * addParameter so ENCODING and CHARSET land in fields. readValues or readBase64Value then decodes
 * the value according to that encoding. write first resolves the encoding and charset, then
 * writeHeader emits the header and returns its byte length so writeValues can fold
 * quoted-printable lines.
 */
package vcard;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.List;

public class VcardProperty {

    public static enum Encoding {
        /** エンコーディングを行わない．*/
        NONE,
        /** quoted-printable エンコーディングを行う．*/
        QUOTED_PRINTABLE,
        /** 必要な場合のみ quoted-printable エンコーディングを行う．*/
        QUOTED_PRINTABLE_IF_REQUIRED,
        /** base64 エンコーディングを行う．*/
        BASE64,
    }

    /**
     * Unchecked, so it passes through read's IOException-only signature; callers that must survive
     * malformed input catch it, as Attachment.parse does.
     */
    public static class ParseException extends RuntimeException {

        protected ParseException() {
            super();
        }

        protected ParseException(String s) {
            super(s);
        }

    }

    protected static final byte[] CRLF = { 0x0d, 0x0a };
    protected static final byte[] HEX_DIGITS = "0123456789ABCDEF".getBytes();

    /** デフォルトの文字セット */
    protected static String defaultCharset = "UTF-8";

    protected String name = null;
    /**
     * null until decided; when reading, only an ENCODING parameter sets it, and write resolves it
     * to a non-null value before output.
     */
    protected Encoding encoding = null;
    protected Charset charset = null;
    protected final List<String> parameters = new ArrayList<>();
    /**
     * Elements may be String, byte[], null, or any other object, which is written through
     * toString.
     */
    protected final List<Object> values = new ArrayList<>();

    public VcardProperty() {

    }

    /**
     * プロパティ・オブジェクトを生成する．
     * 
     * @param name プロパティ名
     */
    public VcardProperty(String name) {
        setName(name);
    }

    /**
     * プロパティ・オブジェクトを生成する．
     * 
     * @param name プロパティ名
     * @param value プロパティ値
     */
    public VcardProperty(String name, Object value) {
        setName(name);
        addValue(value);
    }

    /**
     * 構造化プロパティかどうか．
     * 
     * @param name プロパティ名
     * @return 構造化プロパティの場合 true
     */
    protected static boolean isStructured(String name) {
        // Values of these properties are split on unescaped ';' into separate values when read.
        return "N".equals(name) || "ADR".equals(name) || "ORG".equals(name) || "AGENT".equals(name);
    }

    /**
     * quoted-printableエンコーディングで「=」表現されない文字かどうか．
     */
    protected static boolean isSafeChar(int c) {
        // The argument is a signed byte or a char, so bytes 0x80 and above arrive negative and are
        // always escaped; space and '=' are escaped as well.
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') ||
                c == '\'' || c == '(' || c == ')' || c == '+' || c == ',' || c == '-' ||
                c == '.' || c == '/' || c == ':' || c == '?';
    }

    /**
     * 16進数を数値に変換する．
     * 
     * @param b 16進数のバイト値
     * @return 数値，変換できなければ－1
     */
    protected static int hexValue(int b) {
        if (b >= '0' && b <= '9')
            return b - '0';
        else if (b >= 'A' && b <= 'F')
            return b - 'A' + 10;
        else if (b >= 'a' && b <= 'f')
            return b - 'a' + 10;
        return -1;
    }

    public static void setDefaultCharset(String value) {
        if(value == null)
            value = "UTF-8";
        setDefaultCharset(Charset.forName(value));
    }

    /**
     * デフォルトの文字セットを指定する．
     * 
     * @param charset 文字セット
     */
    public static void setDefaultCharset(Charset charset) {
        defaultCharset = charset.name();
    }

    /**
     * size is the number of bytes already on the current output line, initially the header length,
     * and is used only for quoted-printable folding.
     */
    protected void writeValues(OutputStream os, int size) throws IOException {
        int cnt = values.size();
        for (int j = 0; j < cnt; j++) {
            // Values are joined by ';', and null values still get their separator, so value
            // positions survive a round trip.
            if (j > 0) {
                os.write(';');
                size++;
            }
            String string = null;
            byte[] binary = null;
            Object value = values.get(j);
            if (value == null) {
            } else if (value instanceof byte[])
                binary = (byte[]) value;
            else
                string = value.toString();
            if (binary == null && string == null)
                continue;
            // write runs determineEncoding first, which always leaves encoding non-null, so the
            // switch never sees null on that path.
            switch (encoding) {
            case QUOTED_PRINTABLE:
            case QUOTED_PRINTABLE_IF_REQUIRED:
                if (binary == null)
                    binary = charset != null ? string.getBytes(charset) : string.getBytes();
                byte[] buffer = new byte[3];
                int len = binary.length;
                for (int k = 0; k < len; k++) {
                    int length;
                    // For example byte 0xE3 is negative, fails isSafeChar, and is written as =E3
                    // from its high and low nibbles.
                    if (isSafeChar(binary[k])) {
                        buffer[0] = binary[k];
                        length = 1;
                    } else {
                        buffer[0] = '=';
                        buffer[1] = HEX_DIGITS[(binary[k] >>> 4) & 0x0f];
                        buffer[2] = HEX_DIGITS[binary[k] & 0x0f];
                        length = 3;
                    }
                    // Soft line break: when the next token would reach column 76, '=' and CRLF end
                    // the line and counting restarts; for example size 74 plus a 3-byte escape
                    // gives 77 and forces a break first.
                    if (size + length >= 76) {
                        os.write('=');
                        os.write(CRLF);
                        size = 0;
                    }
                    os.write(buffer, 0, length);
                    size += length;
                }
                break;
            case BASE64:
                if (binary == null)
                    binary = charset != null ? string.getBytes(charset) : string.getBytes();

                // NO_WRAP yields one unbroken line, so the folding below is the only line
                // breaking.
                byte[] body = Base64.encode(binary, Base64.NO_WRAP);
                int length, offset;
                // The value starts on a new line, and each chunk of at most 75 characters is
                // prefixed by a space and ended by CRLF; for example 200 characters give lines of
                // 75, 75 and 50.
                os.write(CRLF);
                for (offset = 0; offset < body.length; offset += length) {
                    length = body.length - offset;
                    if (length >= 77 - 2)
                        length = 77 - 2;
                    os.write(' ');
                    os.write(body, offset, length);
                    os.write(CRLF);
                }
                break;
            default:
                if (binary == null) {
                    // Line breaks are normalized to CRLF, then backslash, CRLF and, with several
                    // values, ';' get a backslash prefix; a break thus becomes backslash-CRLF,
                    // which readValues reads as a continuation, and a;b becomes a\;b only when it
                    // is one of several values.
                    string = string.replaceAll("\r?\n", "\r\n");
                    string =
                            string.replaceAll(cnt > 1 ? "(;|\\\\|\r\n)" : "(\\\\|\r\n)", "\\\\$1");
                    binary = charset != null ? string.getBytes(charset) : string.getBytes();
                }
                os.write(binary);
            }
        }
    }

    /**
     * プロパティにパラメータを設定する．
     * <p>以下のパラメータは組込みパラメータとして特別に処理される．</p>
     * <ul>
     * <li>ENCODING</li>
     * <li>CHARSET</li>
     * </ul>
     * 
     * @param parameter パラメータ
     * @return 自身
     * @see #setEncoding
     * @see #setCharset
     */
    public VcardProperty addParameter(String parameter) {
        // ENCODING and CHARSET are kept in fields rather than in parameters, and writeHeader emits
        // them from those fields. An empty ENCODING value clears it; any other unknown value
        // throws IllegalArgumentException.
        if (parameter.startsWith("ENCODING=")) {
            String value = parameter.substring("ENCODING=".length());
            Encoding encoding;
            if ("".equals(value))
                encoding = null;
            else if ("QUOTED-PRINTABLE".equals(value))
                encoding = Encoding.QUOTED_PRINTABLE;
            else if ("BASE64".equals(value))
                encoding = Encoding.BASE64;
            else
                throw new IllegalArgumentException(parameter);
            setEncoding(encoding);
        } else if (parameter.startsWith("CHARSET=")) {
            String s = parameter.substring("CHARSET=".length());
            setCharset(!s.isEmpty() ? s : null);
        } else
            parameters.add(parameter);
        return this;
    }

    public VcardProperty addValue(Object value) {
        values.add(value);
        return this;
    }

    /**
     * Runs only when no charset is set: if any String value cannot be encoded in US-ASCII,
     * defaultCharset is applied; byte arrays and other objects are not examined, and if the ASCII
     * encoder cannot be created every String counts as non-ASCII.
     */
    protected void updateCharset() {
        if (charset != null)
            return;
        boolean nonAscii = false;
        CharsetEncoder asciiEncoder = null;
        try {
            asciiEncoder = Charset.forName("US-ASCII").newEncoder();
        } catch (Exception e) {
        }
        for (Object o : values) {
            if (o instanceof String && (asciiEncoder == null || !asciiEncoder.canEncode((String) o))) {
                nonAscii = true;
                break;
            }
        }
        if (nonAscii)
            setCharset(defaultCharset);
    }

    /**
     * Replaces undecided and QUOTED_PRINTABLE_IF_REQUIRED with a concrete choice, leaving explicit
     * QUOTED_PRINTABLE, BASE64 and NONE alone. The IF_REQUIRED scan stops at the first byte array
     * and leaves encoding null, so the next step picks BASE64: ["abc"] gives NONE, ["a b"] gives
     * QUOTED_PRINTABLE because space is unsafe, and ["Tokyo", bytes] gives BASE64.
     */
    protected void determineEncoding() {
        /* エンコーディングが QUOTED_PRINTABLE_IF_REQUIRED の場合，セーフ文字以外があるか確認する */
        if (encoding == Encoding.QUOTED_PRINTABLE_IF_REQUIRED) {
            encoding = null;
            for (Object value : values) {
                if (value == null)
                    continue;
                if (value instanceof byte[]) {
                    break;
                } else {
                    for (char c : value.toString().toCharArray()) {
                        if (!isSafeChar(c)) {
                            encoding = Encoding.QUOTED_PRINTABLE;
                            break;
                        }
                    }
                    if (encoding != null)
                        break;
                }
            }
        }
        /* エンコーディングがまだ未定の場合，バイト配列かどうか確認する */
        if (encoding == null) {
            for (Object value : values) {
                if (value instanceof byte[]) {
                    encoding = Encoding.BASE64;
                    break;
                }
            }
        }
        /* エンコーディングが未定の場合，NONEに設定する */
        if (encoding == null) {
            encoding = Encoding.NONE;
            return;
        }
    }

    /**
     * A null element gives an empty array and a non-byte[] element gives null; an index out of
     * range makes List.get throw.
     */
    public byte[] getBinaryValue(int index) {
        try {
            byte[] value = (byte[]) values.get(index);
            return value == null ? new byte[0] : value;
        } catch (ClassCastException ex) {
            return null;
        }
    }

    public String getName() {
        return name;
    }

    public String getStringValue(int index) {
        try {
            String value = (String) values.get(index);
            return value == null ? "" : value;
        } catch (ClassCastException ex) {
            return null;
        }
    }

    public int valueCount() {
        return values.size();
    }

    /**
     * base64 の値を空行まで読み込む．
     */
    protected void readBase64Value(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // cr is 1 right after a newline, so a second newline in a row marks the empty line that
        // ends the value. Reaching end of stream first throws ParseException.
        int cr = 0;
        for (;;) {
            int b = is.read();
            // CR is ignored outright, so CRLF and bare LF line ends both work.
            if (b == '\r')
                continue;
            // Only printable ASCII is kept, which drops the leading space of each folded line.
            if (b != -1 && b != '\n') {
                /* 印字可能な ASCII 文字のみ取り込む */
                if (b >= '!' && b <= 0x7e)
                    baos.write(b);
                cr = 0;
                continue;
            }
            if (b == '\n' && cr == 0) {
                cr = 1;
                continue;
            }
            if (b != '\n')
                throw new ParseException();
            addValue(Base64.decode(baos.toByteArray(), Base64.NO_WRAP));
            break;
        }
    }

    /**
     * プロパティを読み込む．
     * 
     * @return ファイル終端の場合 false
     */
    public boolean read(InputStream is) throws IOException {
        // reset also clears charset, so a CHARSET from the previous property never carries over
        // into this one.
        reset();
        int ch = readName(is);
        if (ch == -1)
            /* ファイル終端 */
            return false;
        switch (ch) {
        case ':':
            break;
        case ';':
            readParameters(is);
            break;
        default:
            throw new ParseException();
        }

        // After parsing, encoding can only be null, QUOTED_PRINTABLE or BASE64, since reset
        // cleared it and addParameter sets nothing else.
        if (encoding == null || encoding == Encoding.NONE
                || encoding == Encoding.QUOTED_PRINTABLE)
            readValues(is);
        else if (encoding == Encoding.BASE64)
            readBase64Value(is);

        return true;
    }

    /**
     * Returns ':' or ';' after setting the name, or -1 when the stream ends before any byte. A
     * space, control character, byte 0x7f or above, or end of stream after some bytes throws
     * ParseException, so a blank line between properties is an error.
     */
    protected int readName(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int ch;
        for (;;) {
            ch = is.read();
            if (ch == -1 || ch == ':' || ch == ';' || ch <= 0x20 || ch >= 0x7f)
                /* ファイル終端，セパレータ，ASCII 外 */
                break;
            baos.write(ch);
        }
        if (ch == -1 && baos.size() == 0)
            /* ファイル終端 */
            return -1;
        if (ch == ':' || ch == ';') {
            /* プロパティ名を取得 */
            setName(new String(baos.toByteArray()));
            return ch;
        } else
            throw new ParseException();
    }

    /**
     * Each parameter runs to ';' or ':', and ';' continues the loop. Text is decoded with the
     * charset from any earlier CHARSET parameter, so a parameter after CHARSET=UTF-8 is read as
     * UTF-8 while ones before it use the platform default.
     */
    protected void readParameters(InputStream is) throws IOException {
        int ch;
        do {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            for (;;) {
                ch = is.read();
                if (ch == -1 || ch == ':' || ch == ';' || ch <= 0x20)
                    /* ファイル終端，セパレータ，空白・制御文字 */
                    break;
                baos.write(ch);
            }
            if (ch != ':' && ch != ';')
                throw new ParseException();
            addParameter(charset != null ? baos.toString(charset.name()) : baos.toString());
        } while (ch == ';');
    }

    /**
     * プロパティ値を読み込む．
     * <p>バックスラッシュ(0x5c)の処理もする．</p>
     */
    protected void readValues(InputStream is) throws IOException {
        // list collects the raw, still escaped pieces of one logical value; sb accumulates
        // physical lines until the value ends.
        List<String> list = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        for (;;) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            for (;;) {
                int ch = is.read();
                // End of stream ends the line like a newline, so a final line without a line break
                // is still parsed.
                if (ch == -1)
                    break;
                if (ch == '\r') {
                    ch = is.read();
                    if (ch != '\n')
                        throw new ParseException();
                }
                if (ch == '\n')
                    break;
                baos.write(ch);
            }
            String line =
                    charset != null ? baos.toString(charset.name()) : baos.toString();
            sb.append(line);
            /* quoted-printable では，キャリッジリターンはソフトラインブレークの意味を表しているのでキャリッジリターンは付与しない */
            if (!line.replaceAll("\\\\\\\\", "").endsWith("\\")) {
                if (encoding == Encoding.QUOTED_PRINTABLE && line.endsWith("=")) {
                    /* ソフトラインブレークの予定なので何もしない（「=」は削除される） */
                    sb.deleteCharAt(sb.length() - 1);
                } else {
                    String one;
                    // part replaces each escaped backslash or ';' with two underscores of equal
                    // length, so its ';' positions mark only real separators while substrings come
                    // from the unaltered value. Example: Doe;John\;Jr gives the pieces Doe and
                    // John\;Jr, and the unescape then yields John;Jr.
                    if (isStructured(name)) {
                        String value = sb.toString();
                        String part = value.replaceAll("\\\\[\\\\;]", "__");
                        int index = -1;
                        for (;;) {
                            // index++ steps past the previous ';'; starting from -1 it begins at
                            // 0, and adjacent separators yield empty pieces.
                            index++;
                            int pos = part.indexOf(';', index);
                            if (pos < 0)
                                break;
                            one = value.substring(index, pos);
                            list.add(one);
                            index = pos;
                        }
                        one = value.substring(index);
                    } else {
                        one = sb.toString();
                    }
                    list.add(one);

                    /* 改行がらみのバックスラッシュ処理を行う */
                    for (String n : list) {
                        sb = new StringBuilder();
                        ByteArrayOutputStream qp = new ByteArrayOutputStream();
                        char[] value = n.toCharArray();
                        int len = value.length;
                        for (int k = 0; k < len; k++) {
                            /* quoted-print の場合の処理をする． */
                            char c;
                            // "=41" becomes the byte 0x41. A run of escaped bytes is decoded
                            // with the CHARSET, like the raw lines above. A truncated or non-hex
                            // escape keeps the '=' literally.
                            if (encoding == Encoding.QUOTED_PRINTABLE && value[k] == '=') {
                                try {
                                    if (k + 2 >= len)
                                        throw new ParseException();
                                    int d = hexValue(value[k + 1]);
                                    if (d == -1)
                                        throw new ParseException(Integer.toHexString(value[k + 1] & 0xff));
                                    int e = hexValue(value[k + 2]);
                                    if (e == -1)
                                        throw new ParseException(Integer.toHexString(value[k + 2] & 0xff));
                                    qp.write((d << 4) | e);
                                    k += 2;
                                    continue;
                                } catch (ParseException ex) {
                                    ex.printStackTrace();
                                    c = value[k];
                                }
                            } else {
                                // The character after a backslash is kept as is, so an escaped ';'
                                // or backslash becomes that character; a backslash ending the
                                // piece throws.
                                if (value[k] == '\\') {
                                    if (++k >= len)
                                        throw new ParseException();
                                }
                                c = value[k];
                            }
                            // Pending decoded bytes are flushed before each literal character, so
                            // a run such as =E3=81=82 is decoded together as one multi-byte
                            // sequence.
                            sb.append(charset != null ? qp.toString(charset.name()) : qp.toString());
                            qp.reset();
                            sb.append(c);
                        }
                        sb.append(charset != null ? qp.toString(charset.name()) : qp.toString());
                        addValue(sb.toString());
                    }
                    break;
                }
            } else
                sb.append('\n');
        }
    }

    public VcardProperty reset() {
        return reset(null);
    }

    /**
     * プロパティ名，エンコーディング，パラメータ，プロパティ値をクリアする．
     * 
     * @param name プロパティ名
     * @return 自身
     */
    public VcardProperty reset(String name) {
        this.name = name;
        encoding = null;
        charset = null;
        parameters.clear();
        values.clear();
        return this;
    }

    /**
     * プロパティ値用の文字セットを指定する．
     * 
     * @param charset 文字セット名
     * @return 自身
     */
    public VcardProperty setCharset(String charset) {
        setCharset(Charset.forName(charset));
        return this;
    }

    /**
     * プロパティ値用の文字セットを指定する．
     * 
     * @param charset 文字セット
     * @return 自身
     */
    public VcardProperty setCharset(Charset charset) {
        this.charset = charset;
        return this;
    }

    @Override
    public String toString() {
        return super.toString() + ": " + "name = " + name + ", properties = " + parameters
                + ", values = " + values;
    }

    /**
     * 値のエンコーディング方式を指定する．
     * 
     * @param encoding エンコーディング方式 
     * @return 自身
     */
    public VcardProperty setEncoding(Encoding encoding) {
        this.encoding = encoding;
        return this;
    }

    /**
     * プロパティ名を指定する．
     * 
     * @param name プロパティ名 
     * @return 自身
     */
    public VcardProperty setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Built in a buffer so its byte length can be returned as the starting column for writeValues;
     * for example NOTE;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8: returns 45.
     */
    protected int writeHeader(OutputStream os) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(name.getBytes());
        // NONE is omitted from the header; QUOTED_PRINTABLE_IF_REQUIRED is written as
        // QUOTED-PRINTABLE.
        if (encoding != Encoding.NONE) {
            baos.write(';');
            baos.write("ENCODING=".getBytes());
            switch (encoding) {
            case QUOTED_PRINTABLE:
            case QUOTED_PRINTABLE_IF_REQUIRED:
                baos.write("QUOTED-PRINTABLE".getBytes());
                break;
            case BASE64:
                baos.write("BASE64".getBytes());
                break;
            default:
                break;
            }
        }
        if (charset != null) {
            baos.write(';');
            baos.write("CHARSET=".getBytes());
            baos.write(charset.name().toUpperCase().getBytes());
        }
        for (String parameter : parameters) {
            baos.write(';');
            baos.write(charset != null ? parameter.getBytes(charset) : parameter.getBytes());
        }
        baos.write(':');
        baos.writeTo(os);
        return baos.size();
    }

    /**
     *  プロパティを指定されたストリームに書き込む．
     * 
     * @param os 出力ストリーム
     * @throws IOException 書き込み例外
     */
    public void write(OutputStream os) throws IOException {
        if (name == null)
            throw new NullPointerException();
        // Order matters: the header reports the encoding and charset, so both are resolved before
        // it. Both calls store their results in the fields, so a later write reuses the resolved
        // values.
        determineEncoding();
        updateCharset();
        writeValues(os, writeHeader(os));
        // Ends the property; after a BASE64 value this follows the last chunk's CRLF and forms the
        // empty line at which readBase64Value stops.
        os.write(CRLF);
    }

}
