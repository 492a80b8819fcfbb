/*
 * Converts rectangles between logical units and whole pixels by multiplying or dividing by
 * density; scale and ratio are only stored. The first constructor takes a logical rect and screen
 * metrics and fills the pixel fields; the second takes a pixel rect and fills only dxInit.
 * Example: density 2.75 and {10, 20, 100.5, 50} give {27.5, 55, 276.375, 137.5}, rounded to {28,
 * 55, 276, 138}.
 */
package org.libsdl.app.Media;

import android.util.DisplayMetrics;

public class RectUtils {

    public float scale = 1.0f;
    public float density;
    public float ratio;


    // PX 绝对像素
    public int[] pxRect;
    /**
     * Copy pxRect after updatePxFromDx; the second constructor leaves them 0.
     */
    public int x, y, w, h;
    public float pxPwidth;
    public float pxPheight;
    public int[] pxInit; // x, y, width, height
    public int dxPwidth;
    public int dxPheight;

    // DX 逻辑像素
    public float[] dxRect;
    public float[] dxInit; // x, y, width, height


    public RectUtils(DisplayMetrics dis, float density, float ratio, float scale, float[] rect) {

        this.scale = scale;
        this.ratio = ratio;
        this.density = density;
        this.dxInit = rect;
        // density is assigned above first; with it still 0 every pixel value would come out 0.
        this.pxInit = DxFloatToPxInt(rect);
        this.pxPwidth = dis.widthPixels;
        this.pxPheight = dis.heightPixels;

        updatePxFromDx(rect);
    }


    /**
     * Leaves dxRect, pxRect and the screen size unset until updatePxFromDx is called.
     */
    public RectUtils(float density, int[] rect) {

        this.density = density;
        this.pxInit = rect;
        this.dxInit = PxIntToDxFloat(rect);
    }



    public void updatePxFromDx(float[] floatRect) {

        // Keeps the caller's array, not a copy.
        dxRect = floatRect;

        pxRect = DxFloatToPxInt(dxRect);
        x = pxRect[0];
        y = pxRect[1];
        w = pxRect[2];
        h = pxRect[3];
    }



    // 四舍五入转整数
    private int[] PxFloatToPxInt(float[] uiFloatRect) {

        // Math.round rounds halves up: 2.5 gives 3 and -2.5 gives -2.
        return new int[]{
                Math.round(uiFloatRect[0]),
                Math.round(uiFloatRect[1]),
                Math.round(uiFloatRect[2]),
                Math.round(uiFloatRect[3])
        };
    }



    // UIfloat 转 Int
    private int[] DxFloatToPxInt(float[] uiFloatRect) {
        // 逻辑像素(dxFloat)转像素(pxInt)的转换函数
        return PxFloatToPxInt(
                new float[]{
                        uiFloatRect[0] * density,
                        uiFloatRect[1] * density,
                        uiFloatRect[2] * density,
                        uiFloatRect[3] * density});

    }


    /**
     * Float division: density 0 yields Infinity, or NaN for a zero value, instead of throwing.
     */
    private float[] PxIntToDxFloat(int[] rect) {
        return new float[]{
                rect[0] / density,
                rect[1] / density,
                rect[2] / density,
                rect[3] / density
        };
    }


}
