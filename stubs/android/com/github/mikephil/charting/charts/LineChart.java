/*
 * Stand-in for MPAndroidChart's line chart view (com.github.mikephil.charting.charts.LineChart),
 * with the members of the two API versions the app uses (XLabels/YLabels and XAxis/YAxis/Legend,
 * the older ones being views of the newer). onDraw draws what it is given: grid, axes and their
 * labels, limit lines, each data set's line (filled, with circles and values as set), the
 * highlighted x index, legend and description. A touch, when enabled, highlights the nearest x
 * index and tells the listener. It does not pan or zoom.
 */
package com.github.mikephil.charting.charts;

import java.util.ArrayList;
import java.util.List;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.github.mikephil.charting.utils.XLabels;
import com.github.mikephil.charting.utils.YLabels;

public class LineChart extends View {
	private final XAxis xAxis = new XAxis();
	private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
	private final Legend legend = new Legend();
	private final XLabels xLabels = new XLabels(xAxis);
	private final YLabels yLabels = new YLabels(axisLeft);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float dp;

	private LineData data;
	private OnChartValueSelectedListener listener;
	private String description = "Description", noDataTextDescription, unit = "";
	private boolean drawYValues = true, drawBorder = true, drawLegend = true, drawUnitsInChart;
	private boolean highlightEnabled = true, highlightIndicatorEnabled = true, touchEnabled = true;
	private boolean drawGridBackground = true, drawVerticalGrid = true;
	/** 高亮的 x 序号, -1 为无 */
	private int highlighted = -1;
	/** animateY 的进度, 数值乘以它 */
	private float phaseY = 1f;
	/** 上次绘制的绘图区左右边, 触摸时换算 x 序号 */
	private float contentLeft, contentRight;

	public LineChart(Context context) {
		this(context, null);
	}

	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		dp = context.getResources().getDisplayMetrics().density;
	}

	public void setData(LineData data) {
		this.data = data;
		highlighted = -1;
		invalidate();
	}

	public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
		this.listener = l;
	}

	public XAxis getXAxis() {
		return xAxis;
	}

	public YAxis getAxisLeft() {
		return axisLeft;
	}

	public YAxis getAxisRight() {
		return axisRight;
	}

	public Legend getLegend() {
		return legend;
	}

	public XLabels getXLabels() {
		return xLabels;
	}

	public YLabels getYLabels() {
		return yLabels;
	}

	public void setStartAtZero(boolean startAtZero) {
		axisLeft.setStartAtZero(startAtZero);
		axisRight.setStartAtZero(startAtZero);
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setNoDataTextDescription(String text) {
		this.noDataTextDescription = text;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public void setDrawUnitsInChart(boolean enabled) {
		this.drawUnitsInChart = enabled;
	}

	public void setDrawYValues(boolean enabled) {
		this.drawYValues = enabled;
	}

	public void setDrawBorder(boolean enabled) {
		this.drawBorder = enabled;
	}

	public void setDrawLegend(boolean enabled) {
		this.drawLegend = enabled;
	}

	public void setDrawGridBackground(boolean enabled) {
		this.drawGridBackground = enabled;
	}

	public void setDrawVerticalGrid(boolean enabled) {
		this.drawVerticalGrid = enabled;
	}

	public void setHighlightEnabled(boolean enabled) {
		this.highlightEnabled = enabled;
	}

	public void setHighlightIndicatorEnabled(boolean enabled) {
		this.highlightIndicatorEnabled = enabled;
	}

	public void setTouchEnabled(boolean enabled) {
		this.touchEnabled = enabled;
	}

	/** 本图不能拖动与缩放, 以下三个开关无事可做 */
	public void setDragEnabled(boolean enabled) {
	}

	public void setScaleEnabled(boolean enabled) {
	}

	public void setPinchZoom(boolean enabled) {
	}

	/** 数值从 0 长到原值, 历时 millis 毫秒 */
	public void animateY(int millis) {
		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(millis);
		animator.addUpdateListener(a -> {
			phaseY = (Float) a.getAnimatedValue();
			invalidate();
		});
		animator.start();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!touchEnabled || data == null)
			return false;
		if (event.getAction() == MotionEvent.ACTION_UP) {
			int n = data.getXVals().size();
			int index = n <= 1 ? 0 : Math.round((event.getX() - contentLeft) / (contentRight - contentLeft) * (n - 1));
			for (int s = 0; s < data.getDataSets().size(); s++) {
				for (Entry e : data.getDataSets().get(s).entries) {
					if (e.getXIndex() == index) {
						highlighted = highlightEnabled ? index : -1;
						invalidate();
						if (listener != null)
							listener.onValueSelected(e, s);
						return true;
					}
				}
			}
			highlighted = -1;
			invalidate();
			if (listener != null)
				listener.onNothingSelected();
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight();
		paint.setPathEffect(null);
		if (data == null || data.getXVals().isEmpty()) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.rgb(247, 189, 51));
			paint.setTextSize(12 * dp);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText("No chart data available.", w / 2, h / 2, paint);
			if (noDataTextDescription != null && noDataTextDescription.length() > 0)
				canvas.drawText(noDataTextDescription, w / 2, h / 2 + 16 * dp, paint);
			return;
		}
		List<String> xVals = data.getXVals();

		// y 范围
		float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
		for (LineDataSet set : data.getDataSets()) {
			for (Entry e : set.entries) {
				min = Math.min(min, e.getVal());
				max = Math.max(max, e.getVal());
			}
		}
		// The axis runs exactly from the smallest value to the largest, or to the set axis limits.
		// The library's YAxis adds spacing above and below the data by default, and none is added
		// here.
		if (min > max)
			min = max = 0;
		if (axisLeft.startAtZero)
			min = Math.min(0, min);
		if (!Float.isNaN(axisLeft.axisMinValue))
			min = axisLeft.axisMinValue;
		if (!Float.isNaN(axisLeft.axisMaxValue))
			max = axisLeft.axisMaxValue;
		if (max <= min)
			max = min + 1;
		int count = Math.max(2, axisLeft.labelCount);
		String[] yText = new String[count];
		float[] yVal = new float[count];
		for (int i = 0; i < count; i++) {
			yVal[i] = min + (max - min) * i / (count - 1);
			yText[i] = format(axisLeft.valueFormatter, yVal[i], (max - min) / (count - 1) >= 1 ? 0 : 1) + (drawUnitsInChart ? unit : "");
		}

		// 绘图区
		paint.setTextSize(axisLeft.textSize * dp);
		float yLabelWidth = 0;
		for (String t : yText)
			yLabelWidth = Math.max(yLabelWidth, paint.measureText(t));
		float xTextSize = xAxis.textSize * dp, gap = 4 * dp;
		boolean xTop = xAxis.position == XAxis.XAxisPosition.TOP;
		boolean showLegend = legend.enabled && drawLegend;
		float left = getPaddingLeft() + gap + (axisLeft.enabled ? yLabelWidth + gap : 0);
		float right = w - getPaddingRight() - gap - (axisRight.enabled ? yLabelWidth + gap : 0);
		float top = getPaddingTop() + gap + (xAxis.enabled && xTop ? xTextSize + gap : 0);
		float bottom = h - getPaddingBottom() - gap - (xAxis.enabled && !xTop ? xTextSize + gap : 0)
				- (showLegend || description.length() > 0 ? legend.textSize * dp + gap : 0);
		contentLeft = left;
		contentRight = right;
		int n = xVals.size();
		float stepX = n <= 1 ? 0 : (right - left) / (n - 1);

		paint.setStyle(Paint.Style.FILL);
		if (drawGridBackground) {
			paint.setColor(Color.rgb(240, 240, 240));
			canvas.drawRect(left, top, right, bottom, paint);
		}
		paint.setStrokeWidth(1);
		if (axisLeft.drawGridLines) {
			paint.setColor(axisLeft.gridColor);
			for (float v : yVal)
				canvas.drawLine(left, y(v, min, max, top, bottom), right, y(v, min, max, top, bottom), paint);
		}
		if (drawVerticalGrid && xAxis.drawGridLines) {
			paint.setColor(xAxis.gridColor);
			for (int i = 0; i < n; i++)
				canvas.drawLine(x(i, n, left, right, stepX), top, x(i, n, left, right, stepX), bottom, paint);
		}
		if (xAxis.enabled && xAxis.drawAxisLine) {
			paint.setColor(xAxis.axisLineColor);
			canvas.drawLine(left, xTop ? top : bottom, right, xTop ? top : bottom, paint);
		}
		if (axisLeft.enabled && axisLeft.drawAxisLine) {
			paint.setColor(axisLeft.axisLineColor);
			canvas.drawLine(left, top, left, bottom, paint);
		}
		if (axisRight.enabled && axisRight.drawAxisLine) {
			paint.setColor(axisRight.axisLineColor);
			canvas.drawLine(right, top, right, bottom, paint);
		}
		if (drawBorder) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.BLACK);
			canvas.drawRect(left, top, right, bottom, paint);
			paint.setStyle(Paint.Style.FILL);
		}

		// 轴标签
		for (int i = 0; i < count; i++) {
			float y = y(yVal[i], min, max, top, bottom) + axisLeft.textSize * dp / 3;
			if (axisLeft.enabled)
				drawText(canvas, yText[i], left - gap, y, axisLeft.textColor, axisLeft.textSize, Paint.Align.RIGHT);
			if (axisRight.enabled)
				drawText(canvas, yText[i], right + gap, y, axisRight.textColor, axisRight.textSize, Paint.Align.LEFT);
		}
		if (xAxis.enabled) {
			paint.setTextSize(xTextSize);
			float widest = 0;
			for (String t : xVals)
				widest = Math.max(widest, paint.measureText(t));
			int skip = stepX <= 0 ? 1 : (int) Math.ceil((widest + gap) / stepX);
			float y = xTop ? top - gap : bottom + gap + xTextSize;
			for (int i = 0; i < n; i += Math.max(1, skip)) {
				float x = x(i, n, left, right, stepX);
				if (xAxis.avoidFirstLastClipping) {
					float half = paint.measureText(xVals.get(i)) / 2;
					x = Math.max(half, Math.min(w - half, x));
				}
				drawText(canvas, xVals.get(i), x, y, xAxis.textColor, xAxis.textSize, Paint.Align.CENTER);
			}
		}

		// 限制线
		List<LimitLine> limits = new ArrayList<LimitLine>(axisLeft.limitLines);
		limits.addAll(data.getLimitLines());
		for (LimitLine l : limits) {
			if (l.limit < min || l.limit > max)
				continue;
			float y = y(l.limit, min, max, top, bottom);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(l.lineColor);
			paint.setStrokeWidth(l.lineWidth * dp);
			paint.setPathEffect(l.dash == null ? null : new DashPathEffect(new float[] { l.dash[0] * dp, l.dash[1] * dp }, l.dashPhase));
			Path p = new Path();
			p.moveTo(left, y);
			p.lineTo(right, y);
			canvas.drawPath(p, paint);
			paint.setPathEffect(null);
			paint.setStyle(Paint.Style.FILL);
			boolean atRight = l.labelPosition == LimitLine.LimitLabelPosition.POS_RIGHT;
			drawText(canvas, l.getLabel(), atRight ? right - gap : left + gap, y - gap, l.textColor, l.textSize, atRight ? Paint.Align.RIGHT : Paint.Align.LEFT);
		}

		// 数据线
		for (LineDataSet set : data.getDataSets()) {
			if (set.entries.isEmpty())
				continue;
			// The points are always joined by straight segments in entry order, whereas
			// MPAndroidChart's LineDataSet can also draw cubic curves.
			Path line = new Path();
			for (int i = 0; i < set.entries.size(); i++) {
				Entry e = set.entries.get(i);
				float x = x(e.getXIndex(), n, left, right, stepX), y = y(e.getVal() * phaseY, min, max, top, bottom);
				if (i == 0)
					line.moveTo(x, y);
				else
					line.lineTo(x, y);
			}
			if (set.drawFilled) {
				Path fill = new Path(line);
				fill.lineTo(x(set.entries.get(set.entries.size() - 1).getXIndex(), n, left, right, stepX), bottom);
				fill.lineTo(x(set.entries.get(0).getXIndex(), n, left, right, stepX), bottom);
				fill.close();
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(set.fillColor);
				paint.setAlpha(set.fillAlpha);
				canvas.drawPath(fill, paint);
			}
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(set.color);
			paint.setStrokeWidth(set.lineWidth * dp);
			canvas.drawPath(line, paint);
			paint.setStyle(Paint.Style.FILL);
			for (Entry e : set.entries) {
				float x = x(e.getXIndex(), n, left, right, stepX), y = y(e.getVal() * phaseY, min, max, top, bottom);
				if (set.drawCircles) {
					paint.setColor(set.circleColor);
					canvas.drawCircle(x, y, set.circleSize * dp / 2, paint);
				}
				if (set.drawValues && drawYValues)
					drawText(canvas, format(set.valueFormatter, e.getVal(), 1), x, y - gap, set.valueTextColor, set.valueTextSize, Paint.Align.CENTER);
			}
			if (highlighted >= 0 && highlightIndicatorEnabled) {
				paint.setColor(set.highLightColor);
				paint.setStrokeWidth(dp);
				float x = x(highlighted, n, left, right, stepX);
				canvas.drawLine(x, top, x, bottom, paint);
			}
		}

		// 图例与描述
		float y = h - getPaddingBottom() - gap;
		if (showLegend) {
			float x = left;
			for (LineDataSet set : data.getDataSets()) {
				float box = legend.textSize * dp;
				paint.setColor(set.color);
				canvas.drawRect(x, y - box, x + box, y, paint);
				x += box + gap;
				String label = set.label == null ? "" : set.label;
				drawText(canvas, label, x, y, legend.textColor, legend.textSize, Paint.Align.LEFT);
				x += paint.measureText(label) + 2 * gap;
			}
		}
		drawText(canvas, description, w - getPaddingRight() - gap, y, Color.BLACK, legend.textSize, Paint.Align.RIGHT);
	}

	private static float y(float v, float min, float max, float top, float bottom) {
		return bottom - (v - min) / (max - min) * (bottom - top);
	}

	private static float x(int i, int n, float left, float right, float stepX) {
		return n <= 1 ? (left + right) / 2 : left + i * stepX;
	}

	private static String format(ValueFormatter f, float v, int decimals) {
		return f != null ? f.getFormattedValue(v) : decimals == 0 ? String.valueOf(Math.round(v)) : String.format("%.1f", v);
	}

	private void drawText(Canvas canvas, String text, float x, float y, int color, float size, Paint.Align align) {
		if (text == null || text.length() == 0)
			return;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		paint.setTextSize(size * dp);
		paint.setTextAlign(align);
		canvas.drawText(text, x, y, paint);
	}
}
