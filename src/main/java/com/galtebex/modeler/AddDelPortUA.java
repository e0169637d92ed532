/*
 * Records one insertion or removal of an input or output port on a module control. It undoes and
 * redoes that change by removing the same Port object at the recorded index or putting it back
 * there, then refreshing the control.
 */
package com.galtebex.modeler;

import com.galtebex.model.Port;

import java.util.ArrayList;

class AddDelPortUA extends UndoAction {

	enum Type {
		Add, Del;
	}
	Type m_eType;
	ModuleControl m_mc;
	Port m_port;
	int m_nIndex;
	boolean m_bInput;

	/**
	 * The Port is read from nIndex in the chosen list when the action is built, so that list must
	 * hold the affected port at that index at this moment.
	 */
	AddDelPortUA(Type eType, ModuleControl mc, int nIndex, boolean bInput) {
		m_eType = eType;
		m_mc = mc;
		m_nIndex = nIndex;
		m_bInput = bInput;
		ArrayList<Port> al = m_bInput ? m_mc.m_module.GetInputPorts() : m_mc.m_module.GetOutputPorts();
		m_port = al.get(nIndex);
	}

	void Undo() {
		super.Undo();
		DoAction(OpType.UNDO);
	}
	
	void Redo() {
		super.Redo();
		DoAction(OpType.REDO);
	}
	
	void DoAction(OpType eOpType) {
		// Undoing an add and redoing a delete both remove the port at m_nIndex. The other two
		// cases put m_port back at that same index, so later ports shift by one.
		if (m_eType == Type.Add && eOpType == OpType.UNDO || m_eType == Type.Del && eOpType == OpType.REDO) {
			ArrayList<Port> al = m_bInput ? m_mc.m_module.GetInputPorts() : m_mc.m_module.GetOutputPorts();
			al.remove(m_nIndex);
		} else {
			ArrayList<Port> al = m_bInput ? m_mc.m_module.GetInputPorts() : m_mc.m_module.GetOutputPorts();
			al.add(m_nIndex, m_port);
		}
		m_mc.Update();
	}
}
