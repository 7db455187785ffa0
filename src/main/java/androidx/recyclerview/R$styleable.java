/*
 * Attribute arrays with index constants; each RecyclerView_* constant is a position inside the
 * RecyclerView array, not an id of its own.
 */
package androidx.recyclerview;

public abstract class R$styleable {
	public static final int[] ColorStateListItem = { 16843173, 16843551, 16844359, 2130968623, 2130969274 };
	public static final int[] FontFamily = { 2130969152, 2130969153, 2130969154, 2130969155, 2130969156, 2130969157, 2130969158 };
	public static final int[] FontFamilyFont = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130969150, 2130969159, 2130969160, 2130969161, 2130969952 };
	public static final int[] GradientColor = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
	public static final int[] GradientColorItem = { 16843173, 16844052 };
	/**
	 * Order matters: the index constants below count from 0 in this array, so reordering it shifts
	 * every lookup.
	 */
	public static final int[] RecyclerView = { 16842948, 16842987, 16842993, 2130969107, 2130969108, 2130969109, 2130969110, 2130969111, 2130969291, 2130969617, 2130969687, 2130969698 };
	public static final int RecyclerView_android_clipToPadding = 1;
	public static final int RecyclerView_android_descendantFocusability = 2;
	/**
	 * The orientation, clipToPadding and descendantFocusability indices come first, at 0 to 2,
	 * before the fast-scroll entries.
	 */
	public static final int RecyclerView_android_orientation = 0;
	public static final int RecyclerView_fastScrollEnabled = 3;
	public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
	public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
	public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
	public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
	public static final int RecyclerView_layoutManager = 8;
	public static final int RecyclerView_reverseLayout = 9;
	/**
	 * For example, spanCount is 10, so it reads the eleventh entry; stackFromEnd at 11 reads the
	 * last of the twelve.
	 */
	public static final int RecyclerView_spanCount = 10;
	public static final int RecyclerView_stackFromEnd = 11;
}
