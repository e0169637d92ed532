/*
 * Keeps two stacks of undo actions: recorded actions go on the undo stack, undoing moves them to
 * the redo stack and redoing moves them back, each calling the action's own Undo or Redo.
 * Recording a new action empties the redo stack.
 */
package com.galtebex.modeler;

import java.util.ArrayDeque;

class UndoActionManager {

    ArrayDeque<UndoAction>    m_adUndoStack;
    ArrayDeque<UndoAction>    m_adRedoStack;
    int                       m_nCapacity;

    UndoActionManager(int nCapacity) {
        m_adUndoStack = new ArrayDeque<UndoAction>();
        m_adRedoStack = new ArrayDeque<UndoAction>();

        m_nCapacity = nCapacity;
    }

    void SetLastAction(UndoAction uaLast) {
        if (null != uaLast) {
            // A new action makes the previously undone actions unreachable for redo.
            m_adRedoStack.clear();
            // drop the oldest action once the capacity is reached
            if (m_adUndoStack.size() == m_nCapacity)
                m_adUndoStack.pollFirst();
            m_adUndoStack.addLast(uaLast);
        }
    }

    /**
     * Precondition: CanUndo(nActionCount) is true, since pollLast yields null on an empty stack.
     */
    void Undo(int nActionCount) {
        for (int i = 0; i < nActionCount; i++) {
            UndoAction ua = m_adUndoStack.pollLast();
            ua.Undo();
            m_adRedoStack.addLast(ua);
        }
    }

    boolean CanUndo(int nActionCount) {
        if (nActionCount <= m_adUndoStack.size())
            return true;
        return false;
    }

    void Redo(int nActionCount) {
        for (int i = 0; i < nActionCount; i++) {
            UndoAction ua = m_adRedoStack.pollLast();
            ua.Redo();
            m_adUndoStack.addLast(ua);
        }
    }

    boolean CanRedo(int nActionCount) {
        if (nActionCount <= m_adRedoStack.size())
            return true;
        return false;
    }

}
