/*
 * Shows a modal SWT dialog that edits a projection definition made of space-separated "+key=value"
 * tokens and returns the rebuilt string. open() reads each incoming value with GetParam to seed
 * the controls, and fills three combos from Item lists in WMFModeler.xml, keeping each item's Name
 * in an ArrayList at the same index as its displayed ForeignName. Selection listeners on the
 * ellipsoid and projection combos switch which fields can be edited. The OK handler checks the
 * fields and writes m_strResult before closing the shell, and open() returns that value once its
 * event loop sees the shell disposed. The widgets and lists are fields so that the anonymous
 * listeners, which run later, can reach them.
 */
package com.galtebex.modeler;

import com.galtebex.model.Param;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A new instance builds its shell inside open(), so the widget fields are only valid while that
 * call is running.
 */
public class ProjDlg extends Dialog {

	
	public ProjDlg(Shell parent) {
		super(parent);
	}
	
	/**
	 * Returns the text between "+strName=" and the next space or the end of strProj, or "" when
	 * strProj is empty or the key is absent; a null strProj throws. Because the leading "+" and
	 * the trailing "=" are part of the search, key "a" never matches inside "+lat_0=". For
	 * example, with "+proj=tmerc +k=1 +x_0=5" and name "k", nStart lands just after "+k=", nEnd is
	 * the following space, and the result is "1". If a key appears twice, the first one wins.
	 */
	String GetParam(String strName,String strProj){
		if(strProj.isEmpty())return "";
		String str = "+" + strName + "=";
		int nStart = strProj.indexOf(str);
		if(nStart==-1) return "";
		nStart+=str.length();
		int nEnd = strProj.indexOf(' ',nStart);
		return strProj.substring(nStart, nEnd==-1?strProj.length():nEnd);
	}

	/**
	 * Builds and runs the dialog and blocks until it closes. strProj must not be null because it
	 * seeds every field. Returns m_strResult as built by the OK handler, or null if OK was never
	 * pressed with valid fields or WMFModeler.xml cannot be read.
	 */
	public String open(String strProj) {
		Shell parent = getParent();
		// APPLICATION_MODAL blocks input to the application's other windows while the loop at the
		// end of open() runs.
		m_shell = new Shell(parent,SWT.DIALOG_TRIM|SWT.APPLICATION_MODAL);
		m_shell.setText("定义投影");

		SAXReader saxr = null;
		Document doc = null;
		try (FileInputStream fis = new FileInputStream("./WMFModeler.xml")) {
			saxr = new SAXReader();
			// do not resolve external entities from the configuration file
			saxr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// The path is relative to the working directory. If reading fails, the exception is
			// only printed and the dialog returns null, as if cancelled.
			doc = saxr.read(new InputStreamReader(fis,"UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}	
		// doc is still null when the file is missing or cannot be parsed. The shell is disposed
		// here because no controls were added to it yet.
		if(doc==null){
			m_shell.dispose();
			return null;
		}
		int i = 0;
		String str = "";
		// Four columns hold label/value pairs: each combo spans three columns beside its label,
		// and each text takes one, so two label/text pairs share a row (a with b, lon_0 with
		// lat_0, lat_1 with lat_2, x_0 with y_0, k with units).
		GridLayout gl = new GridLayout(4,false);
		m_shell.setLayout(gl);

		// 参考椭球体
		Label label = new Label(m_shell,SWT.NONE);
		label.setText("参考椭球体:");
		label.setLayoutData(new GridData(SWT.LEFT,SWT.CENTER,false,false,1,1));
		// Entry i of this list is the Name written to the string, and combo item i is the text the
		// user sees. Every Item needs both attributes, because a missing one makes attribute()
		// return null and getValue() fail.
		m_alEllipsoid = new ArrayList<String>();
		{
			Combo combo = new Combo(m_shell,SWT.READ_ONLY);
			m_combo_ellps = combo;
			@SuppressWarnings("unchecked")
			List<Element> listElement = (List<Element>)(List<?>)doc.selectNodes("WMFModeler/Proj/Ellipsoid/Item");
			for(Iterator<Element> it=listElement.iterator();it.hasNext();){
				Element  e = it.next();
				m_alEllipsoid.add(e.attribute("Name").getValue());
				combo.add(e.attribute("ForeignName").getValue());
			}
			// The "" Name added last marks the custom ellipsoid. The selection listener and the OK
			// handler both detect it with isEmpty().
			m_alEllipsoid.add("");
			combo.add("自定义");
			
			// If there is no ellps token, str is "" and matches the custom entry. A string such as
			// "+proj=longlat +a=1 +b=2" therefore opens with the custom ellipsoid and its radii.
			// The fallback to index 0 applies only to an ellps value not listed in the XML.
			str = GetParam("ellps",strProj);
			for(i=0;i<m_alEllipsoid.size();i++){
				if(m_alEllipsoid.get(i).equals(str)){
					combo.select(i);
					break;
				}
			}
			if(combo.getSelectionIndex()==-1) combo.select(0);
			combo.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,false,false,3,1));
			// For the custom entry, a and b become editable. For a named ellipsoid they are
			// locked, and the datum with the same Name is selected if one exists. The listener
			// uses fields created further down, so it must not fire before all the controls exist.
			combo.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent e){
					Combo combo = (Combo)e.widget;
					String str = m_alEllipsoid.get(combo.getSelectionIndex());
					boolean b = str.isEmpty();
					m_txt_a.setEditable(b);
					m_txt_b.setEditable(b);
					for(int i=0;i<m_alDatum.size();i++){
						if(m_alDatum.get(i).equals(str)){
							m_combo_datum.select(i);
							break;
						}
					}
				}
			});
		}

		// 赤道半径
		label = new Label(m_shell,SWT.NONE);
		label.setText("赤道半径:");
		label.setLayoutData(new GridData(SWT.LEFT,SWT.CENTER,false,false,1,1));
		{
			Text text = new Text(m_shell,SWT.BORDER);
			m_txt_a = text;
			text.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false,1,1));
			str = GetParam("a",strProj);
			// Each parameter text falls back to a fixed default when its token is absent. The
			// verify listener cancels an edit by setting doit to false whenever ParamDlg.Verify
			// rejects the character for a Float field, given the current text in lower case.
			text.setText(str.isEmpty()?"6378137":str);
			text.addVerifyListener(new VerifyListener(){
				public void verifyText(VerifyEvent e){
					Text text = (Text)e.widget;
					e.doit = ParamDlg.Verify(e.character,e.start,e.end,e.text,Param.EditType.Float,text.getText().toLowerCase());
				}
			});
		}

		// 极半径
		label = new Label(m_shell,SWT.NONE);
		label.setText("极半径:");
		label.setLayoutData(new GridData(SWT.LEFT,SWT.CENTER,false,false,1,1));
		{
			Text text = new Text(m_shell,SWT.BORDER);
			m_txt_b = text;
			text.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false,1,1));
			str = GetParam("b",strProj);
			text.setText(str.isEmpty()?"6378137":str);
			text.addVerifyListener(new VerifyListener(){
				public void verifyText(VerifyEvent e){
					Text text = (Text)e.widget;
					e.doit = ParamDlg.Verify(e.character,e.start,e.end,e.text,Param.EditType.Float,text.getText().toLowerCase());
				}
			});
		}

		// 大地基准面
		label = new Label(m_shell,SWT.NONE);
		label.setText("大地基准面:");
		label.setLayoutData(new GridData(SWT.LEFT,SWT.CENTER,false,false,1,1));
		m_alDatum = new ArrayList<String>();
		{
			Combo combo = new Combo(m_shell,SWT.READ_ONLY);
			m_combo_datum = combo;
			@SuppressWarnings("unchecked")
			List<Element> listElement = (List<Element>)(List<?>)doc.selectNodes("WMFModeler/Proj/Datum/Item");
			for(Iterator<Element> it=listElement.iterator();it.hasNext();){
				Element  e = it.next();
				m_alDatum.add(e.attribute("Name").getValue());
				combo.add(e.attribute("ForeignName").getValue());
			}
			// Choosing the "" datum, shown as 未定义, makes the OK handler leave out the +datum
			// token. A string with no datum token matches this entry when it is read at the next
			// step.
			m_alDatum.add("");
			combo.add("未定义");

			str = GetParam("datum",strProj);
			for(i=0;i<m_alDatum.size();i++){
				if(m_alDatum.get(i).equals(str)){
					combo.select(i);
					break;
				}
			}
			if(combo.getSelectionIndex()==-1) combo.select(0);
			combo.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,false,false,3,1));
		}

		// 地图投影
		label = new Label(m_shell,SWT.NONE);
		label.setText("地图投影:");
		label.setLayoutData(new GridData(SWT.LEFT,SWT.CENTER,false,false,1,1));
		m_alProjection = new ArrayList<String>();
		{
			Combo combo = new Combo(m_shell,SWT.READ_ONLY);
			m_combo_proj = combo;
			@SuppressWarnings("unchecked")
			List<Element> listElement = (List<Element>)(List<?>)doc.selectNodes("WMFModeler/Proj/Projection/Item");
			for(Iterator<Element> it=listElement.iterator();it.hasNext();){
				Element  e = it.next();
				m_alProjection.add(e.attribute("Name").getValue());
				combo.add(e.attribute("ForeignName").getValue());
			}

			// The projection list has no empty entry, so a missing or unknown proj token leaves
			// the first XML projection selected.
			str = GetParam("proj",strProj);
			if(!str.isEmpty()){
				for(i=0;i<m_alProjection.size();i++){
					if(m_alProjection.get(i).equals(str)){
						combo.select(i);
						break;
					}
				}
			}
			if(combo.getSelectionIndex()==-1) combo.select(0);
			combo.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,false,false,3,1));
			// A projection whose Name equals "longlat", ignoring case, locks all seven projection
			// parameters and disables the units combo. The OK handler uses the same test to decide
			// which tokens to write.
			combo.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent e){
					Combo combo = (Combo)e.widget;
					boolean b = !m_alProjection.get(combo.getSelectionIndex()).equalsIgnoreCase("longlat");
					m_txt_lon_0.setEditable(b);
					m_txt_lat_0.setEditable(b);
					m_txt_lat_1.setEditable(b);
					m_txt_lat_2.setEditable(b);
					m_txt_x_0.setEditable(b);
					m_txt_y_0.setEditable(b);
					m_txt_k.setEditable(b);
					m_combo_units.setEnabled(b);
				}
			});
		}

		// 中央经线
		label = new Label(m_shell,SWT.NONE);
		label.setText("中央经线:");
		label.setLayoutData(new GridData(SWT.LEFT,SWT.CENTER,false,false,1,1));
		{
			Text text = new Text(m_shell,SWT.BORDER);
			m_txt_lon_0 = text;
			text.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false,1,1));
			str = GetParam("lon_0",strProj);
			text.setText(str.isEmpty()?"110":str);
			text.addVerifyListener(new VerifyListener(){
				public void verifyText(VerifyEvent e){
					Text text = (Text)e.widget;
					e.doit = ParamDlg.Verify(e.character,e.start,e.end,e.text,Param.EditType.Float,text.getText().toLowerCase());
				}
			});
		}

		// 原点纬度
		label = new Label(m_shell,SWT.NONE);
		label.setText("原点纬度:");
		label.setLayoutData(new GridData(SWT.LEFT,SWT.CENTER,false,false,1,1));
		{
			Text text = new Text(m_shell,SWT.BORDER);
			m_txt_lat_0 = text;
			text.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false,1,1));
			str = GetParam("lat_0",strProj);
			text.setText(str.isEmpty()?"0":str);
			text.addVerifyListener(new VerifyListener(){
				public void verifyText(VerifyEvent e){
					Text text = (Text)e.widget;
					e.doit = ParamDlg.Verify(e.character,e.start,e.end,e.text,Param.EditType.Float,text.getText().toLowerCase());
				}
			});
		}

		// 第一标准纬线
		label = new Label(m_shell,SWT.NONE);
		label.setText("第一标准纬线:");
		label.setLayoutData(new GridData(SWT.LEFT,SWT.CENTER,false,false,1,1));
		{
			Text text = new Text(m_shell,SWT.BORDER);
			m_txt_lat_1 = text;
			text.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false,1,1));
			str = GetParam("lat_1",strProj);
			text.setText(str.isEmpty()?"60":str);
			text.addVerifyListener(new VerifyListener(){
				public void verifyText(VerifyEvent e){
					Text text = (Text)e.widget;
					e.doit = ParamDlg.Verify(e.character,e.start,e.end,e.text,Param.EditType.Float,text.getText().toLowerCase());
				}
			});
		}

		// 第二标准纬线
		label = new Label(m_shell,SWT.NONE);
		label.setText("第二标准纬线:");
		label.setLayoutData(new GridData(SWT.LEFT,SWT.CENTER,false,false,1,1));
		{
			Text text = new Text(m_shell,SWT.BORDER);
			m_txt_lat_2 = text;
			text.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false,1,1));
			str = GetParam("lat_2",strProj);
			text.setText(str.isEmpty()?"30":str);
			text.addVerifyListener(new VerifyListener(){
				public void verifyText(VerifyEvent e){
					Text text = (Text)e.widget;
					e.doit = ParamDlg.Verify(e.character,e.start,e.end,e.text,Param.EditType.Float,text.getText().toLowerCase());
				}
			});
		}

		// 东伪偏移量
		label = new Label(m_shell,SWT.NONE);
		label.setText("东伪偏移量:");
		label.setLayoutData(new GridData(SWT.LEFT,SWT.CENTER,false,false,1,1));
		{
			Text text = new Text(m_shell,SWT.BORDER);
			m_txt_x_0 = text;
			text.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false,1,1));
			str = GetParam("x_0",strProj);
			text.setText(str.isEmpty()?"500000":str);
			text.addVerifyListener(new VerifyListener(){
				public void verifyText(VerifyEvent e){
					Text text = (Text)e.widget;
					e.doit = ParamDlg.Verify(e.character,e.start,e.end,e.text,Param.EditType.Float,text.getText().toLowerCase());
				}
			});
		}

		// 北伪偏移量
		label = new Label(m_shell,SWT.NONE);
		label.setText("北伪偏移量:");
		label.setLayoutData(new GridData(SWT.LEFT,SWT.CENTER,false,false,1,1));
		{
			Text text = new Text(m_shell,SWT.BORDER);
			m_txt_y_0 = text;
			text.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false,1,1));
			str = GetParam("y_0",strProj);
			text.setText(str.isEmpty()?"0":str);
			text.addVerifyListener(new VerifyListener(){
				public void verifyText(VerifyEvent e){
					Text text = (Text)e.widget;
					e.doit = ParamDlg.Verify(e.character,e.start,e.end,e.text,Param.EditType.Float,text.getText().toLowerCase());
				}
			});
		}

		// 比例因子
		label = new Label(m_shell,SWT.NONE);
		label.setText("比例因子:");
		label.setLayoutData(new GridData(SWT.LEFT,SWT.CENTER,false,false,1,1));
		{
			Text text = new Text(m_shell,SWT.BORDER);
			m_txt_k = text;
			text.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,false,false,1,1));
			str = GetParam("k",strProj);
			text.setText(str.isEmpty()?"1":str);
			text.addVerifyListener(new VerifyListener(){
				public void verifyText(VerifyEvent e){
					Text text = (Text)e.widget;
					e.doit = ParamDlg.Verify(e.character,e.start,e.end,e.text,Param.EditType.Float,text.getText().toLowerCase());
				}
			});
		}

		// 线性单位
		label = new Label(m_shell,SWT.NONE);
		label.setText("线性单位:");
		label.setLayoutData(new GridData(SWT.LEFT,SWT.CENTER,false,false,1,1));
		{
			Combo combo = new Combo(m_shell,SWT.READ_ONLY);
			m_combo_units = combo;
			// Each item's text is written unchanged as the +units value. Matching against the
			// incoming token is exact and case-sensitive, and when nothing matches, index 1 ("m")
			// is selected.
			combo.add("km");
			combo.add("m");
			combo.add("dm");
			combo.add("cm");
			combo.add("mm");

			str = GetParam("units",strProj);
			if(!str.isEmpty()){
				for(i=0;i<combo.getItemCount();i++){
					if(combo.getItem(i).equals(str)){
						combo.select(i);
						break;
					}
				}							
			}
			if(combo.getSelectionIndex()==-1) combo.select(1);
			combo.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,false,false,1,1));
		}

		// apply the initial selections to the dependent controls, keeping the datum read above
		i = m_combo_datum.getSelectionIndex();
		// Firing the ellipsoid listener can replace the datum with the one that has the same Name,
		// which is why the index saved just above is re-selected afterwards. notifyListeners fills
		// in the event's widget, so the cast of e.widget in the listener gets this combo.
		m_combo_ellps.notifyListeners(SWT.Selection, new Event());
		m_combo_datum.select(i);
		m_combo_proj.notifyListeners(SWT.Selection, new Event());

		Button button = new Button(m_shell,SWT.PUSH);
		GridData gd = new GridData(SWT.RIGHT,SWT.BOTTOM,false,true,3,1);
		gd.widthHint = 90;
		button.setLayoutData(gd);
		button.setText("确定");
		// Builds the result in a fixed order: +proj, then either +a and +b or +ellps, then +datum
		// if set, then the seven parameters with +units, or +no_defs for longlat. For example,
		// projection "longlat", ellipsoid Name E and datum 未定义 give "+proj=longlat +ellps=E
		// +no_defs". On a failed check the user sees a message, m_strResult is reset to null and
		// the shell stays open so the field can be corrected.
		button.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				String str;
				str = m_alProjection.get(m_combo_proj.getSelectionIndex());
				boolean b = !str.equalsIgnoreCase("longlat");
				m_strResult = "+proj="+str;

				str = m_alEllipsoid.get(m_combo_ellps.getSelectionIndex());
				// The radii are checked and written only for the custom ellipsoid. For a named
				// one, whatever the a and b boxes hold is ignored.
				if(str.isEmpty()){
					Text[] txts = new Text[]{m_txt_a,m_txt_b};
					String[] strs = new String[]{"赤道半径","极半径"};
					for(int i=0;i<txts.length;i++){
						str = txts[i].getText();
						if(str==null||str.isEmpty()){
							MessageBox mb = new MessageBox(m_shell,SWT.ICON_ERROR|SWT.OK);
							// The message box takes its title from the static Modeler.m_shell.
							mb.setText(Modeler.m_shell.getText());
							mb.setMessage(strs[i]+"为空！");
							mb.open();
							m_strResult = null;
							return;
						}
						// Rejects partial numbers that the verify listener has to allow while the
						// user is still typing, such as "-", "." or "1.5e" and "2e-". The values
						// are checked as typed, without lowercasing.
						if(str.equals("-")||str.equals(".")||str.equals("-.")||
								str.endsWith("e")||str.endsWith("e-")){
							MessageBox mb = new MessageBox(m_shell,SWT.ICON_ERROR|SWT.OK);
							mb.setText(Modeler.m_shell.getText());
							mb.setMessage(strs[i]+"格式错误！");
							mb.open();
							m_strResult = null;
							return;
						}
					}
					m_strResult += " +a="+m_txt_a.getText();
					m_strResult += " +b="+m_txt_b.getText();
				}
				else m_strResult += " +ellps="+str;
				str = m_alDatum.get(m_combo_datum.getSelectionIndex());
				if(!str.isEmpty()) m_strResult += " +datum="+str;
				if(b){
					// The two arrays line up by index, so strs[i] names the field txts[i] in the
					// message. When the projection is longlat these texts are neither checked nor
					// written.
					Text[] txts = new Text[]{m_txt_lon_0,m_txt_lat_0,m_txt_lat_1,m_txt_lat_2,m_txt_x_0,m_txt_y_0,m_txt_k};
					String[] strs = new String[]{"中央经线","原点纬度","第一标准纬线","第二标准纬线","东伪偏移量","北伪偏移量","比例因子"};
					for(int i=0;i<txts.length;i++){
						str = txts[i].getText();
						if(str==null||str.isEmpty()){
							MessageBox mb = new MessageBox(m_shell,SWT.ICON_ERROR|SWT.OK);
							mb.setText(Modeler.m_shell.getText());
							mb.setMessage(strs[i]+"为空！");
							mb.open();
							m_strResult = null;
							return;
						}
						if(str.equals("-")||str.equals(".")||str.equals("-.")||
								str.endsWith("e")||str.endsWith("e-")){
							MessageBox mb = new MessageBox(m_shell,SWT.ICON_ERROR|SWT.OK);
							mb.setText(Modeler.m_shell.getText());
							mb.setMessage(strs[i]+"格式错误！");
							mb.open();
							m_strResult = null;
							return;
						}
					}
					m_strResult += " +lon_0="+m_txt_lon_0.getText();
					m_strResult += " +lat_0="+m_txt_lat_0.getText();
					m_strResult += " +lat_1="+m_txt_lat_1.getText();
					m_strResult += " +lat_2="+m_txt_lat_2.getText();
					m_strResult += " +x_0="+m_txt_x_0.getText();
					m_strResult += " +y_0="+m_txt_y_0.getText();
					m_strResult += " +k="+m_txt_k.getText();
					// getText() on a read-only combo returns the selected item, which is the unit
					// token itself.
					m_strResult += " +units="+m_combo_units.getText();
				}
				else{
					m_strResult += " +no_defs";
				}
				// Closing disposes the shell, which ends the event loop in open(), and m_strResult
				// is returned.
				m_shell.close();
			}
		});
		// Pressing Enter in the dialog activates OK.
		m_shell.setDefaultButton(button);
		button = new Button(m_shell,SWT.PUSH);
		gd = new GridData(SWT.RIGHT,SWT.BOTTOM,false,true,1,1);
		gd.widthHint = 90;
		button.setLayoutData(gd);
		button.setText("取消");
		// Cancel closes the shell without building a result.
		button.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				m_shell.close();
			}
		});
		
		// As tall as its rows need at a width of 400.
		m_shell.setSize(400,m_shell.computeSize(400,SWT.DEFAULT).y);
		Rectangle rcParent = parent.getBounds();
		Rectangle rc = m_shell.getBounds();
		// Centres the dialog on its parent: a parent at (100,100) of size 800x600 and a dialog of
		// 400x300 give (300,250).
		m_shell.setLocation(rcParent.x+(rcParent.width-rc.width)/2,rcParent.y+(rcParent.height-rc.height)/2);
		m_shell.open();

		Display display = parent.getDisplay();
		// Runs events for the whole application until OK, Cancel or the window's close box
		// disposes the shell, so open() blocks its caller until then.
		while(!m_shell.isDisposed()){
			if(!display.readAndDispatch()) display.sleep();			
		}
		return m_strResult;
	}

	/**
	 * Shared between open() and its anonymous listeners. The three ArrayLists line up index for
	 * index with the items of their combos.
	 */
	Shell m_shell = null;
	ArrayList<String> m_alEllipsoid;
	ArrayList<String> m_alDatum;
	ArrayList<String> m_alProjection;
	Combo m_combo_ellps;
	Text m_txt_a;
	Text m_txt_b;
	Combo m_combo_datum;
	Combo m_combo_proj;
	Text m_txt_lon_0;
	Text m_txt_lat_0;
	Text m_txt_lat_1;
	Text m_txt_lat_2;
	Text m_txt_x_0;
	Text m_txt_y_0;
	Text m_txt_k;
	Combo m_combo_units;
	/**
	 * Set only by the OK handler. It is non-null only after a press of OK whose checks all passed.
	 */
	String m_strResult = null;
}
