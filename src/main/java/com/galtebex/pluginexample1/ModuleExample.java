/*
 * Example module that carries one param of each editable kind and grows its input ports as pipes
 * are attached. Attaching a pipe to the last input port appends a new port. Detaching a pipe from
 * an input port removes that port unless it is the last one. Execute logs every param and the
 * number of pipes feeding the module.
 */
package com.galtebex.pluginexample1;

import com.galtebex.model.Model;
import com.galtebex.model.Module;
import com.galtebex.model.Param;
import com.galtebex.model.Pipe;
import com.galtebex.model.Port;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 示例模块：每种可编辑的参数各一个；最后一个输入端口接上管道时增加一个空闲输入端口，
 * 移除管道时去掉空出的输入端口(最后一个除外)。
 */
public class ModuleExample extends Module {

	Param m_paramExpression;

	public ModuleExample() {
		m_strName = "示例模块";
		m_strGroupName = "示例";
		m_strDescription = "示例模块：每种参数各有一个；输入端口随管道连接增加。运行时把参数与已连接的输入数写入日志。";
		m_alInputPort.add(new Port(this, "输入1", "Data"));
		m_alOutputPort.add(new Port(this, "输出", "Data"));
		Add("Text", "文本", "示例", "基本", Param.EditType.Default, "");
		Add("Int", "整数", "0", "基本", Param.EditType.Int, "");
		Add("UInt", "非负整数", "0", "基本", Param.EditType.UInt, "");
		Add("Float", "浮点数", "0.5", "基本", Param.EditType.Float, "");
		Add("MultilineText", "多行文本", "第一行\n第二行", "基本", Param.EditType.MultilineText, "");
		Add("ItemCount", "数量", "3", "数组", Param.EditType.ItemCount, "");
		Add("FixedFloatArray", "定长浮点数组", "0 0 0", "数组", Param.EditType.FixedFloatArray, "");
		Add("IntArray", "整数数组", "1 -2 3", "数组", Param.EditType.IntArray, "");
		Add("FixedIntArray", "定长整数数组", "1 -2 3", "数组", Param.EditType.FixedIntArray, "");
		Add("UIntArray", "非负整数数组", "1 2 3", "数组", Param.EditType.UIntArray, "");
		Add("FixedUIntArray", "定长非负整数数组", "1 2 3", "数组", Param.EditType.FixedUIntArray, "");
		Add("FloatArray", "浮点数组", "1.5 2.5", "数组", Param.EditType.FloatArray, "");
		Add("Select", "选择", "甲", "选择", Param.EditType.Select, "甲|乙|丙");
		Add("SelectOrInput", "选择或输入", "乙", "选择", Param.EditType.SelectOrInput, "甲|乙|丙");
		Add("MultiSelect", "多选", "甲|丙", "选择", Param.EditType.MultiSelect, "甲|乙|丙");
		Add("Color", "颜色", "0 128 255", "对话框", Param.EditType.Color, "");
		Add("DateTime", "日期时间", "2026-01-01 08:00:00", "对话框", Param.EditType.DateTime, "");
		Add("File", "文件", "", "对话框", Param.EditType.File, "文本文件|*.txt|所有文件|*");
		Add("Dir", "文件夹", "", "对话框", Param.EditType.Dir, "");
		Add("Expression", "表达式", "", "对话框", Param.EditType.Expression, "");
		// Expression was just added, so at this point it is the last entry; Proj comes after it.
		m_paramExpression = m_alParam.get(m_alParam.size() - 1);
		Add("Proj", "投影", "+proj=longlat +ellps=WGS84 +datum=WGS84 +no_defs", "对话框", Param.EditType.Proj, "");
	}

	void Add(String strName, String strForeignName, String strValue, String strGroups, Param.EditType eEditType, String strOptionalValues) {
		m_alParam.add(new Param(strName, strForeignName, strValue, strForeignName + "参数的示例", strGroups, eEditType, strOptionalValues));
	}

	/**
	 * 表达式的变量是输入端口的名称。
	 */
	@Override
	public void GetParam(ArrayList<Param> alParam) {
		// Refreshed on each call so the expression editor offers the current input port names,
		// such as "输入1|输入2".
		m_paramExpression.m_strOptionalValues = m_alInputPort.stream().map(Port::GetName).collect(Collectors.joining("|"));
		super.GetParam(alParam);
	}

	/**
	 * 数量决定定长浮点数组的个数：多出的去掉，不足的补0。数量至少为1。
	 */
	@Override
	public boolean OnParamChanged(ArrayList<Param> alParam, int nIndex, Object objValue) {
		// Only ItemCount edits are checked; any other edit is accepted as is.
		if (!alParam.get(nIndex).m_strName.equals("ItemCount"))
			return true;
		// A non-numeric value throws here, and counts below 1 are refused.
		int nCount = Integer.parseInt((String)objValue);
		if (nCount < 1)
			return false;
		for (Param param : alParam) {
			if (param.m_strName.equals("FixedFloatArray")) {
				String[] strs = ((String)param.m_objValue).split(" ");
				String[] strsNew = new String[nCount];
				// Resizes the array in the dialog's list: with "0 0 0", a count of 5 gives "0 0 0
				// 0 0" and a count of 2 gives "0 0".
				for (int i = 0; i < nCount; i++)
					strsNew[i] = i < strs.length ? strs[i] : "0";
				param.m_objValue = String.join(" ", strsNew);
			}
		}
		return true;
	}

	@Override
	protected void OnAttach(Port port, boolean bInput) {
		// Only a pipe on the last input port adds a port, so attaching to an earlier port leaves
		// the port count unchanged.
		if (bInput && FindPort(port, true) == m_alInputPort.size() - 1) {
			// 第一个未被使用的"输入N"
			List<String> alName = m_alInputPort.stream().map(Port::GetName).collect(Collectors.toList());
			int n = 1;
			// Finds the lowest unused number: with 输入1 and 输入3 present, the new port is 输入2.
			while (alName.contains("输入" + n))
				n++;
			InsertPort(m_alInputPort.size(), new Port(this, "输入" + n, "Data"), true);
		}
	}

	@Override
	protected void OnDetach(Port port, boolean bInput) {
		int nIndex = FindPort(port, true);
		// Model.RemovePipe calls this after the pipe is gone, and Attach allows one pipe per
		// input, so this port is now unconnected. Calls for output ports (bInput false) are
		// ignored, and the last input port is kept.
		if (bInput && nIndex != -1 && nIndex != m_alInputPort.size() - 1)
			RemovePort(nIndex, true);
	}

	@Override
	protected boolean Execute() {
		for (Param param : m_alParam)
			OutputLog(Model.LogLevel.Info, param.m_strForeignName + " = " + param.m_objValue);
		int nCount = 0;
		// GetModel is set while the module belongs to a model, which is the case whenever
		// Model.Execute runs it.
		for (Pipe pipe : GetModel().GetPipes()) {
			if (pipe.GetOutgoingPort().GetModule() == this)
				nCount++;
		}
		OutputLog(Model.LogLevel.Info, "已连接的输入 = " + nCount);
		return true;
	}
}
