package com.torrotix.commons.util;

import java.util.regex.Pattern;

/**
 * Translates file patterns into regular expressions over relative paths
 * separated by '/'. In a pattern, <code>**</code> matches any number of
 * directories, <code>*</code> any characters but '/', <code>?</code> one
 * character but '/'; a pattern that ends with '/' matches all below it.
 */
public final class FileFilterToRegex {
    
    private FileFilterToRegex() {
    }
    
    /**
     * @return  true if the pattern matches every path.
     */
    public static boolean isMatchAll(String pattern) {
        return pattern.equals("**") || pattern.equals("**/*") || pattern.equals("**/");
    }
    
    public static Pattern convert(String pattern) {
        String p = pattern.replace('\\', '/');
        if (p.endsWith("/")) {
            p += "**";
        }
        StringBuilder re = new StringBuilder();
        int i = 0;
        while (i < p.length()) {
            char c = p.charAt(i);
            if (p.startsWith("**/", i)) {
                re.append("(?:.*/)?");
                i += 3;
            }
            else if (p.startsWith("/**", i) && i + 3 == p.length()) {
                re.append("(?:/.*)?");
                i += 3;
            }
            else if (p.startsWith("**", i)) {
                re.append(".*");
                i += 2;
            }
            else if (c == '*') {
                re.append("[^/]*");
                i++;
            }
            else if (c == '?') {
                re.append("[^/]");
                i++;
            }
            else {
                re.append(Pattern.quote(String.valueOf(c)));
                i++;
            }
        }
        return Pattern.compile(re.toString());
    }
}
