/*
 * Base undo step: Do registers it as the manager's latest action while m_bAutoNotify is true.
 */
package com.galtebex.modeler;

public class UndoAction {

    enum OpType {DO, UNDO, REDO}

    boolean       m_bAutoNotify = true;

    UndoAction() {

    }

    void Do() {
        if (m_bAutoNotify)
            Modeler.m_uam.SetLastAction(this);
    }
    void Undo() {

    }
    void Redo() {

    }

}
