// Stand-in for an obfuscated transition: the support library's ChangeBounds.
package com.b;

import android.support.transition.ChangeBounds;

public class b_2 extends ChangeBounds {
}
