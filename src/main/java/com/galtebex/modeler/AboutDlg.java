/*
 * Shows a fixed-size, application-modal about box centred on its parent window. The box holds a
 * label built from the parent's title and an OK button. open() builds the shell, runs its own
 * event loop until the shell is disposed, and returns null in every case, so callers get no result
 * from it.
 */
package com.galtebex.modeler;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class AboutDlg extends Dialog {

	public AboutDlg(Shell parent) {
		super(parent);
	}
	
	/**
	 * Assigned by open() and read by the button listener, which closes this shell.
	 */
	Shell m_shell = null;

	public Object open() {
        Shell parent = getParent();
        m_shell = new Shell(parent, SWT.BORDER | SWT.TITLE | SWT.CLOSE | SWT.APPLICATION_MODAL);
        m_shell.setText("关于" + parent.getText());
        m_shell.setSize(300, 150);
        Rectangle rcParent = parent.getBounds();
        Rectangle rc = m_shell.getBounds();
        // Centres the box on the parent. For example, a parent at x=100 with width 800 and a box
        // of width 300 gives x = 100 + (800-300)/2 = 350. The y position is worked out the same
        // way from the heights.
        m_shell.setLocation(rcParent.x + ((rcParent.width - rc.width) / 2), rcParent.y + ((rcParent.height - rc.height) / 2));
        GridLayout gl = new GridLayout(1, true);
        m_shell.setLayout(gl);

        Label label = new Label(m_shell, SWT.NONE);
        label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        label.setText(parent.getText() + " 1.0.0.1\nCopyright(c) Example Studio\nAll Rights Reserved");
        
        Button button = new Button(m_shell, SWT.PUSH);
        GridData gd = new GridData(SWT.RIGHT, SWT.BOTTOM, false, false, 1, 1);
        gd.widthHint = 90;
        button.setLayoutData(gd);
        button.setText("确定");
        button.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
        		m_shell.close();
        	}
        });
        // Pressing Enter fires this button, which closes the shell.
        m_shell.setDefaultButton(button);
        
        // 下面3句：等待用户操作。
        m_shell.open();
        // The loop keeps open() from returning until the shell is closed, and sleeps whenever no
        // events are pending.
        Display display = parent.getDisplay();
        while (!m_shell.isDisposed()) if (!display.readAndDispatch()) display.sleep();

        // 用户操作完成后，返回操作结果。
        return null;
	}
}
