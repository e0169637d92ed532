/*
 * Offers the registered model class names in a modal list and creates a Model of the chosen class.
 * The names are sorted with a Chinese-locale Collator and the first one is preselected. The OK
 * button, Enter, or a left double-click (which fires OK's listeners) creates the instance. open()
 * blocks until the shell closes and returns the new Model, or null after Cancel or closing.
 */
package com.galtebex.modeler;

import com.galtebex.model.Model;

import java.text.Collator;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

public class ModelNewDlg extends Dialog {

	Shell m_shell = null;
	List m_list = null;
	Button m_btnOK = null;

	public ModelNewDlg(Shell parent) {
		super(parent);
	}
	
	/**
	 * Stays null unless OK's listener creates a model.
	 */
	Model m_modelResult = null;

	public Model open() {
        Shell parent = getParent();
        m_shell = new Shell(parent, SWT.BORDER | SWT.TITLE | SWT.CLOSE | SWT.APPLICATION_MODAL);
        m_shell.setText("新建模型");
        m_shell.setSize(300, 400);
        Rectangle rcParent = parent.getBounds();
        Rectangle rc = m_shell.getBounds();
        m_shell.setLocation(rcParent.x + ((rcParent.width - rc.width) / 2), rcParent.y + ((rcParent.height - rc.height) / 2));
        GridLayout gl = new GridLayout(3, true);
        m_shell.setLayout(gl);

        Label label = new Label(m_shell, SWT.NONE);
        label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
        label.setText("模型类:");
        
        m_list = new List(m_shell, SWT.BORDER | SWT.V_SCROLL);
        m_list.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));

        java.util.List<String> list = Model.GetClassNames();
        // Sorts the list returned by GetClassNames in place, by the Chinese-locale collation order
        // rather than by raw character codes.
        Collections.sort(list, Collator.getInstance(Locale.CHINA));
        Iterator<String> it = list.iterator();
    	while (it.hasNext()) {
            m_list.add(it.next());
		}
        
        // The first name is preselected so OK has a selection to read right away.
        m_list.select(0);
        m_list.addMouseListener(new MouseAdapter() {
        	public void mouseDoubleClick(MouseEvent e) {
        		if (e.button == 1) {
	        		// Calls OK's selection listeners directly, so a double-click behaves like
	        		// pressing OK. m_btnOK is assigned below but is read only when the event
	        		// fires.
	        		m_btnOK.notifyListeners(SWT.Selection, new Event());
        		}
        	}
        });
        
        m_btnOK = new Button(m_shell, SWT.PUSH);
        // OK takes two of the three columns and Cancel the last one, so both buttons line up on
        // the right.
        GridData gd = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 2, 1);
        gd.widthHint = 90;
        m_btnOK.setLayoutData(gd);
        m_btnOK.setText("确定");
        m_btnOK.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
        		// Builds the model from the selected class name and then closes the dialog.
        		m_modelResult = Model.CreateInstance(m_list.getItem(m_list.getSelectionIndex()));
        		m_shell.close();
        	}
        });
        m_shell.setDefaultButton(m_btnOK);
        
        Button button = new Button(m_shell, SWT.PUSH);
        gd = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
        gd.widthHint = 90;
        button.setLayoutData(gd);
        button.setText("取消");
        button.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
        		m_shell.close();
        	}
        });
        
        // 下面3句：等待用户操作。
        m_shell.open();
        // open() returns only after the shell is disposed by OK, Cancel or the close box.
        Display display = parent.getDisplay();
        while (!m_shell.isDisposed()) if (!display.readAndDispatch()) display.sleep();

        // 用户操作完成后，返回操作结果。
        return m_modelResult;
	}
}
