/*
 * Exposes one static, non-final int identifier, view_tree_lifecycle_owner, for this package.
 */
package androidx.lifecycle.runtime;

public abstract class R$id {
    public static int view_tree_lifecycle_owner = 2131231156;
}
