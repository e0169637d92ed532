/*
 * Canvas that displays and edits a Model: it keeps a list of module and pipe controls that mirror
 * the model's modules and pipes, paints them, and turns mouse and key input into selection, drag
 * moves, rubber-band selection and port-to-port pipe creation. Edits such as add, clone/paste,
 * move and delete change the model first, then update the control list, then build action objects
 * (AddDelUA, MoveUA, MultiUA) and call their Do(). The control list, the selection list and each
 * control's m_bSelected flag are kept in step by every edit. BeginTrack and EndTrack bracket a
 * drag or pipe trace with cached images, and paint shows the overlay image while one exists.
 * Nested models open as extra tabs of Modeler.m_ctf, and a view closes its nested views before
 * itself.
 */
package com.galtebex.modeler;

import com.galtebex.model.Model;
import com.galtebex.model.ModelListener;
import com.galtebex.model.Module;
import com.galtebex.model.Pipe;
import com.galtebex.model.Port;

import java.awt.Color;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.ToolTip;

//模型控件
public class ModelControl extends Canvas
{
	/**
	 * Created by the context menu or by a double-click when the selection is not exactly one
	 * control; whether it is non-null sets the check mark on menu item 222.
	 */
	ModuleLibDlg m_dlgModuleLib = null;			//模块库对话框

	/**
	 * Replaced by Load and set to null by Close, so no method that reads it may run between Close
	 * and the next Load.
	 */
	Model m_model = new Model();				//模型
	/**
	 * Set by every edit that changes the model and cleared by Save, which does nothing while it is
	 * false.
	 */
	boolean m_bModified = false;				//是否已修改
	/**
	 * Paint draws the pipes in this list before the modules, and a mouse press hit-tests in list
	 * order, so the first matching control wins.
	 */
	LinkedList<Control> m_llControl = new LinkedList<Control>();		//控件列表
	/**
	 * First control in m_llControl whose HitTest did not return Invalid at the last left press, or
	 * null when the press hit nothing.
	 */
	Control m_cHit = null; 						//当前选中的控件
	/**
	 * Every control in this list has m_bSelected set, and every path that sets or clears the flag
	 * also adds or removes the control here.
	 */
	LinkedList<Control> m_llControlSel = new LinkedList<Control>();	//选中的控件列表
	/**
	 * Non-null while a pipe is being traced from one of its ports; while it is set, mouseDown
	 * skips selection handling and keeps the original press point.
	 */
	ModuleControl m_mcLast = null; 				//上次追踪的源模块控件,当前追踪的目前模块控件就是m_cHit
	/**
	 * Origin of a drag move or rubber band; both the move delta and the selection rectangle are
	 * measured from it.
	 */
	Point m_ptDown = new Point(0, 0);			//鼠标最近一次按下的位置
	Point m_ptLast = new Point(0, 0);			//鼠标移动后的最终位置
	/**
	 * Shows the name of the port under the cursor; created at the end of the constructor and used
	 * by mouseMove.
	 */
	ToolTip m_tt;

	//嵌套
	ModuleControl m_mcContainer = null;			//容器模块控件
	/**
	 * Views opened from this model's modules; Close closes each of them before tearing down this
	 * view.
	 */
	LinkedList<ModelControl> m_llmcNested = new LinkedList<ModelControl>();	//内嵌的模型控件列表

	//复制
	static LinkedList<Control> m_llControlCopy = new LinkedList<Control>(); //复制的控件列表(模块控件与连接控件)

	/**
	 * Snapshot of the canvas taken by BeginTrack; every mouse move redraws the overlay on top of
	 * this snapshot.
	 */
	Image m_image = null;						//临时图像1,用来MouseMove
	/**
	 * While non-null, paint copies this image to the screen instead of rendering the model, so the
	 * drag outline or trace line shows.
	 */
	Image m_imageTrack = null;					//临时图像2,用来MouseMove

	public ModelControl(Composite parent, int style)
	{
		super(parent, style);

		// GetModelListener takes the first listener of the model and casts it to
		// ModelListenerImpl, so this registration is what it relies on.
		m_model.AddListener(new ModelListenerImpl(m_model));

		//Paint
		addPaintListener(new PaintListener(){
			@Override
			public void paintControl(PaintEvent e)
			{
				Rectangle rcClient = getClientArea();
				if(m_imageTrack==null)
				{
					// Drawing goes into an off-screen image, which is then copied to the screen in
					// one step and disposed after every paint.
					Image image = new Image(getDisplay(), rcClient.width, rcClient.height);
					GC gc = new GC(image);
					gc.setAntialias(SWT.ON);

					Color cr = m_model.m_crBackground;
					// The model keeps an AWT color, so each channel is copied into an SWT color.
					gc.setBackground(new org.eclipse.swt.graphics.Color(null, cr.getRed(), cr.getGreen(), cr.getBlue()));
					gc.fillRectangle(rcClient);

					if(m_model.m_bShowGrid) //绘制网格
					{
						// Each grid channel is the bitwise inverse of the background channel: a
						// background of (200,100,0) gives dots of (55,155,255), and white gives
						// black.
						gc.setForeground(new org.eclipse.swt.graphics.Color(null, ~(byte)cr.getRed()&0xff, ~(byte)cr.getGreen()&0xff, ~(byte)cr.getBlue()&0xff));
						Point ptScroll = new Point(getHorizontalBar().getSelection(), getVerticalBar().getSelection());
						// Rounds the scrolled position up to the next grid multiple and then
						// subtracts the scroll, so the dots stay fixed in model coordinates. With
						// a grid of 10 and a horizontal scroll of 23, ceil(23/10)*10-23 puts the
						// first dot at x 7.
						Point ptO = new Point((int)Math.ceil((double)(rcClient.x+ptScroll.x)/m_model.m_ptGridSize.x)*m_model.m_ptGridSize.x-ptScroll.x,
											  (int)Math.ceil((double)(rcClient.y+ptScroll.y)/m_model.m_ptGridSize.y)*m_model.m_ptGridSize.y-ptScroll.y);
						Point pt = new Point(ptO.x, ptO.y);
						while(pt.y<rcClient.y+rcClient.height)
						{
							while(pt.x<rcClient.x+rcClient.width)
							{
								gc.drawPoint(pt.x, pt.y);
								pt.x +=m_model.m_ptGridSize.x;
							}
							pt.x = ptO.x;
							pt.y += m_model.m_ptGridSize.y;
						}
					}

					// Pipes are drawn in a first pass so that modules, drawn in the second pass,
					// cover the pipe ends.
					Iterator<Control> it = m_llControl.iterator();
					while(it.hasNext())
					{
						Control c = it.next();
						if(c.m_eType!=Control.Type.Pipe)
							continue;

						// Controls outside the client area are skipped in both passes.
						if(!c.IsIntersect(rcClient))
							continue;

						c.Draw(gc, (Canvas)e.widget);
					}

					it = m_llControl.iterator();
					while(it.hasNext())
					{
						Control c = it.next();
						if(c.m_eType!=Control.Type.Module)
							continue;

						if(!c.IsIntersect(rcClient))
							continue;

						c.Draw(gc, (Canvas)e.widget);
					}

					e.gc.drawImage(image, 0, 0, rcClient.width, rcClient.height, 0, 0, rcClient.width, rcClient.height);
					gc.dispose();
					image.dispose();
				}
				else
					e.gc.drawImage(m_imageTrack, 0, 0, rcClient.width, rcClient.height, 0, 0, rcClient.width, rcClient.height);
			}
		});

		//MouseListener
		addMouseListener(new MouseAdapter(){
			@Override
			public void mouseDown(MouseEvent e)
			{
				// Takes focus so that the key and traverse listeners (Ctrl+F4, Ctrl+Tab) receive
				// later keys.
				forceFocus();

				if(m_mcLast==null)
				{
					m_ptDown.x = e.x;
					m_ptDown.y = e.y;
					m_ptLast.x = e.x;
					m_ptLast.y = e.y;
				}

				if(e.button==1) //按下
				{
					// Capture keeps mouse events coming to this canvas until mouseUp releases it,
					// even if the pointer leaves the canvas.
					setCapture(true);

					//检查是否有命中控件
					Point pt = new Point(e.x, e.y);
					m_cHit = null;
					// HitTest on a module control can set its m_portSel when the point is on a
					// port; the branch below reads that to choose between selection and pipe
					// tracing.
					Iterator<Control> it = m_llControl.iterator();
					while(it.hasNext())
					{
						Control c = it.next();
						if(c.HitTest(pt)!=Control.HitTestType.Invalid)
						{
							m_cHit = c;
							break;
						}
					}

					//hit:当前鼠标按下点的box,last:上次追踪结束的box
					if(m_cHit!=null)
					{
						//Pipe
						ModuleControl mc = null;
						if(m_cHit.m_eType==Control.Type.Module)
							mc = (ModuleControl)m_cHit;

						// Selection handling applies when the model is locked, when the hit is a
						// pipe, or when a module was hit outside its ports, and only while no pipe
						// is being traced.
						if(m_model.m_bLock || mc==null || mc.m_portSel==null) //若是pipe或未选中端口,则处理选择
						{
							if(m_mcLast==null)
							{
								if(m_cHit.m_bSelected)
								{
									// Shift-click on a selected control deselects it. In both
									// cases the cursor changes to the move cursor, ready for a
									// drag of the selection.
									if((e.stateMask&SWT.SHIFT)!=0) //按住shift键在此
									{
										m_cHit.m_bSelected = false;
										m_llControlSel.remove(m_cHit);
										redraw();
									}

									//Cursor
									getShell().setCursor(getShell().getDisplay().getSystemCursor(SWT.CURSOR_SIZEALL));
								}
								else
								{
									// A click on an unselected control without Shift replaces the
									// selection; with Shift it adds to it.
									if((e.stateMask&SWT.SHIFT)==0 && m_llControlSel.size()>0)
									{
										it = m_llControlSel.iterator();
										while(it.hasNext())
										{
											Control c = it.next();
											c.m_bSelected = false;
										}
										m_llControlSel.clear();
									}

									m_cHit.m_bSelected = true;
									m_llControlSel.add(m_cHit);
									redraw();
								}
							}
						}
						else //mc.m_portSel!=null
						{
							// First port click: remembers the source module control and starts
							// tracing; mouseMove then draws a line from its port to the cursor.
							if(m_mcLast==null) //开始追踪
							{
								m_mcLast = mc;
								redraw();
							}
							else
							{
								if(m_mcLast.m_portSel!=null && mc.m_portSel!=null) //isinport(bFrom),isoutport(!bFrom)
								{
									ModuleControl mcIncoming = null, mcOutgoing = null;
									// FindPort with true looks at input ports and with false at
									// output ports, as Clone's use of GetInputPorts and
									// GetOutputPorts shows. The pipe always runs from an output
									// port of mcIncoming to an input port of mcOutgoing, whichever
									// port was clicked first: from the output of A to the input of
									// B gives mcIncoming=A and mcOutgoing=B.
									if(m_mcLast.GetModule().FindPort(m_mcLast.m_portSel, true)!=-1 && mc.GetModule().FindPort(mc.m_portSel, false)!=-1) //From:mc,To:m_mcLast
									{
										mcIncoming = mc;
										mcOutgoing = m_mcLast;
									}
									else if(m_mcLast.GetModule().FindPort(m_mcLast.m_portSel, false)!=-1 && mc.GetModule().FindPort(mc.m_portSel, true)!=-1) //From:m_mcLast,To:mc
									{
										mcIncoming = m_mcLast;
										mcOutgoing = mc;
									}

									// Two inputs or two outputs create no pipe, but tracing still
									// ends below.
									if(mcIncoming!=null && mcOutgoing!=null) //端口方向不匹配时不连接
									{
										ModelListenerImpl listener = GetModelListener();
										// The listener collects the actions the model reports
										// during Attach; they are cleared first so that only this
										// attach's actions are bundled.
										listener.m_alUA.clear();

										Pipe p = m_model.Attach(mcIncoming.m_portSel, mcOutgoing.m_portSel);
										if(p!=null)
										{
											PipeControl pc = new PipeControl((ModelControl)e.widget, p, mcIncoming, mcOutgoing);
											m_llControl.add(pc);
											m_bModified = true;

											AddDelUA ua = new AddDelUA(AddDelUA.Type.Add);
											ua.m_llControl.add(pc);
											// When Attach reported further actions, the add action
											// goes first in a MultiUA with them, so the whole
											// connection is recorded as one action.
											if(listener.m_alUA.size()>0)
											{
												MultiUA uaMulti = new MultiUA();
												uaMulti.m_alUA.add(ua);
												uaMulti.m_alUA.addAll(listener.m_alUA);
												uaMulti.Do();
											}
											else
												ua.Do();

											//重绘
											m_mcLast.Update();
											// The source port is cleared only after a successful
											// attach; mouseUp clears m_mcLast only once this port
											// selection is null.
											m_mcLast.m_portSel = null;
										}
									}

									mc.Update();
									mc.m_portSel = null;

									//结束追踪
									EndTrack();
									redraw();
								}
							}
						}
					}
					else if(m_mcLast==null)
					{
						// A press on empty space with no trace in progress clears the selection
						// unless Shift is held, which lets Shift start a rubber band that adds to
						// the selection.
						if((e.stateMask&SWT.SHIFT)==0 && m_llControlSel.size()>0)
						{
							it = m_llControlSel.iterator();
							while(it.hasNext())
							{
								Control c = it.next();
								c.m_bSelected = false;
							}
							m_llControlSel.clear();

							redraw();
						}
					}
				}
				else if(e.button==3)
				{
					// Right button cancels a trace: clearing the source port lets mouseUp drop
					// m_mcLast.
					if(m_mcLast!=null && m_mcLast.m_portSel!=null)
					{
						m_mcLast.m_portSel = null;

						EndTrack();
						redraw();
					}
				}
			}

			@Override
			public void mouseUp(MouseEvent e)
			{
				if(e.button==1) //释放
				{
					// While tracing, the release of the first port click keeps m_mcLast, because
					// its port is still selected; only a finished or cancelled trace clears it.
					if(m_mcLast!=null)
					{
						if(m_mcLast.m_portSel==null)
							m_mcLast = null;
					}
					else if(m_llControlSel.indexOf(m_cHit)!=-1) //MouseDown时鼠标左键按下在一个selected的m_cHit上
					{
						//Move ModuleControl
						if(!m_model.m_bLock && (m_ptDown.x-e.x!=0 || m_ptDown.y-e.y!=0)) //只有Module移动时才有undo/redo
						{
							//MoveUA
							MoveUA ua = new MoveUA();
							// The move action is built from the selected module controls and Do()
							// is called before SetLocation below changes their positions; pipes
							// are skipped.
							Iterator<Control> it = m_llControlSel.iterator();
							while(it.hasNext())
							{
								Control c = it.next();
								if(c.m_eType!=Control.Type.Module)
									continue;
								ua.m_almc.add((ModuleControl)c);
							}
							ua.Do();

							it = m_llControlSel.iterator();
							while(it.hasNext())
							{
								Control c = it.next();
								if(c.m_eType!=Control.Type.Module)
									continue;
								ModuleControl mc = (ModuleControl)c;

								// Adds the screen drag delta to the model location and then
								// optionally snaps. With a grid of 10, a location of 100 moved by
								// 17 gives 117, and rint(11.7)*10 makes it 120.
								java.awt.Point pt = new java.awt.Point(mc.GetModule().GetLocation());
								pt.x +=(e.x-m_ptDown.x);
								pt.y +=(e.y-m_ptDown.y);
								if(m_model.m_bSnapToGrid) //TODO:按照pt位置相对于scroll时的位置算
								{
									pt.x = (int)Math.rint((double)pt.x/m_model.m_ptGridSize.x)*m_model.m_ptGridSize.x;
									pt.y = (int)Math.rint((double)pt.y/m_model.m_ptGridSize.y)*m_model.m_ptGridSize.y;
								}
								mc.GetModule().SetLocation(pt.x, pt.y); //还是直接调用SetLocation
							}
							m_bModified = true;
							// Moved modules can change the content extent, so the scroll ranges
							// are recomputed.
							UpdateScrollInfo();
						}
						// The drag outline ends whether or not the modules moved.
						EndTrack();
						redraw();
					}
					else
					{
						// Rubber band: width and height must both exceed 10 pixels, so a 50x5 drag
						// selects nothing. Intersecting controls are added to whatever selection
						// mouseDown left.
						if(Math.abs(m_ptDown.x-e.x)>10 && Math.abs(m_ptDown.y-e.y)>10)
						{
							Rectangle rc = new Rectangle(Math.min(m_ptDown.x, e.x), Math.min(m_ptDown.y, e.y), Math.abs(m_ptDown.x-e.x), Math.abs(m_ptDown.y-e.y));
							Iterator<Control> it = m_llControl.iterator();
							while(it.hasNext())
							{
								Control c = it.next();
								if(c.IsIntersect(rc) && !c.m_bSelected)
								{
									c.m_bSelected = true;
									m_llControlSel.add(c);
								}
							}
						}

						EndTrack();
						redraw();
					}
				}
				else if(e.button==3)
				{
					if(m_mcLast!=null)
					{
						if(m_mcLast.m_portSel==null)
							m_mcLast = null;
					}
					else
					{
						// No trace is in progress, so the right release opens the context menu;
						// the numeric IDs let the Show listener find each item.
						Menu menu = new Menu(getShell(), SWT.POP_UP);
						MenuItem mi = new MenuItem(menu, SWT.CHECK);
						mi.setID(222);
						mi.setText("模块库");
						mi.addListener(SWT.Selection, new Listener(){
							@Override
							public void handleEvent(Event e)
							{
								// The check item toggles the module library dialog, opening it
								// when absent and disposing its shell when present.
								if(m_dlgModuleLib==null)
								{
									m_dlgModuleLib = new ModuleLibDlg(getShell());
									m_dlgModuleLib.open();
								}
								else
									m_dlgModuleLib.m_shell.dispose();
							}
						});

						mi = new MenuItem(menu, SWT.PUSH);
						mi.setID(223);
						mi.setText("模型参数");
						mi.addListener(SWT.Selection,  new Listener(){
							public void handleEvent(Event e)
							{
								// A null module makes ParamDlg edit the model's parameters.
								ParamDlg dlg = new ParamDlg(getShell(), null);
								dlg.open();
							}
						});

						mi = new MenuItem(menu, SWT.PUSH);
						mi.setID(224);
						mi.setText("模块参数");
						mi.addListener(SWT.Selection,  new Listener(){
							public void handleEvent(Event e)
							{
								// Acts only when exactly one module is selected; the Show listener
								// also disables the item otherwise.
								if(m_llControlSel.size()==1 && m_llControlSel.get(0).m_eType==Control.Type.Module)
								{
									ParamDlg dlg = new ParamDlg(getShell(), ((ModuleControl)m_llControlSel.get(0)).GetModule());
									dlg.open();
								}
							}
						});

						mi = new MenuItem(menu, SWT.PUSH);
						mi.setID(225);
						mi.setText("打开嵌套模型");
						mi.addListener(SWT.Selection,  new Listener(){
							@Override
							public void handleEvent(Event e)
							{
								OpenNestedModel();
							}
						});

						// Runs each time the menu appears, so the check mark and enabled states
						// follow the current dialog and selection; item 225 is enabled only if the
						// single selected module has a "Model" parameter.
						menu.addListener(SWT.Show, new Listener(){
							@Override
							public void handleEvent(Event e)
							{
								Menu menu = (Menu)e.widget;
								MenuItem[] mis = menu.getItems();
								for(int i=0; i<mis.length; i++)
								{
									MenuItem mi = mis[i];
									switch(mi.getID())
									{
										case 222: //模块库
											mi.setSelection(m_dlgModuleLib!=null);
											break;
										case 224: //模块参数
											mi.setEnabled(m_llControlSel.size()==1 && m_llControlSel.get(0).m_eType==Control.Type.Module);
											break;
										case 225: //打开嵌套模型
											boolean b = false;
											if(m_llControlSel.size()==1 && m_llControlSel.get(0).m_eType==Control.Type.Module)
											{
												Module m = ((ModuleControl)m_llControlSel.get(0)).GetModule();
												b = m.GetParam("Model")!=null;
											}
											mi.setEnabled(b);
											break;
									}
								}
							}
						});

						menu.setVisible(true);
					}
				}

				// Runs after every mouseUp, whatever the button, releasing capture and restoring
				// the arrow cursor.
				setCapture(false);
				getShell().setCursor(getShell().getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
			}

			@Override
			public void mouseDoubleClick(MouseEvent e)
			{
				if(e.button==1)
				{
					// The preceding mouseDown has already selected the hit control. One selected
					// module opens its parameters and one selected pipe does nothing; otherwise
					// the module library opens, or, if it is already open, the model parameter
					// dialog.
					if(m_llControlSel.size()==1)
					{
						if(m_llControlSel.get(0).m_eType==Control.Type.Module)
						{
							ParamDlg dlg = new ParamDlg(getShell(), ((ModuleControl)m_llControlSel.get(0)).GetModule());
							dlg.open();
						}
					}
					else if(m_dlgModuleLib==null)
					{
						m_dlgModuleLib = new ModuleLibDlg(getShell());
						m_dlgModuleLib.open();
					}
					else
					{
						ParamDlg dlg = new ParamDlg(getShell(), null);
						dlg.open();
					}
				}
			}
		});

		//MouseMoveListener
		addMouseMoveListener(new MouseMoveListener(){
			@Override
			public void mouseMove(MouseEvent e)
			{
				//检测是否有鼠标指向了一个模块的port,若有指向,显示port名称
				Point point = new Point(e.x, e.y);
				// Probes each module for a port under the cursor by clearing m_portSel,
				// hit-testing and restoring the old value, so hovering never disturbs the source
				// port of a trace. The first port found supplies the tooltip text.
				String str = "";
				Iterator<Control> it = m_llControl.iterator();
				while(it.hasNext())
				{
					Control c = it.next();
					if(c.m_eType!=Control.Type.Module)
						continue;

					ModuleControl mc = (ModuleControl)c;
					Port portSelOld = mc.m_portSel;
					mc.m_portSel = null;
					c.HitTest(point);
					Port port = mc.m_portSel;
					mc.m_portSel = portSelOld;

					if(port!=null)
					{
						str = port.GetName();
						break;
					}
				}
				m_tt.setMessage(str);
				m_tt.setLocation(((Canvas)e.widget).toDisplay(e.x+22, e.y+22));
				// The tooltip is placed 22 pixels right of and below the cursor and hidden when no
				// port is under it.
				m_tt.setVisible(!str.isEmpty());

				// Left drag without a trace: BeginTrack takes the snapshot only on the first move,
				// and each move redraws the overlay from that snapshot, so earlier outlines
				// vanish.
				if((e.stateMask&SWT.BUTTON1)!=0 && m_mcLast==null) //MouseDown观察m_mcLast
				{
					BeginTrack();
					GC gc = new GC(m_imageTrack);
					Rectangle rcClient = getClientArea();
					gc.drawImage(m_image, 0, 0, rcClient.width, rcClient.height, 0, 0, rcClient.width, rcClient.height);
					gc.setLineWidth(2);
					gc.setForeground(new org.eclipse.swt.graphics.Color(null, 192, 192, 192));
					if(m_llControlSel.indexOf(m_cHit)!=-1)
					{
						it = m_llControlSel.iterator();
						while(it.hasNext())
						{
							Control c = it.next();
							if(c.m_eType!=Control.Type.Module)
								continue;

							ModuleControl mc = (ModuleControl)c;
							java.awt.Point ptLocation = new java.awt.Point(mc.GetModule().GetLocation());
							// Location minus press point here, plus the current mouse position in
							// DrawRectangle, gives location plus delta: location (100,40), press
							// (50,50) and mouse (70,45) put the outline at (120,35).
							ptLocation.x -= m_ptDown.x;
							ptLocation.y -= m_ptDown.y;
							DrawRectangle(gc, ptLocation, mc.GetSize(), new Point(e.x, e.y));
						}
					}
					else
						gc.drawRectangle(m_ptDown.x, m_ptDown.y, e.x-m_ptDown.x, e.y-m_ptDown.y);

					gc.dispose();
					redraw();
				}
				if(m_mcLast!=null && m_mcLast.m_portSel!=null) //MouseDown观察m_mcLast
				{
					//TODO:动态找最近的两个port中点画线

					BeginTrack();
					GC gc = new GC(m_imageTrack);
					Rectangle rcClient = getClientArea();
					gc.drawImage(m_image, 0, 0, rcClient.width, rcClient.height, 0, 0, rcClient.width, rcClient.height);
					gc.setLineWidth(2);
					gc.setForeground(new org.eclipse.swt.graphics.Color(null, 192, 192, 192));
					java.awt.Point pt = new java.awt.Point();
					// GetPortLocation fills pt and returns whether it found the port, so the
					// output side (false) is tried first and then the input side.
					if(!m_mcLast.GetPortLocation(m_mcLast.m_portSel, false, pt))
						m_mcLast.GetPortLocation(m_mcLast.m_portSel, true, pt);
					gc.drawLine(pt.x, pt.y, e.x, e.y);
					gc.dispose();
					redraw();
				}
				m_ptLast.x = e.x;
				m_ptLast.y = e.y;
			}
		});

		//TraverseListener
		addTraverseListener(new TraverseListener(){
			@Override
			public void keyTraversed(TraverseEvent e)
			{
				if(e.keyCode==SWT.TAB && (e.stateMask&SWT.CTRL)!=0)
				{
					// Ctrl+Tab moves to the next tab and wraps: with three tabs, index 2 goes to
					// 0. Setting doit to false stops the default focus traversal.
					int i = (Modeler.m_ctf.getSelectionIndex()+1)%Modeler.m_ctf.getItemCount();
					Modeler.m_ctf.setSelection(i);
					Modeler.m_cModel = (ModelControl)Modeler.m_ctf.getItem(i).getControl();
					Modeler.m_cModel.forceFocus();
					e.doit = false;
				}
			}
		});

		//KeyListener
		addKeyListener(new KeyListener(){
			@Override
			public void keyPressed(KeyEvent e)
			{
				// Ctrl+F4 saves through Modeler.Save and stops if the user cancels; otherwise it
				// closes this view and disposes the selected tab, which is taken to be this view's
				// tab.
				if(e.keyCode==SWT.F4 && (e.stateMask&SWT.CTRL)!=0)
				{
					//保存
					if(Modeler.Save((ModelControl)e.widget)==SWT.CANCEL)
						return;

					//关闭
					Close();
					Modeler.m_ctf.getSelection().dispose();
				}
			}

			@Override
			public void keyReleased(KeyEvent e)
			{
			}
		});

		//ResizeListener
		addListener(SWT.Resize, new Listener(){
			@Override
			public void handleEvent(Event e)
			{
				// The client size sets the scroll thumbs, so the scroll ranges are recomputed on
				// every resize.
				UpdateScrollInfo();
				redraw();
			}
		});

		//ScrollBar
		getHorizontalBar().addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Paint reads the scroll bar positions, so a redraw is all a scroll needs.
				redraw();
			}
		});
		getVerticalBar().addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				redraw();
			}
		});

		//ToolTip
		m_tt = new ToolTip(getShell(), SWT.NONE);
	}

	public void BeginTrack()
	{
		// Images are created only when neither exists, so repeated calls during one gesture keep
		// the first snapshot; copyArea grabs what is currently on screen.
		if(m_image==null && m_imageTrack==null)
		{
			Rectangle rcClient = getClientArea();

			//save
			m_image = new Image(getDisplay(), rcClient.width, rcClient.height);
			GC gc = new GC(this);
			gc.copyArea(m_image, 0, 0);
			gc.dispose();

			m_imageTrack = new Image(getDisplay(), rcClient.width, rcClient.height);
		}
	}

	public void EndTrack()
	{
		// Disposes both images and nulls them, which switches paint back to normal rendering and
		// lets the next BeginTrack take a fresh snapshot.
		if(m_imageTrack!=null)
		{
			m_imageTrack.dispose();
			m_imageTrack = null;
		}
		if(m_image!=null)
		{
			m_image.dispose();
			m_image = null;
		}
	}

	public void DrawRectangle(GC gc, java.awt.Point ptLocation, java.awt.Point ptSize, Point ptLast)
	{
		// Snaps in model coordinates the same way the drop in mouseUp does, then subtracts the
		// scroll to reach screen coordinates, and pads the outline by 1 pixel on each side.
		Point ptScroll = new Point(getHorizontalBar().getSelection(), getVerticalBar().getSelection());
		java.awt.Point pt = new java.awt.Point(ptLocation.x+ptLast.x, ptLocation.y+ptLast.y);
		if(m_model.m_bSnapToGrid) //TODO:按照pt位置相对于scroll时的位置算
		{
			pt.x = (int)Math.rint((double)pt.x/m_model.m_ptGridSize.x)*m_model.m_ptGridSize.x;
			pt.y = (int)Math.rint((double)pt.y/m_model.m_ptGridSize.y)*m_model.m_ptGridSize.y;
		}
		pt.x -= ptScroll.x;
		pt.y -= ptScroll.y;
		gc.drawRectangle(pt.x-1, pt.y-1, ptSize.x+2, ptSize.y+2);
	}

	public ModuleControl AddModule(String strClassName, Point ptLocation)
	{
		// Returns null when the model is locked, when no module can be created for the class name,
		// or when the model rejects it. The new ID is one above the current maximum.
		if(m_model.m_bLock)
			return null;

		Module m = Module.CreateInstance(strClassName, m_model.GetMaxModuleID()+1);
		if(m==null)
			return null;
		if(!m_model.AddModule(m))
			return null;
		ModuleControl mc = new ModuleControl(this, m);
		java.awt.Point ptSize = mc.GetSize();
		// Centres the module on the given screen point and adds the scroll offset. A 60x40 module
		// at (200,100) with scroll (30,0) gives (200,80); with a grid of 16, rint(12.5) rounds to
		// the even value 12, so x snaps to 192.
		Point pt = new Point(ptLocation.x-ptSize.x/2+getHorizontalBar().getSelection(), ptLocation.y-ptSize.y/2+getVerticalBar().getSelection());
		if(m_model.m_bSnapToGrid)
		{
			pt.x = (int)Math.rint((double)pt.x/m_model.m_ptGridSize.x)*m_model.m_ptGridSize.x;
			pt.y = (int)Math.rint((double)pt.y/m_model.m_ptGridSize.y)*m_model.m_ptGridSize.y;
		}
		m.SetLocation(pt.x, pt.y);
		m_llControl.add(mc);

		// The new module becomes the only selected control.
		if(m_llControlSel.size()>0)
		{
			Iterator<Control> it = m_llControlSel.iterator();
			while(it.hasNext())
			{
				Control c = it.next();
				c.m_bSelected = false;
			}
			m_llControlSel.clear();
		}
		mc.m_bSelected = true;
		m_llControlSel.add(mc);

		AddDelUA ua = new AddDelUA(AddDelUA.Type.Add);
		ua.m_llControl.add(mc);
		ua.Do();

		m_bModified = true;
		UpdateScrollInfo();
		redraw();

		return mc;
	}

	public void UpdateScrollInfo()
	{
		// Scroll range is the union of the client area and every module's bounds; pipes are not
		// counted. A client area 800 wide with a module reaching x 1200 gives a range of 0 to 1200
		// with an 800 thumb, and a module at a negative x lowers the minimum.
		Rectangle rcClient = getClientArea();
		Rectangle rc = new Rectangle(rcClient.x, rcClient.y, rcClient.width, rcClient.height);
		Iterator<Control> it = m_llControl.iterator();
		while(it.hasNext())
		{
			Control c = it.next();
			if(c.m_eType!=Control.Type.Module)
				continue;

			ModuleControl mc = (ModuleControl)c;
			java.awt.Point pt = mc.GetModule().GetLocation();
			java.awt.Point ptSize = mc.GetSize();

			rc.add(new Rectangle(pt.x, pt.y, ptSize.x, ptSize.y));
		}

		ScrollBar sb = getHorizontalBar();
		sb.setMinimum(rc.x);
		sb.setMaximum(rc.x+rc.width);
		sb.setThumb(rcClient.width);
		sb = getVerticalBar();
		sb.setMinimum(rc.y);
		sb.setMaximum(rc.y+rc.height);
		sb.setThumb(rcClient.height);
	}

	//载入model
	public boolean Load(Model model)
	{
		// A null model returns false before anything changes; otherwise Close tears down the
		// current model and controls first.
		if(model==null)
			return false;

		Close();
		m_model = model;

		m_model.AddListener(new ModelListenerImpl(model));

		//Module
		LinkedList<Module> llModule = m_model.GetModules();
		// Module controls are created first, because each pipe control below looks up its two end
		// controls in m_llControl.
		Iterator<Module> it = llModule.iterator();
		while(it.hasNext())
		{
			Module module = it.next();
			ModuleControl mc = new ModuleControl(this, module);
			m_llControl.add(mc);
		}

		//Pipe
		LinkedList<Pipe> llPipe = m_model.GetPipes();
		Iterator<Pipe> itPipe = llPipe.iterator();
		while(itPipe.hasNext())
		{
			Pipe pipe = itPipe.next();

			ModuleControl mcIncoming = null, mcOutgoing = null;

			Iterator<Control> itControl = m_llControl.iterator();
			// The search stops once both ends are found; an end whose module has no control stays
			// null when the pipe control is built.
			while(itControl.hasNext() && (mcIncoming==null || mcOutgoing==null))
			{
				Control c = itControl.next();
				if(c.m_eType!=Control.Type.Module)
					continue;

				ModuleControl mc = (ModuleControl)c;
				if(mc.GetModule()==pipe.GetIncomingPort().GetModule())
					mcIncoming = mc;
				else if(mc.GetModule()==pipe.GetOutgoingPort().GetModule())
					mcOutgoing = mc;
			}

			PipeControl pc = new PipeControl(this, pipe, mcIncoming, mcOutgoing);
			m_llControl.add(pc);
		}

		UpdateScrollInfo();
		redraw();
		return true;
	}

	/**
	 * Recursion closes the deepest nested models first and disposes each one's tab. Each Close
	 * removes its control from llmcNested, so the loop walks a copy.
	 */
	void Close(LinkedList<ModelControl> llmcNested)
	{
		if(llmcNested.size()==0)
			return;

		Iterator<ModelControl> it = new LinkedList<ModelControl>(llmcNested).iterator();
		while(it.hasNext())
		{
			ModelControl mc = it.next();
			Close(mc.m_llmcNested);

			mc.Close();
			// Finds the tab that hosts the nested view and disposes it.
			for(int i=0; i<Modeler.m_ctf.getItemCount(); i++)
			{
				CTabItem cti = Modeler.m_ctf.getItem(i);
				if(cti.getControl()==mc)
				{
					cti.dispose();
					break;
				}
			}
		}
	}

	//关闭
	public void Close()
	{
		// Nested views have to go first, since each nested Close removes itself from this view's
		// m_llmcNested.
		Close(m_llmcNested); //必须先关闭嵌套的

		//属性
		if(m_mcContainer!=null)
			m_mcContainer.m_cModel.m_llmcNested.remove(this);
		m_mcLast = null;
		m_cHit = null;
		m_llControlSel.clear();
		m_llControl.clear(); //移除所有控件
		if(m_model!=null)
		{
			// The model is destroyed, so Load must supply a new one before this view is used
			// again.
			m_model.Destroy();
			m_model = null;
		}

		if(Modeler.m_cModel==this)
			Modeler.m_cModel = null;
	}

	//保存
	public void Save()
	{
		// Nothing happens when the model has not been modified.
		if(!m_bModified)
			return;

		//FileDialog
		if(m_model.m_strFileName.isEmpty())
		{
			FileDialog fd = new FileDialog(getShell(), SWT.SAVE);
			fd.setText("保存");
			fd.setFilterNames(new String[]{"模型文件(*.xml)"});
			fd.setFilterExtensions(new String[]{"*.xml"});
			fd.setOverwrite(true);
			String str = fd.open();
			if(str==null)
				return;
			m_model.m_strFileName = str;

			//重命名model tab
			str = new File(m_model.m_strFileName).getName();
			int nEnd = str.lastIndexOf('.');
			if(nEnd!=-1)
				str = str.substring(0, nEnd);

			CTabItem cti = Modeler.m_ctf.getSelection();
			cti.setText(str);
			cti.setToolTipText(m_model.m_strFileName);
		}

		// A nested model is not written to a file: it is stored in the container module's "Model"
		// parameter, and the container's view is marked modified so that saving it persists the
		// change.
		if(m_mcContainer==null) //非内嵌模型保存到文件,内嵌模型保存到容器模块参数
			m_model.Save(m_model.m_strFileName);
		else
		{
			m_mcContainer.GetModule().SetParam("Model", m_model);
			m_mcContainer.m_cModel.m_bModified = true;
		}

		m_bModified = false;
	}

	//剪切
	public void Cut()
	{
		// Copy has to run before Delete, which removes the selected controls.
		Copy();
		Delete();
	}

	//复制
	public void Copy()
	{
		if(m_model.m_bLock || m_llControlSel.size()==0)
			return;

		// Stores the selected control objects themselves; Paste clones them when it runs.
		m_llControlCopy.clear();

		//m_llControlCopy首先包含所有ModuleControl,然后才是Pipe,方便以后整体删除时的undo/redo
		Iterator<Control> it = m_llControlSel.iterator();
		while(it.hasNext())
		{
			Control c = it.next();
			if(c.m_eType!=Control.Type.Module)
				continue;
			m_llControlCopy.add(c);
		}
		it = m_llControlSel.iterator();
		while(it.hasNext())
		{
			Control c = it.next();
			if(c.m_eType!=Control.Type.Pipe)
				continue;
			PipeControl pc = (PipeControl)c;
			// A pipe is copied only when both of its end modules are selected, since Clone can
			// attach only between cloned modules.
			if(pc.m_mcIncoming.m_bSelected && pc.m_mcOutgoing.m_bSelected)
				m_llControlCopy.add(c);
		}
	}

	//粘贴
	public void Paste()
	{
		Clone(m_llControlCopy);
	}

	//克隆
	public void Clone()
	{
		Clone(m_llControlSel);
	}

	//克隆
	public void Clone(LinkedList<Control> llControlSrc)
	{
		// Does nothing when the model is locked or the source list is empty.
		if(m_model.m_bLock || llControlSrc.size()==0)
			return;

		LinkedList<Control> llControl = new LinkedList<Control>();
		HashMap<ModuleControl, ModuleControl> hmOldToNew = new HashMap<ModuleControl, ModuleControl>(); //新旧ModuleControl对照表

		//Paste Module
		Iterator<Control> it = llControlSrc.iterator();
		while(it.hasNext())
		{
			Control c = it.next();
			if(c.m_eType!=Control.Type.Module)
				continue;

			ModuleControl mcOld = (ModuleControl)c;
			Module mOld = mcOld.GetModule();
			// Each module is cloned and added to the model; one the model rejects is skipped, and
			// so are its pipes.
			Module m = mOld.Clone();
			if(!m_model.AddModule(m))
				continue;

			//设置位置
			m.SetLocation(mOld.GetLocation().x+32, mOld.GetLocation().y+32);

			//创建控件
			ModuleControl mc = new ModuleControl(this, m);
			m_llControl.add(mc);
			hmOldToNew.put(mcOld, mc);
			mc.m_bSelected = true;
			llControl.add(mc);
		}

		//Paste Pipe
		it = llControlSrc.iterator();
		while(it.hasNext())
		{
			Control c = it.next();
			if(c.m_eType!=Control.Type.Pipe)
				continue;

			PipeControl pcOld = (PipeControl)c;
			if(hmOldToNew.containsKey(pcOld.m_mcIncoming) && hmOldToNew.containsKey(pcOld.m_mcOutgoing))
			{
				ModuleControl mcIncoming = hmOldToNew.get(pcOld.m_mcIncoming);
				ModuleControl mcOutgoing = hmOldToNew.get(pcOld.m_mcOutgoing);

				// Ports are matched by index: the old pipe's ports are located in the old modules'
				// output and input lists, and the same indices are used on the clones.
				int nFrom = pcOld.m_mcIncoming.GetModule().FindPort(pcOld.m_pipe.GetIncomingPort(), false);
				int nTo = pcOld.m_mcOutgoing.GetModule().FindPort(pcOld.m_pipe.GetOutgoingPort(), true);
				Port portFrom = mcIncoming.GetModule().GetOutputPorts().get(nFrom);
				Port portTo = mcOutgoing.GetModule().GetInputPorts().get(nTo);
				Pipe p = m_model.Attach(portFrom, portTo);
				if(p!=null)
				{
					PipeControl pc = new PipeControl(this, p, mcIncoming, mcOutgoing);
					m_llControl.add(pc);
					pc.m_bSelected = true;
					llControl.add(pc);
				}
			}
		}

		//AddDelUA
		AddDelUA ua = new AddDelUA(AddDelUA.Type.Add);
		ua.m_llControl.addAll(llControl);
		ua.Do();

		//取消选择
		if(m_llControlSel.size()>0)
		{
			it = m_llControlSel.iterator();
			while(it.hasNext())
			{
				Control c = it.next();
				c.m_bSelected = false;
			}
			m_llControlSel.clear();
		}
		m_llControlSel.addAll(llControl);

		m_bModified = true;
		UpdateScrollInfo();
		redraw();
	}

	//删除,包括连接线
	public void Delete()
	{
		if(m_model.m_bLock || m_llControlSel.size()==0)
			return;

		// Pipes attached to a selected module are selected too and are deleted with it.
		LinkedList<Control> llControl = new LinkedList<Control>(); //连接线列表
		Iterator<Control> itSel = m_llControlSel.iterator();
		while(itSel.hasNext())
		{
			Control cSel = itSel.next();
			if(cSel.m_eType!=Control.Type.Module)
				continue;

			ModuleControl mc = (ModuleControl)cSel;
			Iterator<Control> it = m_llControl.iterator();
			while(it.hasNext())
			{
				Control c = it.next();
				if(c.m_eType!=Control.Type.Pipe || c.m_bSelected)
					continue;

				//若pipe与被删除的模块联接,将其m_bSelected,等待删除
				PipeControl pc = (PipeControl)c;
				if(pc.m_pipe.GetIncomingPort().GetModule()==mc.GetModule() || pc.m_pipe.GetOutgoingPort().GetModule()==mc.GetModule())
				{
					c.m_bSelected = true;
					llControl.add(c);
				}
			}
		}
		m_llControlSel.addAll(llControl);

		//AddDelUA
		AddDelUA uaAddDel = new AddDelUA(AddDelUA.Type.Del);

		//遍历m_llControl(TODO optimize)
		ModelListenerImpl listener = GetModelListener();
		listener.m_alUA.clear();
		// Pipes are removed before modules. When removing a pipe fails, the actions the listener
		// recorded since that attempt are dropped, and the pipe stays selected.
		Iterator<Control> it = m_llControl.iterator();
		while(it.hasNext())
		{
			Control c = it.next();
			if(c.m_bSelected && c.m_eType==Control.Type.Pipe)
			{
				PipeControl pc = (PipeControl)c;

				//删除失败时撤销本次产生的UA
				int i = listener.m_alUA.size();
				if(m_model.RemovePipe(pc.m_pipe))
				{
					uaAddDel.m_llControl.add(c);
					c.m_bSelected = false;
					m_llControlSel.remove(c);
					it.remove();
				}
				else
				{
					for(int j=listener.m_alUA.size()-1; j>=i; j--)
						listener.m_alUA.remove(j);
				}
			}
		}
		// Modules the model refuses to remove stay in the list and stay selected.
		it = m_llControl.iterator();
		while(it.hasNext())
		{
			Control c = it.next();
			if(c.m_bSelected && c.m_eType==Control.Type.Module)
			{
				ModuleControl mc = (ModuleControl)c;
				if(m_model.RemoveModule(mc.GetModule()))
				{
					uaAddDel.m_llControl.add(c);
					c.m_bSelected = false;
					m_llControlSel.remove(c);
					it.remove(); //通过迭代器删除,避免ConcurrentModificationException
				}
			}
		}

		// Removed controls and any listener actions are recorded as one MultiUA; when nothing was
		// removed, nothing is recorded and the model is not marked modified.
		if(uaAddDel.m_llControl.size()>0)
		{
			if(listener.m_alUA.size()>0)
			{
				MultiUA uaMulti = new MultiUA();
				uaMulti.m_alUA.add(uaAddDel);
				uaMulti.m_alUA.addAll(listener.m_alUA);
				uaMulti.Do();
			}
			else
				uaAddDel.Do();

			m_bModified = true;
			UpdateScrollInfo();
			redraw();
		}
	}

	//全选,不管是否被选中过
	public void SelectAll()
	{
		if(m_llControl.size()==0)
			return;

		Iterator<Control> it = m_llControl.iterator();
		while(it.hasNext())
		{
			Control c = it.next();
			// Already selected controls are skipped so that none appears twice in the selection
			// list.
			if(c.m_bSelected)
				continue;

			c.m_bSelected = true;
			m_llControlSel.add(c);
		}

		redraw();
	}

	//核心,查表找出相应的ModuleControl
	public ModuleControl GetControl(Module module)
	{
		// Linear search by identity of the module; returns null when no module control holds it.
		Iterator<Control> it = m_llControl.iterator();
		while(it.hasNext())
		{
			Control c = it.next();
			if(c.m_eType==Control.Type.Module)
			{
				if(((ModuleControl)c).m_module==module)
					return((ModuleControl)c);
			}
		}

		return null;
	}

	//打开嵌套模型
	public void OpenNestedModel()
	{
		if(m_llControlSel.size()!=1 || m_llControlSel.get(0).m_eType!=Control.Type.Module)
			return;

		//已打开?
		ModuleControl mcContainer = (ModuleControl)m_llControlSel.get(0);
		// Every tab's control is cast to ModelControl. A tab whose view already edits this
		// module's nested model is selected instead of opening a second one.
		for(int i=0; i<Modeler.m_ctf.getItemCount(); i++)
		{
			CTabItem cti = Modeler.m_ctf.getItem(i);
			ModelControl mc = (ModelControl)cti.getControl();
			if(mc.m_mcContainer==mcContainer)
			{
				Modeler.m_ctf.setSelection(cti);
				Modeler.m_cModel = mc;
				Modeler.m_cModel.forceFocus();
				return;
			}
		}

		//Model
		Model model = (Model)mcContainer.GetModule().GetParam("Model");
		if(model!=null)
		{
			ModelControl cModel = new ModelControl(Modeler.m_ctf, SWT.NO_BACKGROUND | SWT.V_SCROLL | SWT.H_SCROLL);
			// The view edits a copy made through ToXML and FromXML, with the current model's file
			// name passed along; changes reach the container module only through Save.
			if(!cModel.Load(Model.FromXML(model.ToXML(), Modeler.m_cModel.m_model.m_strFileName)))
			{
				cModel.dispose();
				cModel = null;

				MessageBox mb = new MessageBox(Modeler.m_shell, SWT.ICON_ERROR | SWT.OK);
				mb.setText(Modeler.m_shell.getText());
				mb.setMessage("打开嵌套模型失败！");
				mb.open();
				return;
			}

			//Tab
			CTabItem cti = new CTabItem(Modeler.m_ctf, SWT.NONE); //自动add()
			cti.setControl(cModel);
			// The tab title is the current tab's title, a "|", and the container module's name.
			cti.setText(Modeler.m_ctf.getSelection().getText()+"|"+mcContainer.GetModule().GetName());

			Modeler.m_ctf.setSelection(cti); //也临时获得了焦点,但事后并未立即将其setSelection(null)没必要了
			Modeler.m_cModel = cModel;
			Modeler.m_cModel.forceFocus(); //临时获得了焦点

			//ModelControl
			Modeler.m_cModel.m_mcContainer = mcContainer;
			m_llmcNested.add(Modeler.m_cModel);
		}
	}

	ModelListenerImpl GetModelListener()
	{
		// Returns the first registered listener cast to ModelListenerImpl, or null when the model
		// has none.
		Set<ModelListener> setListener = m_model.GetListeners();
		Iterator<ModelListener> it = setListener.iterator();
		if(it.hasNext())
			return (ModelListenerImpl)it.next();
		return null;
	}
}
