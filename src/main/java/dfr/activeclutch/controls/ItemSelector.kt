/*
 * Draws a one-line selector with a text display area on the left and a button with a downward
 * triangle on the right, and reports button clicks to a listener. `init` sets the sizes, and
 * `setSelectedItem` sets the text shown. `onTouch` tracks whether a press began inside the button
 * and is still inside it. `onDraw` picks the normal or the reversed pressed gradients from that
 * flag. A click fires on release only if the press survived, and the listener must be set by then
 * because it is dereferenced with `!!`.
 */
package dfr.activeclutch.controls

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat

import dfr.activeclutch.MainActivity
import dfr.activeclutch.R

class ItemSelector : View, View.OnTouchListener {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * These defaults stay in force until `init` replaces them, but `roundAngle`, `fontSize` and
     * `interval` stay 0 until then, so text draws at size 0.
     */
    private var dispWidth = 250f //ディスプレイ領域の幅
    private var btnWidth = 90f //ボタン領域の幅
    private var rectHeight = 80f //全体の高さ
    private var selectedString: String? = ""
    /**
     * Stored for callers only, since drawing uses just the string, and -1 until an item is set.
     */
    private var selectedIndex = -1
    private var stringX = 0f
    private var stringY = 0f
    private var isAlignCenter = false //センタリング

    private var roundAngle = 0f //角を丸める
    private var fontSize = 0f //フォントサイズ
    /**
     * Left padding of the text when it is not centred.
     */
    private var interval = 0f //文字列位置調整

    /**
     * Set only by an ACTION_DOWN inside the button, so dragging out and back in does not restore
     * the press.
     */
    private var isBtnDown = false //ボタンを押しているか
    private var cliLsn: OnSelectedClickedListener? = null


    /**
     * With (250, 90, 80, false) this gives a corner radius of 16, a font size of 28 and a padding
     * of 12.
     */
    fun init(_dispWidth: Float, _btnWidth: Float, _height: Float, _isAlignCenter: Boolean) {
        dispWidth = _dispWidth
        btnWidth = _btnWidth
        rectHeight = _height
        isAlignCenter = _isAlignCenter
        roundAngle = rectHeight * 0.2f
        fontSize = rectHeight * 0.35f
        interval = rectHeight * 0.15f
        postInvalidate()
    }

    /**
     * The index and text are stored independently, with no check that they match.
     */
    fun setSelectedItem(idx: Int, str: String?) {
        selectedIndex = idx
        selectedString = str
        postInvalidate()
    }

    /**
     * Read-only view of the stored index.
     */
    val selectedItem: Int
        get() = selectedIndex

    /**
     * Display and button widths side by side, e.g. 250+90 by 80 gives 340×80, regardless of the
     * parent's specs.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        //親コントロールの使用サイズ
        setMeasuredDimension((mRect_Start_x + dispWidth + btnWidth).toInt(), (mRect_Start_y + rectHeight).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val paint = Paint()
        paint.isAntiAlias = true //ここを有効にすると為 線が滑らかになる、無効にするとガクガク？
        paint.style = Paint.Style.FILL
        val rectDisp_1 = RectF(mRect_Start_x, mRect_Start_y, mRect_Start_x + dispWidth, mRect_Start_y + rectHeight)
        //線形グラデーション（上から下へ）
        val shader_Disp: Shader = LinearGradient(mRect_Start_x, mRect_Start_y, mRect_Start_x, mRect_Start_y + rectHeight,
                intArrayOf(ContextCompat.getColor(MainActivity.instance, R.color.disp_light), ContextCompat.getColor(MainActivity.instance, R.color.disp_dark)), null,
                Shader.TileMode.REPEAT)
        paint.shader = shader_Disp // 「setShader」着色
        canvas.drawRoundRect(rectDisp_1, roundAngle, roundAngle, paint) //角を丸める
        //右半分を角なしで描き、右側の角を四角にする
        val rectDisp_2 = RectF(mRect_Start_x + dispWidth / 2, mRect_Start_y, mRect_Start_x + dispWidth, mRect_Start_y + rectHeight)
        canvas.drawRoundRect(rectDisp_2, 0f, 0f, paint) //角なしの矩形
        paint.shader = null //着色ステータスリセット
        paint.style = Paint.Style.FILL
        //ボタン領域
        val rectBtn_1 = RectF(mRect_Start_x + dispWidth, mRect_Start_y, mRect_Start_x + dispWidth + btnWidth, mRect_Start_y + rectHeight)
        // Three colours at 0.1, 0.7 and 1.0 down the height, and the pressed version uses the same
        // stops with the colour order reversed.
        val shaderBtnNormal: Shader = LinearGradient(mRect_Start_x, mRect_Start_y, mRect_Start_x, mRect_Start_y + rectHeight,
                intArrayOf(ContextCompat.getColor(MainActivity.instance, R.color.btn_normal_1), ContextCompat.getColor(MainActivity.instance, R.color.btn_normal_2), ContextCompat.getColor(MainActivity.instance, R.color.btn_normal_3)), floatArrayOf(0.1f, 0.7f, 1.0f),
                Shader.TileMode.REPEAT)
        //ボタン押すと色を変える
        val shader_Btn_Down: Shader = LinearGradient(mRect_Start_x, mRect_Start_y, mRect_Start_x, mRect_Start_y + rectHeight,
                intArrayOf(ContextCompat.getColor(MainActivity.instance, R.color.btn_normal_3), ContextCompat.getColor(MainActivity.instance, R.color.btn_normal_2), ContextCompat.getColor(MainActivity.instance, R.color.btn_normal_1)),
                floatArrayOf(0.1f, 0.7f, 1.0f), Shader.TileMode.REPEAT)
        if (isBtnDown) { //状態によって切り替え
            paint.shader = shader_Btn_Down
        } else paint.shader = shaderBtnNormal
        // Uses a fixed radius of 15 rather than `roundAngle`, and the next rectangle squares the
        // left corners.
        canvas.drawRoundRect(rectBtn_1, 15f, 15f, paint) //角を丸める
        //左半分を角なしで描き、左側の角を四角にする
        val rectBtn_2 = RectF(mRect_Start_x + dispWidth, mRect_Start_y, mRect_Start_x + dispWidth + btnWidth / 2, mRect_Start_y + rectHeight)
        canvas.drawRoundRect(rectBtn_2, 0f, 0f, paint) //角なしの矩形
        paint.shader = null //着色ステータスリセット
        //三角を書く
        val path1 = Path()
        // With button width 90 and height 80, the triangle spans x 268–322 at y 24 with its tip at
        // (295, 56).
        val size_W = btnWidth * 0.6f
        val size_H = rectHeight * 0.4f
        path1.moveTo(mRect_Start_x + dispWidth + (btnWidth - size_W) / 2, mRect_Start_y + (rectHeight - size_H) / 2) //左の点
        path1.lineTo(mRect_Start_x + dispWidth + (btnWidth - size_W) / 2 + size_W, mRect_Start_y + (rectHeight - size_H) / 2) //右の点
        path1.lineTo(mRect_Start_x + dispWidth + (btnWidth - size_W) / 2 + size_W / 2, mRect_Start_y + (rectHeight - size_H) / 2 + size_H) //ポイントの点
        path1.close()
        //三角マークのグラデーション
        val shaderMarkNormal: Shader = LinearGradient((btnWidth - size_W) / 2 + mRect_Start_x, (rectHeight - size_H) / 2 + mRect_Start_y, (btnWidth - size_W) / 2 + mRect_Start_x, (rectHeight - size_H) / 2 + mRect_Start_y + size_H,
                intArrayOf(ContextCompat.getColor(MainActivity.instance, R.color.mark_normal_dark), ContextCompat.getColor(MainActivity.instance, R.color.mark_normal_light)), null, Shader.TileMode.REPEAT)
        // Both mark gradients are vertical, so their X ignoring `dispWidth` has no effect on the
        // colours.
        val shader_Mark_Down: Shader = LinearGradient((btnWidth - size_W) / 2 + mRect_Start_x, (rectHeight - size_H) / 2 + mRect_Start_y, (btnWidth - size_W) / 2 + mRect_Start_x, (rectHeight - size_H) / 2 + mRect_Start_y + size_H,
                intArrayOf(ContextCompat.getColor(MainActivity.instance, R.color.mark_normal_light), ContextCompat.getColor(MainActivity.instance, R.color.mark_normal_dark)), null, Shader.TileMode.REPEAT)
        if (isBtnDown) { //押下状態で切り替え
            paint.shader = shader_Mark_Down
        } else {
            paint.shader = shaderMarkNormal
        }
        canvas.drawPath(path1, paint) //三角を描く
        paint.shader = null
        paint.textSize = fontSize //文字サイズ指定
        paint.color = Color.BLACK //図色
        //センタリングの為の文字幅取得
        if (selectedString != null) {
            // When centred, text 100 wide in a 250 display starts at 75, and text wider than the
            // display gets a negative X.
            val wordWidth_text1 = paint.measureText(selectedString!!) //文字列の幅を取得する
            stringX = mRect_Start_x + interval
            if (isAlignCenter) {
                stringX = mRect_Start_x + (dispWidth - wordWidth_text1) / 2
            }
            val fm = paint.fontMetrics
            // Centres the glyph box vertically, e.g. ascent −26 and descent 7 at height 80 give a
            // baseline of 40 + 9.5 = 49.5.
            stringY = mRect_Start_y + rectHeight / 2 - (fm.ascent + fm.descent) / 2
            canvas.drawText(selectedString!!, stringX, stringY, paint) //drawText(描画するテキスト, x, y, ペイント)
        }
    }

    //タッチイベント
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                //ボタン上でのダウン
                if (event.x < mRect_Start_x + dispWidth + btnWidth && event.x > mRect_Start_x + dispWidth && event.y < mRect_Start_y + rectHeight && event.y > mRect_Start_y) {
                    // The bounds test is strict, so a touch exactly on the button's edge does not
                    // count as a press.
                    isBtnDown = true
                }
            }
            MotionEvent.ACTION_UP -> {
                // A release fires the click only if the press stayed inside since ACTION_DOWN, and
                // throws if no listener is set.
                if (isBtnDown) {
                    isBtnDown = false
                    cliLsn!!.onClick() //リスナーへ
                }
            }
            // A gesture that the parent takes over cancels the press
            MotionEvent.ACTION_CANCEL -> isBtnDown = false
            // Leaving the button cancels the press for good within this gesture.
            MotionEvent.ACTION_MOVE -> if (event.x > mRect_Start_x + dispWidth + btnWidth || event.x < mRect_Start_x + dispWidth || event.y > mRect_Start_y + rectHeight || event.y < mRect_Start_y) {
                isBtnDown = false
            }
        }
        postInvalidate()
        // Events outside the button are consumed too, so touches on the display area do not pass
        // through to other views.
        return true //イベントを消費する
    }

    fun setOnSelectedListener(l: OnSelectedClickedListener?) {
        cliLsn = l
    }

    companion object {
        private const val mRect_Start_x = 0f
        private const val mRect_Start_y = 0f
    }

    init {
        // The view listens to its own touches instead of overriding `onTouchEvent`.
        this.setOnTouchListener(this)
    }
}
