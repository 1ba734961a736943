/*
 * Draws a fixed-size rounded lamp with two centred lines of text and a glow colour that depends on
 * its mode. Callers run init first to set the size, text, font scale and mode. After that, setMode
 * swaps the glow colour and usually the first line's text, and lampSwitch turns the light on or
 * off. Each of these stores state in fields and posts an invalidate. onDraw then rebuilds the
 * whole picture from those fields: a gradient outer frame, a black ring, an inner face with a
 * radial glow when lit or a vertical gradient when dark, and finally the two text lines.
 */
package dfr.activeclutch.controls

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import dfr.activeclutch.MainActivity
import dfr.activeclutch.R

class LampButton : View {

    /**
     * Mode codes accepted by setMode, plus the layout offsets and border insets used by onMeasure
     * and onDraw; with both start offsets at zero the drawing begins at the view's top-left
     * corner.
     */
    companion object {
        const val NORMAL_MODE = -1
        const val AUTO_MODE = 0
        const val LAUNCH_MODE = 1
        const val MAINT_MODE = 4
        private const val Rect_Start_x = 0f
        private const val Rect_Start_y = 0f
        /**
         * The black ring starts this far inside the outer edge, and the face a further
         * Border_thickness_in inside the ring, so on a 60 by 60 lamp the face spans 5 to 55 on
         * each axis.
         */
        private const val Border_thickness_out = 3f
        private const val Border_thickness_in = 2f
    }

    //开状态
    private var isIgnited = false
    //模式
    private var mode = 0
    /**
     * Baselines of both text lines; onDraw recomputes them on every pass, and text2_y is placed
     * relative to text1_y.
     */
    private var text1_x = 0f
    private var text1_y = 0f
    private var text2_x = 0f
    private var text2_y = 0f
    //按钮宽度高度
    private var rectWidth = 60f
    private var rectHeight = 60f
    /**
     * Colour at the centre of the lit face; setMode replaces it, and this starting value is the
     * one NORMAL_MODE uses.
     */
    private var lampColor = ContextCompat.getColor(MainActivity.instance, R.color.lump_color)
    //字体
    private var text1FontSize = 0f
    private var text2FontSize = 0f
    //text

    private var text1 = ""
    private var text2 = ""

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    //转换点亮状态
    fun lampSwitch(_isIgnited: Boolean) {
        // Redraws only on a real change, so repeated calls with the same state cost nothing;
        // postInvalidate allows calling this off the UI thread.
        if (this.isIgnited != _isIgnited) {
            isIgnited = _isIgnited

            postInvalidate()
        }
    }

    fun init(width: Float, height: Float, text1: String, text1FontPer: Float, text2: String, text2FontPer: Float, mode: Int) {
        //初始化
        this.rectWidth = width
        this.rectHeight = height
        this.text1 = text1
        this.text2 = text2
        // Fonts scale with the lamp height: at height 60 with both per-values 1, text1 is 60 × 0.4
        // = 24 and text2 is 60 × 0.2 = 12.
        this.text1FontSize = rectHeight * 0.4f * text1FontPer
        this.text2FontSize = rectHeight * 0.2f * text2FontPer
        // Every init leaves the lamp dark until lampSwitch(true).
        this.isIgnited = false
        // setMode acts only on a mode other than the stored one, so the stored mode is cleared
        // first: the mode's colour and label then replace the text1 passed in on every init.
        this.mode = Int.MIN_VALUE
        this.setMode(mode)

        postInvalidate()
    }

    fun setMode(_mode: Int) {
        // Setting the current mode again returns without touching colour, text or redraw; since
        // mode starts at AUTO_MODE's value, setMode(AUTO_MODE) before init also does nothing.
        if (this.mode != _mode) {
            this.mode = _mode
            //根据模式设置颜色和文字
            when (mode) {
                LAUNCH_MODE -> {
                    lampColor = ContextCompat.getColor(MainActivity.instance, R.color.color_bar_launch_2)
                    text1 = resources.getString(R.string.button_Mode_Text1_Launch)
                }
                MAINT_MODE -> {
                    lampColor = ContextCompat.getColor(MainActivity.instance, R.color.color_bar_maint_4)
                    text1 = resources.getString(R.string.button_Mode_Text1_Maintenance)

                }
                // NORMAL_MODE changes only the colour and keeps whatever text1 already holds, such
                // as the text passed to init.
                NORMAL_MODE -> {
                    lampColor = ContextCompat.getColor(MainActivity.instance, R.color.lump_color)
                }
                AUTO_MODE -> {
                    lampColor = ContextCompat.getColor(MainActivity.instance, R.color.color_bar_auto_4)
                    text1 = resources.getString(R.string.button_Mode_Text1_Auto)
                }
                else -> {
                    lampColor = ContextCompat.getColor(MainActivity.instance, R.color.color_bar_auto_4)
                    text1 = resources.getString(R.string.button_Mode_Text1_Auto)
                }

            }

            postInvalidate()
        }
    }

    /**
     * Ignores the parent's measure specs and asks for exactly the lamp size given to init,
     * truncated to whole pixels.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
                (rectWidth + Rect_Start_x).toInt(),
                (rectHeight + Rect_Start_y).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val paint = Paint()
        paint.isAntiAlias = true

        //绘制外框
        paint.style = Paint.Style.FILL
        paint.strokeWidth = 3f
        val rectBox_out_border = RectF(Rect_Start_x,
                Rect_Start_y,
                rectWidth + Rect_Start_x,
                rectHeight + Rect_Start_y)
        // The outer frame runs top to bottom from the dark to the light frame colour; null
        // positions spread the two colours evenly.
        val shader_outside = LinearGradient(Rect_Start_x, Rect_Start_y,    //开始绘制渐变的xy坐标
                Rect_Start_x, rectHeight + Rect_Start_y,   //结束绘制渐变的xy坐标
                intArrayOf(ContextCompat.getColor(MainActivity.instance, R.color.box_outside_dark),
                        ContextCompat.getColor(MainActivity.instance, R.color.box_outside_light)),
                null, Shader.TileMode.REPEAT)// null为渐变坐标均分

        paint.shader = shader_outside
        canvas.drawRoundRect(rectBox_out_border, 12f, 12f, paint)
        // Clearing the shader is needed because a set shader overrides paint.color, so the black
        // ring below would otherwise reuse the gradient.
        paint.shader = null

        //内框
        paint.style = Paint.Style.FILL

        val rectBox_inside_border = RectF(Rect_Start_x + Border_thickness_out,
                Rect_Start_y + Border_thickness_out,
                rectWidth + Rect_Start_x - Border_thickness_out,
                rectHeight + Rect_Start_y - Border_thickness_out)
        paint.color = Color.BLACK
        canvas.drawRoundRect(rectBox_inside_border, 12f, 12f, paint)

        //内框——1
        paint.style = Paint.Style.FILL
        val rectBox_inside = RectF(Rect_Start_x + Border_thickness_out + Border_thickness_in,
                Rect_Start_y + Border_thickness_out + Border_thickness_in,
                rectWidth + Rect_Start_x - Border_thickness_out - Border_thickness_in,
                rectHeight + Rect_Start_y - Border_thickness_out - Border_thickness_in)
        //判断点亮或者熄灭
        if (isIgnited) {
            //圆形渐变
            val shader_inside_ignited = RadialGradient(
                    Rect_Start_x + rectWidth / 2,
                    Rect_Start_y + rectHeight / 2,
                    rectWidth * 0.6f,
                    intArrayOf(
                            lampColor,
                            ContextCompat.getColor(MainActivity.instance, R.color.box_inside_light)
                    ),
                    null,
                    Shader.TileMode.REPEAT
            )

            // The lit face is a radial gradient from lampColor at the centre to the light face
            // colour at 0.6 of the width, repeating past that radius; on a 60-wide lamp the radius
            // is 36, and the face corners, about 42 from the centre, fall just beyond it.
            paint.shader = shader_inside_ignited
        } else {

            val shader_inside = LinearGradient(Rect_Start_x, Rect_Start_y + Border_thickness_out + Border_thickness_in,    //开始绘制渐变的xy坐标
                    Rect_Start_x, rectHeight + Rect_Start_y - Border_thickness_out - Border_thickness_in,   //结束绘制渐变的xy坐标
                    intArrayOf(ContextCompat.getColor(MainActivity.instance, R.color.box_inside_dark),
                            ContextCompat.getColor(MainActivity.instance, R.color.box_inside_light)),
                    null, Shader.TileMode.REPEAT)
            // The dark face is a vertical gradient across the face's own height, dark at its top
            // edge and light at its bottom.
            paint.shader = shader_inside
        }



        canvas.drawRoundRect(rectBox_inside, 12f, 12f, paint)
        //清除shader
        paint.shader = null
        paint.textSize = text1FontSize
        // MAINT_MODE draws its first line at 80% of the normal size.
        if (mode == MAINT_MODE) {
            paint.textSize = text1FontSize * 0.8f
        }
        paint.isFakeBoldText = true//字体加粗
        paint.color = Color.BLACK
        val wordWidth_text1 = paint.measureText(text1)
        // Centred by measured width, e.g. lamp width 60 and a word 40 wide gives x = 10.
        text1_x = Rect_Start_x + (rectWidth - wordWidth_text1) / 2
        var fontMetrics = paint.fontMetrics
        var wordHeight_text1 = (fontMetrics.ascent + fontMetrics.descent) / 2 //这个是测字体高度
        // Ascent is negative, so half of ascent + descent is the offset from the baseline to the
        // glyphs' middle; subtracting it puts that middle at 40% of the height. With ascent −22
        // and descent 6 on a 60-high lamp, the offset is −8 and the baseline lands at 24 + 8 = 32.
        text1_y = Rect_Start_y + rectHeight * 0.4f - wordHeight_text1

        canvas.drawText(
                text1,
                text1_x,
                text1_y,
                paint
        )

        paint.textSize = text2FontSize
        paint.isFakeBoldText = true//字体加粗
        paint.color = Color.BLACK
        val wordWidth_text2 = paint.measureText(text2)
        text2_x = Rect_Start_x + (rectWidth - wordWidth_text2) / 2
        fontMetrics = paint.fontMetrics
        wordHeight_text1 = (fontMetrics.ascent + fontMetrics.descent) / 2 //这个是测字体高度
        // The second line's middle sits 20% of the height below the first line's baseline,
        // measured with text2's own metrics, so both lines keep their spacing when the height
        // changes.
        text2_y = text1_y + rectHeight * 0.2f - wordHeight_text1

        canvas.drawText(
                text2,
                text2_x,
                text2_y,
                paint
        )

    }

}
