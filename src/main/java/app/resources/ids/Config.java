/*
 * Holds two integer bounds, a first and a last string id.
 */
package app.resources.ids;

public final class Config {
  public static final int firstStringId = 2131886320;
  
  public static final int lastStringId = 2131886811;
}
