/*
 * Holds four float insets and converts them to and from a braced string in top, left, bottom,
 * right order.
 */
package com.gardafen.members.sdk.views

import app.attachment.TdLog as Logger

class Padding {

    @JvmField
    var left: Float = 0f
    @JvmField
    var top: Float = 0f
    @JvmField
    var right: Float = 0f
    @JvmField
    var bottom: Float = 0f


    constructor(padding: String){
        try {
            // Braces are stripped and commas split, so "{1,2,3,4}" gives top 1, left 2, bottom 3,
            // right 4; any other count or a non-number logs an error and leaves all four at 0.
            val paddingArray: List<String> = padding.replace("{", "").replace("}", "").split(",")
                .toList()
            if (paddingArray.size != 4) {
                throw Exception()
            }
            // Values are assigned only once all four parsed successfully
            val left = paddingArray[1].toFloat()
            val top = paddingArray[0].toFloat()
            val right = paddingArray[3].toFloat()
            val bottom = paddingArray[2].toFloat()
            this.left = left
            this.top = top
            this.right = right
            this.bottom = bottom
        }
        catch (ex: Exception){
            Logger.logError(this, "error: ${ex.message}")
        }
    }

    constructor(left: Float, top: Float, right: Float, bottom: Float) {
        this.left = left
        this.top = top
        this.right = right
        this.bottom = bottom
    }

    constructor()

    override fun toString(): String {
        return "top: $top, left: $left, bottom: $bottom, right: $right" + "\n"
    }

    fun toCssString(): String{
        // Writes the same order the string constructor reads and truncates each value, e.g. a top
        // of 1.7 becomes 1.
        return "{" + "${top.toInt()},${left.toInt()},${bottom.toInt()},${right.toInt()}" + "}"
    }
}
