/*
 * Resource ids for three dimensions, each held as a compile-time int constant.
 */
package androidx.recyclerview;

public abstract class R$dimen {
  public static final int fastscroll_default_thickness = 2131165331;
  
  public static final int fastscroll_margin = 2131165332;
  
  public static final int fastscroll_minimum_range = 2131165333;
}
