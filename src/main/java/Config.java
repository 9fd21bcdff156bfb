import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;

/**
 * The settings file (/qy): UTF-8 text, one key=value per line, "\n" in a value for a line break.
 * Missing numeric and flag keys read as 0 and false, missing texts as "".
 */
public final class Config {

    private final Hashtable values = new Hashtable();

    public Config(String path, String device) {
        String text = readText(path);
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            // trim also drops the '\r' of CRLF lines.
            String line = text.substring(start, end).trim();
            int eq = line.indexOf('=');
            // Lines without '=' or starting with it are ignored; a repeated key keeps its last
            // value.
            if (eq > 0) {
                values.put(line.substring(0, eq).trim(), unescape(line.substring(eq + 1).trim()));
            }
            start = end + 1;
        }
    }

    private static String unescape(String value) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Only "\n" is an escape; any other backslash is kept as is.
            if (c == '\\' && i + 1 < value.length() && value.charAt(i + 1) == 'n') {
                sb.append('\n');
                i++;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private String getString(String key) {
        String value = (String) values.get(key);
        return value == null ? "" : value;
    }

    private int getInt(String key) {
        try {
            // A missing key gives "", which fails parsing and reads as 0.
            return Integer.parseInt(getString(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean isPayDisabled() {
        return getInt("payDisabled") != 0;
    }

    public int getMenuIndex() {
        return getInt("menuIndex");
    }

    public boolean isAudioEnabled() {
        return getInt("audioEnabled") != 0;
    }

    public int getPayResult() {
        return getInt("payResult");
    }

    public int getFlashCounter() {
        return getInt("flashCounter");
    }

    /** The option string, or null when the file has none. */
    public String getOption(int index) {
        return (String) values.get("option" + index);
    }

    public int getTipCount() {
        int count = 0;
        // Tips count from tip0 until the first gap; tip2 without tip1 is not counted.
        while (values.get("tip" + count) != null) {
            count++;
        }
        return count;
    }

    public String getTip(int index) {
        return getString("tip" + index);
    }

    public String getAboutText() {
        return getString("about");
    }

    public boolean hasExitScreen() {
        return getInt("exitScreen") != 0;
    }

    public String getInfoText() {
        return getString("info");
    }

    public String getExitText() {
        return getString("exit");
    }

    /**
     * Breaks the text at sep, then wraps each piece character by character so that no line is
     * wider than width in the given font.
     */
    public static String[] splitLines(String text, int width, Font font, char sep) {
        Vector lines = new Vector();
        int start = 0;
        // `<=` makes a trailing separator produce a final empty line; empty text gives one empty
        // line.
        while (start <= text.length()) {
            int end = text.indexOf(sep, start);
            if (end < 0) {
                end = text.length();
            }
            String piece = text.substring(start, end);
            int from = 0;
            do {
                // Each line takes at least one character, even when that character alone is wider
                // than width.
                int to = from + 1;
                while (to < piece.length() && font.substringWidth(piece, from, to + 1 - from) <= width) {
                    to++;
                }
                lines.addElement(piece.substring(from, Math.min(to, piece.length())));
                from = to;
            } while (from < piece.length());
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** The whole resource as UTF-8 text, or "" when it is missing. */
    public static String readText(String path) {
        DataInput in = Main.openDataResource(path);
        try {
            return in == null ? "" : new String(in.data, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return "";
        }
    }

    /** Called when the settings carry no tips; the tip texts then come from the bundled file alone. */
    public static void applyDefaults() {
    }
}
