/*
 * The four ways a layout size is measured, as Dimension uses them.
 */
package fieldlayout

/** How a layout dimension is measured: filling the parent, a percentage of it, or dp. */
enum class DimensionType {
    PARENT,
    PERCENT,
    DP,
    WRAP,
}
