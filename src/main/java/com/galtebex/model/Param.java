/*
 * A named setting with a string value, a display name, a description, a group path, an editor type
 * and an option list, used by both models and modules. Lists of params are matched by name, so
 * each name must be unique within a list for Find and CopyValues to reach the intended entry.
 */
package com.galtebex.model;

import java.util.ArrayList;

/**
 * 参数。在参数列表中m_objValue总是字符串。
 */
public class Param {

	/**
	 * 参数编辑方式，决定ParamDlg为参数打开的编辑器。
	 */
	public enum EditType {
		Default, ReadOnly, Int, UInt, Float, ItemCount, IntArray, FixedIntArray, UIntArray, FixedUIntArray,
		FloatArray, FixedFloatArray, Color, DateTime, MultilineText, Select, SelectOrInput, MultiSelect,
		File, Dir, Expression, Proj
	}

	public String m_strName;
	public String m_strForeignName;		// 显示名称
	public Object m_objValue;
	public String m_strDescription;
	public String m_strAlias = "";
	public String m_strGroups;			// 分组路径，如"a/b"
	public EditType m_eEditType;
	public String m_strOptionalValues;	// 可选值，以"|"分隔

	public Param(String strName, String strForeignName, String strValue, String strDescription, String strGroups,
			EditType eEditType, String strOptionalValues) {
		m_strName = strName;
		m_strForeignName = strForeignName;
		m_objValue = strValue;
		m_strDescription = strDescription;
		m_strGroups = strGroups;
		m_eEditType = eEditType;
		m_strOptionalValues = strOptionalValues;
	}

	/**
	 * The main constructor takes no alias, so the alias is copied separately; the value is cast to
	 * String.
	 */
	public Param(Param param) {
		this(param.m_strName, param.m_strForeignName, (String)param.m_objValue, param.m_strDescription,
				param.m_strGroups, param.m_eEditType, param.m_strOptionalValues);
		m_strAlias = param.m_strAlias;
	}

	/**
	 * 按名称查找参数，找不到时返回null。
	 */
	static Param Find(ArrayList<Param> alParam, String strName) {
		for (Param param : alParam) {
			// Returns the first match, so with duplicate names the later entries are never found.
			if (param.m_strName.equals(strName))
				return param;
		}
		return null;
	}

	/**
	 * 把alFrom中的值与别名按名称复制到alTo中同名的参数，alTo中没有的参数被忽略。
	 */
	static void CopyValues(ArrayList<Param> alFrom, ArrayList<Param> alTo) {
		for (Param param : alFrom) {
			Param p = Find(alTo, param.m_strName);
			if (p != null) {
				// The value object is shared rather than copied; for strings this makes no
				// difference.
				p.m_objValue = param.m_objValue;
				p.m_strAlias = param.m_strAlias;
			}
		}
	}
}
