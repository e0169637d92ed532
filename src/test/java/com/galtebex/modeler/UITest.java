package com.galtebex.modeler;

import com.galtebex.model.Model;
import com.galtebex.model.Module;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.Before;

/**
 * Opens the program's main window once for all tests, and drives its widgets and dialogs.
 */
public abstract class UITest {

	static Display m_display;

	@Before
	public void OpenWindow() {
		if (m_display == null) {
			m_display = Display.getDefault();
			Modeler.CreateWindow(m_display);
		}
		Flush();
	}

	@After
	public void CloseTabs() {
		// Newest first: nested tabs come after their outer tab.
		while (Modeler.m_ctf.getItemCount() > 0) {
			org.eclipse.swt.custom.CTabItem cti = Modeler.m_ctf.getItem(Modeler.m_ctf.getItemCount() - 1);
			((ModelControl)cti.getControl()).Close();
			cti.dispose();
		}
		Modeler.m_cModel = null;
		Modeler.m_bSingleStep = false;
		Modeler.m_txtOutput.setText("");
		Flush();
	}

	static void Flush() {
		while (m_display.readAndDispatch());
	}

	/**
	 * A new tab holding the model, as 文件 > 打开 makes it.
	 */
	static ModelControl Tab(Model model) {
		Modeler.AddTab(model, "测试");
		Flush();
		return Modeler.m_cModel;
	}

	/**
	 * Runs action on the first shell whose title contains strTitle, once it is open.
	 */
	static void WhenShell(String strTitle, Consumer<Shell> action) {
		m_display.timerExec(50, new Runnable() {
			public void run() {
				for (Shell shell : m_display.getShells()) {
					for (Shell s : shell.getShells()) {
						if (s.isVisible() && s.getText().contains(strTitle)) {
							action.accept(s);
							return;
						}
					}
				}
				m_display.timerExec(50, this);
			}
		});
	}

	/**
	 * The first item among tis and their children, at any depth, with the text strText.
	 */
	static TreeItem Item(TreeItem[] tis, String strText) {
		for (TreeItem ti : tis) {
			if (ti.getText().equals(strText))
				return ti;
			TreeItem t = Item(ti.getItems(), strText);
			if (t != null)
				return t;
		}
		return null;
	}

	static <T extends Control> T Find(Composite composite, Class<T> c, String strText) {
		for (Control child : composite.getChildren()) {
			if (c.isInstance(child) && (strText == null || child instanceof Button && ((Button)child).getText().equals(strText)))
				return c.cast(child);
			if (child instanceof Composite) {
				T t = Find((Composite)child, c, strText);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	static void Click(Composite composite, String strButton) {
		Find(composite, Button.class, strButton).notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Selects the item of the main menu bar named strMenu / strItem (the text before any tab).
	 */
	static void Menu(String strMenu, String strItem) {
		for (MenuItem miBar : Modeler.m_shell.getMenuBar().getItems()) {
			if (!miBar.getText().startsWith(strMenu))
				continue;
			Menu menu = miBar.getMenu();
			menu.notifyListeners(SWT.Show, new Event());
			for (MenuItem mi : menu.getItems()) {
				if (mi.getText().startsWith(strItem)) {
					if (mi.getStyle() == SWT.CHECK)
						mi.setSelection(!mi.getSelection());
					mi.notifyListeners(SWT.Selection, new Event());
					return;
				}
			}
		}
		throw new AssertionError(strMenu + " > " + strItem);
	}

	static void Mouse(Control c, int nType, int nButton, int x, int y, int nStateMask) {
		Event e = new Event();
		e.button = nButton;
		e.x = x;
		e.y = y;
		e.stateMask = nStateMask;
		c.notifyListeners(nType, e);
	}

	static void ClickAt(Control c, int x, int y, int nStateMask) {
		Mouse(c, SWT.MouseDown, 1, x, y, nStateMask);
		Mouse(c, SWT.MouseUp, 1, x, y, nStateMask);
	}

	/**
	 * The client point of the module's box at its size times fx, fy (0.5, 0.5 is its centre; 1, 1 its
	 * lower right corner), as ModuleControl places it: the name's width depends on the fonts.
	 */
	static Point At(ModelControl c, Module m, double fx, double fy) {
		java.awt.Point ptSize = c.GetControl(m).GetSize();
		return new Point(m.GetLocation().x - c.getHorizontalBar().getSelection() + (int)(ptSize.x * fx),
				m.GetLocation().y - c.getVerticalBar().getSelection() + (int)(ptSize.y * fy));
	}

	/**
	 * The client point at the centre of the module's port circle nPort.
	 */
	static Point PortAt(ModelControl c, Module m, int nPort, boolean bInput) {
		java.awt.Point pt = new java.awt.Point();
		c.GetControl(m).GetPortLocation((bInput ? m.GetInputPorts() : m.GetOutputPorts()).get(nPort), bInput, pt);
		return new Point(pt.x + (bInput ? 1 : -1) * ModuleControl.PORT_SIZE / 2, pt.y);
	}

	static void ClickAt(Control c, Point pt, int nStateMask) {
		ClickAt(c, pt.x, pt.y, nStateMask);
	}
}
