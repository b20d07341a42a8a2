/*
 * Holds a set of distinct listeners in insertion order and hands each one to a visitor callback;
 * DownloadSupport uses it to fan events out to its download listeners.
 */
package com.huaban.bizhi.download;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ListenerGroup<L> {

    public ListenerGroup() {
        this._listeners = new ArrayList<>();
    }

    public void add(final L listener) {
        // Distinctness is judged by equals, so re-adding an equal listener keeps its original
        // position.
        if (!this._listeners.contains(listener)) {
            this._listeners.add(listener);
        }
    }

    public void remove(final L listener) {
        this._listeners.remove(listener);
    }

    /**
     * Visits listeners in the order they were added; an empty group calls the visitor zero times.
     */
    public void visit(final VisitorCallback<L> visitor) {
        if (this._listeners.size() > 0) {
            final Iterator<L> itor = this._listeners.iterator();
            while (itor.hasNext()) {
                visitor.visit(itor.next());
            }
        }
    }

    public int count() {
        return _listeners.size();
    }

    public interface VisitorCallback<L> {
        void visit(L listener);
    }

    private List<L> _listeners;
}
