/*
 * Connects model events to the modeler UI. Port insert and remove callbacks only add AddDelPortUA
 * records to m_alUA and do not touch the screen. The other callbacks run their UI work through
 * Display.syncExec, which blocks the calling thread until the UI thread finishes, so they may be
 * called from a thread other than the UI thread. In single-step mode OnBeforeExecute waits for a
 * parameter dialog before a module runs.
 */
package com.galtebex.modeler;

import com.galtebex.model.Model;
import com.galtebex.model.ModelListener;
import com.galtebex.model.Module;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

class ModelListenerImpl implements ModelListener {

	Model m_model;
	/**
	 * Written inside the syncExec runnable on the UI thread and read after syncExec returns on the
	 * calling thread.
	 */
	boolean m_bResult;

	/**
	 * Port undo records gathered from the model callbacks, in the order they arrived.
	 */
	ArrayList<UndoAction> m_alUA;

	ModelListenerImpl(Model model) {
		m_model = model;
		m_alUA = new ArrayList<UndoAction>();
	}

	public void OnInsertPort(Module module, int nIndex, boolean bInput) {
		ModuleControl mc = Modeler.m_cModel.GetControl(module);
		// Ports of modules with no control on the canvas are not recorded.
		if (mc != null) {
			AddDelPortUA ua = new AddDelPortUA(AddDelPortUA.Type.Add, mc, nIndex, bInput);
			m_alUA.add(ua);
		}
	}

	public void OnRemovePort(Module module, int nIndex, boolean bInput) {
		ModuleControl mc = Modeler.m_cModel.GetControl(module);
		if (mc != null) {
			AddDelPortUA ua = new AddDelPortUA(AddDelPortUA.Type.Del, mc, nIndex, bInput);
			m_alUA.add(ua);
		}
	}

	@Override
	public void OnParamChanged(final Module module) {
		Display.getDefault().syncExec(new Runnable() {
			
			@Override
			public void run() {
				Modeler.m_cModel.m_bModified = true;

				// A null module still marks the model as modified and repaints, but no control is
				// updated.
				if (module != null) {
					ModuleControl mc = Modeler.m_cModel.GetControl(module);
					if (mc != null) {
						mc.Update();
					}
				}

				Modeler.m_cModel.redraw();
			}
		});
	}

	@Override
	public boolean OnBeforeExecute(final Module module) {
		// In single-step mode the caller blocks until ParamDlg closes. The module runs only if the
		// dialog returns SWT.OK, and otherwise false is returned.
		if (Modeler.m_bSingleStep) {
			m_bResult = false;
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					ParamDlg dlg = new ParamDlg(Modeler.m_shell, module);
					m_bResult = dlg.open() == SWT.OK;
				}
			});
			return m_bResult;
		}
		return true;
	}

	@Override
	public void OnProgressChanged(Module module) {
		Display.getDefault().syncExec(new Runnable() {
			
			@Override
			public void run() {
				Modeler.m_cModel.redraw();
			}
		});
	}

	@Override
	public void OnOutputLog(Model.LogLevel ll, String strMessage) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Produces a line such as "2000-01-31 13:05:09 level message" followed by CRLF. The level
		// text comes from the LogLevel toString.
		final String str = String.format("%s %s %s\r\n", sdf.format(new Date()), ll.toString(), strMessage);
		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {
				// Each line is appended at the end of the log text, which also scrolls to the last line.
				Modeler.m_txtOutput.append(str);
			}
		});
	}

	@Override
	public boolean OnAfterExecute(Module module) {
		return true;
	}
}
