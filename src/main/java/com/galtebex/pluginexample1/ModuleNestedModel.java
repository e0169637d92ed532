/*
 * Keeps a whole model as XML text in the "Model" param, plus the path of the file it came from in
 * "ModelFileName". Setting either param turns its value into that XML, and reading "Model" builds
 * a new Model from the XML on every call. Execute builds one such model, gives it the outer
 * model's listeners, runs it and destroys it. GetName shows the file's base name.
 */
package com.galtebex.pluginexample1;

import com.galtebex.model.Model;
import com.galtebex.model.ModelListener;
import com.galtebex.model.Module;
import com.galtebex.model.Param;
import com.galtebex.model.Port;

import java.io.File;

/**
 * 嵌套模型：参数Model保存一个模型的XML，运行时运行这个模型。
 */
public class ModuleNestedModel extends Module {

	public ModuleNestedModel() {
		m_strGroupName = "示例";
		m_strDescription = "嵌套模型：保存一个完整的模型，运行时依次运行其中的模块。把模型树中的模型拖到画布上即可创建。";
		m_alInputPort.add(new Port(this, "输入", "Data"));
		m_alOutputPort.add(new Port(this, "输出", "Data"));
		m_alParam.add(new Param("Model", "模型", "", "嵌套的模型", "", Param.EditType.File, "模型文件|*.xml"));
		m_alParam.add(new Param("ModelFileName", "模型文件", "", "嵌套模型来自的文件", "", Param.EditType.ReadOnly, ""));
	}

	/**
	 * 模型文件的名称(不含扩展名)，没有文件时为"嵌套模型"。
	 */
	@Override
	public String GetName() {
		// Only the file-name part is searched for a dot, so a dot in a folder name is ignored:
		// "../Data/Model/示例.xml" gives "示例.xml", the dot is at 2, and the name is "示例". An empty
		// path gives "", which falls back to "嵌套模型".
		String str = new File((String)super.GetParam("ModelFileName")).getName();
		int nEnd = str.lastIndexOf('.');
		if (nEnd != -1)
			str = str.substring(0, nEnd);
		return str.isEmpty() ? "嵌套模型" : str;
	}

	/**
	 * "Model"返回由保存的XML新建的模型，没有模型时返回null。
	 */
	@Override
	public Object GetParam(String strName) {
		if (!strName.equals("Model"))
			return super.GetParam(strName);
		String strXML = (String)super.GetParam("Model");
		// Each call parses the XML again, so changes made to the returned model stay out of the
		// stored XML until it is set back through SetParam.
		return strXML.isEmpty() ? null : Model.FromXML(strXML, (String)super.GetParam("ModelFileName"));
	}

	/**
	 * "Model"保存模型的XML副本；"ModelFileName"同时把该文件载入"Model"。
	 */
	@Override
	public void SetParam(String strName, Object objValue) {
		// Only the XML text is stored, not the Model object that was passed in.
		if (strName.equals("Model"))
			objValue = ((Model)objValue).ToXML();
		else if (strName.equals("ModelFileName")) {
			// A file that fails to load leaves "Model" empty. The loaded model is destroyed once
			// its XML is taken, and the path is then stored as given.
			Model model = Model.Load((String)objValue);
			super.SetParam("Model", model != null ? model.ToXML() : "");
			if (model != null)
				model.Destroy();
		}
		super.SetParam(strName, objValue);
	}

	@Override
	protected boolean Execute() {
		Model model = (Model)GetParam("Model");
		if (model == null) {
			OutputLog(Model.LogLevel.Error, "没有嵌套的模型");
			return false;
		}
		// 外层模型的监听者也监听嵌套模型，使日志、进度与单步询问到达窗口
		for (ModelListener listener : GetModel().GetListeners())
			model.AddListener(listener);
		// The model is destroyed after the run whether the run succeeded or failed.
		boolean bResult = model.Execute();
		model.Destroy();
		return bResult;
	}
}
