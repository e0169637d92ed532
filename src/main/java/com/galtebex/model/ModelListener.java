/*
 * Callback interface through which the model and its modules report port changes, parameter
 * changes, execution progress and log lines to the user interface.
 */
package com.galtebex.model;

/**
 * 模型事件的监听者。Execute在工作线程中调用执行相关的方法。
 */
public interface ModelListener {

	/**
	 * 端口已插入到nIndex处。
	 */
	void OnInsertPort(Module module, int nIndex, boolean bInput);

	/**
	 * nIndex处的端口即将被移除，此时它仍在列表中。
	 */
	void OnRemovePort(Module module, int nIndex, boolean bInput);

	/**
	 * 模块(为null时是模型)的参数已改变。
	 */
	void OnParamChanged(Module module);

	/**
	 * 模块运行之前调用，返回false则停止运行。
	 */
	boolean OnBeforeExecute(Module module);

	void OnProgressChanged(Module module);

	/**
	 * Receives log lines from Model.Execute and from modules that belong to a model.
	 */
	void OnOutputLog(Model.LogLevel ll, String strMessage);

	boolean OnAfterExecute(Module module);
}
