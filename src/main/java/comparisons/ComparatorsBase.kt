/*
 * Empty open class that extends ComparatorsAlias and adds no members.
 */
package comparisons

open class ComparatorsBase : ComparatorsAlias()
