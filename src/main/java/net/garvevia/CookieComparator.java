/*
 * Orders cookies by name, then by domain ignoring case, then by path, so cookies with the same
 * name, domain and path compare as equal. A null domain counts as an empty string and a domain
 * with no dot gets ".local" added; a null path counts as "/". For names equal, domains "A.com" and
 * "a.com" tie, and paths "/" and null tie too.
 */
package net.garvevia;

import java.io.Serializable;
import java.util.Comparator;

public class CookieComparator implements Serializable, Comparator {
    public int compare(Cookie c1, Cookie c2) {
        int result = c1.getName().compareTo(c2.getName());
        if (result == 0) {
            String dom1 = c1.getDomain();
            if (dom1 == null) {
                dom1 = "";
            } else if (dom1.indexOf(46) == -1) {
                dom1 = dom1 + ".local";
            }

            String domain2 = c2.getDomain();
            String dom2 = domain2 != null ? domain2 : "";
            if (domain2 != null && dom2.indexOf(46) == -1) {
                dom2 = dom2 + ".local";
            }

            // Case is ignored for domains, but names and paths compare case-sensitively.
            result = dom1.compareToIgnoreCase(dom2);
        }

        if (result == 0) {
            String path1 = c1.getPath();
            if (path1 == null) {
                path1 = "/";
            }

            String path2 = c2.getPath();
            if (path2 == null) {
                path2 = "/";
            }

            result = path1.compareTo(path2);
        }

        return result;
    }

    public int compare(Object o1, Object o2) {
        return this.compare((Cookie)o1, (Cookie)o2);
    }
}
