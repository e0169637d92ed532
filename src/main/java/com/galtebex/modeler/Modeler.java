/*
 * Runs the SWT main window of the model editor: a model tree, one tab per open model, a log pane,
 * and menus. All state is static and shared; m_cModel is the model page last selected or focused,
 * and undo, the edit commands and Run all act on it. Edit commands are numbered 201 to 208, and
 * both menu items and keyboard shortcuts map to these IDs. IsEnabled decides whether a command is
 * available and Edit performs it. Models run on a separate thread, one at a time.
 */
package com.galtebex.modeler;

import com.galtebex.model.Model;

import java.io.File;
import java.nio.file.Paths;
import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 主窗口：左边是模型树，右边是模型页与其下的日志。
 */
public class Modeler {

	static Shell m_shell;
	static CTabFolder m_ctf;							// 模型页，每页一个ModelControl
	static ModelControl m_cModel = null;				// 当前模型页的控件
	static Text m_txtOutput;							// 日志
	/**
	 * Holds undo history for m_cUndo only; Select replaces it whenever another control becomes
	 * current.
	 */
	static UndoActionManager m_uam = new UndoActionManager(100);
	static ModelControl m_cUndo = null;				// m_uam中的操作属于这个控件
	/**
	 * Checked before starting a run, so a new run starts only while this is null.
	 */
	static Thread m_thread = null;						// 正在运行模型的线程
	static boolean m_bSingleStep = false;
	static HashMap<String, ImageData> m_hmPortImageData = new HashMap<String, ImageData>();	// 端口类型 -> 图标
	static ModelManager m_mm;
	static int m_nNewCount = 0;

	public static void main(String[] args) {
		Display display = new Display();
		CreateWindow(display);
		// Standard SWT event loop: dispatch events until the shell is disposed, and sleep while
		// the queue is empty.
		while (!m_shell.isDisposed())
			if (!display.readAndDispatch()) display.sleep();
		display.dispose();
	}

	/**
	 * 创建并打开主窗口。
	 */
	static Shell CreateWindow(Display display) {
		// Each PNG in the port folder is stored under its file name without ".png" (Data.png under
		// key Data), which matches Port types.
		File[] files = new File("./resource/Port/").listFiles();
		for (int i = 0; i < files.length; i++) {
			String str = files[i].getName();
			if (str.endsWith(".png"))
				m_hmPortImageData.put(str.substring(0, str.length() - 4), new ImageLoader().load(files[i].getPath())[0]);
		}

		m_shell = new Shell(display);
		m_shell.setText("模型编辑器");
		// 菜单栏先于布局建立，否则布局不知其高度，窗口底部被截去
		CreateMenu();
		m_shell.setSize(1024, 720);
		m_shell.setLayout(new FillLayout());
		SashForm sf = new SashForm(m_shell, SWT.HORIZONTAL);
		Composite composite = new Composite(sf, SWT.NONE);
		composite.setLayout(new FillLayout());
		m_mm = new ModelManager(composite);
		SashForm sfRight = new SashForm(sf, SWT.VERTICAL);
		m_ctf = new CTabFolder(sfRight, SWT.BORDER);
		m_txtOutput = new Text(sfRight, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		// The tabs get three quarters of the right side and the log one quarter; the tree gets one
		// fifth of the window width.
		sfRight.setWeights(3, 1);
		sf.setWeights(1, 4);

		// 选择模型页或模型控件获得焦点时，它成为当前模型
		m_ctf.addListener(SWT.Selection, e -> Select((ModelControl)((CTabItem)e.item).getControl()));
		// A display filter sees focus events for every widget, so clicking into any model control
		// makes it current even without a tab change.
		display.addFilter(SWT.FocusIn, e -> {
			if (e.widget instanceof ModelControl)
				Select((ModelControl)e.widget);
		});
		// Key presses are filtered for the whole display, so OnKeyDown can handle edit shortcuts
		// before the focused widget does.
		display.addFilter(SWT.KeyDown, e -> OnKeyDown(e));
		m_shell.addListener(SWT.Close, e -> {
			// 嵌套模型的页总在其外层模型的页之后，所以倒序询问
			CTabItem[] ctis = m_ctf.getItems();
			for (int i = ctis.length - 1; i >= 0; i--) {
				// Each page is selected before its save prompt so the user sees which model is
				// meant; a single Cancel keeps the window open.
				m_ctf.setSelection(ctis[i]);
				if (Save((ModelControl)ctis[i].getControl()) == SWT.CANCEL) {
					e.doit = false;
					return;
				}
			}
		});
		// The model tree manager is disposed together with the shell.
		m_shell.addListener(SWT.Dispose, e -> m_mm.Dispose());

		m_shell.open();
		return m_shell;
	}

	static Menu AddMenu(Menu mb, String strText) {
		MenuItem mi = new MenuItem(mb, SWT.CASCADE);
		mi.setText(strText);
		Menu menu = new Menu(m_shell, SWT.DROP_DOWN);
		mi.setMenu(menu);
		return menu;
	}

	static MenuItem AddItem(Menu menu, String strText, int nAccelerator, Listener listener) {
		MenuItem mi = new MenuItem(menu, SWT.PUSH);
		mi.setText(strText);
		if (nAccelerator != 0)
			mi.setAccelerator(nAccelerator);
		mi.addListener(SWT.Selection, listener);
		return mi;
	}

	static void CreateMenu() {
		Menu mb = new Menu(m_shell, SWT.BAR);
		m_shell.setMenuBar(mb);

		Menu menu = AddMenu(mb, "文件(&F)");
		AddItem(menu, "新建...\tCtrl+N", SWT.CTRL + 'N', e -> {
			// The counter only grows, so new models get distinct tab names within a session, such
			// as 新建模型1 and then 新建模型2.
			Model model = new ModelNewDlg(m_shell).open();
			if (model != null)
				AddTab(model, "新建模型" + (++m_nNewCount));
		});
		AddItem(menu, "打开...\tCtrl+O", SWT.CTRL + 'O', e -> {
			FileDialog fd = new FileDialog(m_shell, SWT.OPEN);
			fd.setText("打开");
			fd.setFilterPath(new File("../Data/Model/").getAbsolutePath());
			fd.setFilterNames(new String[]{"模型文件(*.xml)"});
			fd.setFilterExtensions(new String[]{"*.xml"});
			String str = fd.open();
			if (str != null)
				Open(str);
		});
		AddItem(menu, "保存\tCtrl+S", SWT.CTRL + 'S', e -> {
			if (m_cModel != null)
				m_cModel.Save();
		});
		AddItem(menu, "关闭\tCtrl+F4", 0, e -> {
			// Cancel in the save prompt leaves the page open; both YES and NO close it.
			if (m_cModel == null || Save(m_cModel) == SWT.CANCEL)
				return;
			CTabItem cti = m_ctf.getSelection();
			m_cModel.Close();
			cti.dispose();
		});
		new MenuItem(menu, SWT.SEPARATOR);
		AddItem(menu, "退出", 0, e -> m_shell.close());

		// 编辑菜单的快捷键由OnKeyDown处理，以免抢走文本框的按键
		menu = AddMenu(mb, "编辑(&E)");
		String[] strs = {"撤销\tCtrl+Z", "重做\tCtrl+Y", "剪切\tCtrl+X", "复制\tCtrl+C", "粘贴\tCtrl+V", "克隆\tCtrl+D", "删除\tDelete", "全选\tCtrl+A"};
		// Items are numbered from 201 in array order, giving the IDs that IsEnabled and Edit use.
		for (int i = 0; i < strs.length; i++) {
			MenuItem mi = AddItem(menu, strs[i], 0, e -> Edit(((MenuItem)e.widget).getID()));
			mi.setID(201 + i);
		}
		// Enable states are recomputed each time the menu opens, because they depend on the focus
		// and selection at that moment.
		menu.addListener(SWT.Show, e -> {
			for (MenuItem mi : ((Menu)e.widget).getItems())
				mi.setEnabled(IsEnabled(mi.getID()));
		});

		menu = AddMenu(mb, "模型(&M)");
		AddItem(menu, "运行\tF5", SWT.F5, e -> {
			// Run is ignored while a model thread is recorded.
			if (m_cModel == null || m_thread != null)
				return;
			m_thread = new Thread(new RunnableModel(m_cModel.m_model));
			m_thread.start();
		});
		MenuItem mi = new MenuItem(menu, SWT.CHECK);
		mi.setText("单步");
		mi.addListener(SWT.Selection, e -> m_bSingleStep = ((MenuItem)e.widget).getSelection());
		new MenuItem(menu, SWT.SEPARATOR);
		AddItem(menu, "模型参数...", 0, e -> new ParamDlg(m_shell, null).open());
		AddItem(menu, "模块库...", 0, e -> {
			// This item opens the module library dialog when the current page has none, and
			// disposes the dialog otherwise.
			if (m_cModel.m_dlgModuleLib == null) {
				m_cModel.m_dlgModuleLib = new ModuleLibDlg(m_shell);
				m_cModel.m_dlgModuleLib.open();
			}
			else
				m_cModel.m_dlgModuleLib.m_shell.dispose();
		});
		AddItem(menu, "打开嵌套模型", 0, e -> m_cModel.OpenNestedModel());
		menu.addListener(SWT.Show, e -> {
			MenuItem[] mis = ((Menu)e.widget).getItems();
			// Index 0 is Run, 1 is the single-step check, 2 the separator, and the rest are dialog
			// items. Run needs a current model and no thread, single step is always enabled, and
			// the rest need a current model.
			for (int i = 0; i < mis.length; i++)
				mis[i].setEnabled(m_cModel != null && (i != 0 || m_thread == null) || i == 1);
		});

		menu = AddMenu(mb, "帮助(&H)");
		AddItem(menu, "关于...", 0, e -> new AboutDlg(m_shell).open());
	}

	/**
	 * 让模型控件成为当前模型；换了控件时撤销记录重新开始。
	 */
	static void Select(ModelControl c) {
		// Switching to another control discards the undo history, so undo never applies actions
		// recorded on a different page.
		if (c != m_cUndo)
			m_uam = new UndoActionManager(100);
		m_cUndo = c;
		m_cModel = c;
	}

	/**
	 * 为模型新建一页并选中它。
	 */
	static CTabItem AddTab(Model model, String strText) {
		ModelControl c = new ModelControl(m_ctf, SWT.NO_BACKGROUND | SWT.V_SCROLL | SWT.H_SCROLL);
		c.Load(model);
		CTabItem cti = new CTabItem(m_ctf, SWT.NONE);
		cti.setControl(c);
		cti.setText(strText);
		m_ctf.setSelection(cti);
		Select(c);
		c.forceFocus();
		return cti;
	}

	/**
	 * 打开模型文件；已打开的只选中它的页。
	 */
	static void Open(String strPath) {
		CTabItem[] ctis = m_ctf.getItems();
		for (int i = 0; i < ctis.length; i++) {
			ModelControl c = (ModelControl)ctis[i].getControl();
			// Only top-level pages with a file name are matched, by comparing normalized absolute
			// paths, so "./a.xml" and "a.xml" count as the same file.
			if (c.m_mcContainer == null && !c.m_model.m_strFileName.isEmpty() &&
					Paths.get(c.m_model.m_strFileName).toAbsolutePath().normalize().equals(Paths.get(strPath).toAbsolutePath().normalize())) {
				m_ctf.setSelection(ctis[i]);
				Select(c);
				return;
			}
		}
		Model model = Model.Load(strPath);
		if (model == null) {
			MessageBox mb = new MessageBox(m_shell, SWT.ICON_ERROR | SWT.OK);
			mb.setText(m_shell.getText());
			mb.setMessage("打开模型\"" + strPath + "\"失败！");
			mb.open();
			return;
		}
		String str = new File(strPath).getName();
		// Only the last extension is cut: "a.b.xml" gives the tab name "a.b", and a name without a
		// dot is kept whole.
		int nEnd = str.lastIndexOf('.');
		if (nEnd != -1)
			str = str.substring(0, nEnd);
		AddTab(model, str).setToolTipText(strPath);
	}

	/**
	 * 已修改的模型询问是否保存。返回SWT.YES(已保存)、SWT.NO或SWT.CANCEL(调用者应停止)。
	 */
	static int Save(ModelControl c) {
		// An unmodified model needs no prompt and reports NO.
		if (!c.m_bModified)
			return SWT.NO;
		MessageBox mb = new MessageBox(m_shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO | SWT.CANCEL);
		mb.setText(m_shell.getText());
		mb.setMessage("模型已修改，是否保存？");
		int nResult = mb.open();
		if (nResult == SWT.YES) {
			c.Save();
			// 没有选择文件名时仍未保存
			if (c.m_bModified)
				nResult = SWT.CANCEL;
		}
		return nResult;
	}

	/**
	 * 编辑菜单的快捷键，只在模型树或模型控件有焦点时生效。
	 */
	static void OnKeyDown(Event e) {
		org.eclipse.swt.widgets.Control c = e.display.getFocusControl();
		if (c != m_mm.m_tree && !(c instanceof ModelControl))
			return;
		int nID = 0;
		// Ctrl must be the only modifier, and Delete must have none. keyCode holds lowercase
		// letters, so Ctrl+Z maps to index 0 and ID 201, and Ctrl+D maps to index 5 and ID 206.
		if (e.keyCode == SWT.DEL && e.stateMask == 0)
			nID = 207;
		else if (e.stateMask == SWT.CTRL && "zyxcvd".indexOf(e.keyCode) != -1)
			nID = 201 + "zyxcvd".indexOf(e.keyCode);
		else if (e.stateMask == SWT.CTRL && e.keyCode == 'a')
			nID = 208;
		if (nID != 0 && IsEnabled(nID)) {
			Edit(nID);
			// Consuming the event stops the focused widget from also handling the key.
			e.doit = false;
		}
	}

	/**
	 * 编辑命令(201撤销、202重做、203剪切、204复制、205粘贴、206克隆、207删除、208全选)是否可用。
	 * 模型树有焦点时对模型树，否则对当前模型。
	 */
	static boolean IsEnabled(int nID) {
		// With the tree focused, only cut, copy, delete and paste can be enabled; undo, redo,
		// clone and select all are disabled there.
		if (m_mm.m_tree.isFocusControl()) {
			TreeItem[] tis = m_mm.m_tree.getSelection();
			if (tis.length == 0)
				return false;
			if (nID == 205)
				return ModelManager.m_llTreeItemCopy.size() > 0 &&
						((ModelManager.TreeItemData)tis[0].getData()).m_eType == ModelManager.TreeItemData.Type.Directory;
			// 根目录不能剪切、复制和删除
			return (nID == 203 || nID == 204 || nID == 207) && tis[0].getParentItem() != null;
		}
		if (m_cModel == null)
			return false;
		// Select all is checked before the lock, so it stays available in a locked model.
		if (nID == 208)
			return m_cModel.m_llControl.size() > 0;
		// 锁定的模型不能编辑
		if (m_cModel.m_model.m_bLock)
			return false;
		if (nID == 201)
			return m_uam.CanUndo(1);
		if (nID == 202)
			return m_uam.CanRedo(1);
		if (nID == 205)
			return ModelControl.m_llControlCopy.size() > 0;
		// Cut, copy, clone and delete need at least one selected control.
		return m_cModel.m_llControlSel.size() > 0;
	}

	static void Edit(int nID) {
		if (m_mm.m_tree.isFocusControl()) {
			if (nID == 203)
				m_mm.Cut();
			else if (nID == 204)
				m_mm.Copy();
			else if (nID == 205)
				m_mm.Paste();
			else if (nID == 207)
				m_mm.Delete();
			return;
		}
		if (m_cModel == null)
			return;
		switch (nID) {
			// Undo and redo mark the page modified here; the other commands rely on the control's
			// own methods.
			case 201: m_uam.Undo(1); m_cModel.m_bModified = true; break;
			case 202: m_uam.Redo(1); m_cModel.m_bModified = true; break;
			case 203: m_cModel.Cut(); break;
			case 204: m_cModel.Copy(); break;
			case 205: m_cModel.Paste(); break;
			case 206: m_cModel.Clone(); break;
			case 207: m_cModel.Delete(); break;
			case 208: m_cModel.SelectAll(); break;
		}
	}
}
