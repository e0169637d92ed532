/*
 * Drives the main window through its menus and the model tree. The tree tests create, copy and
 * rename real files under ../Data/Model, and each finally block removes them and refreshes the
 * tree so later tests see the original folder.
 */
package com.galtebex.modeler;

import static org.junit.Assert.*;

import com.galtebex.model.Model;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Test;

/**
 * The main window's jobs: new model, model tree, open / save / close, about box and Ctrl+Tab.
 */
public class ModelerTest extends UITest {

	/**
	 * Relative to the working directory, so the tests must run from the folder next to Data.
	 */
	static final String SAMPLE = "../Data/Model/示例.xml";

	@Test
	public void NewModelBecomesAnEmptyTab() {
		// The dialog's handler is set up before the menu call that opens it.
		WhenShell("新建模型", s -> Click(s, "确定"));
		Menu("文件", "新建");
		assertEquals(1, Modeler.m_ctf.getItemCount());
		assertTrue(Modeler.m_ctf.getSelection().getText().startsWith("新建模型"));
		assertEquals(Model.class, Modeler.m_cModel.m_model.getClass());
		assertTrue(Modeler.m_cModel.m_model.GetModules().isEmpty());
	}

	@Test
	public void TreePasteOfAClashingFileMakesACopyThatCanBeRenamed() throws Exception {
		ModelManager mm = Modeler.m_mm;
		TreeItem tiRoot = mm.m_tree.getItem(0);
		TreeItem tiSample = null;
		for (TreeItem ti : tiRoot.getItems())
			if (ti.getText().equals("示例"))
				tiSample = ti;
		// A clashing paste into the root is named from the item count: with 3 items the copy is
		// "示例 - 副本4", and it appears as the item at index 3.
		int nCount = tiRoot.getItemCount();
		mm.m_tree.setSelection(tiSample);
		mm.Copy();
		mm.m_tree.setSelection(tiRoot);
		mm.Paste();
		File file = new File("../Data/Model/示例 - 副本" + (nCount + 1) + ".xml");
		File fileRenamed = new File("../Data/Model/改名.xml");
		try {
			assertTrue(file.exists());
			TreeItem tiCopy = tiRoot.getItem(nCount);
			assertEquals("示例 - 副本" + (nCount + 1), tiCopy.getText());
			// Rename in place (F2): the typed name is applied when the editor loses focus.
			mm.m_tree.setSelection(tiCopy);
			Flush();
			// Rename opens the in-place editor m_text. Firing FocusOut on it applies the typed
			// name.
			mm.Rename();
			mm.m_text.setText("改名");
			mm.m_text.notifyListeners(SWT.FocusOut, new Event());
			assertEquals("改名", tiCopy.getText());
			// Renaming moves the file itself: the old name disappears and the new file has exactly
			// the sample's bytes.
			assertFalse(file.exists());
			assertEquals(Files.readString(new File(SAMPLE).toPath()), Files.readString(fileRenamed.toPath()));
		} finally {
			// Both names are deleted, so cleanup works wherever the assertions stopped.
			file.delete();
			fileRenamed.delete();
			mm.Refresh();
		}
	}

	@Test
	public void TreePasteKeepsWhatItCannotCopyAndRenamedRootKeepsItsPath() throws Exception {
		ModelManager mm = Modeler.m_mm;
		File dir = new File("../Data/Model/粘贴"), dirInner = new File(dir, "内层"), file = new File(dir, "m.xml");
		File dirRenamed = new File("../Data/模型改名");
		dirInner.mkdirs();
		// This builds 粘贴 containing the empty folder 内层 and a copy of the sample named m.xml.
		Files.copy(new File(SAMPLE).toPath(), file.toPath());
		try {
			mm.Refresh();
			TreeItem tiDir = Item(mm.m_tree.getItem(0).getItems(), "粘贴");
			// A folder is not pasted into a folder inside it (nor into itself).
			mm.m_tree.setSelection(tiDir);
			mm.Copy();
			mm.m_tree.setSelection(Item(tiDir.getItems(), "内层"));
			mm.Paste();
			// Pasting 粘贴 into its own child 内层 must write nothing there.
			assertEquals(0, dirInner.list().length);
			assertEquals(0, Item(tiDir.getItems(), "内层").getItemCount());
			// A cut whose copy fails (the target folder is gone) keeps the model.
			mm.m_tree.setSelection(Item(tiDir.getItems(), "m"));
			mm.Cut();
			// Deleting the target folder makes the cut's copy fail. The source m.xml must then
			// survive, because a cut only removes what was copied.
			dirInner.delete();
			mm.m_tree.setSelection(Item(tiDir.getItems(), "内层"));
			mm.Paste();
			assertTrue(file.exists());
			assertEquals(0, Item(tiDir.getItems(), "内层").getItemCount());

			// F2 on the root renames the folder; the items' paths follow it.
			mm.m_tree.setSelection(mm.m_tree.getItem(0));
			// Renaming the root item renames the ../Data/Model folder itself. The canonical-path
			// check shows that GetAbsolutePath resolves children under the new name.
			mm.Rename();
			mm.m_text.setText("模型改名");
			mm.m_text.notifyListeners(SWT.FocusOut, new Event());
			assertTrue(dirRenamed.isDirectory());
			assertEquals(new File(dirRenamed, "粘贴/m.xml").getCanonicalPath(),
					new File(mm.GetAbsolutePath(Item(Item(mm.m_tree.getItem(0).getItems(), "粘贴").getItems(), "m"))).getCanonicalPath());
			// Refreshing then does not fail, though ../Data/Model is gone.
			mm.Refresh();
		} finally {
			// The folder is renamed back first, because file, dirInner and dir are paths under
			// ../Data/Model. They are then deleted innermost first, since File.delete only removes
			// an empty folder.
			dirRenamed.renameTo(new File("../Data/Model"));
			file.delete();
			dirInner.delete();
			dir.delete();
			mm.Refresh();
		}
	}

	@Test
	public void OpenSaveAndClose() throws Exception {
		Modeler.Open(SAMPLE);
		// The same file opened by its absolute path is matched to the tab that is already open, so
		// no second tab appears.
		Modeler.Open(new File(SAMPLE).getAbsolutePath());
		assertEquals("an open file is only selected", 1, Modeler.m_ctf.getItemCount());
		assertEquals("示例", Modeler.m_ctf.getSelection().getText());
		ModelControl c = Modeler.m_cModel;
		assertEquals(2, c.m_model.GetModules().size());

		File file = File.createTempFile("model", ".xml");
		try {
			// Saving is pointed at a temporary file so the shared sample is never overwritten.
			// Load then checks what was written.
			c.m_model.m_strFileName = file.getPath();
			c.m_bModified = true;
			Menu("文件", "保存");
			assertFalse(c.m_bModified);
			Model model = Model.Load(file.getPath());
			assertEquals(2, model.GetModules().size());
			assertEquals(1, model.GetPipes().size());
		} finally {
			file.delete();
		}
		// Saved, so closing asks nothing.
		Menu("文件", "关闭");
		assertEquals(0, Modeler.m_ctf.getItemCount());
		assertNull(Modeler.m_cModel);
	}

	@Test
	public void AboutBoxAndCtrlTab() {
		String[] strText = new String[1];
		WhenShell("关于", s -> {
			strText[0] = Find(s, Label.class, null).getText();
			Click(s, "确定");
		});
		Menu("帮助", "关于");
		assertTrue(strText[0].contains("1.0.0.1"));

		ModelControl c1 = Tab(new Model());
		ModelControl c2 = Tab(new Model());
		// Ctrl+Tab arrives as a Traverse event. c2 is the second and last of two tabs, so "next"
		// wraps around to index 0.
		Event e = new Event();
		e.keyCode = SWT.TAB;
		e.stateMask = SWT.CTRL;
		e.detail = SWT.TRAVERSE_TAB_NEXT;
		e.doit = true;
		c2.notifyListeners(SWT.Traverse, e);
		assertEquals(0, Modeler.m_ctf.getSelectionIndex());
		assertSame(c1, Modeler.m_cModel);
	}
}
