/* Badge library stand-in (see b_2): wraps an icon and its badge in one drawable. */
package a.a.a;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public final class c {
    /** The icon with the badge over it, for MenuItem.setIcon. */
    public Drawable a_5;
    /** The badge itself (a d). */
    public Object b;

    private c() {
    }

    public static c a(Drawable icon, d.a_2 style) {
        d badge = new d(style);
        c result = new c();
        result.b = badge;
        result.a_5 = icon == null ? badge : new LayerDrawable(new Drawable[] {icon, badge});
        return result;
    }
}
