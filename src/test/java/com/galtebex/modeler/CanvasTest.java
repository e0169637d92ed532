package com.galtebex.modeler;

import static org.junit.Assert.*;

import com.galtebex.model.Model;
import com.galtebex.model.Module;
import com.galtebex.pluginexample1.ModuleNestedModel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Before;
import org.junit.Test;

/**
 * Modules on the canvas: the module library, dropping a model, mouse editing, the edit menu and undo.
 * The sample model has module A at (40,60) feeding module B at (260,60), which has inputs 输入1 (joined)
 * and 输入2 (free). Points are taken from the module controls, whose width follows the fonts.
 */
public class CanvasTest extends UITest {

	ModelControl m_c;
	Module m_a, m_b;

	@Before
	public void OpenSample() {
		Modeler.Open(ModelerTest.SAMPLE);
		m_c = Modeler.m_cModel;
		m_a = m_c.m_model.GetModules().get(0);
		m_b = m_c.m_model.GetModules().get(1);
	}

	/**
	 * Drags from control c (pressed at its origin) and drops on the canvas at client point (x, y).
	 */
	void DropOnCanvas(org.eclipse.swt.widgets.Control c, int x, int y) {
		Point ptFrom = c.toDisplay(0, 0), pt = m_c.toDisplay(x, y);
		Mouse(c, SWT.MouseDown, 1, 0, 0, 0);
		Mouse(c, SWT.MouseUp, 1, pt.x - ptFrom.x, pt.y - ptFrom.y, 0);
	}

	/**
	 * Ctrl+A pressed while the selected tab's canvas has focus, through the window's key filter. The
	 * window is made active first: under Xvfb a closed dialog leaves no window active.
	 */
	static void CtrlA() {
		Modeler.m_shell.forceActive();
		Modeler.m_cModel.setFocus();
		Flush();
		Event e = new Event();
		e.keyCode = 'a';
		e.stateMask = SWT.CTRL;
		Modeler.m_cModel.notifyListeners(SWT.KeyDown, e);
	}

	@Test
	public void ModuleLibraryListsSearchesAndDropsModules() {
		Object[] result = new Object[4];
		WhenShell("模块库", s -> {
			ModuleLibDlg dlg = m_c.m_dlgModuleLib;
			TreeItem tiGroup = dlg.m_tree.getItem(0);
			result[0] = tiGroup.getText() + tiGroup.getItemCount();
			Find(s, Text.class, null).setText("嵌套");
			result[1] = dlg.m_tree.getSelection()[0].getText();
			result[2] = dlg.m_txtDescription.getText();
			DropOnCanvas(dlg.m_tree, 700, 400);
			result[3] = dlg.m_mc.GetSize();
			s.dispose();
		});
		Menu("模型", "模块库");
		assertEquals("示例2", result[0]);
		assertEquals("嵌套模型", result[1]);
		assertEquals(new ModuleNestedModel().GetDescription(), result[2]);
		assertEquals(3, m_c.m_model.GetModules().size());
		Module m = m_c.m_model.GetModules().getLast();
		assertTrue(m instanceof ModuleNestedModel);
		java.awt.Point ptSize = (java.awt.Point)result[3];
		assertEquals(new java.awt.Point(700 - ptSize.x / 2, 400 - ptSize.y / 2), m.GetLocation());
		assertNull(m_c.m_dlgModuleLib);
	}

	@Test
	public void ModelDraggedFromTheTreeBecomesANestedModule() {
		TreeItem tiRoot = Modeler.m_mm.m_tree.getItem(0);
		for (TreeItem ti : tiRoot.getItems())
			if (ti.getText().equals("示例"))
				Modeler.m_mm.m_tree.setSelection(ti);
		// The tree pane is found where it stands on the screen: with the window moved so that the
		// drop point lies where the pane would be at its parent-relative location, it is still added.
		org.eclipse.swt.widgets.Composite pane = Modeler.m_mm.m_tree.getParent();
		Point ptShell = Modeler.m_shell.getLocation(), pt = m_c.toDisplay(60, 60);
		Modeler.m_shell.setLocation(ptShell.x - pt.x + pane.getSize().x / 2, ptShell.y - pt.y + pane.getSize().y / 2);
		Flush();
		try {
			DropOnCanvas(Modeler.m_mm.m_tree, 60, 60);
		} finally {
			Modeler.m_shell.setLocation(ptShell);
			Flush();
		}
		Module m = m_c.m_model.GetModules().getLast();
		assertEquals(3, m_c.m_model.GetModules().size());
		assertEquals("示例", m.GetName());
		assertEquals(2, ((Model)m.GetParam("Model")).GetModules().size());

		// A model dropped back on the tree adds nothing, and leaves nothing behind for a drag
		// that starts on a folder.
		Mouse(Modeler.m_mm.m_tree, SWT.MouseDown, 1, 0, 0, 0);
		Mouse(Modeler.m_mm.m_tree, SWT.MouseUp, 1, 0, 0, 0);
		Modeler.m_mm.m_tree.setSelection(tiRoot);
		DropOnCanvas(Modeler.m_mm.m_tree, 600, 300);
		assertEquals(3, m_c.m_model.GetModules().size());
	}

	@Test
	public void SelectMoveJoinAndHover() {
		Point ptOut = PortAt(m_c, m_a, 0, false), ptA = At(m_c, m_a, 0.5, 0.5), ptB = At(m_c, m_b, 0.5, 0.5);
		// Joining A's output to B's free last input adds a pipe and a new free input.
		ClickAt(m_c, ptOut, 0);
		ClickAt(m_c, PortAt(m_c, m_b, 1, true), 0);
		assertEquals(2, m_c.m_model.GetPipes().size());
		assertEquals(3, m_b.GetInputPorts().size());
		// A right click cancels a started pipe.
		ClickAt(m_c, ptOut, 0);
		Mouse(m_c, SWT.MouseDown, 3, ptOut.x, ptOut.y, 0);
		Mouse(m_c, SWT.MouseUp, 3, ptOut.x, ptOut.y, 0);
		assertNull(m_c.m_mcLast);

		Point pt = PortAt(m_c, m_b, 2, true);
		Mouse(m_c, SWT.MouseMove, 0, pt.x, pt.y, 0);
		assertEquals("输入3", m_c.m_tt.getMessage());

		// Band selection takes both modules and the pipes.
		Point ptOutside = At(m_c, m_b, 1.2, 1.2);
		Mouse(m_c, SWT.MouseDown, 1, 5, 5, 0);
		Mouse(m_c, SWT.MouseUp, 1, ptOutside.x, ptOutside.y, 0);
		assertEquals(4, m_c.m_llControlSel.size());
		ClickAt(m_c, ptOutside, 0);
		assertEquals(0, m_c.m_llControlSel.size());
		ClickAt(m_c, ptA, 0);
		assertEquals(1, m_c.m_llControlSel.size());
		ClickAt(m_c, ptB, SWT.SHIFT);
		assertEquals(2, m_c.m_llControlSel.size());

		// In a locked model a drag moves nothing, and its outline ends with the release.
		m_c.m_model.m_bLock = true;
		Mouse(m_c, SWT.MouseDown, 1, ptA.x, ptA.y, 0);
		Mouse(m_c, SWT.MouseMove, 0, ptA.x + 33, ptA.y + 17, SWT.BUTTON1);
		Mouse(m_c, SWT.MouseUp, 1, ptA.x + 33, ptA.y + 17, 0);
		assertNull(m_c.m_imageTrack);
		assertEquals(new java.awt.Point(40, 60), m_a.GetLocation());
		m_c.m_model.m_bLock = false;

		// Dragging moves the selection, snapped to the grid.
		m_c.m_model.m_bSnapToGrid = true;
		Mouse(m_c, SWT.MouseDown, 1, ptA.x, ptA.y, 0);
		Mouse(m_c, SWT.MouseUp, 1, ptA.x + 33, ptA.y + 17, 0);
		assertEquals(new java.awt.Point(70, 80), m_a.GetLocation());
		assertEquals(new java.awt.Point(290, 80), m_b.GetLocation());
		assertTrue(m_c.m_bModified);
	}

	@Test
	public void UndoRedoAndEditCommands() {
		ClickAt(m_c, PortAt(m_c, m_a, 0, false), 0);
		ClickAt(m_c, PortAt(m_c, m_b, 1, true), 0);
		// One undo removes the pipe and the input it added.
		Modeler.Edit(201);
		assertEquals(1, m_c.m_model.GetPipes().size());
		assertEquals(2, m_b.GetInputPorts().size());
		Modeler.Edit(202);
		assertEquals(2, m_c.m_model.GetPipes().size());
		assertEquals(3, m_b.GetInputPorts().size());

		// Deleting B takes its pipes; A's output keeps no pipe. Undo brings all back.
		ClickAt(m_c, At(m_c, m_b, 0.5, 0.5), 0);
		Modeler.Edit(207);
		assertEquals(1, m_c.m_model.GetModules().size());
		assertTrue(m_c.m_model.GetPipes().isEmpty());
		Modeler.Edit(201);
		assertEquals(2, m_c.m_model.GetModules().size());
		assertEquals(2, m_c.m_model.GetPipes().size());

		// Clone gets a new ID; select all, copy and paste into another tab.
		ClickAt(m_c, At(m_c, m_a, 0.5, 0.5), 0);
		Modeler.Edit(206);
		assertEquals(3, m_c.m_model.GetModules().getLast().GetID());
		CtrlA();
		assertEquals(5, m_c.m_llControlSel.size());
		Modeler.Edit(204);
		ModelControl c2 = Tab(new Model());
		assertTrue(Modeler.IsEnabled(205));
		Modeler.Edit(205);
		assertEquals(3, c2.m_model.GetModules().size());
		assertEquals(2, c2.m_model.GetPipes().size());
		// Cut leaves the tab empty, and its history is this tab's own.
		CtrlA();
		Modeler.Edit(203);
		assertTrue(c2.m_model.GetModules().isEmpty());
		Modeler.Edit(201);
		Modeler.Edit(201);
		assertTrue(c2.m_model.GetModules().isEmpty());
		assertFalse(Modeler.IsEnabled(201));
		assertEquals(3, m_c.m_model.GetModules().size());
	}
}
