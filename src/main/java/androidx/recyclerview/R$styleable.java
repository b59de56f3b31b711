/*
 * Pairs arrays of attribute identifiers with int constants that index into them. Each
 * RecyclerView_* constant is a position in the RecyclerView array, so a lookup takes the array
 * together with one of those constants. Every field is public, static and non-final, so any code
 * can reassign it.
 */
package androidx.recyclerview;

public abstract class R$styleable {
    public static int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130903082, 2130903553};
    public static int[] FontFamily = {2130903460, 2130903461, 2130903462, 2130903463, 2130903464, 2130903465, 2130903466};
    public static int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903458, 2130903467, 2130903468, 2130903469, 2130904041};
    public static int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static int[] GradientColorItem = {16843173, 16844052};
    /**
     * The twelve entries are indexed 0 to 11 by the constants below; for example,
     * RecyclerView_layoutManager = 8 selects the ninth element, 2130903562.
     */
    public static int[] RecyclerView = {16842948, 16842987, 16842993, 2130903423, 2130903424, 2130903425, 2130903426, 2130903427, 2130903562, 2130903808, 2130903850, 2130903857};
    public static int RecyclerView_android_clipToPadding = 1;
    public static int RecyclerView_android_descendantFocusability = 2;
    /**
     * The indices follow array order, not declaration order: orientation is 0 though it is
     * declared after clipToPadding (1) and descendantFocusability (2).
     */
    public static int RecyclerView_android_orientation = 0;
    public static int RecyclerView_fastScrollEnabled = 3;
    public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    public static int RecyclerView_layoutManager = 8;
    public static int RecyclerView_reverseLayout = 9;
    public static int RecyclerView_spanCount = 10;
    public static int RecyclerView_stackFromEnd = 11;
}
