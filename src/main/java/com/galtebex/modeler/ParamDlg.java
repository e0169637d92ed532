/*
 * A modal SWT dialog that shows the parameters of one module, or of the model in Modeler.m_cModel
 * when no module is given, in a four-column tree of name, value, description and alias, and edits
 * one column in place. open() fills m_alParam, and UpdateTree builds rows from it, with group
 * nodes taken from slash-separated group paths. Selecting a row places one of several shared
 * editor controls over the cell through a single TreeEditor: single-line text, multi-line text,
 * combo, list, or text with a "..." chooser button. Editors set m_bModified on change. Enter,
 * focus loss or the button writes the text into the cell through UpdateTreeItem, and
 * OnParamChanged then lets the module or model react and rebuild the tree. On OK every cell is
 * copied back into its Param and the list goes to SetParam; the window bounds and the edited
 * column are kept in static fields between openings.
 */
package com.galtebex.modeler;

import com.galtebex.model.Model;
import com.galtebex.model.Module;
import com.galtebex.model.Param;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Every step branches on m_module: when it is non-null the module receives GetParam,
 * OnParamChanged and SetParam, and otherwise Modeler.m_cModel.m_model does.
 */
public class ParamDlg extends Dialog {

	/**
	 * A null module makes the dialog edit the model held by Modeler.m_cModel instead.
	 */
	public ParamDlg(Shell parent, Module module) {
		super(parent);

		m_module = module;
	}

	/**
	 * Recurses through the whole subtree. A row with no children returns before setExpanded, so
	 * only rows that have children are expanded.
	 */
	public void Expand(TreeItem ti)
	{
		TreeItem[] tis = ti.getItems();
		if (tis.length == 0)
			return;

		ti.setExpanded(true);

		for (int i = 0; i < tis.length; i++)
		{
			Expand(tis[i]);
		}
	}

	/**
	 * Walks ti and all its descendants, copying the value cell (column 1) and alias cell (column
	 * 3) into the row's Param. Group rows carry no data and are skipped, but their children are
	 * still visited. A parameter named "Model" in any case keeps its m_objValue, because its cell
	 * shows only a status text; the real value is set by the file button.
	 */
	public void UpdateParam(TreeItem ti)
	{
		Param param = (Param) ti.getData();
		if (param != null)
		{
			if (! param.m_strName.equalsIgnoreCase("Model"))
				param.m_objValue = ti.getText(1);
			param.m_strAlias = ti.getText(3);
		}

		TreeItem[] tis = ti.getItems();
		for (int i = 0; i < tis.length; i++)
		{
			UpdateParam(tis[i]);
		}
	}

	/**
	 * Rebuilds every row from m_alParam, then selects a row and fires Selection so an editor opens
	 * on it. With paramSel set, its row is chosen. With paramSel null, the first row editable in
	 * the current column is chosen: in column 1 the first param that is not ReadOnly, in column 3
	 * the first param.
	 */
	void UpdateTree(Param paramSel) {

		// The editor controls are children of the tree, not items, so they survive this; the
		// Selection event sent at the end resets them.
		m_tree.removeAll();

		if (m_alParam.size() > 0)
		{
			// Keys are single path segments, not full paths, so a segment name already seen maps
			// to the node made for it the first time, wherever it appears.
			HashMap<String, TreeItem> hmGroup = new HashMap<String, TreeItem>();

			int i = 0, j = 0;
			TreeItem tiSel = null;
			for (i = 0; i < m_alParam.size(); i++)
			{
				Param param = m_alParam.get(i);

				TreeItem tiGroup = null;
				if (! param.m_strGroups.isEmpty())
				{
					// Each segment is found or created under the one before, and the first segment
					// goes at top level. Example: "Input/Size" creates "Input" at the root and
					// "Size" under it; a later param with "Input/Size" finds both in the map and
					// lands under "Size".
					String[] strs = param.m_strGroups.split("/");
					for (j = 0; j < strs.length; j++)
					{
						if (hmGroup.containsKey(strs[j]))
						{
							tiGroup = hmGroup.get(strs[j]);
						}
						else
						{
							tiGroup = tiGroup == null ? new TreeItem(m_tree, 0) : new TreeItem(tiGroup, 0);
							tiGroup.setText(strs[j]);
							hmGroup.put(strs[j], tiGroup);
						}
					}
				}

				// 插入当前参数
				TreeItem ti = tiGroup == null ? new TreeItem(m_tree, 0) : new TreeItem(tiGroup, 0);
				// For the Model parameter the cell shows one of two fixed status texts, chosen by
				// whether the stored value is empty, never the value itself.
				String strValue = "";
				if (param.m_strName.equalsIgnoreCase("Model"))
					strValue = ! ((String)param.m_objValue).isEmpty() ? "\u5df2\u9009\u62e9\u6a21\u578b" : "\u672a\u9009\u62e9\u6a21\u578b";
				else
					strValue = (String)param.m_objValue;
				// Column 0 prefers the foreign name when it is non-empty.
				ti.setText(new String[]{param.m_strForeignName.isEmpty() ? param.m_strName : param.m_strForeignName,
						strValue, param.m_strDescription, param.m_strAlias});
				// The Param reference ties the row to the list entry; rows without data are group
				// nodes, which UpdateParam and the selection listener skip.
				ti.setData(param);
				
				// Only the first match is kept. Example: editing column 1 with paramSel null, rows
				// for ReadOnly params are passed over until the first other type.
				if (tiSel == null && ((paramSel == null && (m_nEditingCol == 1 && param.m_eEditType != Param.EditType.ReadOnly || m_nEditingCol == 3)) || paramSel == param))
					tiSel = ti;
			}

			// 自动扩展树
			TreeItem[] tis = m_tree.getItems();
			// Top-level rows are the starting points; Expand walks their children.
			for (i = 0; i < tis.length; i++)
				Expand(tis[i]);
			// 自动调整列宽
			TreeColumn[] tcs = m_tree.getColumns();
			// Columns are fitted to their content, then column 1 gains 25 pixels, the width of the
			// "..." button placed over the right end of the value editor.
			for (i = 0; i < tcs.length; i++)
				tcs[i].pack();
			// 第二列额外加宽25像素
			tcs[1].setWidth(tcs[1].getWidth() + 25);

			// 发送选择事件，为选中的TreeItem打开编辑器
			if (tiSel != null)
				m_tree.select(tiSel);
			// The event is sent even when tiSel is null. The selection listener then hides every
			// editor and returns, so a rebuild never leaves an editor over a removed row.
			Event event = new Event();
			event.item = tiSel;
			m_tree.notifyListeners(SWT.Selection, event);
		}
	}

	/**
	 * Decides whether one edit of a numeric text may go ahead. character is 0 for pasted or
	 * program-set text; then only a replacement of the whole current text str is checked, against
	 * a full-number pattern. Otherwise one typed character is checked against str, which callers
	 * lowercase, at range start..end. Empty text, that is a deletion, is always allowed, and types
	 * other than Int, UInt, ItemCount and Float return false for any text.
	 */
	static boolean Verify(char character, int start, int end, String text, Param.EditType eEditType, String str)
	{
		if (text.isEmpty()) return true;

		boolean b = false;

		if (eEditType == Param.EditType.Int)
		{
			if (character == 0)
			{
				// A partial paste is refused. Example: with "12" selected in full, pasting "-345"
				// matches; pasting "3" at position 1 leaves b false.
				if (start == 0 && end == str.length())
					b = text.matches("^-?\\d{1,9}$");
			}
			else
			{
				// A minus sign goes only at position 0 and only when none is present yet.
				if (character == '-')
					b = str.indexOf('-') == -1 && start == 0;
				else
				{
					// The minus sign does not count toward the nine digits. For example,
					// "-12345678" holds 8 digits, so one more digit is allowed. A digit may not
					// go in front of the minus sign.
					b = (str.indexOf('-') == -1 ? str.length() : str.length() - 1) < 9;
					if (b)
						b = character >= '0' && character <= '9' && (str.indexOf('-') == -1 || end > 0);
				}
			}
		}
		else if (eEditType == Param.EditType.UInt || eEditType == Param.EditType.ItemCount)
		{
			if (character == 0)
			{
				if (start == 0 && end == str.length())
					b = text.matches("^\\d{1,9}$");
			}
			else
			{
				// Nine digits keep values within int range (at most 999999999), so the
				// Integer.parseInt calls on these texts cannot overflow. The length is tested
				// before the edit, so typing over a selection in a full 9-digit text is refused.
				b = str.length() < 9;
				if (b)
					b = character >= '0' && character <= '9';
			}
		}
		else if (eEditType == Param.EditType.Float)
		{
			if (character == 0)
			{
				if (start == 0 && end == str.length())
					b = text.matches("^(-?\\d{1,30})(\\.\\d{1,30})?([Ee]-?\\d{1,3})?$");
			}
			else
			{
				// The text is split at 'e' (str is lowercased, so 'E' counts too), and strSub is
				// the part holding the caret. Example: "1.5e-10" with start 5 gives i 3, nStart 4
				// and strSub "-10".
				int i, nStart = 0, nEnd = str.length();
				i = str.indexOf('e');
				if (i != -1)
				{
					if (start > i)
						nStart = i + 1;
					else
						nEnd = i;
				}
				String strSub = str.substring(nStart, nEnd);
				// Each part takes one minus, only at its own start. Example: "1e" with start 2
				// gives an empty exponent part, so '-' is allowed and the text becomes "1e-".
				if (character == '-')
					b = strSub.indexOf('-') == -1 && start == nStart;
				else if (character == '.')
					b = strSub.indexOf('.') == -1 && nStart == 0;
				else if (character == 'e' || character == 'E')
					b = i == -1 && start > 0 ? str.charAt(start - 1) >= '0' && str.charAt(start - 1) <= '9' : false;
				else
				{
					// The mantissa is split again at the point, so the integer part and the
					// fraction are each capped at 30 digits; the exponent is capped at 3. These
					// match the paste pattern.
					if (nStart == 0)
					{
						i = strSub.indexOf('.');
						nStart = 0;
						nEnd = strSub.length();
						if (i != -1)
						{
							if (start > i)
								nStart = i + 1;
							else
								nEnd = i;
						}
						// Indices found in strSub can be used on str here, because the mantissa
						// starts at 0 of str.
						strSub = str.substring(nStart, nEnd);

						b = (strSub.indexOf('-') == -1 ? strSub.length() : strSub.length() - 1) < 30;
					}
					else
						b = (strSub.indexOf('-') == -1 ? strSub.length() : strSub.length() - 1) < 3;
					// nStart is where the part being edited begins; a digit may not go in front
					// of its minus sign.
					if (b)
						b = character >= '0' && character <= '9' && (strSub.indexOf('-') == -1 || end > nStart);
				}
			}
		}

		return b;
	}

	/**
	 * Filters edits of a space-separated list of numbers, checking each token with Verify for the
	 * element type eEditType. When bFixed is set the number of tokens must not change: no space
	 * can be typed and no space can be deleted.
	 */
	void VerifyArray(VerifyEvent e, Param.EditType eEditType, boolean bFixed)
	{
		String str = ((Text) e.widget).getText();
		// strSel is the text the edit replaces; it is empty for a plain insertion.
		String strSel = str.substring(e.start, e.end);
		boolean b = false;
		if (! e.text.isEmpty())
		{
			if (e.character == 0)
			{
				// Each pasted token must be a whole valid number, and passing empty str with range
				// 0..0 makes Verify test it against the full pattern. Example: pasting "1 2 x"
				// stops at "x", so i is 2, not 3, and the paste is refused. In a fixed array,
				// selecting "2" in "1 2 3" and pasting "4 5" would make 4 tokens where 3 were, so
				// it is refused.
				String[] strs = str.split(" ");
				String[] strsNew = e.text.split(" ");
				// A paste into a fixed array must leave the text with as many tokens as before.
				if (! bFixed || bFixed && strs.length == (str.substring(0, e.start) + e.text + str.substring(e.end)).split(" ").length)
				{
					int i = 0;
					for (i = 0; i < strsNew.length; i++)
					{
						if (! Verify((char) 0, 0, 0, strsNew[i], eEditType, ""))
							break;
					}
					b = i == strsNew.length;
				}
			}
			else
			{
				// In a fixed array the selection may not span a space, so typing over it cannot
				// merge two tokens.
				if (! bFixed || bFixed && strSel.indexOf(' ') == -1)
				{
					if (e.character == ' ')
					{
						// A space is accepted only in a variable array and never next to another
						// space. At position 0 b stays false, so a space cannot start the text.
						if (! bFixed)
						{
							if (e.start > 0) b = str.charAt(e.start - 1) != ' ';
							if (b)
							{
								if (e.start < str.length()) b = str.charAt(e.start) != ' ';
							}
						}
					}
					else
					{
						// Finds the token around the caret, from just after the last space before
						// it to the next space at or after it, and hands Verify positions relative
						// to that token. Example: "12 -3 4" with start 4 gives nStart 3, nEnd 5,
						// strSub "-3" and a relative start of 1.
						int i = 0, nStart = 0, nEnd = str.length();
						String strSub = "";
						if (! str.isEmpty())
						{
							i = str.substring(0, e.start).lastIndexOf(' ');
							if (i != -1) nStart = i + 1;
							i = str.indexOf(' ', e.start);
							if (i != -1) nEnd = i;
							strSub = str.substring(nStart, nEnd);
						}
						b = Verify(e.character, e.start - nStart, e.end - nStart, e.text,
								eEditType, strSub.toLowerCase());
					}
				}
			}
		}
		else
		{
			// Deletions are free in variable arrays. Fixed arrays accept only Backspace or Delete
			// that removes no space, so any other deletion, such as a cut, is refused.
			if (! bFixed)
				b = true;
			else
			{
				if (e.keyCode == SWT.BS || e.keyCode == SWT.DEL)
				{
					if (strSel.isEmpty())
						b = str.charAt(e.start) != ' ';
					else
						b = strSel.indexOf(' ') == -1;
				}
			}
		}

		e.doit = b;
	}

	/**
	 * Writes the editor text into the cell of the edited column, but for column 1 first refuses
	 * incomplete numbers and returns false without writing. Every caller then restores the editor
	 * from the cell. Refused are: empty text, a lone sign or point, "-.", and text ending in "e"
	 * or "e-" (lowercased, so "E" counts too). Example: "-" and "1e" are refused, while "1." is
	 * accepted. Column 3, the alias, is always accepted.
	 */
	boolean UpdateTreeItem(Text text)
	{
		if (m_nEditingCol == 1)
		{
			String str = text.getText().toLowerCase();
			Param param = (Param) m_te.getItem().getData();
			if (param.m_eEditType == Param.EditType.Int || param.m_eEditType == Param.EditType.UInt ||
					param.m_eEditType == Param.EditType.ItemCount || param.m_eEditType == Param.EditType.Float)
			{
				if (str == null || str.isEmpty() || str.equals("-") || str.equals(".") || str.equals("-.") || str.endsWith("e") || str.endsWith("e-"))
					return false;
			}
			else if (param.m_eEditType == Param.EditType.FixedIntArray || param.m_eEditType == Param.EditType.IntArray ||
					param.m_eEditType == Param.EditType.FixedUIntArray || param.m_eEditType == Param.EditType.UIntArray ||
					param.m_eEditType == Param.EditType.FixedFloatArray || param.m_eEditType == Param.EditType.FloatArray ||
					param.m_eEditType == Param.EditType.Color)
			{
				if (str == null || str.isEmpty())
					return false;
				// The same checks apply to each space-separated token of an array or color.
				String[] strs = str.split(" ");
				for (int i = 0; i < strs.length; i++)
				{
					if (strs[i].isEmpty() || strs[i].equals("-") || strs[i].equals(".") || strs[i].equals("-.") || strs[i].endsWith("e") || strs[i].endsWith("e-"))
						return false;
					if (param.m_eEditType == Param.EditType.Color)
					{
						// parseInt cannot overflow here: color edits go through UInt verification,
						// which allows at most 9 digits.
						if (Integer.parseInt(strs[i]) > 255)
							return false;
					}
				}
			}
			else if (param.m_eEditType == Param.EditType.DateTime)
			{
				// This must match the pattern used by the date button's SimpleDateFormat.
				// Otherwise that dialog could not read it back.
				if (! str.matches("^\\d{4}-\\d{2}-\\d{2}\\s\\d{2}:\\d{2}:\\d{2}$"))
					return false;
			}
		}

		// The original text is stored, not the lowercased copy used for checking.
		m_te.getItem().setText(m_nEditingCol, text.getText());

		return true;
	}
	
	/**
	 * Runs after a column-1 value was committed. Only Default, MultilineText, Select,
	 * SelectOrInput and ItemCount produce a value to report, and ItemCount only when the number
	 * really differs. All cells are first copied into their Params so the callee sees every
	 * pending edit. The changed param keeps its old value and the new one goes as an argument;
	 * when the callee returns true it is stored and the tree is rebuilt with that param selected
	 * again.
	 */
	void OnParamChanged(Control c)
	{
		if (m_nEditingCol != 1)
			return;

		int i = 0;
		Param param = (Param) m_te.getItem().getData();
		Object objValue = null;

		if (param.m_eEditType == Param.EditType.Default || param.m_eEditType == Param.EditType.MultilineText)
		{
			Text text = (Text) c;
			objValue = text.getText();
		}
		else if (param.m_eEditType == Param.EditType.Select || param.m_eEditType == Param.EditType.SelectOrInput)
		{
			CCombo ccombo = (CCombo) c;
			objValue = ccombo.getText();
		}
		else if (param.m_eEditType == Param.EditType.ItemCount)
		{
			Text text = (Text) c;
			// The new text was accepted by UpdateTreeItem before this call, so it is a complete
			// number of at most 9 digits.
			int nOldItemCount = Integer.parseInt((String) param.m_objValue);
			int nNewItemCount = Integer.parseInt(text.getText());
			if (nOldItemCount != nNewItemCount)
			{
				objValue = text.getText();
			}
		}
		
		if (objValue != null)
		{
			// UpdateParam writes the new cell text into this param too; the old value is put back
			// afterwards so the module or model can still compare old and new.
			Object objOldValue = param.m_objValue;

			TreeItem[] tis = m_tree.getItems();
			for (i = 0; i < tis.length; i++)
				UpdateParam(tis[i]);

			param.m_objValue = objOldValue;

			// The index is found by identity. The AssertionError fires only if a row's Param is
			// not in m_alParam.
			for (i = 0; i < m_alParam.size(); i++)
			{
				if (param == m_alParam.get(i))
					break;
			}
			if (i == m_alParam.size())
			{
				throw new AssertionError();
			}

			boolean bChanged = false;
			// The callee gets the whole list, so it may change other entries as well; the rebuild
			// below shows those changes.
			if (m_module != null)
				bChanged = m_module.OnParamChanged(m_alParam, i, objValue);
			else
				bChanged = Modeler.m_cModel.m_model.OnParamChanged(m_alParam, i, objValue);
			if (bChanged)
			{
				param.m_objValue = objValue;
				UpdateTree(param);
			}
		}
	}
	
	/**
	 * Stays CANCEL unless OK is pressed; open() returns it.
	 */
	int m_nResult = SWT.CANCEL;
	
	/**
	 * Builds the shell and runs its own event loop until the shell is disposed, so the call blocks
	 * until the dialog closes and then returns SWT.OK or SWT.CANCEL.
	 */
	public int open()
	{
		Shell parent = getParent();
		// Create the dialog window
		m_shell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.RESIZE);
		m_shell.setText("参数");
		// On the first opening a 600x400 window is centred on the parent; later openings reuse the
		// bounds saved on close. Example: a parent at (100,100) sized 1000x800 places it at
		// (300,300).
		if (m_rcThis == null)
		{
			Rectangle rcParent = parent.getBounds();
			m_rcThis = new Rectangle(rcParent.x + (rcParent.width - 600) / 2, rcParent.y + (rcParent.height - 400) / 2, 600, 400);
		}
		m_shell.setSize(m_rcThis.width, m_rcThis.height);
		m_shell.setLocation(m_rcThis.x, m_rcThis.y);
		m_shell.setLayout(new GridLayout(4, false));

		m_tree = new Tree(m_shell, SWT.BORDER | SWT.FULL_SELECTION);
		m_tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
		m_tree.setLinesVisible(true);
		m_tree.setHeaderVisible(true);
		TreeColumn tc = new TreeColumn(m_tree, SWT.NONE);
		tc.setText("名称");
		tc.setWidth(150);
		tc = new TreeColumn(m_tree, SWT.NONE);
		tc.setText("值");
		tc.setWidth(300);
		tc = new TreeColumn(m_tree, SWT.NONE);
		tc.setText("描述");
		tc.setWidth(300);
		tc = new TreeColumn(m_tree, SWT.NONE);
		tc.setText("别名");
		tc.setWidth(300);

		// One TreeEditor serves every editor control. The controls are created once as children of
		// the tree and are shown or hidden as rows are selected.
		m_te = new TreeEditor(m_tree);
		// The editor must be as wide as the cell
		m_te.grabHorizontal = true;
		
		// Button
		m_button = new Button(m_tree, SWT.PUSH);
		m_button.setText("...");
		// On GTK the tree raises an editor again when it comes back from under the header, which
		// can put the text over the button and take its clicks: the button goes back on top each
		// time the tree is drawn.
		m_tree.addListener(SWT.Paint, new Listener() {
			public void handleEvent(Event e) {
				if (m_button.getVisible())
					m_button.moveAbove(null);
			}
		});
		// Listener
		m_button.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				try
				{
					// Opens a chooser that fits the edit type and writes its result into m_text.
					// The modify listener then sets m_bModified, and the value is committed when
					// the button loses focus. Exceptions, such as a color text without three
					// numbers, are caught below and printed.
					Param param = (Param) m_te.getItem().getData();
					if (param.m_eEditType == Param.EditType.Color)
					{
						ColorDialog cd = new ColorDialog(getParent());
						String[] strs = m_text.getText().split(" ");
						cd.setRGB(new RGB(Integer.parseInt(strs[0]), Integer.parseInt(strs[1]), Integer.parseInt(strs[2])));
						RGB rgb = cd.open();
						if (rgb != null)
							m_text.setText(String.format("%d %d %d", rgb.red, rgb.green, rgb.blue));
					}
					else if (param.m_eEditType == Param.EditType.File)
					{
						FileDialog fd = new FileDialog(m_shell, SWT.OPEN);
						// The option string holds pairs "name|pattern|name|pattern", and an odd
						// last element is dropped by the integer division. Example:
						// "Images|*.png|All|*.*" gives the names Images and All with the
						// extensions *.png and *.*. An empty option string gives zero filters.
						String[] strs = param.m_strOptionalValues.split("\\|");
						if (strs.length > 0)
						{
							String[] strFilterNames = new String[strs.length / 2];
							String[] strFilterExtensions = new String[strs.length / 2];
							for (int i = 0; i < strFilterNames.length; i++)
							{
								strFilterNames[i] = strs[i * 2];
								strFilterExtensions[i] = strs[i * 2 + 1];
							}
							fd.setFilterNames(strFilterNames);
							fd.setFilterExtensions(strFilterExtensions);
						}
						String str = fd.open();
						if (str != null)
						{
							// The Model file is loaded and its XML stored straight into m_objValue
							// while the text shows only a status; the loaded model is destroyed
							// once it has been serialized. The text is read-only for this param
							// and UpdateParam skips it, so this is the only place its value
							// changes.
							if (param.m_strName.equalsIgnoreCase("Model"))
							{
								Model model = Model.Load(str);
								if (model != null)
								{
									param.m_objValue = model.ToXML();
									m_text.setText("已选择模型");
									model.Destroy();
								}
								else
								{
									param.m_objValue = "";
									m_text.setText("未选择模型");
								}
							}
							else
								m_text.setText(str);
						}
					}
					else if (param.m_eEditType == Param.EditType.Dir)
					{
						DirectoryDialog dd = new DirectoryDialog(m_shell);
						dd.setFilterPath(m_text.getText());
						String str = dd.open();
						if (str != null)
							m_text.setText(str);
					}
					else if (param.m_eEditType == Param.EditType.DateTime)
					{
						// dlg.open() returns at once; the OK handler below writes m_text later,
						// while the loop in open() dispatches this shell's events.
						Shell dlg = new Shell(m_shell, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
						dlg.setText("日期和时间设置");
						dlg.setLayout(new GridLayout(3, true));
						final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
						Calendar c = Calendar.getInstance();  
						// An empty or unreadable value starts from now.
						Date date = sdf.parse(m_text.getText(), new ParsePosition(0));
						if (date != null)
							c.setTime(date);
						final DateTime dtCalendar = new DateTime(dlg, SWT.CALENDAR);
						dtCalendar.setLayoutData(new GridData(SWT.FILL, SWT.NONE, false, false, 3, 1));
						// Calendar.MONTH is 0-based, and DateTime.setDate takes a 0-based month
						// too, so the value passes through unchanged; getMonth() is likewise
						// 0-based for the GregorianCalendar constructor.
						dtCalendar.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
						final DateTime dtTime = new DateTime(dlg, SWT.TIME | SWT.LONG);
						dtTime.setLayoutData(new GridData(SWT.LEFT, SWT.NONE, false, false, 1, 1));
						dtTime.setTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
						Button button = new Button(dlg, SWT.PUSH);
						button.setText("确定");
						button.setLayoutData(new GridData(SWT.FILL, SWT.NONE, false, false, 1, 1));
						button.addSelectionListener(new SelectionAdapter() {
							public void widgetSelected(SelectionEvent e) {
								GregorianCalendar gc = new GregorianCalendar(dtCalendar.getYear(), dtCalendar.getMonth(), dtCalendar.getDay(), dtTime.getHours(), dtTime.getMinutes(), dtTime.getSeconds());
								m_text.setText(sdf.format (gc.getTime()));
								dlg.close();
							}
						});
						dlg.setDefaultButton(button);
						button = new Button(dlg, SWT.PUSH);
						button.setLayoutData(new GridData(SWT.FILL, SWT.NONE, false, false, 1, 1));
						button.setText("取消");
						button.addSelectionListener(new SelectionAdapter() {
							public void widgetSelected(SelectionEvent e) {
								dlg.close();
							}
						});

						dlg.pack();
						Rectangle rcParent = m_shell.getBounds();
						Rectangle rc = dlg.getBounds();
						dlg.setLocation(rcParent.x + (rcParent.width - rc.width) / 2, rcParent.y + (rcParent.height - rc.height) / 2);
						dlg.open();
					}
					else if (param.m_eEditType == Param.EditType.Expression)
					{
						ExpressionDlg ed = new ExpressionDlg(m_shell);
						// A null result leaves the text unchanged.
						String str = ed.open(m_text.getText(), param.m_strOptionalValues);
						if (str != null)
							m_text.setText(str);
					}
					else if (param.m_eEditType == Param.EditType.Proj)
					{
						ProjDlg pd = new ProjDlg(m_shell);
						String str = pd.open(m_text.getText());
						if (str != null)
							m_text.setText(str);
					}

					// Focus goes back to the button, so leaving it later runs the button's
					// FocusOut commit.
					m_button.setFocus();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
		m_button.addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				// Esc returns focus to the tree, and doit false keeps the traversal from closing
				// the dialog.
				if (e.keyCode == SWT.ESC)
				{
					m_tree.forceFocus();
					e.doit = false;
				}
			}
		});
		m_button.addListener(SWT.FocusOut, new Listener() {

			public void handleEvent(Event e) {
				// Acts only while the single-line text is the active editor, the case in which the
				// button is shown.
				if (m_text != m_te.getEditor())
					return;

				if (m_bModified)
				{
					boolean bOK = UpdateTreeItem(m_text);
					if (! bOK)
						m_text.setText(m_te.getItem().getText(m_nEditingCol));
					m_bModified = false;
					
					if (bOK) OnParamChanged(m_text);
				}
			}
		});

		// Text
		m_text = new Text(m_tree, SWT.NONE);
		// Double-click is handled by the mouse listener below, which selects one token in arrays.
		m_text.setDoubleClickEnabled(false);
		// Listener
		m_text.addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				Text text = (Text) e.widget;
				if (text != m_te.getEditor())
					return;

				// In array and color editors Tab and Shift+Tab move the selection to the next or
				// previous token, wrapping around, instead of leaving the field. Example: "10 20
				// 30" with "10" selected: Tab gives nPos (2+1)%8 = 3 and selects "20"; Shift+Tab
				// gives nPos (0-1+8)%8 = 7 and selects "30".
				if (e.keyCode == SWT.TAB)
				{
					if (m_nEditingCol == 1)
					{
						Param param = (Param) m_te.getItem().getData();
						if (param.m_eEditType == Param.EditType.FixedIntArray || param.m_eEditType == Param.EditType.IntArray ||
								param.m_eEditType == Param.EditType.FixedUIntArray || param.m_eEditType == Param.EditType.UIntArray ||
								param.m_eEditType == Param.EditType.FixedFloatArray || param.m_eEditType == Param.EditType.FloatArray ||
								param.m_eEditType == Param.EditType.Color)
						{
							if (e.detail == SWT.TRAVERSE_TAB_NEXT || e.detail == SWT.TRAVERSE_TAB_PREVIOUS)
							{
								String str = text.getText();
								if (! str.isEmpty())
								{
									int i, nStart = 0, nEnd = str.length(), nCharCount = text.getCharCount();
									int nPos = e.detail == SWT.TRAVERSE_TAB_NEXT ? (text.getSelection().y + 1) % nCharCount :
										(text.getSelection().x - 1 + nCharCount) % nCharCount;
									i = str.substring(0, nPos).lastIndexOf(' ');
									if (i != -1) nStart = i + 1;
									i = str.indexOf(' ', nPos);
									if (i != -1) nEnd = i;
									text.setSelection(nStart, nEnd);
								}

								e.doit = false;

								return;
							}
						}
					}
				}
				else if (e.keyCode == SWT.CR || e.keyCode == SWT.ESC)
				{
					// Enter commits and Esc restores the cell text. Either way focus returns to
					// the tree, and doit false stops Enter from pressing the default OK button and
					// Esc from closing the dialog.
					if (m_bModified)
					{
						if (e.keyCode == SWT.CR)
						{
							boolean bOK = UpdateTreeItem(text);
							if (! bOK)
								text.setText(m_te.getItem().getText(m_nEditingCol));
							m_bModified = false;
							
							if (bOK) OnParamChanged(text);
						}
						else if (e.keyCode == SWT.ESC)
						{
							text.setText(m_te.getItem().getText(m_nEditingCol));
						}

						m_bModified = false;
					}

					// 保持TreeEditor生效，所以不Dispose()之
					m_tree.forceFocus();

					e.doit = false;
				}
			}
		});
		// In array and color editors a double-click selects the token under the caret; other value
		// types and the alias column select all.
		m_text.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				Text text = (Text) e.widget;
				if (text != m_te.getEditor())
					return;

				if (e.button == 1)
				{
					if (m_nEditingCol == 1)
					{
						Param param = (Param) m_te.getItem().getData();
						if (param.m_eEditType == Param.EditType.FixedIntArray || param.m_eEditType == Param.EditType.IntArray ||
								param.m_eEditType == Param.EditType.FixedUIntArray || param.m_eEditType == Param.EditType.UIntArray ||
								param.m_eEditType == Param.EditType.FixedFloatArray || param.m_eEditType == Param.EditType.FloatArray ||
								param.m_eEditType == Param.EditType.Color)
						{
							String str = text.getText();
							if (! str.isEmpty())
							{
								// Example: "10 20 30" with the caret at 4 selects 3..5, that is
								// "20".
								int i, nStart = 0, nEnd = str.length(), nPos = text.getCaretPosition();
								i = str.substring(0, nPos).lastIndexOf(' ');
								if (i != -1) nStart = i + 1;
								i = str.indexOf(' ', nPos);
								if (i != -1) nEnd = i;
								text.setSelection(nStart, nEnd);
							}
						}
						else
							text.selectAll();
					}
					else if (m_nEditingCol == 3)
						text.selectAll();
				}
			}
		});
		// Only column 1 is filtered; the alias is free text. Array types are checked by element
		// type, and the fixed flag is true for Fixed* types and for Color, so a color stays three
		// unsigned tokens.
		m_text.addVerifyListener(new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				if (m_nEditingCol != 1)
					return;

				Text text = (Text) e.widget;
				if (text != m_te.getEditor())
					return;

				Param param = (Param) m_te.getItem().getData();
				if (param.m_eEditType == Param.EditType.Int || param.m_eEditType == Param.EditType.UInt ||
						param.m_eEditType == Param.EditType.ItemCount || param.m_eEditType == Param.EditType.Float)
				{
					String str = text.getText().toLowerCase();
					e.doit = Verify(e.character, e.start, e.end, e.text, param.m_eEditType, str);
				}
				else
				{
					if (param.m_eEditType == Param.EditType.FixedIntArray || param.m_eEditType == Param.EditType.IntArray)
						VerifyArray(e, Param.EditType.Int, param.m_eEditType != Param.EditType.IntArray);
					else if (param.m_eEditType == Param.EditType.FixedUIntArray || param.m_eEditType == Param.EditType.UIntArray ||
							param.m_eEditType == Param.EditType.Color)
						VerifyArray(e, Param.EditType.UInt, param.m_eEditType != Param.EditType.UIntArray);
					else if (param.m_eEditType == Param.EditType.FixedFloatArray || param.m_eEditType == Param.EditType.FloatArray)
						VerifyArray(e, Param.EditType.Float, param.m_eEditType != Param.EditType.FloatArray);
				}
			}
		});
		// m_bModified is shared by all editors and is set only by the active editor. The selection
		// listener loads values while the editor is null, so loading a value does not count as a
		// change.
		m_text.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				Text text = (Text) e.widget;
				if (text != m_te.getEditor())
					return;

				m_bModified = true;
			}
		});
		// Losing focus commits like Enter, so clicking elsewhere keeps the edit; refused text
		// falls back to the cell.
		m_text.addListener(SWT.FocusOut, new Listener() {
			public void handleEvent(final Event e) {
				Text text = (Text) e.widget;
				if (text != m_te.getEditor())
					return;

				if (m_bModified)
				{
					boolean bOK = UpdateTreeItem(text);
					if (! bOK)
						text.setText(m_te.getItem().getText(m_nEditingCol));
					m_bModified = false;

					if (bOK) OnParamChanged(text);
				}
			}
		});

		// MultilineText
		m_textMultiline = new Text(m_tree, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		// Listener
		m_textMultiline.addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				Text text = (Text) e.widget;
				if (text != m_te.getEditor())
					return;

				// Plain Enter inserts a newline here, so Ctrl+Enter commits. The stateMask test is
				// exact, so Ctrl+Shift+Enter does not commit. SWT.CR equals '\r', so the inner
				// test below matches the same key.
				if (e.stateMask == SWT.CTRL && e.keyCode == '\r' ||
						e.keyCode == SWT.ESC)
				{
					if (m_bModified)
					{
						if (e.keyCode == SWT.CR)
						{
							boolean bOK = UpdateTreeItem(text);
							if (! bOK)
								text.setText(m_te.getItem().getText(m_nEditingCol));
							m_bModified = false;
							
							if (bOK) OnParamChanged(text);
						}
						else if (e.keyCode == SWT.ESC)
						{
							text.setText(m_te.getItem().getText(m_nEditingCol));
						}

						m_bModified = false;
					}

					// 保持TreeEditor生效，所以不Dispose()之
					m_tree.forceFocus();

					e.doit = false;
				}
			}
		});
		m_textMultiline.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				Text text = (Text) e.widget;
				if (text != m_te.getEditor())
					return;

				m_bModified = true;
			}
		});
		m_textMultiline.addListener(SWT.FocusOut, new Listener() {
			public void handleEvent(final Event e) {
				Text text = (Text) e.widget;
				if (text != m_te.getEditor())
					return;

				if (m_bModified)
				{
					boolean bOK = UpdateTreeItem(text);
					if (! bOK)
						text.setText(m_te.getItem().getText(m_nEditingCol));
					m_bModified = false;

					if (bOK) OnParamChanged(text);
				}
			}
		});

		// CCombo
		m_ccombo = new CCombo(m_tree, SWT.READ_ONLY);
		// Listener
		m_ccombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				CCombo ccombo = (CCombo) e.widget;
				if (ccombo != m_te.getEditor())
					return;

				m_bModified = true;
			}
		});
		// For CCombo made editable (SelectOrInput)
		m_ccombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				CCombo ccombo = (CCombo) e.widget;
				if (ccombo != m_te.getEditor())
					return;

				m_bModified = true;
			}
		});
		m_ccombo.addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				CCombo ccombo = (CCombo) e.widget;
				if (ccombo != m_te.getEditor())
					return;

				if (e.keyCode == SWT.CR || e.keyCode == SWT.ESC)
				{
					if (m_bModified)
					{
						// The combo text goes into the cell without an UpdateTreeItem check.
						if (e.keyCode == SWT.CR)
							m_te.getItem().setText(1, ccombo.getText());
						else if (e.keyCode == SWT.ESC)
							ccombo.setText(m_te.getItem().getText(1));
						m_bModified = false;
						
						if (e.keyCode == SWT.CR) OnParamChanged(ccombo);
					}

					m_tree.forceFocus();

					e.doit = false;
				}
			}
		});
		// Losing focus commits the combo text and reports it, like Enter.
		m_ccombo.addListener(SWT.FocusOut, new Listener() {
			public void handleEvent(final Event e) {
				CCombo ccombo = (CCombo) e.widget;
				if (ccombo != m_te.getEditor())
					return;

				if (m_bModified)
				{
					m_te.getItem().setText(1, ccombo.getText());
					m_bModified = false;
					
					OnParamChanged(ccombo);
				}
			}
		});

		// List
		m_list = new List(m_tree, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
		// Listener
		m_list.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				List list = (List) e.widget;
				if (list != m_te.getEditor())
					return;

				m_bModified = true;
			}
		});
		m_list.addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				List list = (List) e.widget;
				if (list != m_te.getEditor())
					return;

				if (e.keyCode == SWT.CR || e.keyCode == SWT.ESC)
				{
					if (m_bModified)
					{
						if (e.keyCode == SWT.CR)
						{
							// Example: selecting "A" and "C" stores "A|C".
							String str = "";
							String[] strs = list.getSelection();
							for (int i = 0; i < strs.length; i++)
							{
								if (! str.isEmpty())
									str += "|";
								str += strs[i];
							}
							m_te.getItem().setText(1, str);
						}
						else if (e.keyCode == SWT.ESC)
						{
							// Esc selects again, ignoring case, the items named in the cell text.
							m_list.deselectAll();
							String[] strs = m_list.getItems();
							String[] strsSel = m_te.getItem().getText(1).split("\\|");
							for (int i = 0; i < strs.length; i++)
							{
								for (int j = 0; j < strsSel.length; j++)
								{
									if (strs[i].equalsIgnoreCase(strsSel[j]))
									{
										m_list.select(i);
										break;
									}
								}
							}
						}

						m_bModified = false;
					}

					// 保持TreeEditor生效，所以不Dispose()之
					m_tree.forceFocus();

					e.doit = false;
				}
			}
		});
		m_list.addListener(SWT.FocusOut, new Listener() {
			public void handleEvent(Event e) {
				List list = (List) e.widget;
				if (list != m_te.getEditor())
					return;

				if (m_bModified)
				{
					// Only the cell changes here; the value reaches the Param when OK runs
					// UpdateParam.
					String str = "";
					String[] strs = list.getSelection();
					for (int i = 0; i < strs.length; i++)
					{
						if (! str.isEmpty())
							str += "|";
						str += strs[i];
					}
					m_te.getItem().setText(1, str);

					m_bModified = false;
				}
			}
		});

		// Listener
		m_tree.addSelectionListener(new SelectionAdapter() {
			// Every selection first hides all editor controls and resets the editor geometry, so
			// at most one control shows afterwards. It then picks a control by column and edit
			// type. Group rows and ReadOnly values leave no editor.
			public void widgetSelected(final SelectionEvent e) {
				// Clean up any previous editor control
				m_text.setVisible(false);
				m_textMultiline.setVisible(false);
				m_ccombo.setVisible(false);
				m_button.setVisible(false);
				m_list.setVisible(false);
				m_te.verticalAlignment = SWT.CENTER;
				m_te.minimumHeight = 0;
				m_te.setEditor(null, null, 1);

				final TreeItem ti = (TreeItem) e.item;
				if (ti == null)
					return;
				
				Param param = (Param) ti.getData();
				if (param == null)
					return;

				if (m_nEditingCol == 1)
				{
					if (param.m_eEditType == Param.EditType.ReadOnly)
						return;

					if (param.m_eEditType == Param.EditType.MultilineText)
					{
						m_textMultiline.setVisible(true);
						m_textMultiline.setText(ti.getText(1));
						m_textMultiline.selectAll();
						// Top-aligned editor, at least 200 pixels high
						m_te.verticalAlignment = SWT.TOP;
						m_te.minimumHeight = 200;
						// Open the text editor
						m_te.setEditor(m_textMultiline, ti, 1);
					}

					if (param.m_eEditType == Param.EditType.Select || param.m_eEditType == Param.EditType.SelectOrInput)
					{
						m_ccombo.setEditable(param.m_eEditType == Param.EditType.SelectOrInput);
						m_ccombo.setVisible(true);
						m_ccombo.removeAll();
						String strText = ti.getText(1);
						// Options are separated by '|'; the entry that matches the cell text,
						// ignoring case, is selected.
						if (! param.m_strOptionalValues.isEmpty())
						{
							String[] strs = param.m_strOptionalValues.split("\\|");
							for (int i = 0; i < strs.length; i++)
							{
								m_ccombo.add(strs[i]);
								if (strs[i].equalsIgnoreCase(strText))
									m_ccombo.select(i);
							}
						}
						// SelectOrInput shows the cell text even when it is not among the options.
						if (param.m_eEditType == Param.EditType.SelectOrInput)
							m_ccombo.setText(strText);
						// Open the ccombo editor
						m_te.setEditor(m_ccombo, ti, 1);
					}
					else if (param.m_eEditType == Param.EditType.MultiSelect)
					{
						// MultiSelect with no options opens no list and falls through to the plain
						// text editor below.
						if (! param.m_strOptionalValues.isEmpty())
						{
							m_list.setVisible(true);
							m_list.removeAll();
							String[] strs = param.m_strOptionalValues.split("\\|");
							String[] strsSel = ti.getText(1).split("\\|");
							for (int i = 0; i < strs.length; i++)
							{
								m_list.add(strs[i]);
								for (int j = 0; j < strsSel.length; j++)
								{
									if (strs[i].equalsIgnoreCase(strsSel[j]))
									{
										m_list.select(i);
										break;
									}
								}
							}
							// Top-aligned editor, at least 200 pixels high
							m_te.verticalAlignment = SWT.TOP;
							m_te.minimumHeight = 200;
							// Open the list editor
							m_te.setEditor(m_list, ti, 1);
						}
					}

					// The single-line text handles every type not given another editor above.
					if (m_te.getEditor() == null)
					{
						m_text.setVisible(true);
						m_text.setText(ti.getText(1));
						m_text.selectAll();
						// The Model value can be changed only through the file button.
						m_text.setEditable(!param.m_strName.equalsIgnoreCase("Model"));
						// Open the text editor
						m_te.setEditor(m_text, ti, 1);

						if (param.m_eEditType == Param.EditType.Color ||
								param.m_eEditType == Param.EditType.File ||
								param.m_eEditType == Param.EditType.Dir ||
								param.m_eEditType == Param.EditType.DateTime ||
								param.m_eEditType == Param.EditType.Expression ||
								param.m_eEditType == Param.EditType.Proj)
						{
							// Display the button
							Rectangle rc = m_text.getBounds();
							// The 25-pixel button covers the right end of the text and stands 2
							// pixels beyond it at the top and bottom.
							m_button.setBounds(new Rectangle(rc.x + rc.width - 25, rc.y - 2, 25, rc.height + 4));
							m_button.setVisible(true);
						}
					}
				}
				else if (m_nEditingCol == 3)
				{
					m_text.setVisible(true);
					m_text.setText(ti.getText(3));
					m_text.selectAll();
					m_text.setEditable(true);
					// Open the text editor
					m_te.setEditor(m_text, ti, 3);
				}
			}
		});
		// Listener
		m_tree.addKeyListener(new KeyListener() {
			public void keyReleased(KeyEvent e) {}

			// While a row is selected and the tree has focus, a printable key moves focus to the
			// active editor and is posted again through Display.post, so it lands in that editor;
			// doit false stops the tree from handling it. Alt+Down opens the combo's drop-down,
			// runs the chooser button, or focuses the multi-line text or list.
			public void keyPressed(KeyEvent e) {
				if (m_te.getEditor() == m_ccombo)
				{
					if (e.stateMask == SWT.ALT && e.keyCode == SWT.ARROW_DOWN)
					{
						m_ccombo.setListVisible(true);
						m_ccombo.setFocus();
						e.doit = false;
					}
					else if (m_ccombo.getEditable() && e.character != 0)
					{
						m_ccombo.setFocus();
						Event event = new Event();
						event.type = SWT.KeyDown;
						event.keyCode = e.keyCode;
						event.character = e.character;
						event.stateMask = e.stateMask;
						// A read-only combo is skipped here, so it reacts only to Alt+Down.
						m_ccombo.getDisplay().post(event);
						e.doit = false;
					}
				}
				else if (m_te.getEditor() == m_text)
				{
					if (e.stateMask == SWT.ALT && e.keyCode == SWT.ARROW_DOWN)
					{
						if (m_button.getVisible())
						{
							m_button.notifyListeners(SWT.Selection, new Event());
							e.doit = false;
						}
					}
					else if (e.character != 0)
					{
						m_text.setFocus();
						Event event = new Event();
						event.type = SWT.KeyDown;
						event.keyCode = e.keyCode;
						event.character = e.character;
						event.stateMask = e.stateMask;
						m_text.getDisplay().post(event);
						e.doit = false;
					}
				}
				else if (m_te.getEditor() == m_textMultiline)
				{
					if (e.stateMask == SWT.ALT && e.keyCode == SWT.ARROW_DOWN)
					{
						m_textMultiline.setFocus();
						e.doit = false;
					}
					else if (e.character != 0)
					{
						m_textMultiline.setFocus();
						Event event = new Event();
						event.type = SWT.KeyDown;
						event.keyCode = e.keyCode;
						event.character = e.character;
						event.stateMask = e.stateMask;
						m_textMultiline.getDisplay().post(event);
						e.doit = false;
					}
				}
				else if (m_te.getEditor() == m_list)
				{
					if (e.stateMask == SWT.ALT && e.keyCode == SWT.ARROW_DOWN)
					{
						m_list.setFocus();
						e.doit = false;
					}
				}
			}
		});
		
		// 填充树
		if (m_module != null)
			m_module.GetParam(m_alParam);
		else
			Modeler.m_cModel.m_model.GetParam(m_alParam);
		// Builds the rows from the list just filled and selects the first editable one.
		UpdateTree(null);
		if (m_module != null)
			m_shell.setText(String.format("\"%s-%d\"模块参数", m_module.GetName().replace("\n", ""), m_module.GetID()));
		else
			m_shell.setText("\"" + Modeler.m_cModel.m_model.getClass().getName() + "\"" + "模型参数");

		// Label
		Label label = new Label(m_shell, SWT.NONE);
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		label.setText("正在编辑列:");

		// Combo
		Combo combo = new Combo(m_shell, SWT.READ_ONLY);
		combo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		combo.add("值");
		combo.add("别名");
		combo.select(m_nEditingCol == 1 ? 0 : 1);
		// Listener
		combo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Combo combo = (Combo) e.widget;
				m_nEditingCol = combo.getText().equals("值") ? 1 : 3;
			}
		});

		Button button = new Button(m_shell, SWT.PUSH);
		GridData gd = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1);
		gd.widthHint = 90;
		button.setLayoutData(gd);
		button.setText("确定");
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Every cell is copied into its Param before the list goes to SetParam. m_nResult
				// is set after close, still inside this handler and before the loop in open()
				// checks the shell again.
				TreeItem[] tis = m_tree.getItems();
				for (int i = 0; i < tis.length; i++)
					UpdateParam(tis[i]);

				if (m_module != null)
				{
					m_module.SetParam(m_alParam);
					m_module.OnParamChanged();
				}
				else
				{
					Modeler.m_cModel.m_model.SetParam(m_alParam);
					Modeler.m_cModel.m_bModified = true;
					Modeler.m_cModel.redraw();
				}

				m_shell.close();
				
				m_nResult = SWT.OK;
			}
		});
		// Enter in the shell presses OK, which is why the editors cancel Enter traversal.
		m_shell.setDefaultButton(button);

		button = new Button(m_shell, SWT.PUSH);
		gd = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		gd.widthHint = 90;
		button.setLayoutData(gd);
		button.setText("取消");
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				m_shell.close();
			}
		});

		// Remember the dialog bounds for the next time
		m_shell.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event e) {
				// Runs on OK, on Cancel and when the window is closed, storing the bounds in the
				// static field for the next opening.
				m_rcThis = m_shell.getBounds();
			}
		});

		// Open the dialog
		m_shell.open();
		Display display = parent.getDisplay();
 		// Dispatches events until the shell is disposed, which makes open() block.
 		while (! m_shell.isDisposed())
			if (! display.readAndDispatch()) display.sleep();

		return m_nResult;
	}

	/**
	 * Static, so all instances share it; it stays null until the first dialog closes.
	 */
	static Rectangle m_rcThis = null;
	Shell m_shell = null;
	Tree m_tree;
	/**
	 * Static; 1 edits values and 3 edits aliases. It also decides which row UpdateTree selects.
	 */
	static int m_nEditingCol = 1;
	/**
	 * One editor for all controls; setEditor swaps which control it positions.
	 */
	TreeEditor m_te;
	Text m_text;						// Edit 1 & 3
	Text m_textMultiline;
	CCombo m_ccombo;
	Button m_button;
	List m_list;
	/**
	 * Set by the active editor's listeners and cleared on commit or Esc.
	 */
	boolean m_bModified = false;
	/**
	 * Null means the dialog edits the model in Modeler.m_cModel.
	 */
	Module m_module = null;
	/**
	 * Tree rows point into this list through setData, and a param's position in it is the index
	 * passed to OnParamChanged.
	 */
	ArrayList<Param> m_alParam = new ArrayList<Param>();
}
