// Stand-in for the lock-pattern library, written from the app's callers (LPEncrypter).
package com.haibison.android.lockpattern.util;

import android.content.Context;

import com.haibison.android.lockpattern.widget.LockPatternView.Cell;

import java.util.List;

public interface IEncrypter {
    char[] encrypt(Context context, List<Cell> pattern);

    List<Cell> decrypt(Context context, char[] encryptedPattern);
}
