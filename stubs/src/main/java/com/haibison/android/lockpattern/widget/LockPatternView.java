// Stand-in for the lock-pattern library, written from the app's callers (LPEncrypter, LockPatternActivity).
package com.haibison.android.lockpattern.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of buttons. Child i (also tagged with Integer i) is cell i = row*3+col.
 * A cell joins the pattern when it is clicked or when a drag passes over it; a cell joins at most once.
 */
public class LockPatternView extends GridLayout {

    public static class Cell {
        private static final Cell[] CELLS = new Cell[9];

        static {
            for (int i = 0; i < 9; i++)
                CELLS[i] = new Cell(i);
        }

        private final int id;

        private Cell(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public static Cell of(int id) {
            if (id < 0 || id > 8)
                throw new IllegalArgumentException("cell id out of range: " + id);
            return CELLS[id];
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Cell && ((Cell) o).id == id;
        }

        @Override
        public int hashCode() {
            return id;
        }

        @Override
        public String toString() {
            return "Cell(" + id + ")";
        }
    }

    private final List<Cell> pattern = new ArrayList<Cell>();
    private final Rect hit = new Rect();

    /**
     * Each dot here is a Button in a GridLayout that also joins the pattern on a plain click,
     * while the library's view draws its dots itself and follows the finger across them.
     */
    public LockPatternView(Context context) {
        super(context);
        setColumnCount(3);
        int size = (int) (72 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < 9; i++) {
            final Cell cell = Cell.of(i);
            Button b = new Button(context);
            b.setTag(i);
            b.setContentDescription("Dot " + (i + 1));
            b.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    addCell(cell);
                }
            });
            LayoutParams lp = new LayoutParams();
            lp.width = size;
            lp.height = size;
            addView(b, lp);
        }
    }

    private void addCell(Cell cell) {
        if (pattern.contains(cell))
            return;
        pattern.add(cell);
        ((Button) getChildAt(cell.getId())).setText(String.valueOf(pattern.size()));
    }

    public List<Cell> getPattern() {
        return new ArrayList<Cell>(pattern);
    }

    public void setPattern(List<Cell> cells) {
        clearPattern();
        for (Cell c : cells)
            addCell(c);
    }

    public void clearPattern() {
        pattern.clear();
        for (int i = 0; i < getChildCount(); i++)
            ((Button) getChildAt(i)).setText("");
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).getHitRect(hit);
                if (hit.contains((int) ev.getX(), (int) ev.getY()))
                    addCell(Cell.of(i));
            }
        }
        return true;
    }
}
