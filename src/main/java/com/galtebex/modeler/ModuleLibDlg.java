/*
 * Builds a window that lists every module class from Module.GetClassNames in a two-level tree
 * grouped and sorted by group and name, together with a search box, a preview canvas and a
 * read-only description. Selecting a tree item sets that module into the shared ModuleControl
 * m_mc, fills the description and repaints the preview; the search box makes the same selection
 * through a synthetic Selection event. A left-button drag from the tree or the preview draws an
 * outline on Modeler.m_cModel's track image. Releasing over m_cModel but outside this window adds
 * a new module of the selected class there. open() runs its own event loop until the shell is
 * disposed, and disposal destroys the module instances, frees the icons and clears
 * m_cModel.m_dlgModuleLib.
 */
package com.galtebex.modeler;

import com.galtebex.model.Module;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class ModuleLibDlg extends Dialog
{
	/**
	 * Created by open(); the drag handlers also use it to switch the cursor.
	 */
	Shell m_shell = null;
	Tree m_tree;
	Canvas m_cPreView;
	Text m_txtDescription;
	/**
	 * Loaded in the constructor from paths relative to the working directory, using only the first
	 * frame of each file, and disposed by the shell's dispose listener.
	 */
	Image m_imageGroup, m_imageModule;
	/**
	 * One instance per module class, created in open(); tree items keep references to them as
	 * data, and each one is destroyed when the shell is disposed.
	 */
	LinkedList<Module> m_listModule = new LinkedList<Module>();
	/**
	 * Shared by the selection listener, the preview painter and both drag sources; it holds the
	 * selected module, or null when a group item is selected, which turns off dragging and preview
	 * drawing.
	 */
	ModuleControl m_mc = new ModuleControl(Modeler.m_cModel, null);
	
	public ModuleLibDlg(Shell parent)
	{
		super(parent);
		ImageLoader il = new ImageLoader();
		ImageData[] id = il.load("./resource/ModuleGroup.png");
		m_imageGroup = new Image(parent.getDisplay(), id[0]);
		id = il.load("./resource/Module.png");
		m_imageModule = new Image(parent.getDisplay(), id[0]);
	}
	
	/**
	 * Expands ti and every descendant that has children; an item without children returns before
	 * setExpanded, so leaves are left untouched.
	 */
	public void Expand(TreeItem ti)
	{
		TreeItem[] tis = ti.getItems();
		if(tis.length == 0)
			return;

		ti.setExpanded(true);
		for(int i = 0; i < tis.length; ++i)
			Expand(tis[i]);
	}
	
	/**
	 * Builds the widgets, fills the tree, and then blocks in a local event loop until the shell is
	 * disposed; it always returns null.
	 */
	public Object open()
	{
		Shell parent = getParent();
		m_shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE);
		m_shell.setText("模块库");
		m_shell.setSize(600, 400);

		// Places the window's top-left corner at the parent's client-area origin, converted to
		// display coordinates.
		Rectangle rc = parent.getClientArea();
		m_shell.setLocation(parent.toDisplay(rc.x, rc.y));

		// Row one holds the find label, the find box and the "selected module" label. The tree
		// spans columns one and two for three rows, and column three stacks the preview, the
		// description label and the description.
		m_shell.setLayout(new GridLayout(3, false));
		Label label = new Label(m_shell, SWT.NONE);
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		label.setText("查找:");
		Text txtFind = new Text(m_shell, SWT.BORDER);
		txtFind.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtFind.addModifyListener(new ModifyListener()
		{
			// Does a case-insensitive substring match against second-level items only. The break
			// leaves just the inner loop, so each group with a match selects its first match in
			// turn and the last such group wins. For example, "a" with G1{Add, Abs} and G2{Max}
			// leaves Max selected, and empty text matches everything.
			public void modifyText(ModifyEvent e)
			{
				TreeItem[] tiGroups = m_tree.getItems();
				for(int i = 0; i < tiGroups.length; ++i)
				{
					TreeItem[] tis = tiGroups[i].getItems();
					for(int j = 0; j < tis.length; ++j)
					{
						if(!tis[j].getText().toLowerCase().contains(((Text)e.widget).getText().toLowerCase()))
							continue;
						
						m_tree.select(tis[j]);
						// Tree.select sends no Selection event, so one is sent by hand to make the
						// listener update the description and the preview.
						Event event = new Event();
						event.item = tis[j];
						m_tree.notifyListeners(SWT.Selection, event);
						break;
					}
				}
			}
		});
		label = new Label(m_shell, SWT.NONE);
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		label.setText("选中模块:");
		m_tree = new Tree(m_shell, SWT.BORDER);
		m_tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 3));
		m_tree.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Group items carry no data, so m is null for them and the description is cleared.
				Module m = (Module)e.item.getData();
				m_txtDescription.setText(m != null ? m.GetDescription() : "");
				m_mc.SetModule(m);
				m_cPreView.redraw();
			}
		});
		m_tree.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseDown(MouseEvent e) // 响应鼠标左键按下消息
			{
				// Converts the press from tree-local coordinates to display coordinates and then
				// to m_cModel coordinates. m_ptLast copies the fields instead of sharing the
				// m_ptDown object.
				if(e.button == 1)
				{
					Tree tree = (Tree)e.widget;
					// Capture keeps move and release events coming to the tree while the pointer
					// is over the model window.
					tree.setCapture(true);
					Point pt = tree.toDisplay(e.x, e.y);
					Modeler.m_cModel.m_ptDown = Modeler.m_cModel.toControl(pt);
					Modeler.m_cModel.m_ptLast.x = Modeler.m_cModel.m_ptDown.x;
					Modeler.m_cModel.m_ptLast.y = Modeler.m_cModel.m_ptDown.y;
				}
			}
			@Override
			public void mouseUp(MouseEvent e) // 响应鼠标左键释放消息
			{
				if(e.button == 1)
				{
					Tree tree = (Tree)e.widget;
					tree.setCapture(false);
					Point pt = tree.toDisplay(e.x, e.y);
					Modeler.m_cModel.m_ptLast = Modeler.m_cModel.toControl(pt);

					Composite composite = Modeler.m_cModel;
					// m_cModel's location is relative to its parent, so it is converted through
					// the parent to get display bounds comparable with pt.
					Point ptComposite = composite.getParent().toDisplay(composite.getLocation());
					Rectangle rc = new Rectangle(ptComposite.x, ptComposite.y, composite.getSize().x, composite.getSize().y);
					if(rc.contains(pt)) // 在模块布局控件上
					{
						// The parent is the shell, whose getLocation is already in display
						// coordinates, so a drop counts only where m_cModel is not covered by this
						// window.
						composite = tree.getParent();
						ptComposite = composite.getLocation();
						rc= new Rectangle(ptComposite.x, ptComposite.y, composite.getSize().x, composite.getSize().y);
						if(!rc.contains(pt)) // 不在其父窗口上
						{
							// The new module is created from the class name at m_ptLast, the
							// release point in m_cModel coordinates.
							if(m_mc != null && m_mc.GetModule() != null)
								Modeler.m_cModel.AddModule(m_mc.GetModule().getClass().getName(), Modeler.m_cModel.m_ptLast);
						}
					}
					m_shell.setCursor(m_shell.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));

					// Runs on every left release, including clicks that never started a drag.
					Modeler.m_cModel.EndTrack();
					Modeler.m_cModel.redraw();
				}
			}
		});
		m_tree.addMouseMoveListener(new MouseMoveListener()
		{
			public void mouseMove(MouseEvent e) // 响应鼠标移动消息
			{
				Tree tree = (Tree)e.widget;
				Point ptLast = tree.toDisplay(e.x, e.y);
				ptLast = Modeler.m_cModel.toControl(ptLast);
				if((e.stateMask & SWT.BUTTON1) != 0)
				{
					if(m_mc != null && m_mc.GetModule() != null) // 拖拽
					{	
						Modeler.m_cModel.BeginTrack();
						// Copies a client-area-sized region of m_cModel.m_image into m_imageTrack,
						// then draws a 2-pixel gray outline of the module's size on top of it.
						GC gc = new GC(Modeler.m_cModel.m_imageTrack);
						Rectangle rcClient = Modeler.m_cModel.getClientArea();
						gc.drawImage(Modeler.m_cModel.m_image, 0, 0, rcClient.width, rcClient.height, 0, 0, rcClient.width, rcClient.height);
						gc.setLineWidth(2);
						gc.setForeground(new Color(null, 192, 192, 192));
						Point ptScroll = new Point(Modeler.m_cModel.getHorizontalBar().getSelection(), Modeler.m_cModel.getVerticalBar().getSelection());
						java.awt.Point ptSize = m_mc.GetSize();
						// Negative half-size plus the scroll selection; for example, size 80×40
						// with scroll (10, 0) gives (-30, -20), which DrawRectangle receives along
						// with the cursor point ptLast.
						java.awt.Point ptLocation = new java.awt.Point(-ptSize.x / 2 + ptScroll.x, -ptSize.y / 2 + ptScroll.y);
						Modeler.m_cModel.DrawRectangle(gc, ptLocation, ptSize, ptLast);
						gc.dispose();
						Modeler.m_cModel.redraw();
						
						// 根据光标位置设置光标形状
						Point ptCursor = tree.toDisplay(e.x, e.y);
						Composite composite = Modeler.m_cModel;
						Point ptComposite = composite.getParent().toDisplay(composite.getLocation());
						Rectangle rc = new Rectangle(ptComposite.x, ptComposite.y, composite.getSize().x, composite.getSize().y);
						// bIn starts as "over m_cModel". If the cursor is inside this window, it
						// is replaced by "over the tree", so the move cursor shows only there or
						// over the uncovered model area.
						boolean bIn = rc.contains(ptCursor);
						composite = tree.getParent();
						ptComposite = composite.getLocation();
						rc= new Rectangle(ptComposite.x, ptComposite.y, composite.getSize().x, composite.getSize().y);
						if(rc.contains(ptCursor))
						{
							composite = tree;
							ptComposite = composite.getParent().toDisplay(composite.getLocation());
							rc = new Rectangle(ptComposite.x, ptComposite.y, composite.getSize().x, composite.getSize().y);
							bIn = rc.contains(ptCursor);
						}
						m_shell.setCursor(m_shell.getDisplay().getSystemCursor(bIn ? SWT.CURSOR_SIZEALL : SWT.CURSOR_NO));
					}
				}
				// Updated on every move, with or without a pressed button.
				Modeler.m_cModel.m_ptLast = ptLast;
			}
		});

		// 获取所有模块的名字
		List<String> list = Module.GetClassNames();
		Iterator<String> it = list.iterator();
		while(it.hasNext())
		{
			// Names for which CreateInstance returns null are skipped.
			Module m = Module.CreateInstance(it.next(), 0);
			if(m != null)
				m_listModule.add(m);
		}
		// 按组和名称排序
		Collections.sort(m_listModule, new Comparator<Module>()
		{
			public int compare(Module m1, Module m2)
			{
				// A Locale.CHINA collator orders Chinese names by collation rules rather than by
				// char code; a fresh collator is fetched on each comparison.
				Collator c = Collator.getInstance(Locale.CHINA);
				int n = c.compare(m1.GetGroupName(), m2.GetGroupName());
				if(n == 0)
					n = c.compare(m1.GetName(), m2.GetName());
				return n;
			}
		});
		// 向tree中添加所有的子项
		HashMap<String, TreeItem> hmGroup = new HashMap<String, TreeItem>();
		Iterator<Module> itModule = m_listModule.iterator();
		while(itModule.hasNext())
		{
			Module m = itModule.next();
			String strGroupName = m.GetGroupName();
			// Modules with an empty group name stay in m_listModule but get no tree item.
			if(strGroupName.isEmpty())
				continue;
			TreeItem tiGroup = null;
			// The map holds group items keyed by group name, so each group item is created with
			// m_imageGroup on its first module and reused after that; group items carry no data.
			if(hmGroup.containsKey(strGroupName))
				tiGroup = hmGroup.get(strGroupName);
			else
			{
				tiGroup = new TreeItem(m_tree, SWT.NONE);
				tiGroup.setText(strGroupName);
				tiGroup.setImage(m_imageGroup);
				hmGroup.put(strGroupName, tiGroup);
			}

			TreeItem ti = new TreeItem(tiGroup, SWT.NONE);
			// Newlines are stripped only from the displayed text, which is also the text the
			// search box matches.
			ti.setText(m.GetName().replace("\n", ""));
			ti.setImage(m_imageModule);
			ti.setData(m);
			
			// After sorting, this selects the first module of the first non-empty group.
			if(m_tree.getSelection().length == 0)
				m_tree.select(ti); // 默认选中第一个模块
		}
		TreeItem[] tis = m_tree.getItems();
		for(int i = 0; i < tis.length; ++i)
			Expand(tis[i]);
		m_tree.setFocus();
		
		// Preview canvas with a 150×100 size hint that takes no extra space.
		m_cPreView = new Canvas(m_shell, SWT.BORDER | SWT.READ_ONLY);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
		gd.heightHint = 100;
		gd.widthHint = 150;
		m_cPreView.setLayoutData(gd);
		m_cPreView.addPaintListener(new PaintListener()
		{
			public void paintControl(PaintEvent e)
			{
				e.gc.setAntialias(SWT.ON);
				// Fills with the model's AWT background color converted to SWT. The selected
				// module is then centred in the painted area: a 150×100 area with an 80×40 module
				// gives the location (35, 30).
				java.awt.Color cr = Modeler.m_cModel.m_model.m_crBackground;
				e.gc.setBackground(new Color(null, cr.getRed(), cr.getGreen(), cr.getBlue()));
				e.gc.fillRectangle(e.x, e.y, e.width, e.height);
				if(m_mc.GetModule() == null)
					return;

				java.awt.Point pt = m_mc.GetSize();
				// This moves the shared instance held in m_listModule, not a copy.
				m_mc.GetModule().SetLocation((e.width - pt.x) / 2, (e.height - pt.y) / 2);
				m_mc.Draw(e.gc, m_cPreView);
			}
		});
		// These handlers mirror the tree's, with the canvas as the drag source; canvas.getParent()
		// is the shell.
		m_cPreView.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseDown(MouseEvent e) // 响应鼠标左键按下消息
			{
				if(e.button == 1)
				{
					Canvas canvas = (Canvas)e.widget;
					canvas.setCapture(true);
					Point pt = canvas.toDisplay(e.x, e.y);
					Modeler.m_cModel.m_ptDown = Modeler.m_cModel.toControl(pt);
					Modeler.m_cModel.m_ptLast.x = Modeler.m_cModel.m_ptDown.x;
					Modeler.m_cModel.m_ptLast.y = Modeler.m_cModel.m_ptDown.y;
				}
			}
			@Override
			public void mouseUp(MouseEvent e) // 响应鼠标左键释放消息
			{
				if(e.button == 1)
				{
					Canvas canvas = (Canvas)e.widget;
					canvas.setCapture(false);
					Point pt = canvas.toDisplay(e.x, e.y);
					Modeler.m_cModel.m_ptLast = Modeler.m_cModel.toControl(pt);

					Composite composite = Modeler.m_cModel;
					Point ptComposite = composite.getParent().toDisplay(composite.getLocation());
					Rectangle rc = new Rectangle(ptComposite.x, ptComposite.y, composite.getSize().x, composite.getSize().y);
					if(rc.contains(pt)) // 在模块布局控件上
					{
						composite = canvas.getParent();
						ptComposite = composite.getLocation();
						rc= new Rectangle(ptComposite.x, ptComposite.y, composite.getSize().x, composite.getSize().y);
						if(!rc.contains(pt)) // 不在其父窗口上
						{
							if(m_mc != null && m_mc.GetModule() != null)
								Modeler.m_cModel.AddModule(m_mc.GetModule().getClass().getName(), Modeler.m_cModel.m_ptLast);
						}
					}
					m_shell.setCursor(m_shell.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));

					Modeler.m_cModel.EndTrack();
					Modeler.m_cModel.redraw();
				}
			}
		});
		m_cPreView.addMouseMoveListener(new MouseMoveListener()
		{
			public void mouseMove(MouseEvent e) // 响应鼠标移动消息
			{
				Canvas canvas = (Canvas)e.widget;
				Point ptLast = canvas.toDisplay(e.x, e.y);
				ptLast = Modeler.m_cModel.toControl(ptLast);
				if((e.stateMask & SWT.BUTTON1) != 0)
				{
					if(m_mc != null && m_mc.GetModule() != null) // 拖拽
					{	
						Modeler.m_cModel.BeginTrack();
						GC gc = new GC(Modeler.m_cModel.m_imageTrack);
						Rectangle rcClient = Modeler.m_cModel.getClientArea();
						gc.drawImage(Modeler.m_cModel.m_image, 0, 0, rcClient.width, rcClient.height, 0, 0, rcClient.width, rcClient.height);
						gc.setLineWidth(2);
						gc.setForeground(new Color(null, 192, 192, 192));
						Point ptScroll = new Point(Modeler.m_cModel.getHorizontalBar().getSelection(), Modeler.m_cModel.getVerticalBar().getSelection());
						java.awt.Point ptSize = m_mc.GetSize();
						java.awt.Point ptLocation = new java.awt.Point(-ptSize.x / 2 + ptScroll.x, -ptSize.y / 2 + ptScroll.y);
						Modeler.m_cModel.DrawRectangle(gc, ptLocation, ptSize, ptLast);
						gc.dispose();
						Modeler.m_cModel.redraw();
						
						// 根据光标位置设置光标形状
						Point ptCursor = canvas.toDisplay(e.x, e.y);
						Composite composite = Modeler.m_cModel;
						Point ptComposite = composite.getParent().toDisplay(composite.getLocation());
						Rectangle rc = new Rectangle(ptComposite.x, ptComposite.y, composite.getSize().x, composite.getSize().y);
						boolean bIn = rc.contains(ptCursor);
						composite = canvas.getParent();
						ptComposite = composite.getLocation();
						rc= new Rectangle(ptComposite.x, ptComposite.y, composite.getSize().x, composite.getSize().y);
						if(rc.contains(ptCursor))
						{
							// Inside this window, only the preview canvas counts as a valid target
							// for the move cursor.
							composite = canvas;
							ptComposite = composite.getParent().toDisplay(composite.getLocation());
							rc = new Rectangle(ptComposite.x, ptComposite.y, composite.getSize().x, composite.getSize().y);
							bIn = rc.contains(ptCursor);
						}
						m_shell.setCursor(m_shell.getDisplay().getSystemCursor(bIn ? SWT.CURSOR_SIZEALL : SWT.CURSOR_NO));
					}
				}
				Modeler.m_cModel.m_ptLast = ptLast;
			}
		});

		label = new Label(m_shell, SWT.NONE);
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		label.setText("选中模块描述:");
		m_txtDescription = new Text(m_shell, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL | SWT.READ_ONLY);
		m_txtDescription.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1));
		// This sends the initial Selection event, which select() did not send. It has to run after
		// m_txtDescription and m_cPreView exist, because the listener uses both.
		if(m_tree.getSelectionCount() > 0)
		{
			Event e = new Event();
			e.item = m_tree.getSelection()[0];
			m_tree.notifyListeners(SWT.Selection, e);
		}
		
		// Runs once when the shell closes; clearing m_dlgModuleLib removes m_cModel's reference to
		// this dialog.
		m_shell.addDisposeListener(new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent e)
			{
				Iterator<Module> itModule = m_listModule.iterator();
				while(itModule.hasNext())
				{
					Module m = itModule.next();
					m.Destroy();
				}
				if(m_imageGroup != null)
					m_imageGroup.dispose();
				if(m_imageModule != null)
					m_imageModule.dispose();
				Modeler.m_cModel.m_dlgModuleLib = null;
			}
		});

		m_shell.open();
		Display display = parent.getDisplay();
		// Local event loop; open() returns only after the shell is disposed.
		while (!m_shell.isDisposed())
			if (!display.readAndDispatch())
				display.sleep();
		
		return null;
	}
}
