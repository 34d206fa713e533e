// Stand-in for the obfuscated image loader's callback (Picasso's Callback): a() on success,
// b() on error.
package com.a.a;

public interface e {
    void a();

    void b();
}
