/*
 * Builds a fallback list of launcher grid cells as three groups of x,y positions. Each call
 * returns a new mutable list, so a caller may change it without affecting later calls.
 */
package com.huaban.bizhi.util.launcher;

import java.util.ArrayList;
import java.util.List;

public class DefaultLayout {

    public static List<Cell[]> getDefault() {
        return new ArrayList<Cell[]>() {
            private static final long serialVersionUID = 1L;
            {
                // First group: (2,2), (3,2), then x from 0 to 3 at y 3.
                add(new Cell[] {
                        Cell.of(2, 2), Cell.of(3, 2), Cell.of(0, 3),
                        Cell.of(1, 3), Cell.of(2, 3), Cell.of(3, 3),
                });
                add(new Cell[] {
                        Cell.of(0, 0), Cell.of(1, 0), Cell.of(2, 0),
                        Cell.of(3, 0), Cell.of(0, 1), Cell.of(1, 1),
                });
                add(new Cell[] {
                        Cell.of(0, 0), Cell.of(1, 0),
                });
            }            
        };

    }
    
    public static class Cell {
        public int x;
        public int y;
        /**
         * The factory is package-private, so code outside this package can read and change x and y
         * but cannot create a Cell.
         */
        static Cell of(int x, int y) {
            return new Cell(x, y);
        }
        
        private Cell(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }
}
