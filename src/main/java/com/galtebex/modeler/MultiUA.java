/*
 * Combines several undo actions into one. Do runs each child with m_bAutoNotify cleared, Undo
 * calls the children in reverse order, and Redo calls them in forward order.
 */
package com.galtebex.modeler;

import java.util.ArrayList;

class MultiUA extends UndoAction // 多个操作组合
{
	ArrayList<UndoAction> m_alUA = new ArrayList<UndoAction>();

	@Override
	void Do()
	{
		super.Do();
		for(int i = 0; i < m_alUA.size(); ++i)
		{
			UndoAction ua = m_alUA.get(i);
			ua.m_bAutoNotify = false; // 子项都不自动发送消息
			ua.Do();
		}
	}

	@Override
	void Undo()
	{
		super.Undo();
		for(int i = m_alUA.size() - 1; i >= 0; --i) // 逆向操作
			m_alUA.get(i).Undo();
	}
	
	@Override
	void Redo()
	{
		super.Redo();
		for(int i = 0; i < m_alUA.size(); ++i)
			m_alUA.get(i).Redo();
	}
}
