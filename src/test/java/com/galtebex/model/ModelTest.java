/*
 * Tests the model library with ModuleExample modules: an XML round trip, the rules for IDs and
 * pipes, the order of a run, loop detection, and a listener refusing a module. Recorder is added
 * as a listener and keeps the log lines it receives and the IDs of modules that finished running.
 * Add creates a module with the ID it asks for, and Join always uses the target's last input.
 */
package com.galtebex.model;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Test;

/**
 * The model library's rules: XML save and load, pipes, IDs, and running in pipe order.
 */
public class ModelTest {

	static final String EXAMPLE = "com.galtebex.pluginexample1.ModuleExample";

	/**
	 * Records what a run tells its listeners; refuses to run the module whose ID is m_nRefuse.
	 */
	static class Recorder implements ModelListener {
		ArrayList<String> m_alLog = new ArrayList<String>();
		ArrayList<Integer> m_alRun = new ArrayList<Integer>();
		/**
		 * -1 matches no ID these tests create, so by default every module may run.
		 */
		int m_nRefuse = -1;

		public void OnInsertPort(Module module, int nIndex, boolean bInput) {}
		public void OnRemovePort(Module module, int nIndex, boolean bInput) {}
		public void OnParamChanged(Module module) {}
		public boolean OnBeforeExecute(Module module) { return module.GetID() != m_nRefuse; }
		public void OnProgressChanged(Module module) {}
		public void OnOutputLog(Model.LogLevel ll, String strMessage) { m_alLog.add(ll + " " + strMessage); }
		public boolean OnAfterExecute(Module module) { m_alRun.add(module.GetID()); return true; }
	}

	static Module Add(Model model, int nID) {
		Module m = Module.CreateInstance(EXAMPLE, nID);
		model.AddModule(m);
		return m;
	}

	/**
	 * Each pipe adds a new free input to its target, and the last input is the free one. So
	 * repeated Joins onto one module each get a new input.
	 */
	static Pipe Join(Model model, Module mFrom, Module mTo) {
		ArrayList<Port> al = mTo.GetInputPorts();
		return model.Attach(mFrom.GetOutputPorts().get(0), al.get(al.size() - 1));
	}

	@Test
	public void SavedModelLoadsBackWhole() {
		Model model = new Model();
		ArrayList<Param> alParam = new ArrayList<Param>();
		model.GetParam(alParam);
		// The asserts below show param 0 read back as the background colour and param 4 as the
		// lock flag.
		alParam.get(0).m_objValue = "10 20 30";
		alParam.get(4).m_objValue = "是";
		alParam.get(4).m_strAlias = "lock";
		model.SetParam(alParam);
		Module a = Add(model, 1), b = Add(model, 2);
		a.SetLocation(5, 7);
		// Quotes, angle brackets, the ampersand and line breaks must all come back unchanged after
		// the XML round trip.
		a.SetParam("Text", "a <\"&> b");
		a.SetParam("MultilineText", "一\n 二\n");
		Join(model, a, b);

		// The file name given to FromXML becomes the loaded model's m_strFileName.
		Model m2 = Model.FromXML(model.ToXML(), "x.xml");
		assertEquals(new java.awt.Color(10, 20, 30), m2.m_crBackground);
		assertTrue(m2.m_bLock);
		alParam.clear();
		m2.GetParam(alParam);
		assertEquals("lock", alParam.get(4).m_strAlias);
		assertEquals("x.xml", m2.m_strFileName);
		Module a2 = m2.GetModules().get(0), b2 = m2.GetModules().get(1);
		assertEquals(new java.awt.Point(5, 7), a2.GetLocation());
		assertEquals("a <\"&> b", a2.GetParam("Text"));
		assertEquals("line breaks are kept", "一\n 二\n", a2.GetParam("MultilineText"));
		assertEquals("the input the pipe added is kept", 2, b2.GetInputPorts().size());
		Pipe pipe = m2.GetPipes().get(0);
		assertSame(a2.GetOutputPorts().get(0), pipe.GetIncomingPort());
		assertSame(b2.GetInputPorts().get(0), pipe.GetOutgoingPort());
		// XML that names a class that does not exist loads as null.
		assertNull(Model.FromXML("<Model Class=\"no.Such\"/>", ""));
	}

	@Test
	public void PipeAndModuleRules() {
		Model model = new Model();
		// Both modules ask for ID 1. The second one gets the largest ID in use plus 1, which is 2.
		Module a = Add(model, 1), b = Add(model, 1);
		assertEquals("a taken ID becomes max+1", 2, b.GetID());
		assertFalse(model.AddModule(a));
		Pipe pipe = Join(model, a, b);
		assertNotNull(pipe);
		// These three attaches fail for different reasons: b's first input already has a pipe, the
		// output and input belong to the same module, and the input is taken.
		assertNull("an input takes one pipe", model.Attach(b.GetOutputPorts().get(0), b.GetInputPorts().get(0)));
		assertNull("not on one module", model.Attach(b.GetOutputPorts().get(0), b.GetInputPorts().get(1)));
		assertNull(model.Attach(a.GetOutputPorts().get(0), b.GetInputPorts().get(0)));
		assertFalse("a module with a pipe stays", model.RemoveModule(a));
		// Removing the pipe frees the first input, which goes; the last free one stays.
		assertTrue(model.RemovePipe(pipe));
		assertEquals(1, b.GetInputPorts().size());
		assertEquals("输入2", b.GetInputPorts().get(0).GetName());
		assertTrue(model.RemoveModule(a));
	}

	@Test
	public void RunFollowsPipes() {
		Model model = new Model();
		Recorder r = new Recorder();
		model.AddListener(r);
		// The modules are added in the order 3, 2, 1, but the run follows the pipes and gives 1,
		// 2, 3. Module 3 has two pipes coming in, so it logs 2 connected inputs.
		Module c = Add(model, 3), b = Add(model, 2), a = Add(model, 1);
		Join(model, a, b);
		Join(model, b, c);
		Join(model, a, c);
		assertTrue(model.Execute());
		assertEquals(java.util.List.of(1, 2, 3), r.m_alRun);
		assertEquals(1.0, c.GetProgress(), 0);
		assertTrue(r.m_alLog.contains("Info 已连接的输入 = 2"));
	}

	@Test
	public void LoopIsReportedAndRefusalStops() {
		Model model = new Model();
		Recorder r = new Recorder();
		model.AddListener(r);
		Module a = Add(model, 1), b = Add(model, 2), c = Add(model, 3);
		// Modules 1 and 2 feed each other, so neither one runs. Only module 3, which has no pipes,
		// runs, and module 1 is reported as being in a loop.
		Join(model, a, b);
		Join(model, b, a);
		assertFalse(model.Execute());
		assertEquals(java.util.List.of(3), r.m_alRun);
		assertEquals(0.0, a.GetProgress(), 0);
		assertTrue(r.m_alLog.contains("Error 模块\"示例模块-1\"处在管道环路中，无法运行"));

		r.m_alRun.clear();
		r.m_nRefuse = 3;
		// Module 3 has no pipes, so it can be removed. It is added again after module 4 and then
		// joined to module 4. Because the recorder refuses module 3, nothing finishes and module 4
		// never starts.
		model.RemoveModule(c);
		Module d = Add(model, 4);
		model.AddModule(c);
		Join(model, c, d);
		assertFalse(model.Execute());
		assertTrue(r.m_alRun.isEmpty());
		assertEquals("the run stopped before d", 0.0, d.GetProgress(), 0);
		// The refusal warning about module 3 is the last line logged, so the run logs nothing
		// after it.
		assertTrue(r.m_alLog.get(r.m_alLog.size() - 1).startsWith("Warning 模块\"示例模块-3\""));
	}
}
