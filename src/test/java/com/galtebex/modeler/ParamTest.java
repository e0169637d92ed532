/*
 * Tests the parameter dialogs. It fills model parameters through the tree cells, drives the module
 * ParamDlg editor by editor, checks ParamDlg.Verify's key rules directly, and runs ProjDlg on proj
 * strings. Edit selects a row so that its editor opens, and Type commits text by firing FocusOut.
 * ParamDlg.m_nEditingCol is static, so the alias-column choice made in one test would carry into
 * the next one unless @After resets it.
 */
package com.galtebex.modeler;

import static org.junit.Assert.*;

import com.galtebex.model.Model;
import com.galtebex.model.Module;
import com.galtebex.model.Param;

import java.awt.Color;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.Test;

/**
 * Model and module parameters: ParamDlg's editors and rules, ExpressionDlg and ProjDlg.
 */
public class ParamTest extends UITest {

	@After
	public void ValueColumn() {
		// Column 1 is the value column. ModuleParamsEditorsAndDialogs switches to the alias column
		// through the combo.
		ParamDlg.m_nEditingCol = 1;
	}

	/**
	 * Selects the param's row, so that its editor opens, and returns the row.
	 */
	static TreeItem Edit(ParamDlg dlg, String strText) {
		TreeItem ti = Item(dlg.m_tree.getItems(), strText);
		dlg.m_tree.setSelection(ti);
		// Setting the selection from code sends no event, so the Selection event is sent by hand,
		// with its item set, to open the row's editor.
		Event e = new Event();
		e.item = ti;
		dlg.m_tree.notifyListeners(SWT.Selection, e);
		return ti;
	}

	/**
	 * Sets the editor's text, then leaves it, which commits it.
	 */
	static void Type(ParamDlg dlg, String str) {
		dlg.m_text.setText(str);
		dlg.m_text.notifyListeners(SWT.FocusOut, new Event());
	}

	@Test
	public void ModelParamsDriveTheCanvas() {
		ModelControl c = Tab(new Model());
		WhenShell("模型参数", s -> {
			TreeItem[] tis = Find(s, org.eclipse.swt.widgets.Tree.class, null).getItems();
			// The cells are written directly, and clicking OK reads them back into the model, as
			// the asserts show.
			Item(tis, "背景色").setText(1, "0 0 0");
			Item(tis, "显示网格").setText(1, "否");
			// "0 30" becomes (1, 30), because each grid size is raised to at least 1.
			Item(tis, "网格大小").setText(1, "0 30");
			Item(tis, "对齐网格").setText(1, "是");
			Item(tis, "锁定").setText(1, "是");
			Click(s, "确定");
		});
		Menu("模型", "模型参数");
		Model model = c.m_model;
		assertEquals(Color.BLACK, model.m_crBackground);
		assertFalse(model.m_bShowGrid);
		assertEquals("a grid size stays at least 1", new java.awt.Point(1, 30), model.m_ptGridSize);
		assertTrue(model.m_bSnapToGrid);
		assertTrue(c.m_bModified);
		// A locked model refuses edits.
		assertNull(c.AddModule("com.galtebex.pluginexample1.ModuleExample", new Point(100, 100)));
		assertFalse(Modeler.IsEnabled(205));
	}

	@Test
	public void ModuleParamsEditorsAndDialogs() {
		Modeler.Open(ModelerTest.SAMPLE);
		Module m = Modeler.m_cModel.m_model.GetModules().get(1);
		// A double-click on a module opens its parameters; Cancel keeps the old values.
		WhenShell("模块参数", s -> {
			Item(Find(s, org.eclipse.swt.widgets.Tree.class, null).getItems(), "文本").setText(1, "改了");
			Click(s, "取消");
		});
		Point pt = At(Modeler.m_cModel, m, 0.5, 0.5);
		ClickAt(Modeler.m_cModel, pt, 0);
		// The click before the double-click selects the module, and the double-click then opens
		// its dialog. Because of Cancel the text stays as it was.
		Mouse(Modeler.m_cModel, SWT.MouseDoubleClick, 1, pt.x, pt.y, 0);
		assertEquals("第二个模块", m.GetParam("Text"));

		// The dialog is built here so that the handler can reach its tree and editors while open()
		// runs.
		ParamDlg dlg = new ParamDlg(Modeler.m_shell, m);
		String[] str = new String[6];
		WhenShell("模块参数", s -> {
			// A colour channel over 255 is refused and the cell keeps its value.
			TreeItem ti = Edit(dlg, "颜色");
			// 300 is more than 255, so the text is refused and the cell keeps its old colour.
			Type(dlg, "300 0 0");
			str[0] = ti.getText(1);
			// The item count resizes the fixed-length array while the dialog is open.
			Edit(dlg, "数量");
			// Setting the count to 5 resizes the fixed-length array right away, to five zeros.
			Type(dlg, "5");
			str[1] = Item(dlg.m_tree.getItems(), "定长浮点数组").getText(1);
			// A paste over one of its numbers keeps the number of items.
			Edit(dlg, "定长浮点数组");
			// The first character is selected and a five-number paste replaces it, but the array
			// keeps five items. Typing 7 puts a 7 into it. Resetting the text to str[1] keeps the
			// committed array at five zeros.
			dlg.m_text.setSelection(0, 1);
			dlg.m_text.insert("1 2 3 4 5");
			dlg.m_text.insert("7");
			str[4] = dlg.m_text.getText();
			dlg.m_text.setText(str[1]);
			// The expression builder offers the input port names as variables.
			Edit(dlg, "表达式");
			WhenShell("构造表达式", s2 -> {
				str[2] = String.join(",", Find(s2, org.eclipse.swt.widgets.List.class, null).getItems());
				Find(s2, org.eclipse.swt.widgets.Text.class, null).setText("[输入1]+1");
				Click(s2, "确定");
			});
			// Selection on the row's button opens the builder, whose list offers the input ports
			// as [输入1] and [输入2]. FocusOut then commits the expression the builder returned.
			dlg.m_button.notifyListeners(SWT.Selection, new Event());
			dlg.m_button.notifyListeners(SWT.FocusOut, new Event());
			Edit(dlg, "投影");
			// OK with no changes yields the WGS84 string that is asserted below for "Proj".
			WhenShell("定义投影", s2 -> Click(s2, "确定"));
			dlg.m_button.notifyListeners(SWT.Selection, new Event());
			dlg.m_button.notifyListeners(SWT.FocusOut, new Event());
			Edit(dlg, "日期时间");
			WhenShell("日期和时间设置", s2 -> Click(s2, "确定"));
			dlg.m_button.notifyListeners(SWT.Selection, new Event());
			str[3] = dlg.m_text.getText();
			// The alias column.
			Combo combo = Find(s, Combo.class, null);
			// Entry 1 of the combo switches editing to the alias column, so "名字" becomes param 0's
			// alias while its value stays "第二个模块".
			combo.select(1);
			combo.notifyListeners(SWT.Selection, new Event());
			Edit(dlg, "文本");
			Type(dlg, "名字");
			Click(s, "确定");
		});
		assertEquals(SWT.OK, dlg.open());
		assertEquals("0 128 255", str[0]);
		assertEquals("0 0 0 0 0", str[1]);
		assertEquals(5, str[4].split(" ").length);
		assertTrue(str[4].contains("7"));
		assertEquals("[输入1],[输入2]", str[2]);
		assertEquals("2026-01-01 08:00:00", str[3]);
		assertEquals("5", m.GetParam("ItemCount"));
		assertEquals("0 0 0 0 0", m.GetParam("FixedFloatArray"));
		assertEquals("[输入1]+1", m.GetParam("Expression"));
		assertEquals("+proj=longlat +ellps=WGS84 +datum=WGS84 +no_defs", m.GetParam("Proj"));
		java.util.ArrayList<Param> alParam = new java.util.ArrayList<Param>();
		m.GetParam(alParam);
		assertEquals("名字", alParam.get(0).m_strAlias);
		assertEquals("第二个模块", alParam.get(0).m_objValue);
	}

	@Test
	public void VerifyRules() {
		// The arguments are the typed character (0 for a paste or deletion), the replaced range,
		// the new text, the type and the current text. For example, '1' at 9 in "-12345678" makes
		// nine digits and is allowed, while the same at 9 in "-123456789" would make ten and is
		// refused.
		assertFalse("a letter in an Int", ParamDlg.Verify('a', 0, 0, "a", Param.EditType.Int, ""));
		assertTrue(ParamDlg.Verify('-', 0, 0, "-", Param.EditType.Int, "12"));
		assertFalse("a minus only in front", ParamDlg.Verify('-', 1, 1, "-", Param.EditType.Int, "12"));
		assertFalse("nine digits at most", ParamDlg.Verify('1', 9, 9, "1", Param.EditType.Int, "-123456789"));
		assertTrue(ParamDlg.Verify('1', 9, 9, "1", Param.EditType.Int, "-12345678"));
		assertFalse("no minus in a UInt", ParamDlg.Verify('-', 0, 0, "-", Param.EditType.UInt, ""));
		assertFalse("a second point", ParamDlg.Verify('.', 3, 3, ".", Param.EditType.Float, "1.5"));
		assertTrue(ParamDlg.Verify('e', 3, 3, "e", Param.EditType.Float, "1.5"));
		assertFalse("no e in front", ParamDlg.Verify('e', 0, 0, "e", Param.EditType.Float, "15"));
		assertTrue("a minus after the e", ParamDlg.Verify('-', 2, 2, "-", Param.EditType.Float, "1e"));
		assertFalse("three exponent digits", ParamDlg.Verify('1', 5, 5, "1", Param.EditType.Float, "1e123"));
		// Replacing the range 0 to 2 covers all of "12", so "-1.5e-3" is checked as the whole new
		// value and accepted.
		assertTrue("a paste replaces all", ParamDlg.Verify((char)0, 0, 2, "-1.5e-3", Param.EditType.Float, "12"));
		assertFalse(ParamDlg.Verify((char)0, 0, 1, "1.", Param.EditType.Float, "12"));
		// Empty new text is a deletion, and it is allowed.
		assertTrue("a deletion", ParamDlg.Verify((char)0, 0, 1, "", Param.EditType.Int, "12"));
		assertFalse("no digit before the minus", ParamDlg.Verify('1', 0, 0, "1", Param.EditType.Int, "-12"));
		assertFalse("no digit before the exponent's minus", ParamDlg.Verify('1', 2, 2, "1", Param.EditType.Float, "1e-5"));
	}

	/**
	 * Runs ProjDlg on strProj and returns what open gives. A null strEllipsoid leaves the
	 * ellipsoid as read from the string. Otherwise the named entry of m_alEllipsoid is selected,
	 * and "" is the entry with custom radii.
	 */
	static String Proj(String strProj, String strEllipsoid) {
		ProjDlg dlg = new ProjDlg(Modeler.m_shell);
		WhenShell("定义投影", s -> {
			if (strEllipsoid != null) {
				dlg.m_combo_ellps.select(dlg.m_alEllipsoid.indexOf(strEllipsoid));
				dlg.m_combo_ellps.notifyListeners(SWT.Selection, new Event());
			}
			Click(s, "确定");
		});
		return dlg.open(strProj);
	}

	@Test
	public void ProjDlgReadsAndBuildsTheString() {
		ProjDlg dlg = new ProjDlg(Modeler.m_shell);
		// GetParam reads the value after "+name=": "+k=1" gives "1". A missing key or an empty
		// string gives "".
		assertEquals("1", dlg.GetParam("k", "+proj=tmerc +k=1"));
		assertEquals("", dlg.GetParam("lon_0", "+proj=tmerc +k=1"));
		assertEquals("", dlg.GetParam("k", ""));
		// Params missing from the input are filled with defaults, and the ones present keep their
		// values.
		assertEquals("+proj=tmerc +ellps=krass +lon_0=117 +lat_0=0 +lat_1=60 +lat_2=30 +x_0=500000 +y_0=0 +k=1 +units=km",
				Proj("+proj=tmerc +ellps=krass +lon_0=117 +units=km", null));
		// Choosing WGS84 picks its datum too; a custom ellipsoid writes its radii and no datum.
		assertEquals("+proj=longlat +ellps=WGS84 +datum=WGS84 +no_defs", Proj("+proj=longlat +ellps=krass", "WGS84"));
		assertEquals("+proj=longlat +a=6378000 +b=6356000 +no_defs", Proj("+proj=longlat +a=6378000 +b=6356000 +datum=WGS84", ""));
		// Untouched, the datum read from the string stays.
		assertEquals("+proj=longlat +a=6378000 +b=6356000 +datum=WGS84 +no_defs", Proj("+proj=longlat +a=6378000 +b=6356000 +datum=WGS84", null));
		// OK refused for an empty radius, then Cancel: no string.
		ProjDlg dlg2 = new ProjDlg(Modeler.m_shell);
		WhenShell("定义投影", s -> {
			// Selecting the custom ellipsoid and clearing radius a makes OK show an error box.
			dlg2.m_combo_ellps.select(dlg2.m_alEllipsoid.indexOf(""));
			dlg2.m_combo_ellps.notifyListeners(SWT.Selection, new Event());
			dlg2.m_txt_a.setText("");
			// Escape closes the error box, which is not an SWT shell.
			boolean[] bDone = new boolean[1];
			// The error box is not an SWT shell, so WhenShell cannot reach it. Instead a timer
			// posts Escape key events every 500 ms until bDone is set after OK's click returns.
			// Cancel then closes the dialog, and open gives null.
			m_display.timerExec(500, new Runnable() {
				public void run() {
					if (bDone[0])
						return;
					for (int nType : new int[]{SWT.KeyDown, SWT.KeyUp}) {
						Event e = new Event();
						e.type = nType;
						e.keyCode = SWT.ESC;
						m_display.post(e);
					}
					m_display.timerExec(500, this);
				}
			});
			Click(s, "确定");
			bDone[0] = true;
			Click(s, "取消");
		});
		assertNull(dlg2.open("+proj=longlat"));
		// Without WMFModeler.xml the dialog gives no string.
		java.io.File file = new java.io.File("WMFModeler.xml"), fileAway = new java.io.File("WMFModeler.xml.away");
		// The file is moved away so the dialog starts without WMFModeler.xml, and the finally
		// block puts it back even if the assert fails.
		file.renameTo(fileAway);
		try {
			assertNull(new ProjDlg(Modeler.m_shell).open("+proj=longlat"));
		} finally {
			fileAway.renameTo(file);
		}
	}
}
