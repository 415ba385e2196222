package app.ui;

import su.zenlebex.client305_MVGroupTechnologics.R;
import y0.f_2;
import y0.h_2;
import y0.r_2;

/**
 * Static helpers only. Abstract so it is never instantiated.
 */
abstract public class NavOptionsHelper {

    static public r_2 defaultOptions() {
        return defaultOptionsBuilder().a();
    }

    static public r_2.a_2 defaultOptionsBuilder() {
        return new r_2.a_2()
                .b(R.anim.default_enter_anim)
                .c(R.anim.default_exit_anim)
                .e(R.anim.default_pop_enter_anim)
                .f(R.anim.default_pop_exit_anim);
    }

    public static r_2 optionsFor(h_2 fragment) {
        f_2 holder = fragment.H();
        // A null holder gives the plain default animations, with no g(...) call.
        return (holder != null)
                ? defaultOptionsBuilder().g(holder.f().l(), false).a()
                : defaultOptions();
    }

}
