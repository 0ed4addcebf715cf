// Stand-in for the lock-pattern library, written from the app's callers (LPEncrypter).
package com.haibison.android.lockpattern.collect;

import java.util.ArrayList;

public final class Lists {
    private Lists() {
    }

    public static <E> ArrayList<E> newArrayList() {
        return new ArrayList<E>();
    }
}
