/*
 * Stores one point per module control to undo or redo a move. Do snapshots each module's current
 * location. Undo and Redo both call DoAction, which swaps every module's location with its stored
 * point, so repeated calls alternate between the two positions.
 */
package com.galtebex.modeler;

import java.util.ArrayList;

class MoveUA extends UndoAction // 移动操作
{
	ArrayList<ModuleControl> m_almc = new ArrayList<ModuleControl>();
	ArrayList<java.awt.Point> m_alPoint = new ArrayList<java.awt.Point>();

	@Override
	void Do()
	{
		super.Do();
		// m_alPoint is filled in the same order as m_almc, and DoAction depends on indices
		// matching.
		for(int i = 0; i < m_almc.size(); ++i)
		{
			ModuleControl mc = m_almc.get(i);
			m_alPoint.add(new java.awt.Point(mc.GetModule().GetLocation()));
		}
	}

	@Override
	void Undo()
	{
		super.Undo();
		DoAction();
	}
	
	@Override
	void Redo()
	{
		super.Redo();
		DoAction();
	}

	void DoAction()
	{
		java.awt.Point ptSwap = new java.awt.Point();
		for(int i = 0; i < m_almc.size(); ++i)
		{
			ModuleControl mc = m_almc.get(i);
			java.awt.Point ptLocation = mc.GetModule().GetLocation();
			ptSwap.x = ptLocation.x;
			ptSwap.y = ptLocation.y;
			java.awt.Point pt = m_alPoint.get(i);
			mc.GetModule().SetLocation(pt.x, pt.y);
			pt.x = ptSwap.x;
			pt.y = ptSwap.y;
		}
		Modeler.m_cModel.UpdateScrollInfo();
		Modeler.m_cModel.redraw();
	}
}
