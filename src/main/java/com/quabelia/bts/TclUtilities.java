package com.quabelia.bts;

import java.util.ArrayList;
import java.util.List;

/**
 * Quotes strings as Tcl words and splits Tcl lists.
 */
public class TclUtilities {

    /**
     * Makes one Tcl word of s. Braces keep it literal, e.g. "/devices/A@1#1-3/(link)/JTAG" gives
     * "{/devices/A@1#1-3/(link)/JTAG}". A string with its own braces or backslashes is
     * backslash-escaped instead.
     */
    public static String tclQuote(String s) {
        if (s.matches("[^{}\\\\]*")) {
            return "{" + s + "}";
        }
        return s.replaceAll("[\\\\{}\\[\\]$\"; \t]", "\\\\$0");
    }

    /**
     * Splits a Tcl list into its elements. Braces and double quotes group an element and are
     * removed; whitespace separates elements. The result is an ArrayList.
     */
    public static List<String> splitTclList(String list) {
        ArrayList<String> elements = new ArrayList<>();
        int i = 0;
        int n = list.length();
        while (true) {
            while (i < n && Character.isWhitespace(list.charAt(i))) {
                i++;
            }
            if (i >= n) {
                return elements;
            }
            StringBuilder sb = new StringBuilder();
            char c = list.charAt(i);
            if (c == '{') {
                // Nested braces are kept; the outer pair is dropped.
                int depth = 1;
                for (i++; i < n; i++) {
                    c = list.charAt(i);
                    if (c == '{') {
                        depth++;
                    } else if (c == '}' && --depth == 0) {
                        break;
                    } else if (c == '\\' && i + 1 < n) {
                        sb.append(c);
                        c = list.charAt(++i);
                    }
                    sb.append(c);
                }
                i++;
            } else {
                boolean quoted = c == '"';
                if (quoted) {
                    i++;
                }
                for (; i < n; i++) {
                    c = list.charAt(i);
                    if (quoted ? c == '"' : Character.isWhitespace(c)) {
                        break;
                    }
                    if (c == '\\' && i + 1 < n) {
                        c = list.charAt(++i);
                        c = c == 'n' ? '\n' : c == 't' ? '\t' : c;
                    }
                    sb.append(c);
                }
                if (quoted) {
                    i++;
                }
            }
            elements.add(sb.toString());
        }
    }
}
