// Stand-in for an obfuscated transition: the support library's Fade.
package com.b;

import android.support.transition.Fade;

public class d extends Fade {
}
