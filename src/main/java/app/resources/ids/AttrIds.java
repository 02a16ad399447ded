/*
 * Holds two integer bounds, a first and a last attribute id.
 */
package app.resources.ids;

public final class AttrIds {
  public static final int firstAttrId = 2130772004;
  
  public static final int lastAttrId = 2130772008;
}
