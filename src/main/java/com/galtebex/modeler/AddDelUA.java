/*
 * Undoes and redoes adding or deleting a group of controls on the model canvas. DoAction first
 * clears the shared selection and then either removes each control, together with its module or
 * pipe, from the canvas and model lists, or puts them all back. It then refreshes the scroll range
 * and repaints.
 */
package com.galtebex.modeler;

import com.galtebex.model.Module;
import com.galtebex.model.Pipe;

import java.util.Iterator;
import java.util.LinkedList;

class AddDelUA extends UndoAction {

	enum Type {
		Add, Del;
	}
	Type m_eType;
	/**
	 * Controls covered by this action. DoAction walks them in list order.
	 */
	LinkedList<Control> m_llControl;

	AddDelUA(Type eType) {
		m_eType = eType;
		m_llControl = new LinkedList<Control>();
	}

	void Undo() {
		super.Undo();
		DoAction(OpType.UNDO);
	}
	
	void Redo() {
		super.Redo();
		DoAction(OpType.REDO);
	}
	
	/**
	 * Every control in the shared selection is deselected before the lists change, so no removed
	 * control stays selected.
	 */
	void DoAction(OpType eOpType) {
		// 取消选择。
		Iterator<Control> it = Modeler.m_cModel.m_llControlSel.iterator();
		while (it.hasNext()) {
			Control c = it.next();
			c.m_bSelected = false;
		}
		Modeler.m_cModel.m_llControlSel.clear();

		// 删除或恢复模块、管道。
		LinkedList<Module> llModule = Modeler.m_cModel.m_model.GetModules();
		LinkedList<Pipe> llPipe = Modeler.m_cModel.m_model.GetPipes();
		// Undoing an add and redoing a delete take each control off the canvas list and its Module
		// or Pipe out of the model.
		if (m_eType == Type.Add && eOpType == OpType.UNDO || m_eType == Type.Del && eOpType == OpType.REDO) {
			it = m_llControl.iterator();
			while (it.hasNext()) {
				Control c = it.next();
				Modeler.m_cModel.m_llControl.remove(c);
				if (c.m_eType == Control.Type.Module) {
					ModuleControl mc = (ModuleControl) c;
					llModule.remove(mc.GetModule());
				} else if (c.m_eType == Control.Type.Pipe) {
					PipeControl pc = (PipeControl) c;
					llPipe.remove(pc.m_pipe);
				}
			}
		} else {
			// Restored items are appended at the end of the model and canvas lists, not at their
			// former positions. Each restored control is left selected.
			it = m_llControl.iterator();
			while (it.hasNext()) {
				Control c = it.next();
				if (c.m_eType == Control.Type.Module) {
					ModuleControl mc = (ModuleControl) c;
					llModule.add(mc.GetModule());
				} else if (c.m_eType == Control.Type.Pipe) {
					PipeControl pc = (PipeControl) c;
					llPipe.add(pc.m_pipe);
				}
				Modeler.m_cModel.m_llControl.add(c);
				c.m_bSelected = true;
				Modeler.m_cModel.m_llControlSel.add(c);
			}
		}
		// 更新滚动信息。
		Modeler.m_cModel.UpdateScrollInfo();
		// UpdateScrollInfo runs before the repaint so that the scroll range matches the changed
		// set of controls.
		Modeler.m_cModel.redraw();
	}
}
