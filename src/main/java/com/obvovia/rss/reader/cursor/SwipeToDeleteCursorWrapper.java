/*
 * Maps each outer position to an underlying one by skipping the hidden row. It keeps its own
 * position because after the hidden row the underlying position is one higher. Every move method
 * goes through moveToPosition, so the mapping lives in one place.
 */
package com.obvovia.rss.reader.cursor;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * Hides the row at one position, so a swiped row leaves the list before the provider's delete
 * comes back. The rows after it move up by one.
 */
public class SwipeToDeleteCursorWrapper extends CursorWrapper {
    private final int mHiddenPosition;
    private int mPosition = -1;

    public SwipeToDeleteCursorWrapper(Cursor cursor, int position) {
        super(cursor);
        mHiddenPosition = position;
    }

    @Override
    public int getCount() {
        return super.getCount() - 1;
    }

    @Override
    public int getPosition() {
        return mPosition;
    }

    @Override
    public boolean moveToPosition(int position) {
        // Clamped to -1..count, the range a cursor position may take. Example: hiding position 2
        // of 5 rows gives count 4. Outer 2 reads row 3 and outer 3 reads row 4. Outer 4 moves to
        // 5, past the end, and returns false.
        mPosition = Math.max(-1, Math.min(position, getCount()));
        return super.moveToPosition(mPosition >= mHiddenPosition ? mPosition + 1 : mPosition);
    }

    @Override
    public boolean move(int offset) {
        return moveToPosition(mPosition + offset);
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return moveToPosition(getCount() - 1);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(mPosition + 1);
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(mPosition - 1);
    }

    @Override
    public boolean isFirst() {
        return mPosition == 0 && getCount() > 0;
    }

    @Override
    public boolean isLast() {
        return mPosition == getCount() - 1 && getCount() > 0;
    }

    @Override
    public boolean isBeforeFirst() {
        // An empty cursor counts as both before first and after last.
        return mPosition == -1 || getCount() == 0;
    }

    @Override
    public boolean isAfterLast() {
        return mPosition == getCount() || getCount() == 0;
    }
}
