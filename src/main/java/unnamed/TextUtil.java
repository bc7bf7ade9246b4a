/*
 * Case-insensitive string ordering for an ObjectMatcher, plus zero padding and blank checks.
 */
package unnamed;

public final class TextUtil implements ObjectMatcher {

    @Override
    public boolean matches(Object a, Object b) {
        // Both strings are lowercased first, so "apple" against "Banana" gives true; equal strings
        // give false here and in differs.
        String first = ((String) a).toLowerCase();
        String second = ((String) b).toLowerCase();
        return (first.compareTo(second) < 0);
    }

    @Override
    public boolean differs(Object a, Object b) {
        String first = ((String) a).toLowerCase();
        String second = ((String) b).toLowerCase();
        return (first.compareTo(second) > 0);
    }

    /**
     * Prepends zeros until size is reached, so padLeft(7, 3) gives "007"; longer results are
     * returned unchanged.
     */
    public static String padLeft(long value, int size) {
        String result = Long.toString(value);
        while (result.length() < size) {
            result = "0" + result;
        }

        return result;
    }

    /**
     * Only the space character counts as blank, so "" gives true and a tab gives false.
     */
    public static boolean isBlank(String s) {
        boolean blank = true;

        for (int i = 0; blank && i < s.length(); i++) {
            if (s.charAt(i) != ' ')
                blank = false;
        }
        
        return blank;
    }
}
