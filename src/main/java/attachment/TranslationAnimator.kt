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

    private val fields = ArrayList<AnimatableField>()

    fun register(field: AnimatableField) {
        if (!fields.contains(field)) fields.add(field)
    }

    fun unregister(field: AnimatableField) {
        fields.remove(field)
    }

    /** Moves every registered view to [translationY]. */
    fun translateAll(translationY: Float, duration: Long? = null) {
        fields.forEach { it.animateTranslationY(translationY, duration) }
    }
}
