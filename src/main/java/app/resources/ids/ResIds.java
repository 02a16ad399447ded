/*
 * Holds two integer bounds, a first and a last resource id.
 */
package app.resources.ids;

public final class ResIds {
  public static final int firstResId = 2131034114;
  
  public static final int lastResId = 2131034129;
}
