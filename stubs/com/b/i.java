// Stand-in for the obfuscated transition manager: hands on to the support transition library.
package com.b;

import android.support.transition.Transition;
import android.support.transition.TransitionManager;
import android.view.ViewGroup;

public class i {
    /** beginDelayedTransition(sceneRoot, transition) */
    public static void a(ViewGroup sceneRoot, Transition transition) {
        TransitionManager.beginDelayedTransition(sceneRoot, transition);
    }
}
