package com;

import java.util.HashMap;

/**
 * An adapter whose rows fall into first-letter sections: FastScrollRecyclerView's letter bar
 * scrolls to the position a letter maps to.
 */
public interface LetterIndexAdapter {
    HashMap<String, Integer> getLetterPositions();
}
