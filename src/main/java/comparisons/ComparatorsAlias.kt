/*
 * Empty open class with no members, extended by ComparatorsBase.
 */
package comparisons

open class ComparatorsAlias
