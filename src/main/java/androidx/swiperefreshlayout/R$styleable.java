/*
 * Attribute arrays for this package; SwipeRefreshLayout has a single attribute.
 */
package androidx.swiperefreshlayout;

public abstract class R$styleable {
	public static final int[] ColorStateListItem = { 16843173, 16843551, 16844359, 2130968623, 2130969274 };
	public static final int[] FontFamily = { 2130969152, 2130969153, 2130969154, 2130969155, 2130969156, 2130969157, 2130969158 };
	public static final int[] FontFamilyFont = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130969150, 2130969159, 2130969160, 2130969161, 2130969952 };
	public static final int[] GradientColor = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
	public static final int[] GradientColorItem = { 16843173, 16844052 };
	/**
	 * The array holds exactly one entry, so its only index constant is 0.
	 */
	public static final int[] SwipeRefreshLayout = { 2130969740 };
	/**
	 * Index 0 reads the first and only entry of SwipeRefreshLayout.
	 */
	public static final int SwipeRefreshLayout_swipeRefreshLayoutProgressSpinnerBackgroundColor = 0;
}
