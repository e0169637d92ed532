/*
 * Shows the folder ../Data/Model/ as an SWT tree of folders and .xml model files, lets the user
 * manage those files, and lets the user drag models onto the canvas held in Modeler.m_cModel.
 * Refresh rebuilds the tree from disk. Each tree item carries a TreeItemData, and GetAbsolutePath
 * joins the path pieces in those back into a file path. The create, rename and delete actions
 * change files first and update the tree only when that succeeds. Cut and Copy fill a static list
 * of tree items, which Paste copies into the selected folder; after a cut, Paste then deletes the
 * sources. Rename shows an in-place text box, and Enter, Esc or loss of focus ends the edit.
 */
package com.galtebex.modeler;

import com.galtebex.model.Model;
import com.galtebex.model.Module;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.LinkedList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

class ModelManager {
	
	/**
	 * Attached to each tree item with setData. The root keeps an absolute folder path and every
	 * other item only its own file name, .xml included for models, so GetAbsolutePath can rebuild
	 * a path by joining names up the tree.
	 */
	static class TreeItemData {
		
		enum Type {
			Directory,
			Model
		}
		
		TreeItemData(Type eType, String strPath) {
			m_eType = eType;
			m_strPath = strPath;
		}
		
		Type m_eType;
		String m_strPath;
		
	}
	
	/**
	 * Wires the tree's mouse, move and key listeners, loads the two icons, builds the shared
	 * rename editor and fills the tree. m_mc already exists here because field initializers run
	 * before this body.
	 */
	ModelManager(Composite parent) {
		m_tree = new Tree(parent, SWT.MULTI);
		m_tree.addMouseListener(new MouseAdapter() {
			
			public void mouseDown(MouseEvent e) {
				// A left press on a model item starts a drag. A temporary module of a fixed class
				// is created; mouseMove uses its size for the outline and mouseUp uses its class
				// name.
				if (e.button == 1) {
					if (Modeler.m_cModel == null) {
						return;
					}
					Tree tree = (Tree)e.widget;
					if (tree.getSelectionCount() == 0) {
						return;
					}
					TreeItem ti = tree.getSelection()[0];
					TreeItemData tid = (TreeItemData)ti.getData();
					if (tid.m_eType != TreeItemData.Type.Model) {
						return;
					}
					Module m = Module.CreateInstance("com.galtebex.pluginexample1.ModuleNestedModel", 0);
					if (m == null) {
						return;
					}
					// 跟踪模块拖拽
					m_mc.m_cModel = Modeler.m_cModel;
					// m_mc was built from whatever canvas existed when the field was set, so the
					// current canvas is assigned before each drag.
					m_mc.SetModule(m);
					// 跟踪鼠标
					tree.setCapture(true);
					// Tree coordinates go through display coordinates into the canvas's own
					// coordinates. m_ptLast gets the values copied in, so it stays a separate
					// object from m_ptDown.
					Point pt = tree.toDisplay(e.x, e.y);
					Modeler.m_cModel.m_ptDown = Modeler.m_cModel.toControl(pt);
					Modeler.m_cModel.m_ptLast.x = Modeler.m_cModel.m_ptDown.x;
					Modeler.m_cModel.m_ptLast.y = Modeler.m_cModel.m_ptDown.y;
				}
			}
			
			public void mouseUp(MouseEvent e) {
				Tree tree = (Tree)e.widget;
				if (e.button == 1) {
					if (Modeler.m_cModel == null) {
						return;
					}
					// 跟踪鼠标
					tree.setCapture(false);
					Point pt = tree.toDisplay(e.x, e.y);
					Modeler.m_cModel.m_ptLast = Modeler.m_cModel.toControl(pt);
					Composite composite = Modeler.m_cModel;
					// A widget's location is relative to its parent, so the parent's toDisplay
					// gives the canvas's top-left corner in display coordinates, comparable with
					// pt.
					Point ptComposite = composite.getParent().toDisplay(composite.getLocation());
					Rectangle rc = new Rectangle(ptComposite.x, ptComposite.y, composite.getSize().x, composite.getSize().y);
					// 如果鼠标在控制器内部，则添加模块
					if (rc.contains(pt)) {
						// 如果鼠标不在树控件内部，则将模块添加到模型，否则取消此操作
						composite = tree.getParent();
						// A release over the tree's parent panel cancels the drop, even when that
						// point also lies inside the canvas rectangle.
						ptComposite = composite.getParent().toDisplay(composite.getLocation());
						rc = new Rectangle(ptComposite.x, ptComposite.y, composite.getSize().x, composite.getSize().y);
						if (!rc.contains(pt)) {
							if (m_mc != null && m_mc.GetModule() != null) {
								// 拖拽模块添加到模型
								ModuleControl mc = Modeler.m_cModel.AddModule(m_mc.GetModule().getClass().getName(), Modeler.m_cModel.m_ptLast);
								if (mc != null) {
									// 设置模型文件名称
									if (m_tree.getSelectionCount() == 0) {
										throw new AssertionError();
									}
									TreeItem ti = m_tree.getSelection()[0];
									TreeItemData tid = (TreeItemData)ti.getData();
									if (tid.m_eType != TreeItemData.Type.Model) {
										throw new AssertionError();
									}
									mc.GetModule().SetParam("ModelFileName", GetAbsolutePath(ti));
									mc.Update();
								}
							}
						}
					}
					// The temporary module, cursor reset and EndTrack end on every left-button
					// release, whether or not the drop was accepted.
					if (m_mc != null && m_mc.GetModule() != null) {
						// 销毁临时模块
						m_mc.GetModule().Destroy();
						m_mc.SetModule(null);
					}
					tree.getShell().setCursor(tree.getShell().getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
					// 停止跟踪拖拽
					Modeler.m_cModel.EndTrack();
					Modeler.m_cModel.redraw();
				}
				else if (e.button == 3) {
					if (tree.getSelectionCount() == 0) {
						return;
					}
					// 弹出上下文菜单
					Menu menu = new Menu(tree.getShell(), SWT.POP_UP);
					TreeItem ti = tree.getSelection()[0];
					MenuItem mi = null;
					TreeItemData tid = (TreeItemData)ti.getData();
					if (tid.m_eType == TreeItemData.Type.Directory) {
						mi = new MenuItem(menu, SWT.PUSH);
						mi.setText("新建文件夹");
						mi.addListener(SWT.Selection, new Listener() {
							public void handleEvent(Event e) {
								// 新建目录
								if (m_tree.getSelectionCount() == 0) {
									throw new AssertionError();
								}
								TreeItem ti = m_tree.getSelection()[0];
								TreeItemData tid = (TreeItemData)ti.getData();
								if (tid.m_eType != TreeItemData.Type.Directory) {
									throw new AssertionError();
								}
								// 在文件系统中创建文件夹
								String str = "新建文件夹" + String.format("%d", ti.getItemCount() + 1);
								String strPath = GetAbsolutePath(ti) + "/" + str;
								File file = new File(strPath);
								if (file.mkdir()) {
									// 添加树项
									TreeItem tiNew = new TreeItem(ti, SWT.NONE);
									tiNew.setText(str);
									tiNew.setImage(m_imageDirectory);
									tiNew.setData(new TreeItemData(TreeItemData.Type.Directory, str));
								}
								else {
									// 打印错误信息
									MessageBox mb = new MessageBox(m_tree.getShell(), SWT.ICON_ERROR | SWT.OK);
									mb.setText(Modeler.m_shell.getText());
									mb.setMessage("新建文件夹\"" + strPath + "\"失败！");
									mb.open();
								}
							}
						});
						mi = new MenuItem(menu, SWT.PUSH);
						mi.setText("新建模型");
						mi.addListener(SWT.Selection, new Listener() {
							public void handleEvent(Event e) {
								// 新建模型
								if (m_tree.getSelectionCount() == 0) {
									throw new AssertionError();
								}
								TreeItem ti = m_tree.getSelection()[0];
								TreeItemData tid = (TreeItemData)ti.getData();
								if (tid.m_eType != TreeItemData.Type.Directory) {
									throw new AssertionError();
								}
								// A null from the dialog ends the action with nothing written.
								ModelNewDlg dlg = new ModelNewDlg(m_tree.getShell());
								Model model = dlg.open();
								if (model == null) {
									return;
								}
								// 保存模型到文件
								String str = "新建模型" + String.format("%d", ti.getItemCount() + 1);
								String strPath = GetAbsolutePath(ti) + "/" + str + ".xml";
								if (model.Save(strPath)) {
									// 添加树项
									TreeItem tiNew = new TreeItem(ti, SWT.NONE);
									tiNew.setText(str);
									tiNew.setImage(m_imageModel);
									// The tree data keeps the .xml extension while the shown text
									// drops it, matching what Refresh builds.
									tiNew.setData(new TreeItemData(TreeItemData.Type.Model, str + ".xml"));
								}
								else {
									// 打印错误信息
									MessageBox mb = new MessageBox(m_tree.getShell(), SWT.ICON_ERROR | SWT.OK);
									mb.setText(Modeler.m_shell.getText());
									mb.setMessage("新建模型\"" + strPath + "\"失败！");
									mb.open();
								}
								// The in-memory model is destroyed on both outcomes; only the
								// saved file stays.
								model.Destroy();
							}
						});
					}
					else {
						mi = new MenuItem(menu, SWT.PUSH);
						mi.setText("打开");
						mi.addListener(SWT.Selection, new Listener() {
							public void handleEvent(Event e) {
								if (m_tree.getSelectionCount() == 0) {
									throw new AssertionError();
								}
								TreeItem ti = m_tree.getSelection()[0];
								TreeItemData tid = (TreeItemData)ti.getData();
								if (tid.m_eType != TreeItemData.Type.Model) {
									throw new AssertionError();
								}
								Modeler.Open(GetAbsolutePath(ti));
							}
						});
					}
					mi = new MenuItem(menu, SWT.SEPARATOR);
					// 根目录不能剪切和复制
					if (ti.getParentItem() == null) {
						mi = new MenuItem(menu, SWT.PUSH);
						mi.setText("粘贴\tCtrl+V");
						mi.setEnabled(Modeler.IsEnabled(205));
						mi.addListener(SWT.Selection, new Listener() {
							public void handleEvent(Event e) {
								// 粘贴
								Paste();
							}
						});
						mi = new MenuItem(menu, SWT.SEPARATOR);
						mi = new MenuItem(menu, SWT.PUSH);
						mi.setText("刷新");
						mi.addListener(SWT.Selection, new Listener() {
							public void handleEvent(Event e) {
								// 刷新树
								Refresh();
							}
						});
					}
					else {
						mi = new MenuItem(menu, SWT.PUSH);
						mi.setText("剪切\tCtrl+X");
						mi.setEnabled(Modeler.IsEnabled(203));
						mi.addListener(SWT.Selection, new Listener() {
							public void handleEvent(Event e) {
								// 剪切
								Cut();
							}
						});
						mi = new MenuItem(menu, SWT.PUSH);
						mi.setText("复制\tCtrl+C");
						mi.setEnabled(Modeler.IsEnabled(204));
						mi.addListener(SWT.Selection, new Listener() {
							public void handleEvent(Event e) {
								// 复制
								Copy();
							}
						});
						// 仅目录可粘贴
						if (tid.m_eType == TreeItemData.Type.Directory) {
							mi = new MenuItem(menu, SWT.PUSH);
							mi.setText("粘贴\tCtrl+V");
							mi.setEnabled(Modeler.IsEnabled(205));
							mi.addListener(SWT.Selection, new Listener() {
								public void handleEvent(Event e) {
									// 粘贴
									Paste();
								}
							});
						}
						mi = new MenuItem(menu, SWT.SEPARATOR);
						mi = new MenuItem(menu, SWT.PUSH);
						mi.setText("删除\tDelete");
						mi.setEnabled(Modeler.IsEnabled(207));
						mi.addListener(SWT.Selection, new Listener() {
							public void handleEvent(Event e) {
								// 删除
								Delete();
							}
						});
						mi = new MenuItem(menu, SWT.PUSH);
						mi.setText("重命名\tF2");
						mi.addListener(SWT.Selection, new Listener() {
							public void handleEvent(Event e) {
								// 重命名
								Rename();
							}
						});
					}
					menu.setVisible(true);
				}
			}
			
			// Double-clicking a model item opens its file; double-clicks on folders are ignored
			// here.
			public void mouseDoubleClick(MouseEvent e) {
				Tree tree = (Tree)e.widget;
				if (e.button == 1) {
					if (tree.getSelectionCount() == 0) {
						return;
					}
					TreeItem ti = tree.getSelection()[0];
					TreeItemData tid = (TreeItemData)ti.getData();
					if (tid.m_eType != TreeItemData.Type.Model) {
						return;
					}
					Modeler.Open(GetAbsolutePath(ti));
				}
				
			}
			
		});
		m_tree.addMouseMoveListener(new MouseMoveListener() {
			
			// Runs for every move over the tree, including a drag started there, since mouseDown
			// captured the mouse. m_ptLast is updated on every move, with or without a drag.
			public void mouseMove(MouseEvent e) {
				if (Modeler.m_cModel == null) {
					return;
				}
				// 跟踪鼠标
				Tree tree = (Tree)e.widget;
				Point ptLast = tree.toDisplay(e.x, e.y);
				ptLast = Modeler.m_cModel.toControl(ptLast);
				// 检查按钮状态
				if ((e.stateMask & SWT.BUTTON1) != 0) {
					// 绘制模块
					if (m_mc != null && m_mc.GetModule() != null) {
						// Each frame first copies m_image over the client area of m_imageTrack and
						// then draws the outline on top, so the previous frame's outline is
						// covered.
						Modeler.m_cModel.BeginTrack();
						GC gc = new GC(Modeler.m_cModel.m_imageTrack);
						Rectangle rcClient = Modeler.m_cModel.getClientArea();
						gc.drawImage(Modeler.m_cModel.m_image, 0, 0, rcClient.width, rcClient.height, 0, 0, rcClient.width, rcClient.height);
						gc.setLineWidth(2);
						gc.setForeground(new Color(null, 192, 192, 192));
						Point ptScroll = new Point(Modeler.m_cModel.getHorizontalBar().getSelection(), Modeler.m_cModel.getVerticalBar().getSelection());
						java.awt.Point ptSize = m_mc.GetSize();
						// The location is minus half the module size plus the scroll offset; e.g.
						// a 100 by 60 module with no scroll gives (-50, -30). It goes to
						// DrawRectangle together with the cursor point.
						java.awt.Point ptLocation = new java.awt.Point(-ptSize.x / 2 + ptScroll.x, -ptSize.y / 2 + ptScroll.y);
						Modeler.m_cModel.DrawRectangle(gc, ptLocation, ptSize, ptLast);
						gc.dispose();
						Modeler.m_cModel.redraw();
						Point ptCursor = tree.toDisplay(e.x, e.y);
						// 判断鼠标位置是否在控制器内部
						Composite composite = Modeler.m_cModel;
						Point ptComposite = composite.getParent().toDisplay(composite.getLocation());
						Rectangle rc = new Rectangle(ptComposite.x, ptComposite.y, composite.getSize().x, composite.getSize().y);
						// The cursor shows the move shape inside the canvas and the no-entry shape
						// elsewhere. Inside the tree's parent panel, that answer is replaced by
						// whether the point lies in the tree itself.
						boolean bIn = rc.contains(ptCursor);
						// 判断鼠标是否在模型树内部
						composite = tree.getParent();
						ptComposite = composite.getParent().toDisplay(composite.getLocation());
						rc = new Rectangle(ptComposite.x, ptComposite.y, composite.getSize().x, composite.getSize().y);
						if (rc.contains(ptCursor)) {
							// 判断鼠标是否在树内部（不含树标题）
							composite = tree;
							ptComposite = composite.getParent().toDisplay(composite.getLocation());
							rc = new Rectangle(ptComposite.x, ptComposite.y, composite.getSize().x, composite.getSize().y);
							bIn = rc.contains(ptCursor);
						}
						tree.getShell().setCursor(tree.getShell().getDisplay().getSystemCursor(bIn ? SWT.CURSOR_SIZEALL : SWT.CURSOR_NO));
					}
				}
				Modeler.m_cModel.m_ptLast = ptLast;
			}
			
		});
		m_tree.addKeyListener(new KeyListener() {
			
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.F2) {
					// 重命名
					Rename();
				}
			}
			
			public void keyReleased(KeyEvent e) {
			}
			
		});
		// Icons are loaded relative to the working directory, using the first frame of each file.
		// Dispose frees both.
		ImageLoader il = new ImageLoader();
		ImageData[] id = il.load("./resource/Directory.png");
		m_imageDirectory = new Image(parent.getDisplay(), id[0]);
		id = il.load("./resource/Model.png");
		m_imageModel = new Image(parent.getDisplay(), id[0]);
		// One editor and one text box serve every rename. Rename binds them to an item and the
		// focus-out handler unbinds them.
		m_te = new TreeEditor(m_tree);
		m_te.grabHorizontal = true;
		m_text = new Text(m_tree, SWT.BORDER);
		m_text.addTraverseListener(new TraverseListener() {
			
			public void keyTraversed(TraverseEvent e) {
				// Enter and Esc both end the edit by moving focus to the tree, which raises the
				// FocusOut handler below. Esc first puts the old name back, so that handler sees
				// no change. doit is cleared so the key does not also traverse.
				if (e.keyCode == SWT.CR || e.keyCode == SWT.ESC) {
					Text text = (Text)e.widget;
					// 检查此事件是否由重命名发送
					if (text != m_te.getEditor()) {
						return;
					}
					// 键入ESC恢复原名称
					if (e.keyCode == SWT.ESC) {
						text.setText(m_te.getItem().getText());
					}
					// 重命名完成
					m_tree.forceFocus();
					e.doit = false;
				}
			}
			
		});
		m_text.addListener(SWT.FocusOut, new Listener() {
			
			public void handleEvent(Event e) {
				Text text = (Text)e.widget;
				// 检查此事件是否由重命名发送
				if (text != m_te.getEditor()) {
					return;
				}
				String strOld = m_te.getItem().getText();
				String strNew = text.getText();
				// Names equal apart from case count as unchanged; e.g. renaming Pump to PUMP
				// leaves both the file and the text as they were.
				if (!strOld.equalsIgnoreCase(strNew)) {
					// 重命名项
					TreeItemData tid = (TreeItemData)m_te.getItem().getData();
					File fileOld = new File(GetAbsolutePath(m_te.getItem()));
					// The new file sits beside the old one. A model gets .xml added back because
					// the text box holds the name without it.
					String str = fileOld.getParent() + "/" + strNew;
					if (tid.m_eType == TreeItemData.Type.Model) {
						str += ".xml";
					}
					File fileNew = new File(str);
					if (fileOld.renameTo(fileNew)) {
						// Only the file name is stored, which keeps the relative-path rule of the
						// tree items; the root keeps its absolute path.
						tid.m_strPath = m_te.getItem().getParentItem() == null ? fileNew.getPath() : fileNew.getName();
						m_te.getItem().setText(strNew);
					}
					else {
						// 打印错误信息
						MessageBox mb = new MessageBox(m_tree.getShell(), SWT.ICON_ERROR | SWT.OK);
						mb.setText(Modeler.m_shell.getText());
						mb.setMessage("重命名失败！");
						mb.open();
					}
				}
				// 重命名完成
				text.setVisible(false);
				m_te.setEditor(null, null);
			}
			
		});
		// 刷新树
		Refresh();
	}
	
	/**
	 * Frees the two icons, since SWT images must be disposed explicitly and are not freed with the
	 * tree.
	 */
	void Dispose() {
		if (m_imageDirectory != null) {
			m_imageDirectory.dispose();
		}
		if (m_imageModel != null) {
			m_imageModel.dispose();
		}
	}
	
	/**
	 * Walks from the item up to the root, putting each stored path piece in front; e.g. root
	 * /d/Model, folder A and model m.xml give /d/Model/A/m.xml. A null item returns the empty
	 * string.
	 */
	String GetAbsolutePath(TreeItem ti) {
		String str = "";
		while (ti != null) {
			// 获取树项元数据
			TreeItemData tid = (TreeItemData)ti.getData();
			// 获取绝对路径
			if (str.isEmpty()) {
				str = tid.m_strPath;
			}
			else {
				str = tid.m_strPath + "/" + str;
			}
			// 获取父级树项
			ti = ti.getParentItem();
		}
		return str;
	}
	
	/**
	 * Returns false when the item or one of its children could not be copied.
	 */
	boolean Paste(TreeItem tiSrc, TreeItem tiDst) {
		// 复制文件
		TreeItemData tidSrc = (TreeItemData)tiSrc.getData();
		// The destination first reuses the source's file name. On a clash, the shown name gets a
		// copy suffix numbered by the destination's child count; e.g. copying model a into a
		// folder with 2 children that already holds a.xml gives a - 副本3.xml.
		String strPath = GetAbsolutePath(tiDst);
		String strName = tiSrc.getText();
		File fileDst = new File(strPath + "/" + tidSrc.m_strPath);
		if (fileDst.exists()) {
			// 目标文件名称冲突，构造新文件名称
			strName += String.format(" - 副本%d", tiDst.getItemCount() + 1);
			if (tidSrc.m_eType == TreeItemData.Type.Directory) {
				fileDst = new File(strPath + "/" + strName);
			}
			else if (tidSrc.m_eType == TreeItemData.Type.Model) {
				fileDst = new File(strPath + "/" + strName + ".xml");
			}
			// 仍然冲突
			if (fileDst.exists()) {
				throw new AssertionError();
			}
		}
		if (tidSrc.m_eType == TreeItemData.Type.Directory) {
			// 在文件系统中创建文件夹
			if (!fileDst.mkdir()) {
				// 打印错误信息
				MessageBox mb = new MessageBox(m_tree.getShell(), SWT.ICON_ERROR | SWT.OK);
				mb.setText(Modeler.m_shell.getText());
				mb.setMessage("新建文件夹\"" + fileDst.getAbsolutePath() + "\"失败！");
				mb.open();
				return false;
			}
		}
		else {
			// 拷贝文件
			try {
				// Models are copied byte for byte in 10240-byte blocks. Any exception makes the
				// item count as failed, and no tree item is added.
				FileInputStream fis = new FileInputStream(new File(GetAbsolutePath(tiSrc)));
				FileOutputStream fos = new FileOutputStream(fileDst);
				byte[] by = new byte[10240];
				int len = 0;
				while ((len = fis.read(by)) != -1) {
					fos.write(by, 0, len);
				}
				fos.flush();
				fos.close();
				fis.close();
			}
			catch (Exception ex) {
				ex.printStackTrace();
				return false;
			}
		}
		// 添加树项
		TreeItem ti = new TreeItem(tiDst, SWT.NONE);
		ti.setText(strName);
		ti.setImage(tiSrc.getImage());
		ti.setData(new TreeItemData(tidSrc.m_eType, fileDst.getName()));
		// 拷贝子结点
		boolean b = true;
		for (int i = 0; i < tiSrc.getItemCount(); ++i) {
			// Paste is called before the && so every child is tried even after an earlier one
			// fails; b only records whether all of them succeeded.
			b = Paste(tiSrc.getItem(i), ti) && b;
		}
		return b;
	}
	
	/**
	 * Expects a non-empty list. Entries are copied in list order, each directly into tiDst.
	 */
	void Paste(TreeItem tiDst) {
		if (m_llTreeItemCopy.size() == 0) {
			throw new AssertionError();
		}
		// 粘贴列表中的每一项
		Iterator<TreeItem> it = m_llTreeItemCopy.iterator();
		while (it.hasNext()) {
			TreeItem tiSrc = it.next();
			// A folder is not pasted into itself or into a folder inside it: the copy would copy
			// itself without end.
			boolean b = true;
			// The walk checks tiDst and each of its ancestors and stops at the first that is the
			// source; e.g. pasting folder A into A/B sets b to false.
			for (TreeItem ti = tiDst; ti != null && b; ti = ti.getParentItem()) {
				b = ti != tiSrc;
			}
			// A cut does not delete an item that was not copied whole.
			if (!(b && Paste(tiSrc, tiDst)) && m_bCut) {
				it.remove();
			}
		}
	}
	
	/**
	 * Deletes depth first, since a folder must be empty before File.delete removes it. The first
	 * child that fails stops the walk and leaves the remaining entries in place.
	 */
	boolean Delete(File file) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; ++i) {
				if (!Delete(files[i])) {
					return false;
				}
			}
		}
		return file.delete();
	}
	
	/**
	 * Adds one item per visible entry in listing order. Folders are added and filled recursively,
	 * and files only when their extension is xml in any case; e.g. Pump.XML shows as Pump, while
	 * notes and notes.txt are skipped.
	 */
	void Refresh(File file, TreeItem tiRoot) {
		File[] files = file.listFiles();
		// A folder that is gone (the root renamed by F2) lists nothing.
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.length; ++i) {
			if (files[i].isHidden()) {
				continue;
			}
			if (files[i].isDirectory()) {
				// 添加文件夹
				TreeItem ti = new TreeItem(tiRoot, SWT.NONE);
				ti.setText(files[i].getName());
				ti.setImage(m_imageDirectory);
				ti.setData(new TreeItemData(TreeItemData.Type.Directory, files[i].getName()));
				// 递归添加文件
				Refresh(files[i], ti);
			}
			else {
				// 添加模型
				String str = files[i].getName();
				int nEnd = str.lastIndexOf('.');
				if (nEnd == -1) {
					continue;
				}
				if (!str.substring(nEnd + 1).equalsIgnoreCase("xml")) {
					continue;
				}
				TreeItem ti = new TreeItem(tiRoot, SWT.NONE);
				ti.setText(str.substring(0, nEnd));
				ti.setImage(m_imageModel);
				ti.setData(new TreeItemData(TreeItemData.Type.Model, files[i].getName()));
			}
		}
	}
	
	/**
	 * Clears the copy list first because removeAll disposes the items it holds. The list is
	 * static, so this also clears it for any other ModelManager.
	 */
	void Refresh() {
		m_llTreeItemCopy.clear();
		// 删除所有树项
		m_tree.removeAll();
		// 添加根目录
		TreeItem tiRoot = new TreeItem(m_tree, SWT.NONE);
		tiRoot.setText("模型");
		tiRoot.setImage(m_imageDirectory);
		// The root keeps the absolute form of a path relative to the working directory, and
		// GetAbsolutePath starts every path from it.
		File file = new File("../Data/Model/");
		tiRoot.setData(new TreeItemData(TreeItemData.Type.Directory, file.getAbsolutePath()));
		// 递归添加文件/文件夹
		Refresh(file, tiRoot);
		// 展开
		tiRoot.setExpanded(true);
	}
	
	/**
	 * Shows the text box over the first selected item with its name selected. The edit ends in the
	 * traverse or focus-out handlers, where the file is renamed. F2 reaches here for any item, the
	 * root included.
	 */
	void Rename() {
		if (m_tree.getSelectionCount() == 0) {
			return;
		}
		// 获取树项
		TreeItem ti = m_tree.getSelection()[0];
		// 显示文本框
		m_text.setVisible(true);
		m_text.setText(ti.getText());
		m_text.selectAll();
		m_text.setFocus();
		// 显示文本框编辑
		m_te.setEditor(m_text, ti);
	}
	
	/**
	 * Replaces the list with every selected item and marks it as a cut, so the next Paste deletes
	 * the sources. Unlike Copy, an empty selection fails the assertion.
	 */
	void Cut() {
		if (m_tree.getSelectionCount() == 0) {
			throw new AssertionError();
		}
		// 剪切标记
		m_bCut = true;
		// 保存当前树项到粘贴列表
		m_llTreeItemCopy.clear();
		TreeItem[] tis = m_tree.getSelection();
		for (int i = 0; i < tis.length; ++i) {
			m_llTreeItemCopy.add(tis[i]);
		}
	}
	
	/**
	 * Works like Cut but clears the cut flag, so Paste leaves the sources in place. An empty
	 * selection does nothing.
	 */
	void Copy() {
		if (m_tree.getSelectionCount() == 0) {
			return;
		}
		// 复制标记
		m_bCut = false;
		// 保存当前树项到粘贴列表
		m_llTreeItemCopy.clear();
		TreeItem[] tis = m_tree.getSelection();
		for (int i = 0; i < tis.length; ++i) {
			m_llTreeItemCopy.add(tis[i]);
		}
	}
	
	/**
	 * Pastes into the first selected item. After a cut, each source still listed after
	 * Paste(TreeItem) is deleted from disk and disposed from the tree, and then the list is
	 * emptied.
	 */
	void Paste() {
		if (m_tree.getSelectionCount() == 0) {
			return;
		}
		// 复制列表内容到选中项
		TreeItem ti = m_tree.getSelection()[0];
		Paste(ti);
		// 如果是剪切操作，则删除原项
		if (m_bCut) {
			Iterator<TreeItem> it = m_llTreeItemCopy.iterator();
			while (it.hasNext()) {
				TreeItem tiCopy = it.next();
				String strPath = GetAbsolutePath(tiCopy);
				Delete(new File(strPath));
				// 移除树项
				tiCopy.dispose();
			}
			m_llTreeItemCopy.clear();
		}
	}
	
	/**
	 * Asks once for all selected items, then deletes each from disk. An item whose deletion fails
	 * stays in the tree and in the copy list; otherwise it is disposed.
	 */
	void Delete() {
		if (m_tree.getSelectionCount() == 0) {
			return;
		}
		// 询问是否确定删除
		MessageBox mb = new MessageBox(m_tree.getShell(), SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
		mb.setText(Modeler.m_shell.getText());
		mb.setMessage("删除后无法恢复，确定删除吗？");
		if (mb.open() == SWT.CANCEL) {
			return;
		}
		// 删除选择的项
		TreeItem[] tis = m_tree.getSelection();
		for (int i = 0; i < tis.length; ++i) {
			TreeItem ti = tis[i];
			// 删除树项
			String strPath = GetAbsolutePath(ti);
			if (!Delete(new File(strPath))) {
				// 打印错误信息
				mb = new MessageBox(m_tree.getShell(), SWT.ICON_ERROR | SWT.OK);
				mb.setText(Modeler.m_shell.getText());
				mb.setMessage("删除\"" + strPath + "\"失败！");
				mb.open();
			}
			else {
				// 从复制列表中删除树项
				Iterator<TreeItem> it = m_llTreeItemCopy.iterator();
				while (it.hasNext()) {
					TreeItem tiCopy = it.next();
					if (tiCopy == ti) {
						// The entry is removed through the list rather than the iterator and the
						// loop breaks right away, so the iterator is not advanced again.
						m_llTreeItemCopy.remove(tiCopy);
						break;
					}
				}
				// 移除树项
				ti.dispose();
			}
		}
	}
	
	Tree m_tree;
	Image m_imageDirectory;
	Image m_imageModel;
	TreeEditor m_te;
	Text m_text;
	/**
	 * Set by Cut and cleared by Copy; Paste reads it to decide whether the sources are deleted.
	 */
	boolean m_bCut = false;
	// 复制/剪切的树项列表
	static LinkedList<TreeItem> m_llTreeItemCopy = new LinkedList<TreeItem>();
	// 临时模块控制器
	ModuleControl m_mc = new ModuleControl(Modeler.m_cModel, null);
	
}
