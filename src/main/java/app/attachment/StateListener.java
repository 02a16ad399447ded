/*
 * The defaults chain so that a view overrides only what it has: onComplete calls onFinished, then
 * hideLoading, then showImage. showLoading calls showSpinner.
 */
package app.attachment;

/**
 * A view that shows the loading state of the action it started: a spinner while loading, its
 * normal look (image, title) once done. Views implement the pair they have; the other pair
 * follows from it. Being a {@link CompletionListener}, it is told when the screen its action
 * opened is shown, which ends the loading state.
 */
public interface StateListener extends CompletionListener {

    /**
     * Empty by default, so a view without a spinner needs no override.
     */
    default void showSpinner() {
    }

    default void showImage() {
    }

    default void showLoading() {
        showSpinner();
    }

    default void hideLoading() {
        showImage();
    }

    /** The screen its action opened is shown: ends the loading state. */
    default void onFinished() {
        hideLoading();
    }

    /**
     * Completion ends loading through onFinished.
     */
    @Override
    default void onComplete() {
        onFinished();
    }
}
