/*
 * Base class for processing units: subclasses fill in the name, ports and params in their
 * constructor and implement Execute. A module reaches its model through m_model, which
 * Model.AddModule sets, and all listener notifications and logs go through that model. While
 * m_model is null, notifications and logs are dropped. Ports and params live in the protected
 * lists, and InsertPort and RemovePort add listener notifications to changes of the port lists.
 */
package com.galtebex.model;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ServiceLoader;
import java.util.Set;

/**
 * 模块：带有输入、输出端口与参数的处理单元。子类在构造函数中设置名称、组名、描述、端口和参数，
 * 并登记在META-INF/services/com.galtebex.model.Module中。
 */
public abstract class Module {

	/**
	 * Unique within a model, because Model.AddModule renumbers clashing IDs.
	 */
	int m_nID = 0;
	protected String m_strName = "";
	protected String m_strGroupName = "";
	protected String m_strDescription = "";
	Point m_ptLocation = new Point(0, 0);
	protected ArrayList<Port> m_alInputPort = new ArrayList<Port>();
	protected ArrayList<Port> m_alOutputPort = new ArrayList<Port>();
	protected ArrayList<Param> m_alParam = new ArrayList<Param>();
	double m_dProgress = 0;
	Model m_model = null;		// 所属模型，由Model.AddModule设置

	/**
	 * 按类名创建模块，失败时返回null。
	 */
	public static Module CreateInstance(String strClassName, int nID) {
		try {
			// Any failure, such as a class with no accessible no-argument constructor or a class
			// that is not a Module, gives null.
			Module m = (Module)Class.forName(strClassName).getDeclaredConstructor().newInstance();
			m.m_nID = nID;
			return m;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 已登记的模块类名，返回新的可修改列表。
	 */
	public static ArrayList<String> GetClassNames() {
		return GetClassNames(Module.class);
	}

	static ArrayList<String> GetClassNames(Class<?> c) {
		ArrayList<String> al = new ArrayList<String>();
		// Provider.type gives the class without instantiating it, so listing names runs no
		// constructors.
		ServiceLoader.load(c).stream().forEach(p -> al.add(p.type().getName()));
		return al;
	}

	public int GetID() {
		return m_nID;
	}

	/**
	 * 名称，可含"\n"分行。
	 */
	public String GetName() {
		return m_strName;
	}

	public String GetGroupName() {
		return m_strGroupName;
	}

	public String GetDescription() {
		return m_strDescription;
	}

	public Point GetLocation() {
		return m_ptLocation;
	}

	public void SetLocation(int x, int y) {
		// Changes the existing Point in place, so a Point obtained earlier from GetLocation sees
		// the change.
		m_ptLocation.setLocation(x, y);
	}

	public ArrayList<Port> GetInputPorts() {
		return m_alInputPort;
	}

	public ArrayList<Port> GetOutputPorts() {
		return m_alOutputPort;
	}

	/**
	 * 端口在输入(bInput)或输出端口列表中的序号，找不到时返回-1。
	 */
	public int FindPort(Port port, boolean bInput) {
		return (bInput ? m_alInputPort : m_alOutputPort).indexOf(port);
	}

	/**
	 * 运行进度，0到1。
	 */
	public double GetProgress() {
		return m_dProgress;
	}

	protected void SetProgress(double dProgress) {
		// Listeners are notified even when the value is unchanged; a module outside a model has no
		// listeners.
		m_dProgress = dProgress;
		for (ModelListener listener : GetListeners())
			listener.OnProgressChanged(this);
	}

	/**
	 * 把参数的副本追加到alParam。
	 */
	public void GetParam(ArrayList<Param> alParam) {
		for (Param param : m_alParam)
			alParam.add(new Param(param));
	}

	/**
	 * 按名称取回alParam中的值与别名。
	 */
	public void SetParam(ArrayList<Param> alParam) {
		Param.CopyValues(alParam, m_alParam);
	}

	public Object GetParam(String strName) {
		Param param = Param.Find(m_alParam, strName);
		return param != null ? param.m_objValue : null;
	}

	public void SetParam(String strName, Object objValue) {
		Param param = Param.Find(m_alParam, strName);
		// Unknown names are silently ignored.
		if (param != null)
			param.m_objValue = objValue;
	}

	/**
	 * 参数对话框中alParam的第nIndex项将变为objValue。返回true表示接受，此时可以修改alParam中的其他项。
	 */
	public boolean OnParamChanged(ArrayList<Param> alParam, int nIndex, Object objValue) {
		return true;
	}

	/**
	 * 通知监听者参数已改变。
	 */
	public void OnParamChanged() {
		for (ModelListener listener : GetListeners())
			listener.OnParamChanged(this);
	}

	/**
	 * 同类、同参数、同端口、同位置的新模块，尚不属于任何模型。
	 */
	public Module Clone() {
		// Keeps the original ID, so adding the clone to the same model makes AddModule give it the
		// maximum ID + 1.
		Module m = CreateInstance(getClass().getName(), m_nID);
		m.m_alParam.clear();
		// Goes through GetParam, so a subclass override of GetParam also applies to the copied
		// params.
		GetParam(m.m_alParam);
		m.m_alInputPort.clear();
		// Ports are rebuilt rather than shared, so each one belongs to the new module.
		for (Port port : m_alInputPort)
			m.m_alInputPort.add(new Port(m, port.m_strName, port.m_strType));
		m.m_alOutputPort.clear();
		for (Port port : m_alOutputPort)
			m.m_alOutputPort.add(new Port(m, port.m_strName, port.m_strType));
		m.m_ptLocation.setLocation(m_ptLocation);
		return m;
	}

	public void Destroy() {
		m_model = null;
	}

	/**
	 * 运行模块，返回是否成功。
	 */
	protected abstract boolean Execute();

	/**
	 * 模型把管道接到本模块的端口之后调用。
	 */
	protected void OnAttach(Port port, boolean bInput) {
	}

	/**
	 * 模型移除接在本模块端口上的管道之后调用。
	 */
	protected void OnDetach(Port port, boolean bInput) {
	}

	/**
	 * 插入端口，插入之后通知监听者。
	 */
	protected void InsertPort(int nIndex, Port port, boolean bInput) {
		(bInput ? m_alInputPort : m_alOutputPort).add(nIndex, port);
		for (ModelListener listener : GetListeners())
			listener.OnInsertPort(this, nIndex, bInput);
	}

	/**
	 * 移除端口，移除之前通知监听者。
	 */
	protected void RemovePort(int nIndex, boolean bInput) {
		for (ModelListener listener : GetListeners())
			listener.OnRemovePort(this, nIndex, bInput);
		(bInput ? m_alInputPort : m_alOutputPort).remove(nIndex);
	}

	protected void OutputLog(Model.LogLevel ll, String strMessage) {
		// Log lines from a module that is outside a model are discarded.
		if (m_model != null)
			m_model.OutputLog(ll, strMessage);
	}

	protected Model GetModel() {
		return m_model;
	}

	Set<ModelListener> GetListeners() {
		// The empty set lets the notifying methods loop without null checks when the module has no
		// model.
		return m_model != null ? m_model.GetListeners() : Collections.<ModelListener>emptySet();
	}
}
