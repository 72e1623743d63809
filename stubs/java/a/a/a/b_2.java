/*
 * Stand-in for an outside menu-icon badge library (a.a.a) that no registry serves: it draws a small
 * text badge, such as "AD", over a menu icon. b_2 gives the badge shapes.
 */
package a.a.a;

public final class b_2 {
    /** The rounded-rectangle badge shape. */
    public static final int ROUND_RECT = 0;

    private b_2() {
    }

    /** The default badge shape. */
    public static int a() {
        return ROUND_RECT;
    }
}
