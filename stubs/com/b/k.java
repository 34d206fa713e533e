// Stand-in for the obfuscated transition set: the support library's TransitionSet.
package com.b;

import android.support.transition.Transition;
import android.support.transition.TransitionSet;

public class k extends TransitionSet {
    /** setOrdering(ordering) */
    public k a(int ordering) {
        setOrdering(ordering);
        return this;
    }

    /** addTransition(transition) */
    public k b(Transition transition) {
        addTransition(transition);
        return this;
    }
}
