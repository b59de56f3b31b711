/*
 * Exposes one static, non-final int attribute identifier, recyclerViewStyle, for this package.
 */
package androidx.recyclerview;

public abstract class R$attr {
    public static int recyclerViewStyle = 2130903803;
}
