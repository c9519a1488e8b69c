/*
 * Builds a character tree from the word list once, in the constructor. replaceSensitiveWord then
 * walks the text left to right, asking matchLength for a listed word at each position and
 * appending either mask characters or the original character.
 */
package robot.kidsblock.fdx.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Masks the words listed in assets/sensitive_words.txt (one a line). The words are kept in a
 * character tree; matchType 1 takes the shortest listed word at a position, any other the longest.
 */
public class SensitivewordFilter {
    public static final int MIN_MATCH_TYPE = 1;
    private static final String WORD_FILE = "sensitive_words.txt";

    private static class Node {
        /**
         * Each node maps the next character to its child. end marks that the path from the root
         * spells a whole listed word.
         */
        final Map<Character, Node> next = new HashMap<>();
        boolean end;
    }

    private final Node root = new Node();

    public SensitivewordFilter(Context context) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open(WORD_FILE), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Words are stored in lower case. matchLength lowercases each text character, so
                // matching ignores case.
                addWord(line.trim().toLowerCase());
            }
        } catch (IOException e) {
            // If the file cannot be read, the tree keeps whatever words were read before the
            // failure, possibly none, and text with no listed words comes back unchanged.
            e.printStackTrace();
        }
    }

    private void addWord(String word) {
        if (word.isEmpty()) {
            return;
        }
        Node node = root;
        for (char c : word.toCharArray()) {
            Node child = node.next.get(c);
            if (child == null) {
                child = new Node();
                node.next.put(c, child);
            }
            node = child;
        }
        node.end = true;
    }

    /**
     * Length of the listed word that starts at begin, or 0.
     */
    private int matchLength(String text, int begin, int matchType) {
        Node node = root;
        int found = 0;
        for (int i = begin; i < text.length(); i++) {
            // The walk stops as soon as a character has no child. It returns the last end it
            // passed, or 0.
            node = node.next.get(Character.toLowerCase(text.charAt(i)));
            if (node == null) {
                break;
            }
            if (node.end) {
                // Example with the words "ab" and "abcd": on "abcde" the shortest mode stops at 2
                // and the longest goes on to 4. On "abcx" the longest still returns 2, because x
                // breaks the walk after the end at b.
                found = i - begin + 1;
                if (matchType == MIN_MATCH_TYPE) {
                    break;
                }
            }
        }
        return found;
    }

    public String replaceSensitiveWord(String txt, int matchType, String replaceChar) {
        StringBuilder result = new StringBuilder();
        int i = 0;
        while (i < txt.length()) {
            int length = matchLength(txt, i, matchType);
            if (length > 0) {
                // replaceChar is appended once per matched character, so a replacement longer than
                // one character makes the output longer than the input.
                for (int k = 0; k < length; k++) {
                    result.append(replaceChar);
                }
                // Scanning resumes after the match, so a word that overlaps the masked one is not
                // checked again.
                i += length;
            } else {
                result.append(txt.charAt(i));
                i++;
            }
        }
        return result.toString();
    }
}
