package com.galtebex.modeler;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;

/**
 * Base class for canvas items. Draw does nothing, HitTest returns Invalid and IsIntersect returns
 * false, so a subclass must override these to be drawn, clicked or box-selected.
 */
class Control {

	/**
	 * 模块端口的大小与边距。
	 */
	static final int PORT_SIZE = 22;
	static final int PORT_MARGIN = 3;

	/**
	 * 点击测试结果。
	 */
	enum HitTestType {
		/**
		 * 无效。
		 */
		Invalid,
		/**
		 * 盒体。
		 */
		Box,
		/**
		 * 输入端口。
		 */
		InputPort,
		/**
		 * 输出端口。
		 */
		OutputPort,
		/**
		 * The point lies on a pipe.
		 */
		Pipe;
	}

	enum Type {
		/**
		 * 无效。
		 */
		Invalid,
		/**
		 * 模块。
		 */
		Module,
		/**
		 * 管道。
		 */
		Pipe;
	}

	protected ModelControl m_cModel = null;
	/**
	 * 控件对象类型。
	 */
	protected Type m_eType = Type.Invalid;
	/**
	 * 是否选中。
	 */
	protected Boolean m_bSelected = false;
	
	/**
	 * 绘制控件。
	 * @param gc GC。
	 * @param canvas Canvas。
	 */
	void Draw(GC gc, Canvas canvas) {
	}
	
	/**
	 * 点击测试。
	 * @param pt 点击点坐标。
	 * @return 返回点击点在控件块中的位置。
	 */
	HitTestType HitTest(Point pt) {
		return HitTestType.Invalid;
	}
	
	Boolean IsIntersect(Rectangle rc) {
		return false;
	}
}
