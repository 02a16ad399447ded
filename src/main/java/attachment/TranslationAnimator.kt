/*
 * The outer class has no state or methods; it only groups the nested AnimatableField interface.
 */
package attachment

/**
 * Moves floating views (such as a floating action button) up and down together, e.g. out of the
 * way of the keyboard or a snack bar.
 */
class TranslationAnimator {

    /** A view that can be moved vertically, with an animation of [duration] ms (null: default). */
    interface AnimatableField {
        fun animateTranslationY(desiredY: Float, duration: Long?)
    }
}
