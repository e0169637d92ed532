/*
 * Named, typed connection point owned by one module; pipes and saved XML refer to it by its index
 * in that module's port lists.
 */
package com.galtebex.model;

/**
 * 模块的端口。类型是端口图标的名称(resource/Port/类型.png)。
 */
public class Port {

	String m_strName;
	String m_strType;
	Module m_module;

	public Port(Module module, String strName, String strType) {
		m_module = module;
		m_strName = strName;
		m_strType = strType;
	}

	public String GetName() {
		return m_strName;
	}

	public String GetType() {
		return m_strType;
	}

	public Module GetModule() {
		return m_module;
	}
}
