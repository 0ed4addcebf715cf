/*
 * Converts a lock pattern to and from text for the pattern library. encrypt stores each cell id
 * one-based and joins them with '-', so cells 0, 4 and 8 become "1-5-9". decrypt splits on any
 * non-digit and subtracts one again, which restores the same cells.
 */
package com.caldafen.passwordhome;

import android.content.Context;

import com.haibison.android.lockpattern.collect.Lists;
import com.haibison.android.lockpattern.util.IEncrypter;
import com.haibison.android.lockpattern.widget.LockPatternView.Cell;

import java.util.List;

public class LPEncrypter implements IEncrypter
{
	@Override
	public char[] encrypt(Context context, List<Cell> pattern) 
	{
		final StringBuilder result = new StringBuilder ();
        for (final Cell cell : pattern) 
        {
            result.append(Integer.toString(cell.getId() + 1)).append('-');
        }
        // Drops the '-' that was appended after the last cell.
        return result.substring(0, result.length() - 1).toCharArray();
	}

	@Override
	public List<Cell> decrypt(Context context, char[] encryptedPattern) 
	{
		final List<Cell> result = Lists.newArrayList ();

        final String[] ids = new String(encryptedPattern).split("[^0-9]");
        for (final String id : ids)
            result.add(Cell.of(Integer.parseInt(id) - 1));

        return result;
	}
}
