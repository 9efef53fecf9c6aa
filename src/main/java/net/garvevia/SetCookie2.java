/*
 * Extends SetCookie with a comment URL, port list and discard flag.
 */
package net.garvevia;

public interface SetCookie2 extends SetCookie {
    void setCommentURL(String commentURL);

    void setPorts(int[] ports);

    void setDiscard(boolean discard);
}
