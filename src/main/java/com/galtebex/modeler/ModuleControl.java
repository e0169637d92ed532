/*
 * Draws one Module as a rounded box: an input-port column on the left if the module has inputs,
 * the name and a progress bar in the middle, and an output-port column on the right if it has
 * outputs. Update sizes the box from the name's text extent and the port counts. Draw, HitTest,
 * IsIntersect and GetPortLocation each rebuild that layout from the module location minus the
 * scroll-bar selections, so they must change together. HitTest toggles m_portSel, which DrawPort
 * then outlines.
 */
package com.galtebex.modeler;

import com.galtebex.model.Module;
import com.galtebex.model.Port;

import java.awt.Point;
import java.util.ArrayList;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;

public class ModuleControl extends Control {
	
	/**
	 * Minimum width and height of the box; the name or a tall port column can only enlarge it.
	 */
	static final int BOX_SIZE = 64;
	static final int NAME_MARGIN = 5;
	static final int PROGRESS_HEIGHT = 5;
	static final int PROGRESS_MARGIN = 3;
	static final int PORT_SPACE = 2;

	Module		m_module;
	/**
	 * Full size including both port columns, while m_nBoxWidth covers only the middle name area.
	 */
	Point		m_ptSize;
	int			m_nBoxWidth;
	Port		m_portSel;
	
	ModuleControl(ModelControl cModel, Module module) {
		
		m_cModel = cModel;
		m_eType = Type.Module;
		m_ptSize = new Point(0, 0);
		
		//	The width of box will be used to place display name
		m_nBoxWidth = 0;
		
		//	The currently selected port
		m_portSel = null;
		
		// m_cModel must be assigned before this call, because Update opens a GC on it to measure
		// the name.
		this.SetModule(module);
	}
	
	void SetModule(Module module) {
		m_module = module;
		this.Update();
	}
	
	Module GetModule() {
		return m_module;
	}
	
	Point GetSize() {
		return m_ptSize;
	}
	
	void Update() {
		
		//	Calculate size of box
		m_ptSize.x = BOX_SIZE;
		m_ptSize.y = BOX_SIZE;
		m_nBoxWidth = BOX_SIZE;
		if(m_module == null) {
			return;
		}
		// The GC exists only to measure text and is disposed straight after.
		GC gc = new GC(m_cModel);
		String str = m_module.GetName();
		org.eclipse.swt.graphics.Point size = gc.textExtent(str);
		gc.dispose();
		
		// Example: a name extent of 80x15 becomes 90x30, so the width grows to 90 while the height
		// stays at BOX_SIZE 64.
		size.x += NAME_MARGIN * 2;
		size.y += NAME_MARGIN * 3;
		if(size.x > m_ptSize.x)
			m_ptSize.x = size.x;
		if(size.y > m_ptSize.y)
			m_ptSize.y = size.y;
		
		// Captured before the port columns are added, so it is the width of the middle area alone.
		m_nBoxWidth = m_ptSize.x;
		
		//	Add the input port width
		ArrayList<Port> alInputPort = m_module.GetInputPorts();
		// Each side that has ports gets a column PORT_SIZE pixels wide. A side with no ports adds
		// nothing.
		if(alInputPort.size() > 0) {
			m_ptSize.x += PORT_SIZE;
		}
		
		//	Add the output port width
		ArrayList<Port> alOutputPort = m_module.GetOutputPorts();
		if(alOutputPort.size() > 0) {
			m_ptSize.x += PORT_SIZE;
		}
		
		// Each port takes a 16-pixel slot plus a PORT_SPACE gap; with 3 ports a column needs 54 -
		// 2 + 2 * PORT_MARGIN pixels, which replaces the height only if it is larger.
		int nPortSize = 16 + PORT_SPACE;
		
		//	Update the height
		int n = nPortSize * alInputPort.size() - PORT_SPACE + PORT_MARGIN * 2;
		if(n > m_ptSize.y)
			m_ptSize.y = n;
		
		n = nPortSize * alOutputPort.size() - PORT_SPACE + PORT_MARGIN * 2;
		if(n > m_ptSize.y)
			m_ptSize.y = n;
	}
	
	@Override
	void Draw(GC gc, Canvas canvas) {
		
		if(m_module == null) {
			return;
		}
		
		Point ptLocation = m_module.GetLocation();
		
		// Canvas position is the model location minus the scroll offsets; a missing scroll bar
		// counts as 0.
		Rectangle rc = new Rectangle(
				ptLocation.x - (canvas.getHorizontalBar() != null ? canvas.getHorizontalBar().getSelection(): 0), 
				ptLocation.y - (canvas.getVerticalBar() != null ? canvas.getVerticalBar().getSelection() : 0),
				m_ptSize.x, m_ptSize.y);
		
		//	Draw background
		gc.setBackground(new Color(null, 247, 247, 247));
		// The whole box is filled first, and the column fills are painted over it.
		gc.fillRoundRectangle(rc.x, rc.y, rc.width, rc.height, 8, 8);
		
		Rectangle rcPort = new Rectangle(rc.x + PORT_MARGIN, rc.y + PORT_MARGIN, 16, 16);
		
		//	Draw the input port area
		ArrayList<Port> alInputPort = m_module.GetInputPorts();
		if(alInputPort.size() > 0) {
			rc.width = PORT_SIZE;
			gc.setBackground(new Color(null, 204, 204, 204));
			gc.fillRoundRectangle(rc.x, rc.y, rc.width, rc.height, 8, 8);
			// Squares off the column's inner corners so it joins the middle area without a rounded
			// gap.
			gc.fillRectangle(rc.x + rc.width - 4, rc.y, 4, rc.height);
			
			//	Draw input port
			for(int i = 0; i < alInputPort.size(); i++) {
				
				//	Draw port
				DrawPort(gc, alInputPort.get(i), rcPort, true);
				rcPort.y += rcPort.height + PORT_SPACE;
			}
			
			// Moves rc onto the middle area, so the name and progress bar start right of the input
			// column.
			rc.x += PORT_SIZE;
		}
		
		//	Draw the display name
		rc.width = m_nBoxWidth;
		String str = m_module.GetName();
		org.eclipse.swt.graphics.Point size = gc.textExtent(str);
		gc.setForeground(new Color(null, 63, 63, 63));
		
		//	Draw multiple line string centered
		String[] strs = str.replace("\r", "").split("\n");
		// The whole name block is centered in the height left above the progress bar, and each
		// line is then centered horizontally on its own width.
		int y = rc.y + (rc.height - PROGRESS_HEIGHT - size.y) / 2;
		for(int i = 0; i < strs.length; i++) {
			org.eclipse.swt.graphics.Point sizeLine = gc.textExtent(strs[i]);
			gc.drawText(strs[i], rc.x + (rc.width - sizeLine.x) / 2, y, true);
			y += sizeLine.y;
		}
		
		//	Draw progress rectangle
		Rectangle rcProgress = new Rectangle(rc.x + PROGRESS_MARGIN, rc.y + rc.height - PROGRESS_HEIGHT - PROGRESS_MARGIN,
				rc.width - PROGRESS_MARGIN * 2, PROGRESS_HEIGHT);
		
		//	Calculate the progress width
		int nProgress = (int)(rcProgress.width * m_module.GetProgress());
		// Example: a bar 84 wide at progress 0.5 gives 42; a value above 1 is clamped so the fill
		// never passes the track.
		if(nProgress > rcProgress.width)
			nProgress = rcProgress.width;
		
		//	Calculate the fill color
		gc.setBackground(
				nProgress == 0 ? new Color(null, 255, 144, 0) :
					(nProgress < rcProgress.width ? new Color(null, 102, 102, 102) : new Color(null, 0, 170, 232)));
		
		// The track color marks three states: orange at zero, grey while partial with a green fill
		// drawn on top, and blue when full.
		gc.fillRoundRectangle(rcProgress.x, rcProgress.y, rcProgress.width, rcProgress.height, 6, 6);
		
		//	Draw progress bar
		if(nProgress > 0 && nProgress < rcProgress.width) {
			gc.setBackground(new Color(null, 0, 255, 0));
			gc.fillRoundRectangle(rcProgress.x, rcProgress.y, nProgress, rcProgress.height, 6, 6);
		}
		
		//	Draw the output port area
		rc.x += m_nBoxWidth;
		ArrayList<Port> alOutputPort = m_module.GetOutputPorts();
		if(alOutputPort.size() > 0) {
			rc.width = PORT_SIZE;
			gc.setBackground(new Color(null, 204, 204, 204));
			gc.fillRoundRectangle(rc.x, rc.y, rc.width, rc.height, 8, 8);
			// Squares off the left edge, mirroring the input column.
			gc.fillRectangle(rc.x, rc.y, 4, rc.height);
			
			//	Draw output port
			rcPort.x = rc.x + PORT_MARGIN;
			rcPort.y = rc.y + PORT_MARGIN;
			for(int i = 0; i < alOutputPort.size(); i++) {
				
				DrawPort(gc, alOutputPort.get(i), rcPort, false);
				rcPort.y += rcPort.height + PORT_SPACE;
			}
		}
		
		//	Draw the border
		gc.setLineWidth(2);
		gc.setForeground(
				m_bSelected ? new Color(null, 6, 125, 253) : new Color(null, 204, 204, 204));
		// rc was shifted and narrowed while drawing the parts, so it is rebuilt to the full box
		// for the border.
		rc.x = ptLocation.x - (canvas.getHorizontalBar() != null ? canvas.getHorizontalBar().getSelection(): 0);
		rc.y = ptLocation.y - (canvas.getVerticalBar() != null ? canvas.getVerticalBar().getSelection() : 0);
		rc.width = m_ptSize.x;
		rc.height = m_ptSize.y;
		gc.drawRoundRectangle(rc.x, rc.y, rc.width, rc.height, 8, 8);
	}
	
	@Override
	HitTestType HitTest(org.eclipse.swt.graphics.Point pt) {
		
		if(m_module == null) {
			return HitTestType.Invalid;
		}
		
		Point ptLocation = m_module.GetLocation();
		// Rebuilds the same layout as Draw, so hit areas match what is painted.
		Rectangle rc = new Rectangle(ptLocation.x - m_cModel.getHorizontalBar().getSelection(), 
				ptLocation.y - m_cModel.getVerticalBar().getSelection(), m_ptSize.x, m_ptSize.y);
		
		int i;
		
		Rectangle rcPort = new Rectangle(rc.x + PORT_MARGIN, rc.y + PORT_MARGIN, 16, 16);

		ArrayList<Port> alInputPort = m_module.GetInputPorts();
		
		if(alInputPort.size() > 0) {
			rc.width = PORT_SIZE;
			
			if(rc.contains(pt)) {
				
				//	Hit testing the input port
				for(i = 0; i < alInputPort.size(); i++) {
					
					Port port = alInputPort.get(i);
					
					//	If the point is in the port rectangle
					if(rcPort.contains(pt)) {
						// Clicking the selected port again clears the selection; a click in the
						// column that misses every port still returns InputPort but leaves the
						// selection as it was.
						m_portSel = m_portSel == port ? null : port;
						break;
					}
					
					rcPort.y += rcPort.height + PORT_SPACE;
				}
				
				return HitTestType.InputPort;
			}
			
			rc.x += PORT_SIZE;
		}
		
		//	Check if the point is in the box area
		rc.width = m_nBoxWidth;
		// Box is reported only for the middle area, which lies between the two port columns.
		if(rc.contains(pt)) {
			return HitTestType.Box;
		}
		
		rc.x += m_nBoxWidth;
		
		ArrayList<Port> alOutputPort = m_module.GetOutputPorts();
		
		if(alOutputPort.size() > 0) {
			rc.width = PORT_SIZE;
			if(rc.contains(pt)) {
				
				// Output slots start at the top of the output column, like the input slots.
				rcPort.x = rc.x + PORT_MARGIN;
				rcPort.y = rc.y + PORT_MARGIN;
				for(i = 0; i < alOutputPort.size(); i++) {
					
					Port port = alOutputPort.get(i);
					
					//	If the point is in the port rectangle
					if(rcPort.contains(pt)) {
						m_portSel = m_portSel == port ? null : port;
						break;
					}
					
					rcPort.y += rcPort.height + PORT_SPACE;
				}
				
				return HitTestType.OutputPort;
			}
		}
		
		// Reached when the point lies outside the input column, middle area and output column.
		return HitTestType.Invalid;
	}
	
	@Override
	Boolean IsIntersect(Rectangle rc) {

		if(m_module == null) {
			return false;
		}
		
		Point ptLocation = m_module.GetLocation();
		
		Rectangle rcThis = new Rectangle(
				ptLocation.x - m_cModel.getHorizontalBar().getSelection(), 
				ptLocation.y - m_cModel.getVerticalBar().getSelection(), m_ptSize.x, m_ptSize.y);
		
		// rc is compared in the same scrolled coordinates that Draw uses.
		return rc.intersects(rcThis);
	}

	/**
	 * Paints one port as a filled circle, green for input and yellow for output, with its type's
	 * image centered inside if Modeler has image data for that type. The image is created and
	 * disposed on each call. The selected port gets a yellow ring.
	 */
	void DrawPort(GC gc, Port port, Rectangle rcPort, Boolean bInput) {
		
		//	Draw the port as circle
		Color cr = bInput ? new Color(null, 0, 215, 0) : new Color(null, 215, 215, 0);
		gc.setBackground(cr);
		gc.fillOval(rcPort.x, rcPort.y, rcPort.width, rcPort.height);
		
		//	Draw image
		if(Modeler.m_hmPortImageData.containsKey(port.GetType())) {
			ImageData id = Modeler.m_hmPortImageData.get(port.GetType());
			Image image = new Image(Modeler.m_shell.getDisplay(), id);
			gc.drawImage(image, rcPort.x + (rcPort.width - id.width) / 2, 
					rcPort.y + (rcPort.height - id.height) / 2);
			image.dispose();
		}
		
		if(port == m_portSel) {
			gc.setLineWidth(2);
			gc.setForeground(new Color(null, 255, 255, 0));
			gc.drawOval(rcPort.x, rcPort.y, rcPort.width, rcPort.height);
		}
	}
	
	/**
	 * Writes into pt the point where a link attaches: the left edge for an input and the right
	 * edge for an output, at the vertical center of slot i. For example, i = 2 gives rc.y +
	 * PORT_MARGIN + 36 + 8. It returns false and leaves pt unchanged when FindPort reports -1.
	 */
	Boolean GetPortLocation(Port port, Boolean bInput, Point pt) {
		
		int i = m_module.FindPort(port, bInput);
		if(i == -1)
			return false;
		
		Point ptLocation = m_module.GetLocation();
		
		Rectangle rc = new Rectangle(ptLocation.x - m_cModel.getHorizontalBar().getSelection(), 
				ptLocation.y - m_cModel.getVerticalBar().getSelection(), m_ptSize.x, m_ptSize.y);
		
		pt.x = bInput ? rc.x : rc.x + rc.width;
		pt.y = rc.y + PORT_MARGIN + (16 + PORT_SPACE) * i + 16 / 2;
		
		return true;
	}
}
