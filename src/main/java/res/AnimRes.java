/*
 * Gives the animation resources named int constants, each equal to its R.anim id.
 */
package res;

/** Animation resource ids. */
public final class AnimRes {
    private AnimRes() {
    }

    public static final int finishEnter = R.anim.finish_enter;
    public static final int finishExit = R.anim.finish_exit;
    public static final int no_animation = R.anim.no_animation;
}
