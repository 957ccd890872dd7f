/*
 * Draws a step-count area chart on a white background and lets the user tap a day to select it.
 * setData stores the models and, when the item count changes, calculateGrid rebuilds the column
 * and row pixel arrays; onDraw also rebuilds them whenever the view size changes. onDraw must run
 * drawYAxisText before drawFillArea, because the first sets the rounded y maximum that the second
 * scales with. drawFillArea then caches each point's height in positionArray for touch hit
 * testing. dispatchTouchEvent maps a press and release to a column, toggles the highlighted day
 * and reports the point and its count through PositionMarkCallback.
 */
package com.calvotor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.calvotor.model.PedometerModel;
import com.calvotor.watch.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 计步折线图
 */
public class PedometerView extends View {
    private static final String TAG = PedometerView.class.getSimpleName();
    private static final int X_AXIS_SUM = 7;//x轴显示的个数

    private int xAxisSum = X_AXIS_SUM;//x轴显示的个数
    private int yAxisSum = 5;//y轴显示的个数
    private int[] xAxisArray;//x轴个数及坐标数组，有序创建
    private int[] yAxisArray;//y轴个数及坐标数组，有序创建
    /**
     * Right margin past the last column, as a fraction of one column width; horizontal grid lines
     * end halfway into this margin.
     */
    private float xAxisMinProportion = 0.75f;//默认x轴grid和space的比例关系
    /**
     * Gap between the top labeled row and the edge row above it, as a fraction of one row step.
     */
    private float yAxisMinProportion = 0.25f;//默认y轴grid和space的比例关系
    private float topProportion = 1;//默认page间上边间距
    private float bottomProportion = 1;//默认page间下边间距

    /**
     * With topProportion and bottomProportion this splits the height 1:4:1, so the plot band is
     * the middle four sixths and the bottom sixth holds the x labels.
     */
    private float middleProportion = 4;//默认上下边间距间隔所占比例
    /**
     * -1 means no day is highlighted; otherwise an index into models and the column arrays.
     */
    private int choseDay = -1;//默认选取高亮的时间区域
    private int width;//整个view控件的宽度
    private int height;//整个view控件的高度
    private int yAxisLeftWidth;//y轴左边的长度
    private float xAxisWidth;//x轴宽度
    private int xAxisTextGap;//x轴文字与x轴的距离
    private int xAxisTextGap1;//x轴周文字与日期文字之间的距离
    private int yAxisTextGap;//y轴文字与y轴的距离
    private float xAxisGridWidth = 0;//x轴每个grid的宽度
    /**
     * Screen y of each data point, filled by drawFillArea and read by touch hit testing and the
     * callback.
     */
    private int[] positionArray;//当点击文字时，对应文字上方点的位置，算是添加的缓存
    private Context mContext;
    private Paint mPaint;
    private TextPaint mChoseTextPaint;
    private TextPaint mTextPaint;
    private PaintFlagsDrawFilter drawFilter;
    /**
     * Value mapped to the top labeled grid row; stays 0 until the first drawYAxisText.
     */
    private int yAxisValueMax = 0;//y轴的最大值，画表时计算出来
    private PositionMarkCallback mCallback;
    /**
     * Column hit on ACTION_DOWN, or -1; ACTION_UP only selects when it lands in the same column.
     */
    private int downPosition = -1;//按下时的位置
    private List<PedometerModel> models = new ArrayList<>();
    /**
     * False when setData got null or empty input and filled models with blank placeholders.
     */
    private boolean hasData = false;//判断是否有数据

    public PedometerView(Context context) {
        this(context, null);
    }

    public PedometerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PedometerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * 计算坐标栅格
     */
    private void calculateGrid() {
        // The space right of the y labels holds xAxisSum - 1 full columns plus the margin
        // fraction. Example: width 1000, yAxisLeftWidth 100 and 7 columns give 900 / 6.75 ≈ 133.3,
        // so columns sit at 100, 233, up to 900.
        float temp = (width - yAxisLeftWidth) / (xAxisSum - 1 + xAxisMinProportion);
        xAxisGridWidth = temp;
        xAxisArray = new int[xAxisSum + 1];
        positionArray = new int[xAxisSum];//为数组赋值
        for (int i = 0; i < xAxisSum + 1; i++) {
            // The extra last entry is the right end for horizontal lines: 900 + 0.375 × 133.3 =
            // 950 in the example above.
            if (i == xAxisSum) {
                xAxisArray[i] = (int) (yAxisLeftWidth + (i - 1) * temp + xAxisMinProportion * temp / 2);
            } else {
                xAxisArray[i] = (int) (yAxisLeftWidth + i * temp);
            }
        }
        // Index 0 is the baseline and higher indices move upward, with yAxisSum + 1 the top edge.
        // Example: height 600 gives unit 100, top 100 and step 400 / 5.25 ≈ 76.2, so index 5 lands
        // at 119 and the baseline near 500.
        float yUnitHeight = height / (topProportion + bottomProportion + middleProportion);
        float yTopHeight = yUnitHeight * topProportion;
        float yGap = middleProportion * yUnitHeight / (yAxisSum + yAxisMinProportion);
        yAxisArray = new int[yAxisSum + 2];
        yAxisArray[yAxisSum + 1] = (int) yTopHeight;
        yAxisArray[yAxisSum] = (int) (yTopHeight + yAxisMinProportion * yGap);
        for (int i = yAxisSum - 1; i >= 0; i--) {
            yAxisArray[i] = (int) (yAxisArray[yAxisSum] + (yAxisSum - i) * yGap);
        }
    }

    /**
     * 填充表区域
     */
    private void drawFillArea(Canvas canvas) {
        // Pixels per step: yAxisValueMax lands on row yAxisSum, so drawYAxisText must already have
        // run in this draw. For example, a 380 px span with maximum 8000 gives 0.0475 px per step.
        final float xAxisY = yAxisArray[0];
        float yAxisGap = (float) (yAxisArray[0] - yAxisArray[yAxisSum]) / yAxisValueMax;
        Path path = new Path();
        path.moveTo(xAxisArray[0], xAxisY);
        int size = models.size();
        // positionArray has xAxisSum slots, which setData keeps equal to models.size().
        for (int i = 0; i < size; i++) {
            float y = xAxisY - models.get(i).count * yAxisGap;
            positionArray[i] = (int) y;
            path.lineTo(xAxisArray[i], y);
        }
        // Dropping back to the baseline at the last column closes the shape into a filled area
        // under the line.
        path.lineTo(xAxisArray[size - 1], xAxisY);
        path.close();
        mPaint.setColor(getResources().getColor(R.color.chart_fill_color));//设置画笔的颜色
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);//设置填充样式
        mPaint.setAntiAlias(true);//去锯齿
        canvas.drawPath(path, mPaint);//绘制区域
    }

    /**
     * 画表上的方格
     */
    private void drawGrid(Canvas canvas) {
        mPaint.setColor(getResources().getColor(R.color.chart_gridline_color));
        mPaint.setStrokeWidth(xAxisWidth);
        // The baseline is stroked half its width lower, so its top edge sits on row 0 instead of
        // straddling it.
        canvas.drawLine(0, yAxisArray[0] + xAxisWidth / 2, width, yAxisArray[0] + xAxisWidth / 2, mPaint);
        mPaint.setStrokeWidth(getResources().getDimension(R.dimen.chart_grid_line));
        //画y轴横线
        for (int i = 1; i < yAxisSum + 1; i++) {
            // Horizontal lines span from the first column to the margin point stored at index
            // xAxisSum.
            canvas.drawLine(xAxisArray[0], yAxisArray[i], xAxisArray[xAxisSum], yAxisArray[i], mPaint);
        }
        //画x轴竖线
        for (int j = 0; j < xAxisSum; j++) {
            // Vertical lines run from the baseline up to the top edge row.
            canvas.drawLine(xAxisArray[j], yAxisArray[0], xAxisArray[j], yAxisArray[yAxisSum + 1], mPaint);
        }
    }

    /**
     * 浮起标记的绘制，目前不绘制任何内容
     */
    private void drawPedometerMarker(Canvas canvas) {
        TextView textView = new TextView(mContext);
    }

    /**
     * x轴的文字/当天加粗/及底部文字区域的绘制
     */
    private void drawXAxisText(Canvas canvas) {
        // Colors and sizes are reapplied on each draw, because onDraw enlarges mChoseTextPaint for
        // the no-data message and drawYAxisText recolors mTextPaint.
        mChoseTextPaint.setColor(getResources().getColor(R.color.chart_text_color_xaxis_pre));
        mChoseTextPaint.setTextSize(getResources().getDimension(R.dimen.font_size_text_small));
        mTextPaint.setColor(getResources().getColor(R.color.chart_text_color_xaxis_nor));
        mTextPaint.setTextSize(getResources().getDimension(R.dimen.font_size_text_small));
        float y = yAxisArray[0];
        int size = models.size();
        for (int i = 0; i < size; i++) {
            String str = models.get(i).week;
            // Half widths center the weekday and date labels on their column; the date row sits
            // xAxisTextGap1 below the baseline, under the weekday row.
            float textLen = mTextPaint.measureText(str) / 2;
            String dateText = models.get(i).date;
            float dateLen = mTextPaint.measureText(dateText) / 2;
            if (i == choseDay) {
                canvas.drawText(str, xAxisArray[i] - textLen, y + xAxisWidth + xAxisTextGap, mChoseTextPaint);
                canvas.drawText(dateText, xAxisArray[i] - dateLen, y + xAxisWidth + xAxisTextGap1, mChoseTextPaint);
            } else {
                canvas.drawText(str, xAxisArray[i] - textLen, y + xAxisWidth + xAxisTextGap, mTextPaint);
                canvas.drawText(dateText, xAxisArray[i] - dateLen, y + xAxisWidth + xAxisTextGap1, mTextPaint);
            }
        }
    }

    /**
     * y轴的绘制
     */
    private void drawYAxisText(Canvas canvas) {
        // Scans for the largest count; an all-zero or placeholder list yields 0.
        int maxVlaue = 0;
        int size = models.size();//n次计算y轴最大值
        for (int i = 0; i < size; i++) {
            int count = models.get(i).count;
            if (maxVlaue < count)
                maxVlaue = count;
        }
        // Rounds up to the next value in a fixed ladder using strict less-than, so a maximum of
        // exactly 100 becomes 200. Example: 4321 falls below 8000, so 8000 is chosen.
        if (maxVlaue < 100) {
            yAxisValueMax = 100;
        } else if (maxVlaue < 200) {
            yAxisValueMax = 200;
        } else if (maxVlaue < 500) {
            yAxisValueMax = 500;
        } else if (maxVlaue < 1000) {
            yAxisValueMax = 1000;
        } else if (maxVlaue < 2000) {
            yAxisValueMax = 2000;
        } else if (maxVlaue < 4000) {
            yAxisValueMax = 4000;
        } else if (maxVlaue < 8000) {
            yAxisValueMax = 8000;
        } else if (maxVlaue < 10000) {
            yAxisValueMax = 10000;
        } else if (maxVlaue < 15000) {
            yAxisValueMax = 15000;
        } else if (maxVlaue < 30000) {
            yAxisValueMax = 30000;
        } else if (maxVlaue < 50000) {
            yAxisValueMax = 50000;
        } else if (maxVlaue < 80000) {
            yAxisValueMax = 80000;
        } else if (maxVlaue < 100000) {
            yAxisValueMax = 100000;
        } else if (maxVlaue < 500000) {
            yAxisValueMax = 500000;
        } else if (maxVlaue < 1000000) {
            yAxisValueMax = 1000000;
        } else if (maxVlaue < 10000000) {
            yAxisValueMax = 10000000;
        }
        mTextPaint.setColor(getResources().getColor(R.color.chart_text_color_yaxis));
        // Integer label step: 8000 / 5 = 1600 gives labels 1600 to 8000 on rows 1 through
        // yAxisSum; row 0 gets no label.
        int gap = yAxisValueMax / yAxisSum;
        float textHeight = mTextPaint.getTextSize() / 2;
        for (int i = 1; i < yAxisArray.length - 1; i++) {
            String yDegree = String.valueOf(gap * i);
            // Labels are right-aligned yAxisTextGap to the left of the first column and dropped by
            // half the text size to center them on their line.
            float yDegreeLen = mTextPaint.measureText(yDegree) + yAxisTextGap;
            canvas.drawText(String.valueOf(gap * i), xAxisArray[0] - yDegreeLen, yAxisArray[i] + textHeight, mTextPaint);
        }
    }

    /**
     * 根据位置获取对应点的坐标
     */
    private int[] getPositionWithResult(int position) {
        // Returns {0, 0} for -1 or an out-of-range index; otherwise the column x and the point y
        // cached by the last fill draw.
        int[] result = {0, 0};
        if (position != -1 && position < xAxisSum) {
            result[0] = xAxisArray[position];
            result[1] = positionArray[position];
        }
        return result;
    }

    /**
     * 根据结果获取要显示的绘图内容
     */
    private String getTextWithResult(int position) {
        // Empty string when nothing is selected, matching the hide call that passes -1.
        String result = "";
        if (position != -1 && position < xAxisSum)
            result = String.valueOf(models.get(position).count);
        return result;
    }

    /**
     * view初试化
     */
    private void init(Context context) {
        this.mContext = context;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mChoseTextPaint = new TextPaint();
        mChoseTextPaint.setColor(getResources().getColor(R.color.chart_text_color_xaxis_pre));
        mChoseTextPaint.setTextSize(getResources().getDimension(R.dimen.font_size_text_small));
        mTextPaint = new TextPaint();
        mTextPaint.setColor(getResources().getColor(R.color.chart_text_color_xaxis_nor));
        mTextPaint.setTextSize(getResources().getDimension(R.dimen.font_size_text_small));
        // Reserves room left of the first column equal to the width of a nine-digit number, which
        // bounds the y label width.
        yAxisLeftWidth = (int) mTextPaint.measureText("999999999");//字体宽度
        xAxisWidth = getResources().getDimension(R.dimen.chart_x_axis_width);//x线的宽度
        xAxisTextGap = (int) getResources().getDimension(R.dimen.chart_bottom_gap);//x轴文字与x轴的间距，第一行
        // The second label row offset is the first row gap plus an extra gap, so date text sits
        // below weekday text.
        xAxisTextGap1 = xAxisTextGap + (int) getResources().getDimension(R.dimen.chart_bottom_gap1);//x轴文字与x轴的间距，第二行
        yAxisTextGap = (int) getResources().getDimension(R.dimen.chart_left_gap);//y轴文字与y轴的间距
        // Set on the canvas in onDraw to turn on anti-aliasing and bitmap filtering for all
        // drawing.
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    /**
     * 判断x轴坐标是否在一个grid内
     */
    private int isInArea(int x, int y) {
        // Each column's hit box is one column width wide, centered on the column, and spans from
        // the data point down to the date label row. Returns the first matching index, or -1 when
        // no box contains the touch.
        float gap = xAxisGridWidth / 2;
        int result = -1;
        Rect rect = new Rect();//矩形
        rect.bottom = (int) (yAxisArray[0] + xAxisWidth + xAxisTextGap1);//底部最低点
        for (int i = 0; i < xAxisSum; i++) {
            rect.top = positionArray[i];
            rect.left = (int) (xAxisArray[i] - gap);
            rect.right = (int) (xAxisArray[i] + gap);
            if (rect.contains(x, y)) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * 简单的通过计算判断是否在一个区域内
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every event is reported as handled, including those that arrive before the first layout
        // computes the grid.
        if (xAxisArray == null || yAxisArray == null || positionArray == null)
            return true;
        final int action = event.getAction();//获取事件
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (hasData) {
                    downPosition = isInArea((int) event.getX(), (int) event.getY());//判断是否在方格当中
                }
                break;
            case MotionEvent.ACTION_UP:
                if (hasData) {
                    int position = isInArea((int) event.getX(), (int) event.getY());
                    // Release clears the selection when press or release missed a column, when
                    // they differ, or when the tapped day was already selected, so a second tap on
                    // a day toggles it off.
                    if (downPosition == -1 || position == -1 || position != downPosition || choseDay == position) {
                        choseDay = -1;
                        if (mCallback != null)//弹出层的数据隐藏
                            mCallback.setMark(0, 0, "", -1);
                    } else {
                        choseDay = position;
                        if (mCallback != null) {//设置弹出层的数据
                            int[] temp = getPositionWithResult(position);
                            // The callback gets the point's pixel position, its count as text and
                            // the column index.
                            mCallback.setMark(temp[0], temp[1], getTextWithResult(position), position);
                        }
                    }
                    invalidate();
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * 求某一个字符串在规定的字体大小下所占的宽度
     */
    public float getTextWidth(String str, float textSize) {
        // Uses a fresh paint with only the given size set, independent of the chart paints.
        TextPaint paint = new TextPaint();
        paint.setTextSize(textSize);
        return paint.measureText(str);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The grid is recomputed whenever the view size changes. setData also recomputes it when
        // the item count changes.
        if (width != getWidth() || height != getHeight()) {
            width = getWidth();
            height = getHeight();
            calculateGrid();
        }
        canvas.setDrawFilter(drawFilter);
        canvas.drawColor(Color.WHITE);//画整个表的背景色
        // Order matters: drawYAxisText sets yAxisValueMax, which drawFillArea then uses to scale
        // points and fill positionArray.
        drawGrid(canvas);//画网格
        drawXAxisText(canvas);//x轴的文字绘制
        drawYAxisText(canvas);//y轴的文字绘制
        if (hasData) {
            drawFillArea(canvas);//画阴影区域
        } else {
            String text = getResources().getString(R.string.noPedometerData);
            // This enlarges the shared highlight paint; drawXAxisText restores its size on the
            // next draw.
            mChoseTextPaint.setTextSize(getResources().getDimension(R.dimen.font_size_text_big));
            float textLen = mChoseTextPaint.measureText(text);
            // Centers the message between the first and last columns, vertically halfway between
            // the baseline and the top labeled row.
            float startX = xAxisArray[0] + (xAxisArray[xAxisSum - 1] - xAxisArray[0] - textLen) / 2;
            canvas.drawText(text, startX, (yAxisArray[0] + yAxisArray[yAxisSum]) / 2, mChoseTextPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * 刷新整个View控件
     */
    public void setData(List<PedometerModel> list) {
        // Null or empty input becomes blank placeholders, one per current column, so the grid and
        // labels still draw while the popup is hidden.
        if (list == null || list.size() == 0) {
            hasData = false;
            list = new ArrayList<>();
            for (int i = 0; i < xAxisSum; i++) {
                list.add(new PedometerModel());
            }
            if (mCallback != null) {
                mCallback.setMark(0, 0, "", -1);
            }//隐藏最外层提示布局
        } else {
            hasData = true;
        }
        // The list is kept by reference, so later changes by the caller show up on the next draw.
        models = list;
        int length = list.size();
        // A new count rebuilds the column arrays and resizes positionArray to match models.
        if (length != xAxisSum) {
            xAxisSum = length;
            calculateGrid();
        }
        // The selection is reset to none so an index from the old list cannot carry over.
        choseDay = -1;
        invalidate();
    }

    /**
     * 设置弹出层的数据
     */
    public void setPositionMarkCallback(PositionMarkCallback callback) {
        // Only one callback is held; a later call replaces it, and null stops notifications.
        this.mCallback = callback;
    }

    /**
     * 接口回调
     * 外层布局在这里显示出来tip图层
     */
    public interface PositionMarkCallback {
        //xPosition,点击的x轴坐标, yPosition,点击的y轴坐标, text,点击数值 position选中的位置
        void setMark(float xPosition, float yPosition, String text, int position);
    }

}
