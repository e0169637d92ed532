/*
 * Directed link from a source module's output port to a target module's input port; only code in
 * the model package can create one.
 */
package com.galtebex.model;

/**
 * 管道：从一个模块的输出端口流向另一个模块的输入端口。
 */
public class Pipe {

	Port m_portIncoming;	// 源，输出端口
	Port m_portOutgoing;	// 目标，输入端口

	Pipe(Port portIncoming, Port portOutgoing) {
		m_portIncoming = portIncoming;
		m_portOutgoing = portOutgoing;
	}

	public Port GetIncomingPort() {
		return m_portIncoming;
	}

	public Port GetOutgoingPort() {
		return m_portOutgoing;
	}
}
