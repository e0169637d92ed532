package com.galtebex.modeler;

import static org.junit.Assert.*;

import com.galtebex.model.Model;
import com.galtebex.model.Module;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

/**
 * Running models from the 模型 menu, single steps, and nested models.
 */
public class RunTest extends UITest {

	/**
	 * 模型 > 运行, then waits for the worker while the window handles its calls.
	 */
	static void Run() throws InterruptedException {
		Menu("模型", "运行");
		Thread thread = Modeler.m_thread;
		assertNotNull(thread);
		while (thread.isAlive()) {
			Flush();
			Thread.sleep(5);
		}
		Flush();
		assertNull(Modeler.m_thread);
	}

	@Test
	public void RunLogsEachModuleInPipeOrder() throws Exception {
		Modeler.Open(ModelerTest.SAMPLE);
		Run();
		String str = Modeler.m_txtOutput.getText();
		int n1 = str.indexOf("模块\"示例模块-1\"运行成功"), n2 = str.indexOf("模块\"示例模块-2\"运行成功");
		assertTrue(str, n1 != -1 && n1 < n2);
		assertTrue(str.contains("Info 文本 = 第二个模块"));
		for (Module m : Modeler.m_cModel.m_model.GetModules())
			assertEquals(1.0, m.GetProgress(), 0);
		// Each run leaves 模型运行结束 in sight at the bottom of the log pane; the empty line after its CRLF may be hidden.
		for (int i = 0; i < 2; i++) {
			if (i > 0)
				Run();
			Text txt = Modeler.m_txtOutput;
			for (int n = 0; txt.getTopIndex() + txt.getClientArea().height / txt.getLineHeight() < txt.getLineCount() - 1; n++) {
				assertTrue("run " + (i + 1) + ": 模型运行结束 is out of sight", n < 200);
				Flush();
				Thread.sleep(10);
			}
		}
	}

	@Test
	public void SingleStepCancelStopsTheRun() throws Exception {
		Modeler.Open(ModelerTest.SAMPLE);
		Menu("模型", "单步");
		assertTrue(Modeler.m_bSingleStep);
		WhenShell("模块参数", s -> Click(s, "取消"));
		Run();
		Menu("模型", "单步");
		assertTrue(Modeler.m_txtOutput.getText().contains("被取消，停止运行"));
		for (Module m : Modeler.m_cModel.m_model.GetModules())
			assertEquals(0.0, m.GetProgress(), 0);
	}

	@Test
	public void NestedModelOpensSavesBackAndRuns() throws Exception {
		ModelControl cOuter = Tab(new Model());
		cOuter.m_model.m_strFileName = "outer.xml";
		ModuleControl mc = cOuter.AddModule("com.galtebex.pluginexample1.ModuleNestedModel", new Point(200, 200));
		mc.GetModule().SetParam("ModelFileName", ModelerTest.SAMPLE);
		cOuter.m_bModified = false;

		Menu("模型", "打开嵌套模型");
		ModelControl cNested = Modeler.m_cModel;
		assertNotSame(cOuter, cNested);
		assertEquals("测试|示例", Modeler.m_ctf.getSelection().getText());
		// Clone a module there and save: the module holds the edit and the outer model is modified.
		ClickAt(cNested, At(cNested, cNested.m_model.GetModules().get(0), 0.5, 0.5), 0);
		Modeler.Edit(206);
		Menu("文件", "保存");
		assertTrue(cOuter.m_bModified);
		assertEquals(3, ((Model)mc.GetModule().GetParam("Model")).GetModules().size());

		Modeler.m_ctf.setSelection(0);
		Modeler.Select(cOuter);
		Run();
		String str = Modeler.m_txtOutput.getText();
		assertTrue(str, str.contains("模块\"示例模块-3\"运行成功"));
		assertTrue(str.contains("模块\"示例-1\"运行成功"));

		// Closing the outer tab closes each of its nested tabs.
		ModuleControl mc2 = cOuter.AddModule("com.galtebex.pluginexample1.ModuleNestedModel", new Point(400, 200));
		mc2.GetModule().SetParam("ModelFileName", ModelerTest.SAMPLE);
		Menu("模型", "打开嵌套模型");
		assertEquals(3, Modeler.m_ctf.getItemCount());
		Modeler.m_ctf.setSelection(0);
		Modeler.Select(cOuter);
		cOuter.m_bModified = false;
		Menu("文件", "关闭");
		assertEquals(0, Modeler.m_ctf.getItemCount());
	}
}
