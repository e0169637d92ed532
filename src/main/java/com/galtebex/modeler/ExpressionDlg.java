/*
 * Lets the user build an expression string in a modal dialog. Three lists sit above a text box:
 * variables from the caller's '|'-separated string, and operators and functions read from
 * ./WMFModeler.xml. Double-clicking an item or pressing Enter on it inserts the item at the caret,
 * and Alt+1/2/3 move focus between the lists. open() blocks in its own event loop and returns the
 * edited text only when OK is pressed, otherwise null.
 */
package com.galtebex.modeler;

import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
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
import org.eclipse.swt.widgets.Text;

public class ExpressionDlg extends Dialog {

	Shell m_shell = null;
	List m_listVar;
	List m_listOperator;
	List m_listFunc;
	Text m_text;
	/**
	 * Stays null unless the OK button stores the text, so cancelling or closing the window returns
	 * null.
	 */
	String m_strResult = null;

	public ExpressionDlg(Shell parent) {
		super(parent);
	}

	/**
	 * strExpression is the starting text. strVars holds variable names separated by '|', and each
	 * name is shown wrapped in square brackets.
	 */
	public String open(String strExpression, String strVars) {
		Shell parent = getParent();
		m_shell = new Shell(parent, SWT.BORDER | SWT.TITLE | SWT.CLOSE | SWT.APPLICATION_MODAL);
		m_shell.setText("构造表达式");
		m_shell.setSize(400, 450);
		Rectangle rcParent = parent.getBounds();
		Rectangle rc = m_shell.getBounds();
		m_shell.setLocation(rcParent.x + ((rcParent.width - rc.width) / 2), rcParent.y + ((rcParent.height - rc.height) / 2));
		GridLayout gl = new GridLayout(3, true);
		m_shell.setLayout(gl);

		Label label = new Label(m_shell, SWT.NONE);
		label.setText("变量(Alt+1):");
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		label = new Label(m_shell, SWT.NONE);
		label.setText("操作符(Alt+2):");
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		label = new Label(m_shell, SWT.NONE);
		label.setText("函数(Alt+3):");
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));

		List list = new List(m_shell, SWT.BORDER | SWT.V_SCROLL);
		m_listVar = list;
		// Without this check an empty strVars would still split into one empty element and add a
		// lone "[]" item.
		if (!strVars.isEmpty()) {
			String[] strs = strVars.split("\\|");
			for (int i = 0; i < strs.length; i++) {
				list.add("[" + strs[i] + "]");
			}
		}
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd.heightHint = 300;
		list.setLayoutData(gd);
		// Double-clicking with the left button posts a synthetic Enter key-down to the display.
		// The traverse listener below then handles it, so a double-click and Enter share one
		// insert path.
		list.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				if (e.button == 1) {
					List list = (List) e.widget;
					Event event = new Event();
					event.type = SWT.KeyDown;
					event.keyCode = SWT.CR;
					list.getDisplay().post(event);
				}
			}
		});
		list.addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				// Enter inserts the selected item at the caret and returns focus to the text box.
				// Setting doit to false keeps the Enter traversal from also firing the default OK
				// button and closing the dialog. Nothing happens when no item is selected.
				if (e.keyCode == SWT.CR) {
					List list = (List) e.widget;
					int i = list.getSelectionIndex();
					if (i == -1) return;
					m_text.insert(list.getItem(i));
					m_text.setFocus();
					e.doit = false;
				}
			}
		});

		String strOperator = "";
		String strFunc = "";
		// The file is opened relative to the working directory. On any failure the exception is
		// printed and the strings keep their values so far. An empty string still splits into one
		// element, so the list then shows a single blank item.
		try (FileInputStream fis = new FileInputStream("./WMFModeler.xml")) {
			// 创建一个基于 SAX(Simple API for XML) 解析对象。注意JAR包。
			SAXReader saxr = new SAXReader();
			// 禁止解析外部实体。
			saxr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// Both external entity kinds are switched off before read(), so the parser does not
			// fetch entities from outside the file.
			saxr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// 解析 XML并创建一个Document实例。获取配置文件。
			Document doc = saxr.read(new InputStreamReader(fis, "UTF-8"));
			// 操作符节点。
			Element e = (Element) doc.selectSingleNode("WMFModeler/Expression/Operator");
			// If the node is missing, e is null and the exception is caught below. strOperator is
			// kept if only the Func node fails.
			strOperator = e.getText();
			// 函数节点。
			e = (Element) doc.selectSingleNode("WMFModeler/Expression/Func");
			strFunc = e.getText();
		} catch (Exception e) {
			e.printStackTrace();
		}

		list = new List(m_shell, SWT.BORDER | SWT.V_SCROLL);
		m_listOperator = list;
		// Operators are separated by commas, while functions below are separated by spaces.
		String[] strs = strOperator.split(",");
		for (int i = 0; i < strs.length; i++) {
			list.add(strs[i]);
		}
		gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd.heightHint = 300;
		list.setLayoutData(gd);
		list.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				if (e.button == 1) {
					List list = (List) e.widget;
					Event event = new Event();
					event.type = SWT.KeyDown;
					event.keyCode = SWT.CR;
					list.getDisplay().post(event);
				}
			}
		});
		list.addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				if (e.keyCode == SWT.CR) {
					List list = (List) e.widget;
					int i = list.getSelectionIndex();
					if (i == -1) return;
					String str = list.getItem(i);
					m_text.insert(str);
					// For items ending in a pair such as "()" or "''", the caret moves back one so
					// it lands inside the pair. Inserting "''" at caret 5 leaves the caret at 7,
					// and it is then set to 6.
					if (str.endsWith("()") || str.endsWith("''")) {
						m_text.setSelection(m_text.getCaretPosition() - 1);
					}
					m_text.setFocus();
					e.doit = false;
				}
			}
		});

		list = new List(m_shell, SWT.BORDER | SWT.V_SCROLL);
		m_listFunc = list;
		strs = strFunc.split(" ");
		for (int i = 0; i < strs.length; i++) {
			list.add(strs[i]);
		}
		gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd.heightHint = 300;
		list.setLayoutData(gd);
		list.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				if (e.button == 1) {
					List list = (List) e.widget;
					Event event = new Event();
					event.type = SWT.KeyDown;
					event.keyCode = SWT.CR;
					list.getDisplay().post(event);
				}
			}
		});
		list.addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				if (e.keyCode == SWT.CR) {
					List list = (List) e.widget;
					int i = list.getSelectionIndex();
					if (i == -1) return;
					String str = list.getItem(i);
					m_text.insert(str);
					// The caret moves back 2 when the item contains a comma, otherwise 1. For
					// example, "f(,)" inserted at 0 ends at 4 and moves to 2, just before the
					// comma. "g()" ends at 3 and moves to 2, inside the parentheses.
					m_text.setSelection(m_text.getCaretPosition() - (str.indexOf(",") >= 0 ? 2 : 1));
					m_text.setFocus();
					e.doit = false;
				}
			}
		});

		// 表达式编辑框。
		m_text = new Text(m_shell, SWT.BORDER);
		// Spans all three columns below the lists. The list listeners read m_text only when an
		// event fires, so creating it after them is fine.
		m_text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		m_text.setText(strExpression);
		m_text.setFocus();

		// 按钮。
		Button button = new Button(m_shell, SWT.PUSH);
		// OK spans two columns and Cancel one, so both sit at the bottom right of the row.
		gd = new GridData(SWT.RIGHT, SWT.BOTTOM, false, true, 2, 1);
		gd.widthHint = 90;
		button.setLayoutData(gd);
		button.setText("确定");
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Only this path sets m_strResult, before the shell is disposed.
				m_strResult = m_text.getText();
				m_shell.close();
			}
		});
		m_shell.setDefaultButton(button);

		button = new Button(m_shell, SWT.PUSH);
		gd = new GridData(SWT.RIGHT, SWT.BOTTOM, false, true, 1, 1);
		gd.widthHint = 90;
		button.setLayoutData(gd);
		button.setText("取消");
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				m_shell.close();
			}
		});
		
		// stateMask must equal SWT.ALT exactly, so Alt combined with another modifier is ignored.
		m_shell.addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				if (e.stateMask == SWT.ALT) {
					if (e.keyCode == '1') {
						m_listVar.setFocus();
						e.doit = false;
					} else if (e.keyCode == '2') {
						m_listOperator.setFocus();
						e.doit = false;
					} else if (e.keyCode == '3') {
						m_listFunc.setFocus();
						e.doit = false;
					}
				}
			}
		});
		
		// 下面3句：等待用户操作。
		m_shell.open();
		// open() stays in this loop until the shell is disposed by OK, Cancel or the close box.
		Display display = parent.getDisplay();
		while (!m_shell.isDisposed()) if (!display.readAndDispatch()) display.sleep();

		// 用户操作完成后，返回操作结果。
		return m_strResult;
	}
}
