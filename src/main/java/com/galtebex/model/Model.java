/*
 * Holds a graph of modules joined by pipes, plus the canvas display settings, and saves, loads and
 * runs that graph. Display settings are kept as string Params in m_alParam, and ApplyParam turns
 * them into the public fields. The constructor, SetParam and FromXML therefore each call
 * ApplyParam after changing the Params. ToXML and FromXML save and rebuild modules, their ports,
 * their params, and pipes stored as module ID plus port index. Execute runs modules in dependency
 * order along the pipes and reports through the listeners, which modules also reach via
 * GetListeners.
 */
package com.galtebex.model;

import java.awt.Color;
import java.awt.Point;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 模型：模块与管道的集合，外加显示设置。以XML保存，按管道顺序运行。
 */
public class Model {

	public enum LogLevel {
		Info, Warning, Error
	}

	public Color m_crBackground;
	public boolean m_bShowGrid;
	public boolean m_bSnapToGrid;
	public boolean m_bLock;
	public Point m_ptGridSize;		// 两个方向都至少为1
	public String m_strFileName = "";

	LinkedHashSet<ModelListener> m_setListener = new LinkedHashSet<ModelListener>();
	/**
	 * Order matters: modules are written to XML in this order and scanned in this order on each
	 * pass of Execute.
	 */
	LinkedList<Module> m_llModule = new LinkedList<Module>();
	/**
	 * Each pipe goes from an output port (m_portIncoming) to an input port (m_portOutgoing), and
	 * Attach allows at most one pipe into any input port.
	 */
	LinkedList<Pipe> m_llPipe = new LinkedList<Pipe>();
	ArrayList<Param> m_alParam = new ArrayList<Param>();	// 显示设置，由ApplyParam转为上面的字段

	public Model() {
		m_alParam.add(new Param("Background", "背景色", "255 255 255", "画布的背景颜色", "", Param.EditType.Color, ""));
		m_alParam.add(new Param("ShowGrid", "显示网格", "是", "是否绘制网格点", "网格", Param.EditType.Select, "是|否"));
		m_alParam.add(new Param("GridSize", "网格大小", "10 10", "网格的宽与高", "网格", Param.EditType.FixedUIntArray, ""));
		m_alParam.add(new Param("SnapToGrid", "对齐网格", "否", "添加与移动模块时对齐网格", "网格", Param.EditType.Select, "是|否"));
		m_alParam.add(new Param("Lock", "锁定", "否", "锁定的模型不能编辑", "", Param.EditType.Select, "是|否"));
		ApplyParam();
	}

	void ApplyParam() {
		// Values are space-separated strings. Background "255 255 255" gives Color(255,255,255),
		// and a malformed string throws out of this method. GridSize "0 5" becomes Point(1,5)
		// because each axis is clamped to at least 1.
		String[] strs = ((String)Param.Find(m_alParam, "Background").m_objValue).split(" ");
		m_crBackground = new Color(Integer.parseInt(strs[0]), Integer.parseInt(strs[1]), Integer.parseInt(strs[2]));
		m_bShowGrid = Param.Find(m_alParam, "ShowGrid").m_objValue.equals("是");
		strs = ((String)Param.Find(m_alParam, "GridSize").m_objValue).split(" ");
		m_ptGridSize = new Point(Math.max(1, Integer.parseInt(strs[0])), Math.max(1, Integer.parseInt(strs[1])));
		m_bSnapToGrid = Param.Find(m_alParam, "SnapToGrid").m_objValue.equals("是");
		m_bLock = Param.Find(m_alParam, "Lock").m_objValue.equals("是");
	}

	/**
	 * Needs an accessible no-argument constructor; any failure to find, build or cast the class
	 * gives null.
	 */
	public static Model CreateInstance(String strClassName) {
		try {
			return (Model)Class.forName(strClassName).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 已登记的模型类名，返回新的可修改列表。
	 */
	public static ArrayList<String> GetClassNames() {
		return Module.GetClassNames(Model.class);
	}

	public void AddListener(ModelListener listener) {
		m_setListener.add(listener);
	}

	/**
	 * 监听者，按加入的顺序。
	 */
	public Set<ModelListener> GetListeners() {
		return m_setListener;
	}

	public LinkedList<Module> GetModules() {
		return m_llModule;
	}

	public LinkedList<Pipe> GetPipes() {
		return m_llPipe;
	}

	public int GetMaxModuleID() {
		int nID = 0;
		// Returns 0 for an empty model, so a module renumbered into an empty model gets ID 1.
		for (Module m : m_llModule)
			nID = Math.max(nID, m.m_nID);
		return nID;
	}

	/**
	 * 加入模块。ID已被占用时改为最大ID+1。
	 */
	public boolean AddModule(Module module) {
		if (module == null || m_llModule.contains(module))
			return false;
		// Only a clashing ID is changed. With IDs 1, 2 and 5 present, a module arriving with ID 2
		// becomes 6, while one arriving with ID 3 keeps it.
		for (Module m : m_llModule) {
			if (m.m_nID == module.m_nID) {
				module.m_nID = GetMaxModuleID() + 1;
				break;
			}
		}
		// Set before the add, so the module's listener lookups and logging go to this model.
		module.m_model = this;
		m_llModule.add(module);
		return true;
	}

	/**
	 * 移除模块，仍有管道连接它时拒绝。
	 */
	public boolean RemoveModule(Module module) {
		// Any pipe still touching the module makes this return false with nothing changed, so
		// callers remove those pipes first.
		for (Pipe pipe : m_llPipe) {
			if (pipe.m_portIncoming.m_module == module || pipe.m_portOutgoing.m_module == module)
				return false;
		}
		return m_llModule.remove(module);
	}

	/**
	 * 用管道把输出端口portFrom接到输入端口portTo。portTo已有管道或两端口属于同一模块时返回null。
	 */
	public Pipe Attach(Port portFrom, Port portTo) {
		if (portFrom.m_module == portTo.m_module)
			return null;
		for (Pipe pipe : m_llPipe) {
			// A pipe's m_portOutgoing is its target input port, so this refuses a second pipe into
			// the same input.
			if (pipe.m_portOutgoing == portTo)
				return null;
		}
		Pipe pipe = new Pipe(portFrom, portTo);
		// The pipe is already in the list when OnAttach runs, so a module reacting to it (for
		// example by inserting ports) already sees it in GetPipes.
		m_llPipe.add(pipe);
		portFrom.m_module.OnAttach(portFrom, false);
		portTo.m_module.OnAttach(portTo, true);
		return pipe;
	}

	public boolean RemovePipe(Pipe pipe) {
		if (!m_llPipe.remove(pipe))
			return false;
		// The hooks run only if the pipe was actually in the list; the source module gets bInput
		// false and the target gets true.
		pipe.m_portIncoming.m_module.OnDetach(pipe.m_portIncoming, false);
		pipe.m_portOutgoing.m_module.OnDetach(pipe.m_portOutgoing, true);
		return true;
	}

	public void GetParam(ArrayList<Param> alParam) {
		// Appends copies, so the caller can edit them freely until it hands them back through
		// SetParam.
		for (Param param : m_alParam)
			alParam.add(new Param(param));
	}

	public void SetParam(ArrayList<Param> alParam) {
		// Copies values by name, then refreshes the derived display fields.
		Param.CopyValues(alParam, m_alParam);
		ApplyParam();
	}

	public boolean OnParamChanged(ArrayList<Param> alParam, int nIndex, Object objValue) {
		return true;
	}

	public String ToXML() {
		Document doc = DocumentHelper.createDocument();
		Element eModel = doc.addElement("Model").addAttribute("Class", getClass().getName());
		WriteParam(eModel, m_alParam);
		for (Module m : m_llModule) {
			Element e = eModel.addElement("Module").addAttribute("Class", m.getClass().getName())
					.addAttribute("ID", "" + m.m_nID).addAttribute("X", "" + m.m_ptLocation.x).addAttribute("Y", "" + m.m_ptLocation.y);
			WriteParam(e, m.m_alParam);
			for (Port port : m.m_alInputPort)
				e.addElement("Port").addAttribute("Input", "true").addAttribute("Name", port.m_strName).addAttribute("Type", port.m_strType);
			for (Port port : m.m_alOutputPort)
				e.addElement("Port").addAttribute("Input", "false").addAttribute("Name", port.m_strName).addAttribute("Type", port.m_strType);
		}
		// Ports are saved by their index in the owning module's output list (FromPort) or input
		// list (ToPort). FromXML resolves these after rebuilding the ports in the same order.
		for (Pipe pipe : m_llPipe) {
			Module mFrom = pipe.m_portIncoming.m_module, mTo = pipe.m_portOutgoing.m_module;
			eModel.addElement("Pipe").addAttribute("From", "" + mFrom.m_nID).addAttribute("FromPort", "" + mFrom.FindPort(pipe.m_portIncoming, false))
					.addAttribute("To", "" + mTo.m_nID).addAttribute("ToPort", "" + mTo.FindPort(pipe.m_portOutgoing, true));
		}
		return doc.asXML();
	}

	static void WriteParam(Element e, ArrayList<Param> alParam) {
		// Values are cast to String, because values in parameter lists are kept as strings.
		for (Param param : alParam)
			e.addElement("Param").addAttribute("Name", param.m_strName).addAttribute("Alias", param.m_strAlias).addText((String)param.m_objValue);
	}

	static void ReadParam(Element e, ArrayList<Param> alParam) {
		// Only params already present in alParam are filled. Unknown names in the XML are ignored,
		// params the XML lacks keep their defaults, and a missing Alias reads as an empty string.
		for (Element eParam : e.elements("Param")) {
			Param param = Param.Find(alParam, eParam.attributeValue("Name"));
			if (param != null) {
				param.m_objValue = eParam.getText();
				param.m_strAlias = eParam.attributeValue("Alias", "");
			}
		}
	}

	/**
	 * 由XML重建模型：端口按保存的样子重建，管道直接接上，不经过模块的连接逻辑。失败时返回null。
	 */
	public static Model FromXML(String strXML, String strFileName) {
		try {
			Element eModel = SAXReader.createDefault().read(new StringReader(strXML)).getRootElement();
			// A class that cannot be created gives null here; the next line then throws, and the
			// catch below returns null.
			Model model = CreateInstance(eModel.attributeValue("Class"));
			model.m_strFileName = strFileName;
			ReadParam(eModel, model.m_alParam);
			model.ApplyParam();
			HashMap<String, Module> hmModule = new HashMap<String, Module>();
			for (Element e : eModel.elements("Module")) {
				Module m = Module.CreateInstance(e.attributeValue("Class"), Integer.parseInt(e.attributeValue("ID")));
				m.SetLocation(Integer.parseInt(e.attributeValue("X")), Integer.parseInt(e.attributeValue("Y")));
				ReadParam(e, m.m_alParam);
				// Ports built by the constructor are dropped, so the saved ports, and with them
				// the saved indices, are used exactly.
				m.m_alInputPort.clear();
				m.m_alOutputPort.clear();
				for (Element ePort : e.elements("Port"))
					(Boolean.parseBoolean(ePort.attributeValue("Input")) ? m.m_alInputPort : m.m_alOutputPort)
							.add(new Port(m, ePort.attributeValue("Name"), ePort.attributeValue("Type")));
				// AddModule may renumber a clashing ID, so the map is keyed by the ID string as
				// written in the XML, which is what the Pipe elements refer to.
				model.AddModule(m);
				hmModule.put(e.attributeValue("ID"), m);
			}
			for (Element e : eModel.elements("Pipe")) {
				Port portFrom = hmModule.get(e.attributeValue("From")).m_alOutputPort.get(Integer.parseInt(e.attributeValue("FromPort")));
				Port portTo = hmModule.get(e.attributeValue("To")).m_alInputPort.get(Integer.parseInt(e.attributeValue("ToPort")));
				// Pipes go straight into the list instead of through Attach, so OnAttach hooks do
				// not run and do not add ports a second time.
				model.m_llPipe.add(new Pipe(portFrom, portTo));
			}
			return model;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Model Load(String strPath) {
		try {
			// The file is read as UTF-8, and its path becomes m_strFileName of the loaded model.
			return FromXML(new String(Files.readAllBytes(Paths.get(strPath)), StandardCharsets.UTF_8), strPath);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public boolean Save(String strPath) {
		try {
			// Writes UTF-8 and replaces any existing file; an I/O error is printed and gives
			// false.
			Files.write(Paths.get(strPath), ToXML().getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	void OutputLog(LogLevel ll, String strMessage) {
		for (ModelListener listener : m_setListener)
			listener.OnOutputLog(ll, strMessage);
	}

	/**
	 * 按管道顺序运行：一个模块在所有向它输入的模块运行之后运行。监听者拒绝运行某模块时停止。
	 * 返回是否所有模块都已运行。
	 */
	public boolean Execute() {
		OutputLog(LogLevel.Info, "开始运行模型");
		// All progress is reset first, so modules that end up not running show 0.
		for (Module m : m_llModule)
			m.SetProgress(0);
		LinkedList<Module> llWait = new LinkedList<Module>(m_llModule);
		HashSet<Module> setDone = new HashSet<Module>();
		boolean bRun = true;
		// Each pass runs every waiting module whose upstream modules are all done, and passes
		// repeat while a pass ran anything. With A→B and list order B, A: pass one skips B and
		// runs A, pass two runs B, and pass three runs nothing and ends the loop.
		while (bRun) {
			bRun = false;
			Iterator<Module> it = llWait.iterator();
			while (it.hasNext()) {
				Module m = it.next();
				if (!IsReady(m, setDone))
					continue;
				String strName = Label(m);
				for (ModelListener listener : m_setListener) {
					// A refusal stops the run at once with false, before this module runs and
					// without the closing log line.
					if (!listener.OnBeforeExecute(m)) {
						OutputLog(LogLevel.Warning, "模块" + strName + "被取消，停止运行");
						return false;
					}
				}
				// A failed module is logged as an error but still counted as done, so its
				// downstream modules run afterwards.
				boolean bResult = m.Execute();
				m.SetProgress(1);
				for (ModelListener listener : m_setListener)
					listener.OnAfterExecute(m);
				OutputLog(bResult ? LogLevel.Info : LogLevel.Error, "模块" + strName + (bResult ? "运行成功" : "运行失败"));
				setDone.add(m);
				// Removing it through the iterator lets later modules in the same pass already see
				// this one as done.
				it.remove();
				bRun = true;
			}
		}
		// Anything still waiting never became ready, because some module upstream of it never ran.
		for (Module m : llWait)
			OutputLog(LogLevel.Error, "模块" + Label(m) + "处在管道环路中，无法运行");
		OutputLog(LogLevel.Info, "模型运行结束");
		return llWait.isEmpty();
	}

	/**
	 * 日志中模块的名称，如"示例模块-1"(含引号)。
	 */
	static String Label(Module m) {
		// Line breaks in multi-line names are dropped so each log entry stays on one line.
		return "\"" + m.GetName().replace("\n", "") + "-" + m.m_nID + "\"";
	}

	/**
	 * 所有向m输入的模块都已运行。
	 */
	boolean IsReady(Module m, HashSet<Module> setDone) {
		// Scans every pipe on each call; a module with no incoming pipes is always ready.
		for (Pipe pipe : m_llPipe) {
			if (pipe.m_portOutgoing.m_module == m && !setDone.contains(pipe.m_portIncoming.m_module))
				return false;
		}
		return true;
	}

	public void Destroy() {
		// Each module is destroyed first, then all lists, including the listeners, are emptied.
		for (Module m : m_llModule)
			m.Destroy();
		m_llModule.clear();
		m_llPipe.clear();
		m_setListener.clear();
	}
}
