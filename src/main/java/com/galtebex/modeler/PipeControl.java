/*
 * Draws a pipe between two module ports as a line with an arrowhead at its midpoint and square end
 * markers, reports whether a point hits the pipe, and reports whether the pipe crosses a
 * rectangle. Draw, HitTest and IsIntersect each recompute the endpoints the same way. The start is
 * the incoming module's port location fetched with false, moved right by END_RADIUS. The end is
 * the outgoing module's port location fetched with true, moved left by END_RADIUS. The rectangle
 * test relies on encode and LineIntersectRect.
 */
package com.galtebex.modeler;

import com.galtebex.model.Pipe;

import java.awt.Point;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;

public class PipeControl extends Control
{
	final int END_RADIUS = 5;
	
	/**
	 * Each edge has its own bit, so outcodes can be combined with OR and compared with AND.
	 */
	static final int Left = 0x0001;
	static final int Right = 0x0002;
	static final int Bottom = 0x0004;
	static final int Top = 0x0008;
	
	Pipe m_pipe;
	ModuleControl m_mcIncoming;
	ModuleControl m_mcOutgoing;

	PipeControl(ModelControl cModel, Pipe pipe, ModuleControl mcIncoming, ModuleControl mcOutgoing)
	{
		m_cModel = cModel;
		m_eType = Control.Type.Pipe;

		m_pipe = pipe;
		m_mcIncoming = mcIncoming;
		m_mcOutgoing = mcOutgoing;
	}
	
	@Override
	void Draw(GC gc, Canvas canvas)
	{
		if (m_pipe == null)
			return;

		Point ptFrom = new Point();
		m_mcIncoming.GetPortLocation(m_pipe.GetIncomingPort(), false, ptFrom);
		ptFrom.x += END_RADIUS;

		Point ptTo = new Point();
		m_mcOutgoing.GetPortLocation(m_pipe.GetOutgoingPort(), true, ptTo);
		ptTo.x -= END_RADIUS;

		gc.setLineWidth(2);
		Color cr = m_bSelected ? new Color(null, 6, 125, 253) : new Color(null, 143, 179, 205);
		gc.setForeground(cr);
		gc.setBackground(cr);
		gc.drawLine(ptFrom.x, ptFrom.y, ptTo.x, ptTo.y);
		
		// Draw arrow.
		double r = Math.sqrt((ptFrom.x - ptTo.x) * (ptFrom.x - ptTo.x) + (ptFrom.y - ptTo.y) * (ptFrom.y - ptTo.y));
		if (r > 0)
		{
			int[] points = new int[6];
			
			// The angle a points from ptTo back toward ptFrom; acos alone gives only 0 to pi, so a
			// negative y difference mirrors it into the lower half. For example, from (0,0) to
			// (100,0) gives a = pi, and the wings land near (41,-5) and (41,5), so the tip at
			// (50,0) points toward ptTo.
			double a = Math.acos((ptFrom.x - ptTo.x) / r);
			if (ptFrom.y - ptTo.y < 0)
				a = 2 * Math.PI - a;
			
			points[0] = (int)((ptFrom.x + ptTo.x) * 0.5);
			points[1] = (int)((ptFrom.y + ptTo.y) * 0.5);

			double d = a - Math.PI / 6;
			points[2] = (int)(points[0] + 10 * Math.cos(d));
			points[3] = (int)(points[1] + 10 * Math.sin(d));

			d = a + Math.PI / 6;
			points[4] = (int)(points[0] + 10 * Math.cos(d));
			points[5] = (int)(points[1] + 10 * Math.sin(d));
			
			gc.fillPolygon(points);
		}
		
		// Draw end markers.
		Rectangle rc = new Rectangle(ptFrom.x - 10, ptFrom.y - 5, 10, 10);
		gc.fillRectangle(rc);
		
		rc.x = ptTo.x;
		rc.y = ptTo.y - 5;
		gc.fillRectangle(rc);
	}
	
	@Override
	HitTestType HitTest(org.eclipse.swt.graphics.Point pt)
	{
		if (m_pipe == null)
			return Control.HitTestType.Invalid;

		Point ptFrom = new Point();
		m_mcIncoming.GetPortLocation(m_pipe.GetIncomingPort(), false, ptFrom);
		ptFrom.x += END_RADIUS;
		
		Point ptTo = new Point();
		m_mcOutgoing.GetPortLocation(m_pipe.GetOutgoingPort(), true, ptTo);
		ptTo.x -= END_RADIUS;
		
		Point ptA = new Point(pt.x - ptFrom.x, pt.y - ptFrom.y);
		Point ptB = new Point(ptTo.x - ptFrom.x, ptTo.y - ptFrom.y);
		
		// The cross product's magnitude divided by the length of ptB is the perpendicular distance
		// from pt to the infinite line through both endpoints.
		double d = Math.abs((double)ptA.x * ptB.y - (double)ptB.x * ptA.y);
		d /= Math.sqrt(ptB.x * ptB.x + ptB.y * ptB.y);
		if (d < END_RADIUS)
		{
			// The distance check alone also accepts points beyond the segment's ends, so pt is
			// also bounded along the line's dominant axis.
			if (Math.abs(ptFrom.x - ptTo.x) > Math.abs(ptFrom.y - ptTo.y))
			{
				if (pt.x >= Math.min(ptFrom.x,  ptTo.x) && pt.x <= Math.max(ptFrom.x, ptTo.x))
					return Control.HitTestType.Pipe;
			}
			else if (pt.y >= Math.min(ptFrom.y,  ptTo.y) && pt.y <= Math.max(ptFrom.y, ptTo.y))
				return Control.HitTestType.Pipe;
		}
		
		return Control.HitTestType.Invalid;
	}
	
	// Outcode of a point relative to the rectangle (Cohen-Sutherland clipping).
	int encode(Point pt, Rectangle rc)
	{
		int code = 0;
		
		// Both edges are inclusive, so a point exactly on an edge gets no bit.
		if (pt.x < rc.x)
			code |= Left;
		else if (pt.x > rc.x + rc.width)
			code |= Right;
		
		if (pt.y < rc.y)
			code |= Bottom;
		else if (pt.y > rc.y + rc.height)
			code |= Top;
		
		return code;
	}
	
	boolean LineIntersectRect(Point ptA, Point ptB, Rectangle rc)
	{
		int code1 = 0, code2 = 0;
		float m = 0.0f;
		boolean done = false, ok = false;
		
		// Each pass either accepts the segment (both codes zero), rejects it (both ends outside
		// the same edge), or clips one outside endpoint onto an edge and tests again.
		while (!done)
		{
			code1 = encode(ptA, rc);
			code2 = encode(ptB, rc);
			
			if ((code1 | code2) == 0)
			{
				done = true;
				ok = true;
			}
			else
			{
				if ((code1 & code2) != 0)
					done = true;
				else
				{
					// After the swap, ptA is always the outside endpoint, which is the one
					// clipped.
					if (code1 == 0)
					{
						Point ptSwap = ptA; ptA = ptB; ptB = ptSwap;
						int swap = code1; code1 = code2; code2 = swap;
					}

					if (Math.abs(ptB.x - ptA.x) > 1.0e-10)
						m = (float)(ptB.y - ptA.y) / (ptB.x - ptA.x);
					else
						m = 0.0f;
					
					if ((code1 & Left) != 0)
					{
						// These updates change the caller's Point objects, and the compound
						// assignment truncates the float result to an int.
						ptA.y += (rc.x - ptA.x) * m;
						ptA.x = rc.x;
					}
					else if ((code1 & Right) != 0)
					{
						ptA.y += (rc.x + rc.width - ptA.x) * m;
						ptA.x = rc.x + rc.width;
					}
					else if ((code1 & Bottom) != 0)
					{
						// A near-zero slope means a horizontal line, so x stays as it is and only
						// y moves to the edge.
						if (Math.abs(m) > 1.0e-10)
							ptA.x += (rc.y - ptA.y) / m;
						ptA.y = rc.y;
					}
					else if ((code1 & Top) != 0)
					{
						if (Math.abs(m) > 1.0e-10)
							ptA.x += (rc.y + rc.height - ptA.y) / m;
						ptA.y = rc.y + rc.height;
					}
				}
			}
		}
		
		return ok;
	}
	
	@Override
	Boolean IsIntersect(Rectangle rc)
	{
		if (m_pipe == null)
			return false;

		Point ptFrom = new Point();
		m_mcIncoming.GetPortLocation(m_pipe.GetIncomingPort(), false, ptFrom);
		ptFrom.x += END_RADIUS;
		
		Point ptTo = new Point();
		m_mcOutgoing.GetPortLocation(m_pipe.GetOutgoingPort(), true, ptTo);
		ptTo.x -= END_RADIUS;

		// ptFrom and ptTo are fresh locals, so the clipping's changes to them do not affect
		// anything else.
		return LineIntersectRect(ptFrom, ptTo, rc);
	}

}
